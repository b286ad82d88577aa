/*
 * A mutable point. Box writes its x and y in place each frame as it slides.
 */
package com.zendavik.bombthebox;

/**
 * A point in normalized device coordinates (or in pixels, for the bonus text).
 */
public class Vector {
	public float x;
	public float y;
	public float z;

	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
