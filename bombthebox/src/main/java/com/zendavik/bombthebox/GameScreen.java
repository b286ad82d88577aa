/*
 * The calls one screen receives: update then render each frame, viewportChanged only when the size
 * changes, and dispose once after isDone turns true.
 */
package com.zendavik.bombthebox;

import javax.microedition.khronos.opengles.GL10;

/**
 * One screen of the game; GameActivity updates and renders the current one every frame and moves
 * on to the next once it reports itself done.
 */
public interface GameScreen {

	public void update(GameActivity activity);

	public void render(GL10 gl, GameActivity activity);

	public boolean isDone();

	public void dispose();

	public void viewportChanged(int width, int height);
}
