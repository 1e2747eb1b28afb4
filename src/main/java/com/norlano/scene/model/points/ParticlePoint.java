package com.norlano.scene.model.points;

/**
 * A point of the year's shape. Its users share the same objects and move them with set().
 */
public class ParticlePoint {
	public float x, y, z;

	public ParticlePoint(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
