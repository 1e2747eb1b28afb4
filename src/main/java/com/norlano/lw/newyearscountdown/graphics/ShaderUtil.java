/*
 * Compiles single shaders and links a vertex and fragment shader into a program through GLES20, so
 * both must run on a thread with a current GL context. Callers compile both shaders first, then
 * pass their ids to linkProgram. On failure each method deletes the GL object it created and
 * throws RuntimeException, so a returned id is never 0.
 */
package com.norlano.lw.newyearscountdown.graphics;

import android.opengl.GLES20;

/**
 * Several utility methods for compiling and linking OpenGL ES 2.0 shader code.
 */

public class ShaderUtil {
	public static int linkProgram(int vertexShaderId, int fragmentShaderId,
			String[] attributes) {
		int programId = GLES20.glCreateProgram();
		if (programId != 0) {
			GLES20.glAttachShader(programId, vertexShaderId);
			GLES20.glAttachShader(programId, fragmentShaderId);
			// Attribute i is bound to location i; bindings must be set before glLinkProgram to
			// take effect.
			if (attributes != null) {
				final int size = attributes.length;
				for (int i = 0; i < size; i++) {
					GLES20.glBindAttribLocation(programId, i, attributes[i]);
				}
			}
			GLES20.glLinkProgram(programId);

			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus,
					0);
			// A status of 0 means the link failed.
			if (linkStatus[0] == 0) {
				GLES20.glDeleteProgram(programId);
				programId = 0;
			}
		}
		// Covers both glCreateProgram returning 0 and a failed link.
		if (programId == 0) {
			throw new RuntimeException("Error creating program.");
		}

		return programId;
	}

	public static int compileShader(int type, String shaderCode) {
		int shaderId = GLES20.glCreateShader(type);
		if (shaderId != 0) {
			GLES20.glShaderSource(shaderId, shaderCode);
			GLES20.glCompileShader(shaderId);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS,
					compileStatus, 0);
			// A status of 0 means compilation failed.
			if (compileStatus[0] == 0) {
				GLES20.glDeleteShader(shaderId);
				shaderId = 0;
			}
		}
		if (shaderId == 0) {
			throw new RuntimeException("Error creating shader.");
		}
		return shaderId;
	}
}
