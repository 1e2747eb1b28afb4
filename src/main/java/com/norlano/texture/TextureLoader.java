package com.norlano.texture;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.norlano.asset.AssetStreamProvider;

import java.io.IOException;
import java.io.InputStream;

public class TextureLoader {

	/**
	 * Must run on a thread with a current GL context. Throws RuntimeException when glGenTextures
	 * gives no handle or the asset cannot be read.
	 */
	public static int loadEtc1Texture(Context context, String filename) {
		final int[] textureHandle = new int[1];

		GLES20.glGenTextures(1, textureHandle, 0);

		if (textureHandle[0] != 0) {
			// Bind to the texture in OpenGL
			try {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		
				// ETC1Util decodes to RGB 565 when the device lacks ETC1 support, so the stream
				// must hold ETC1 data either way.
				InputStream inputStream = context.getAssets().open(filename);
				try {
					ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0,
							GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, inputStream);
				} finally {
					inputStream.close();
				}
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
			} catch (IOException e) {
				// The unfilled texture is deleted, and 0 routes the failure into the exception below.
				GLES20.glDeleteTextures(1, textureHandle, 0);
				textureHandle[0] = 0;
			}
		}

		if (textureHandle[0] == 0) {
			throw new RuntimeException("Error loading texture.");
		}

		return textureHandle[0];
	}

	/**
	 * Must run with a current GL context. Any failure while reading, decoding or uploading ends in
	 * RuntimeException rather than a returned 0.
	 */
	public static int loadBitmapTexture(AssetManager assetManager,
			String filename) {
		InputStream inputStream = null;
		int[] textureHandle = new int[1];

		GLES20.glGenTextures(1, textureHandle, 0);

		if (textureHandle[0] != 0) {
			try {
				inputStream = new AssetStreamProvider(assetManager)
						.open(filename);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// The stream is closed as soon as the bitmap is decoded, before any GL work.
				inputStream.close();

				// Bind to the texture in OpenGL
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

				// Set filtering
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

				// Load the bitmap into the bound texture
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				// Mipmaps are built from level 0, so the upload must happen first.
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

				// Recycle the bitmap, since its data has been loaded into
				// OpenGL.
				bitmap.recycle();
			} catch (Exception e) {
				// The unfilled texture is deleted, and resetting to 0 routes every caught failure
				// into the exception below.
				GLES20.glDeleteTextures(1, textureHandle, 0);
				textureHandle[0] = 0;
			}
		}

		if (textureHandle[0] == 0) {
			throw new RuntimeException("Error loading texture.");
		}

		return textureHandle[0];

	}
	
	
}
