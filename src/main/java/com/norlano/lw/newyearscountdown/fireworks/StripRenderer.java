/*
 * Draws four textured quads as one triangle strip, each taking a horizontal band of one texture: a
 * large top band and three smaller bands set side by side below it. Vertices and indices are built
 * once in the constructor from an origin and width and are uploaded by setupBuffers. draw tints
 * them with one mixed color and can leave out the three lower quads.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;

public class StripRenderer extends GlShape {

	float		quadOffsets[] = new float[]{
		+0.5f, -0.5f,
		-0.5f, -0.5f,
		+0.5f, +0.5f,
		-0.5f, +0.5f,
	};
	/**
	 * v runs from 1 at the bottom corners to 0 at the top corners; buildStrip scales it into each
	 * band's slice.
	 */
	float		quadTexCoords[] = new float[]{
		1, 1,
		0, 1,
		1, 0,
		0, 0
	};

	float origin[] = new float[3];

	float colorA[] = new float[4];
	float colorB[] = new float[4];
	float colorMix[] = new float[4];

	float width;
	int segments;

	float colorOverLifeMatrix[] = new float[]{
			1, 1, 1, 0,
			1, .9f, .3f, 1,
			1, .2f, .2f, 1,
			1, 0, 0, 0,
	};

	boolean hidden = false;

	public StripRenderer(Context context, int vbo, int indexBuffer, float[] origin, float width, float[] color) {
		super(context);
		for(int i=0; i<3; i++) {
			this.origin[i] = origin[i];
		}
		for(int i=0; i<4; i++) {
			this.colorMix[i] = color[i];
		}
		this.width = width;

		// Fixed at 4 quads; the index pattern and the band layout in buildStrip both assume this
		// count.
		segments = 4;
		
		this.vboId = vbo;
		this.indexBufferId = indexBuffer;
		
		{
			vertexShaderRes = R.raw.e_triangles_v;
			fragmentShaderRes = R.raw.e_triangles_f;

			attribNames = new String[]{"a_Vertex","a_TexCoor"};
			setAttributeSizes(new int[]{2, 2});
			attribHandles = new int[attribNames.length];
			
			uniformNames = new String[]{"u_MVPMatrix", "u_Color", "u_Texture"};
			uniformHandles = new int[uniformNames.length];
		}
		
		vertexCount = segments * 4;
		// 4 quads times 6 indices, minus the trailing link pair, is 22 indices.
		indexCount = segments * 6 - 2;

		vertices = new float[vertexCount * stride];
		indices = new short[segments * 6];

		// Initialize indices
		short[] segmentIndices = new short[]{0, 1, 2, 3, 3, 4};
		// Same pattern as the spark indices: each quad is followed by two repeated indices that
		// make degenerate joining triangles.
		for(int i=0; i<segments; i++) {
			for(int j=0; j<6; j++) {
				indices[i * 6 + j] = (short) (segmentIndices[j] + i * 4);
			}
		}

		for(int i=0; i<segments; i++) {
			buildStrip(i);
		}

		setupBuffers();
	}
	
	@Override
	public void advance(float deltaTime) {
		super.advance(deltaTime);
	}

	/**
	 * Quad 0 uses the top 90/255 of the texture height and sits width*0.25 below origin. Quads 1
	 * to 3 each use 55/255, starting at 90, 145 and 200 out of 255. They sit width*1.45 below
	 * origin, with x shifts of -0.96, 0 and +0.96 times width.
	 */
	void buildStrip(int iterator) {

		float bandHeight = 1.0f;
		float yShift = 0.0f;
		float xShift = 0.0f;
		float texYOffset = 0.0f;

		if(iterator == 0) {
			yShift = width * -0.5f * .5f;
			bandHeight = 90.0f / 255.0f;
		} else {
			bandHeight = 55.0f / 255.0f;
			texYOffset = (90.0f + (iterator - 1) * 55) / 255.0f;

			yShift = width * -2.9f * .5f;
			if(iterator == 3) {
				xShift = width * 1.2f * .8f;
			} else if(iterator == 2) {
				
			} else if(iterator == 1) {
				xShift = width * -1.2f * .8f;
			}
		}
		
		for(int j=0; j<4; j++) {
			vertices[stride * (iterator * 4 + j) + 0] = origin[0] + xShift + quadOffsets[2 * j] * width;
			// Quad height is bandHeight*width, so the on-screen proportions follow the texture
			// band heights.
			vertices[stride * (iterator * 4 + j) + 1] = origin[1] + yShift + quadOffsets[2 * j + 1] * bandHeight * width;
			vertices[stride * (iterator * 4 + j) + 2] = quadTexCoords[2 * j];
			vertices[stride * (iterator * 4 + j) + 3] = quadTexCoords[2 * j + 1] * bandHeight + texYOffset;
		}
	}
	
	public void setVisible(boolean value) {
		hidden = !value;
	}

	@Override
	public void draw(float[] mvpMatrix) {
		GLES20.glUseProgram(programId);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

		enableAttributes();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(uniformHandles[1], 1, colorMix, 0);
		GLES20.glUniform1i(uniformHandles[2], 0);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Hiding removes 18 of the 22 indices, leaving 4, which draw only the first quad.
		int offset = hidden ? 9 * 2 : 0;
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount - offset, GLES20.GL_UNSIGNED_SHORT, 0);

		disableAttributes();
	}

	public void setColors(float color1[], float color2[], float matrix[]) {
		for(int i=0; i<4; i++) {
			this.colorA[i] = color1[i];
			this.colorB[i] = color2[i];
		}
		
		for (int i=0; i<16; i++) {
			this.colorOverLifeMatrix[i] = matrix[i];
		}
		
		for(int i=0; i<3; i++) {
			// The shown color is 30% color1 and 70% color2 with alpha forced to 1; the matrix is
			// stored but not sent by draw.
			this.colorMix[i] = this.colorA[i] * .3f + this.colorB[i] * .7f;
		}
		this.colorMix[3] = 1.0f;
	}
}
