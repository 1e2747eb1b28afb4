/*
 * Base for textured shapes drawn with OpenGL ES 2.0. A subclass fills in shader resource ids,
 * attribute and uniform names and a vertex array, then calls setupBuffers. setupBuffers links the
 * program through loadProgram and uploads the vertices into buffer vboId, plus an index buffer
 * when indexCount is set. At draw time a subclass binds its program and buffer, points the
 * attributes at the interleaved data, draws, and ends with disableAttributes. The program id and
 * handle arrays are state shared by all these methods, and every GL call must run on the thread
 * holding the GL context.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.util.Log;

import com.norlano.lw.newyearscountdown.graphics.RawResourceLoader;
import com.norlano.lw.newyearscountdown.graphics.ShaderUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlShape {
	final String tag="Shader";
	final boolean debug=false;
	int vertexShaderHandle;
	int fragmentShaderHandle;
	int vboId;
	final int slotLimit=4;
	int	 programId;
	
	String[] attribNames;
	String[] uniformNames;
	int[] attribHandles;
	int[] attribSizes;
	int[] uniformHandles;
	int bufferUsage;
	/**
	 * Floats per vertex, the sum of the attribute sizes; enableAttributes multiplies it by 4 to
	 * get the byte stride.
	 */
	int stride;
	
	int vertexCount;
	float[] vertices;
	FloatBuffer vertexBuffer;
	
	int vertexShaderRes;
	int fragmentShaderRes;
	
	int indexCount;
	short []indices;
	ShortBuffer indexBuffer;
	int indexBufferId;
	Context context;
	float time;
	float nearPlaneHeight;
	int textureId;
	boolean ready=false;
	
	public GlShape(Context c){
		
		programId=0;
		bufferUsage=GLES20.GL_STATIC_DRAW;
		context=c;
		textureId=-1;

		time=0;
		
		// -1 means there is no index buffer, so setupBuffers skips the index upload.
		indexCount=-1;
	}

	private boolean hasStoragePermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

	public void advance(float dt) {
		
		time+=dt;
	}

	public void draw(float[] mvpMatrix) {
		
	}

	/**
	 * Sizes are floats per attribute, in the order of attribNames; for {2, 2} the stride becomes 4
	 * floats, 16 bytes per vertex.
	 */
	public void setAttributeSizes(int []sizes)
	{
		attribSizes=sizes;
		stride=0;
		for(int i=0;i<attribSizes.length;i++)
			{
			stride+=attribSizes[i];
			}
	}
	/**
	 * Reads a raw resource whose first line is the number of values, followed by one float per line.
	 * @param resource raw resource id
	 * @param buffer destination, its length must match the number of values
	 * @return true when the whole resource was read
	 */
	public boolean loadFloats(int resource, float[] buffer) {
		InputStream is = context.getResources().openRawResource(resource);
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String data;
        StringBuilder receive = new StringBuilder();
        boolean readOk = false;
        int i = 0;

		// Zero means the count line has not been read yet, so a count of 0 in the file makes the
		// next line be read as the count again.
		int size=0;
		try {
			while(true) {
				data = reader.readLine();
				if (data == null) {
					// True comes only from reaching the end of the stream after a matching count.
					readOk = true;
					break;
				}
	            if (size == 0) {
	                // A line that is not a number throws NumberFormatException, which the
	                // IOException handler does not catch.
	                size = Integer.valueOf(data);
	                // A count that differs from the buffer length stops reading with readOk still
	                // false.
	                if (size != buffer.length) break;
	            } else {
	            	float fval=Float.valueOf(data);
	                buffer[i]=fval;
	                i++;
	            }
	        }
	        
	    } catch (IOException e) {
	    }
		
		// Errors while closing are ignored and do not change the result.
		try {
            reader.close();
            inputStreamReader.close();
            is.close();
        }
        catch (Exception e) {
        }
		
	   return readOk;
	}
	
	public void setNearPlaneHeight(float nearPlaneHeight) {
		this.nearPlaneHeight=nearPlaneHeight;
		
	}
	
	
	public void setupBuffers() {
		
		// The handle arrays are sized from the name arrays, so attribNames, uniformNames and
		// vertices must be set before this call.
		attribHandles=new int[attribNames.length];
		uniformHandles=new int[uniformNames.length];
		
		
		loadProgram();
		
		// Setup the vertex buffer
		if(vertices.length>0)
		{
			// GL needs a direct buffer in native byte order, at 4 bytes per float, so 24 floats
			// take 96 bytes. The data goes into the existing buffer name vboId, which stays bound
			// to GL_ARRAY_BUFFER afterwards.
			vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			((Buffer) vertexBuffer).clear();
	        vertexBuffer.put(vertices, 0, vertices.length);
	        ((Buffer) vertexBuffer).flip();
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vboId);
	        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4/*float*/, vertexBuffer, bufferUsage);
		}
		
		// Setup the index buffers
		
		if(indexCount!=-1)
		{
			indexBuffer = ByteBuffer.allocateDirect(indices.length*16/4).order(ByteOrder.nativeOrder()).asShortBuffer();
			((Buffer) indexBuffer).clear();
	        // Only the first indexCount shorts are uploaded, at 2 bytes each.
	        indexBuffer.put(indices, 0, indexCount);	
	        ((Buffer) indexBuffer).flip();
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount *2,       indexBuffer, GLES20.GL_STATIC_DRAW);
       		
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	public void loadProgram() {
		
		// The shaders are compiled and linked only while programId is 0, so a later call just
		// looks up the handles below again.
		if(programId==0)
		{
			
			boolean userReady=ready;
			boolean large_shaders=(hasStoragePermission());

			// The flag is true when the resource entry name starts with "e_", and the loader
			// receives it when reading that raw resource.
			boolean vertexObfuscated=(context.getResources().getResourceEntryName(vertexShaderRes).indexOf("e_")==0);
			boolean fragmentObfuscated=(context.getResources().getResourceEntryName(fragmentShaderRes).indexOf("e_")==0);


			String sVertexShader = RawResourceLoader.readRawResource(context,vertexShaderRes,vertexObfuscated);
			String sFragmentShader= RawResourceLoader.readRawResource(context,fragmentShaderRes,fragmentObfuscated);

			vertexShaderHandle=ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER,	sVertexShader);
			fragmentShaderHandle=ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, sFragmentShader);	
			// The attribute names go to the link step along with the two shader handles.
			programId=ShaderUtil.linkProgram(vertexShaderHandle, fragmentShaderHandle,attribNames);	
		}

		// Get handles to attributes and uniforms

		
		
		for(int i=0;i<uniformHandles.length;i++)
		{
		uniformHandles[i] = GLES20.glGetUniformLocation(programId, uniformNames[i]);
		
		// GL returns -1 for a name that is not an active uniform in the linked program; the -1 is
		// kept and only logged.
		if(uniformHandles[i]==-1)
			Log.d(tag,"mGPUUniformsHandle eliminado:"+i+" "+uniformNames[i]+" "+getClass().getSimpleName());
		}

		for(int i=0;i<attribHandles.length;i++)
		{
		// Attribute handles of -1 are later skipped by enableAttributes and disableAttributes.
		attribHandles[i] = GLES20.glGetAttribLocation(programId, attribNames[i]);
		
		if(attribHandles[i]==-1)
			Log.d(tag,"mGPUAtributtesHandle eliminado:"+i+" "+attribNames[i]+" "+getClass().getSimpleName());
		
		}
	}
	
	
	public void setUsage(int usage) {
		bufferUsage=usage;
	}
	
	/**
	 * Points each attribute at its slice of the interleaved vertex, so a GL_ARRAY_BUFFER must be
	 * bound and setAttributeSizes must have run first. With sizes {2, 2} the byte stride is 16,
	 * the first attribute starts at byte 0 and the second at byte 8.
	 */
	public void enableAttributes() {
		int acum=0;
		for(int i=0;i<attribSizes.length;i++)
		{
			
		if(attribHandles[i]!=-1)
		{
			GLES20.glEnableVertexAttribArray(attribHandles[i]);
			GLES20.glVertexAttribPointer(attribHandles[i], attribSizes[i], GLES20.GL_FLOAT, false, stride*4, acum);
		}
		// The offset grows even for a -1 handle, so the attributes after it keep their positions
		// in the vertex.
		acum+=attribSizes[i]*4;
		
		}
	}

	public void setTexture(int textureId) {
		this.textureId=textureId;
		
	}

	/**
	 * Handles below zero are skipped, and both buffer bindings are reset to 0 for whatever draws
	 * next.
	 */
	public void disableAttributes() {
			
			for(int i=0;i<attribHandles.length;i++)
			{
			if(attribHandles[i]>=0)GLES20.glDisableVertexAttribArray(attribHandles[i]);
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
}
}
