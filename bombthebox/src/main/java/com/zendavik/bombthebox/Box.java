/*
 * Moves one box toward its target cell by a fixed clip distance per update. While that target is
 * the top row, it also flips a blink flag every sixth of a second. update expects the seconds of
 * one frame.
 */
package com.zendavik.bombthebox;

/**
 * A box on the board, drawn at position; it slides toward position2, the centre of the cell it
 * belongs to, and ends exactly on it.
 */
public class Box {
	// Clip units per second; a fall of the whole board takes about 0.7 seconds.
	static final float SPEED = 2.0f;
	// Row 9, the top row, with the same cell-to-clip mapping as PlayScreen. A box still there when
	// the next endless row arrives ends the game, so it blinks.
	static final float TOP_ROW_Y = (float) (-0.63 + 9 * .25f * 0.6f);
	static final float BLINKS_PER_SECOND = 3;

	Vector position;
	Vector position2;
	int id;
	int color;

	boolean doBlink = false;
	boolean blink = false;
	float blinkTime = 0;

	public Box(Vector position, int id, int color) {
		this.position = position;
		this.position2 = new Vector(position.x, position.y, position.z);
		this.id = id;
		this.color = color;
	}

	public void update(float delta) {
		position.x = moveToward(position.x, position2.x, SPEED * delta);
		position.y = moveToward(position.y, position2.y, SPEED * delta);

		// Blinking depends on the target, not the drawn position, so a box falling from the top
		// row stops blinking at once.
		doBlink = position2.y >= TOP_ROW_Y;
		blinkTime += delta;
		// blinkTime runs even when the box is not blinking. At 3 blinks per second the flag flips
		// every 1/6 s: 0.1 s gives 0.6, int 0, true; 0.1 + 1/6 gives 1.6, int 1, false.
		blink = (int) (blinkTime * BLINKS_PER_SECOND * 2) % 2 == 0;
	}

	/**
	 * Steps by at most step and snaps onto the target once it is within reach: 0.0 toward 0.5 by
	 * 0.2 gives 0.2, 0.4, then exactly 0.5.
	 */
	private static float moveToward(float from, float to, float step) {
		if (Math.abs(to - from) <= step) {
			return to;
		}
		return from + Math.signum(to - from) * step;
	}
}
