/*
 * Draws a quad of two triangles, each vertex holding x, y and texture coordinates, and fades it
 * with an alpha uniform. The constructor uploads the quad with corners at ±2. setAspectRatio
 * refits it to the screen and replaces the GPU data, and drawFade draws it with the given matrix
 * and alpha.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;

import java.nio.Buffer;

public class FadeOverlay extends GlShape
{

	public FadeOverlay(Context ctx, int vboId)
	{
		super(ctx);
		
		this.vboId = vboId;
		this.vertexShaderRes = R.raw.e_fade_vert;
		this.fragmentShaderRes = R.raw.e_fade_frag;
		this.attribNames = new String[] { "a_Position", "a_TexCoor" };
		setAttributeSizes(new int[] { 2, 2 });
		this.uniformNames = new String[] { "u_MVPMatrix", "u_Alpha"  };
		this.uniformHandles = new int[uniformNames.length];
		
		vertices = new float[] {  2.0f, -2.0f, 1.0f, 0.0f,
				-2.0f, -2.0f, 0.0f, 0.0f,
				2.0f, 2.0f, 1.0f, 1.0f,
				2.0f, 2.0f, 1.0f, 1.0f,
				-2.0f, -2.0f, 0.0f, 0.0f,
				-2.0f, 2.0f, 0.0f, 1.0f};
		vertexCount = 6;
		
		setupBuffers();
	}
	
	/**
	 * Keeps only the sign of each coordinate, so x becomes ±width/height and y becomes ±1, and
	 * repeated calls give the same result. Example: 1080 by 1920 gives x = ±0.5625. A height of
	 * zero makes the ratio infinite.
	 */
	public void setAspectRatio(int width, int height)
	{
		float ratioWidth = (float)width / height;
		
        for (int i = 0; i < vertexCount; i++)
        {
            // Scale vertices to width
            vertices[i * 4 + 0] = Math.signum(vertices[i * 4 + 0]) * ratioWidth;
            vertices[i * 4 + 1] = Math.signum(vertices[i * 4 + 1]);
        }

        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertices, 0, vertices.length);
        ((Buffer) vertexBuffer).flip();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
        // glBufferData replaces the whole buffer contents with the rescaled vertices.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, bufferUsage);
	}
	
	public void drawFade(float[] mvpMatrix, float alpha)
	{
		// Add program to OpenGL environment
		GLES20.glUseProgram(programId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

		enableAttributes();

		// apply the projection and view transformation
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);

		// Set alpha
		GLES20.glUniform1f(uniformHandles[1], alpha);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

		disableAttributes();
	}
}
