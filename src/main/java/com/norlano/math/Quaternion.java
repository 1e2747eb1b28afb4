/*
 * Mutable quaternion with public components. It is built from a vector part or copied from
 * another, and toEuler converts it to three angles in radians.
 */
package com.norlano.math;

public class Quaternion {

	public float x;
	public float y;
	public float z;
	public float w;

	/**
	 * w is derived as -sqrt(1 - x² - y² - z²) so the result has unit length; e.g. (0.6, 0, 0)
	 * gives w = -0.8. A vector longer than 1 gets w = 0 and is not unit length.
	 */
	public Quaternion(float x, float y, float z) {
		float t2 = (1.0f - x * x - y * y - z * z);
		float w = (t2 < 0.0f ? 0.0f : -(float) Math.sqrt(t2));
		set(w, x, y, z);

	}

	public Quaternion(Quaternion q) {
		set(q.w, q.x, q.y, q.z);
	}

	public Quaternion copy() {
		return new Quaternion(this);
	}

	public Quaternion set(float w, float x, float y, float z) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Quaternion set(Quaternion q) {
		this.w = q.w;
		this.x = q.x;
		this.y = q.y;
		this.z = q.z;
		return this;

	}

	public float[] toEuler() {
		float[] angles = new float[3];

		angles[0] = (float) Math.atan2(2 * x * z - 2 * w * y, 1 - 2 * x * x
				- 2 * y * y);
		angles[1] = (float) Math.asin(2 * w * x + 2 * y * z);
		angles[2] = (float) Math.atan2(2 * w * z - 2 * x * y, 1 - 2 * w * w
				- 2 * y * y);

		return angles;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return "[" + w + "|" + x + "|" + y + "|" + z + "]";
	}

}
