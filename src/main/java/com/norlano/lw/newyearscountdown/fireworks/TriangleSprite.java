/*
 * Textured quad placed at an offset and tinted with one uniform color. The constructor copies
 * offset and color, builds six interleaved vertices of position and texture coordinate, and
 * uploads them with setupBuffers. setColors can later replace the tint with a mix of two colors.
 * draw binds the texture and buffer, sets the attributes through enableAttributes, sets the
 * matrix, color and sampler uniforms, and draws two triangles.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;

public class TriangleSprite extends GlShape{
	float[] quadVertices = new float[] { 0.5f, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f };

	float[] texCoords = new float[] { 1, 1, 0, 1, 1, 0, 0, 0 };
	float[] offset = new float[3];

	float[] colorA = new float[4];
	float[] colorB = new float[4];
	
	float[] blendedColor = new float[4];
	float[] palette = new float[] { 1, 1, 1, 0, 1, 0.9f, 0.3f, 1, 1, 0.2f, 0.2f, 1, 1, 0, 0, 0 };
	boolean active = false;
	float alpha2;

	/**
	 * Floats per vertex, used as the step through vertices in the constructor.
	 */
	int elementCount;
	
	/**
	 * offset needs at least 3 values and color at least 4. Only those are copied, so longer
	 * arrays are fine.
	 */
	public TriangleSprite(Context context, int vbo, float[] offset, float alpha, float[] color) {
		super(context);

		for (int i = 0; i < 3; i++)
			this.offset[i] = offset[i];

		for (int i = 0; i < 4; i++)
			blendedColor[i] = color[i];
		alpha2 = alpha;
		
		this.elementCount = 4;// 2 for xy, 2 for texCoord
		
		vboId=vbo;
	
		
		vertexShaderRes = R.raw.e_triangles_v;
		fragmentShaderRes = R.raw.e_triangles_f;
		
		attribNames = new String[] { "a_Vertex", "a_TexCoor" };
		setAttributeSizes(new int[] { 2, 2 });
		
		attribHandles = new int[attribNames.length];

		uniformNames = new String[] { "u_MVPMatrix", "u_Color", "u_Texture" };
		uniformHandles = new int[uniformNames.length];

		vertexCount = 6;
		// The base quad spans x from -2 to 2 and y from -1 to 1.
		vertices = new float[] { 2f, -1f, 1f, 1f, -2f, -1f, 0f, 1f, 2f, 1f, 1f, 0f, 2f, 1f, 1f, 0f, -2f, -1f, 0f, 1f, -2f, 1f, 0f, 0f };

		// scale the positions and move them by the offset, texture coordinates stay
		for (int i = 0; i < vertexCount; i++) {
			// Example: x of 2 with offset[0] of 1 becomes 2*1.2+1 = 3.4; offset[2] is applied to
			// no vertex.
			vertices[i * elementCount + 0] = vertices[i * elementCount + 0] * 1.2f + offset[0];
			vertices[i * elementCount + 1] = vertices[i * elementCount + 1] * 1.2f + offset[1];
		}

		
		setupBuffers();
	}

	@Override
	public void advance(float dt) {
		

		super.advance(dt);
	}

	@Override
	public void draw(float[] mvpMatrix) {
	
		GLES20.glUseProgram(programId);
		// textureId is -1 until setTexture is called, so setTexture must come before drawing.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

		// vertex attributes
		
		enableAttributes();

		//mvpmatrix
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);

		// color
		GLES20.glUniform4fv(uniformHandles[1], 1, blendedColor, 0);

		// texture sampler

		GLES20.glUniform1i(uniformHandles[2], 0);

		// Six vertices make two triangles, with no index buffer.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

		disableAttributes();
	}
	

	/**
	 * Each color needs at least 4 values and palette2 at least 16; only those are copied.
	 */
	public void setColors(float[] colBirth, float[] colDeath, float[] palette2) {

		for (int i = 0; i < 4; i++) {
			colorA[i] = colBirth[i];
			colorB[i] = colDeath[i];
		}

		for (int i = 0; i < 4 * 4; i++)
			palette[i] = palette2[i];

		// The tint is 30% birth color and 70% death color, so red (1,0,0) and blue (0,0,1) give
		// (0.3, 0, 0.7). Alpha is forced to 1, replacing the constructor's color alpha.
		for (int i = 0; i < 3; i++)
			blendedColor[i] = (colorA[i] * 0.3f + colorB[i] * 0.7f);
		blendedColor[3] = 1;
	}

	

}
