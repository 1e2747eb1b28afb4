/*
 * Static float helpers for random ranges and for scaling and measuring vectors in place.
 */
package com.norlano.lw.newyearscountdown.graphics;

public class MathUtil {

	public static float randomRange(float low, float high) {
		// Math.random() is in [0,1), so for low=2 and high=5 the result runs from 5 (r=0) down
		// toward 2.
		return (float) ((low - high) * Math.random()) + high;
	}

	public static void normalize(float[] vector) {
		// A zero vector gives len 0, so the scale is Infinity and each component becomes NaN.
		float len = length(vector);
		scale(vector, 1 / len); // normalize.
	}

	public static void scale(float[] vector, float scalar) {
		for (int i = 0; i < vector.length; i++) {
			vector[i] = vector[i] * scalar;
		}
	}

	public static float length(float[] vector) {
		float length = 0;
		for (int i = 0; i < vector.length; i++) {
			length = length + vector[i] * vector[i];
		}
		length = (float) Math.sqrt(length);
		return length;
	}
}
