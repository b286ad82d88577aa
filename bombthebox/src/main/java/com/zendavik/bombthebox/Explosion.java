/*
 * Counts the seconds since the explosion began; each update adds that frame's delta and changes
 * nothing else.
 */
package com.zendavik.bombthebox;

/**
 * An explosion left where a box was destroyed; PlayScreen picks its frame from aliveTime and drops
 * it after one second.
 */
public class Explosion {
	Vector position;
	float aliveTime = 0;

	public Explosion(Vector position) {
		this.position = position;
	}

	public void update(float delta) {
		aliveTime += delta;
	}
}
