/*
 * Hit-tests a touch against a half-open pixel rectangle, so a button with x1 equal to x2 never
 * takes a touch.
 */
package com.zendavik.bombthebox;

/**
 * A touch rectangle in pixels from the top-left corner of the view.
 */
public class Button {
	float x1, y1, x2, y2;

	public Button(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	// The right and bottom edges belong to the next button, so neighbours never both take a touch.
	public boolean checktouch(float x, float y) {
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}
}
