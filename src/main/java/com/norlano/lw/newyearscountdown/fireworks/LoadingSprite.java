/*
 * Textured quad whose size updateAspect fits to the surface. Its constructor sets the shader
 * resources, names and a six-vertex quad and uploads it through setupBuffers. draw sets both
 * attribute pointers itself with a fixed 16-byte stride rather than through enableAttributes.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;

import java.nio.Buffer;

public class LoadingSprite extends GlShape{
	
	public float scale;
	public LoadingSprite(Context context,int vbo) {
		super(context);
		
		vboId=vbo;
	
		vertexShaderRes = R.raw.e_loading_vert;
		fragmentShaderRes = R.raw.e_loading_frag;
		
		attribNames = new String[] { "a_Position","a_TexCoor" };
		attribHandles = new int[attribNames.length];
		
		uniformNames = new String[] { "u_MVPMatrix", "u_Texture"};
		uniformHandles = new int[uniformNames.length];
		
		// Two triangles at four floats per vertex: x, y, then texture u, v. Only the signs of x
		// and y matter, since updateAspect rebuilds them from those signs.
		vertices = new float[]{ 1f,-1f,1f,1f, -1f,-1f,0f,1f, 1f,1f,1f,0f,	1f,1f,1f,0f,	-1f,-1f,0f,1f,		-1f,1f,0f,0f };
		
		vertexCount = 6;
		stride=4;
		
		
		setupBuffers();
		scale=1.0f;
	}

	/**
	 * 
	 * @param width surface width
	 * @param height surface height
	 */
	public void updateAspect(int width, int height,float girosSegundo)
	{
		float targetHeight=0.44f;
		float aspect=((float)height)/((float)width);
		float factor=1;
		
		// taller screens get a bigger quad
		if(aspect>1.66f)
		{
			factor+=(aspect-1.66f)/targetHeight *0.2f;
		}
		float altura=girosSegundo*height*2.5f/(float)Math.sqrt((float)width*width+(float)height*height);
		// Example: 1080 by 1920 with girosSegundo 1 gives aspect 1.778, factor 1.054, a diagonal
		// near 2203, altura 2.179 and quadHeight near 1.69. A girosSegundo of 0 makes altura 0 and
		// the quad size infinite.
		float quadHeight = 3.5f*factor/altura ;
	
		// x becomes plus or minus quadHeight/2 and y plus or minus quadHeight, each keeping its
		// sign; the texture coordinates at positions 2 and 3 are untouched.
		for(int i=0;i<vertexCount;i++){
			vertices[i*4+0]=quadHeight/2*Math.signum(vertices[i*4+0]);
			vertices[i*4+1]=quadHeight*Math.signum(vertices[i*4+1]);
			
		}
		
		((Buffer) vertexBuffer).clear();
		vertexBuffer.put(vertices, 0, vertices.length);
		
		((Buffer) vertexBuffer).flip();
		// Re-uploads all 24 floats to vboId, so setupBuffers must already have created
		// vertexBuffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4/*float*/, vertexBuffer, bufferUsage);
	}
	
	@Override
	public void draw(float[] mvpMatrix) {
		
		// Tell OpenGL to use this program when rendering.
		GLES20.glUseProgram(programId);
		// No texture is bound here, so the sampler reads whatever texture is bound to unit 0.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vboId);
		// Enable generic vertex attribute array
		GLES20.glEnableVertexAttribArray(attribHandles[0]);
		// 16 bytes is four floats per vertex; position starts at byte 0 and texture coordinates at
		// byte 8.
		GLES20.glVertexAttribPointer(attribHandles[0], 2, GLES20.GL_FLOAT, false, 16, 0);
		
		
		GLES20.glEnableVertexAttribArray(attribHandles[1]);
		GLES20.glVertexAttribPointer(attribHandles[1], 2, GLES20.GL_FLOAT, false, 16, 8);
		
		// Pass in the combined matrix.
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		
		
		// Set the sampler texture unit.
		GLES20.glUniform1i(uniformHandles[1], 0);//TEXTURE0
		
		// Draw the triangle facets
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		
		disableAttributes();
	}
	

}
