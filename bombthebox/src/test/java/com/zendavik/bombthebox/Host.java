/*
 * Runs the GameActivity renderer by hand on a GLStandIn, one frame every 33 ms of real time. It
 * sends touches as MotionEvents to the surface view, runs queued UI work after each frame, and
 * logs new dialogs and toasts. Tests drive it with tap, waitSeconds, pause and relaunch. describe
 * and board turn the current state into text.
 */
package com.zendavik.bombthebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Robolectric lacks: it runs GameActivity's renderer on the GL stand-in, about
 * 30 frames a second of real time, and plays the player's touches, pauses and relaunches.
 */
class Host {
	ActivityController<GameActivity> controller;
	GameActivity activity;
	GLStandIn gl;
	AlertDialog lastDialog;
	Toast lastToast;

	Host() {
		launch();
	}

	void launch() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		makeSurface();
	}

	void makeSurface() {
		// Each surface gets its own GLStandIn, so texture counts start anew after a pause.
		// onSurfaceChanged follows the way a real surface reports its size.
		gl = new GLStandIn();
		activity.onSurfaceCreated(gl.gl, null);
		activity.onSurfaceChanged(gl.gl, activity.glSurface.getWidth(), activity.glSurface.getHeight());
	}

	void frame() {
		activity.onDrawFrame(gl.gl);
		// Runs runnables posted to the UI thread, such as the sign-in from loginfacebook, and any
		// dialog clicks.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != lastDialog) {
			lastDialog = dialog;
			System.out.println("[dialog] " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("[toast] " + toastText());
		}
		try {
			// The sleep makes frame deltas real, since the activity measures them with
			// System.nanoTime.
			Thread.sleep(33);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	String toastText() {
		return ((TextView) lastToast.getView().findViewById(R.id.text)).getText().toString();
	}

	void waitSeconds(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The loop runs at least one frame, even for zero seconds.
		do {
			frame();
		} while (System.currentTimeMillis() < end);
	}

	void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.glSurface.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// One frame while the finger is down lets the screen see the touch before the release.
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		waitSeconds(0.5);
	}

	/** Taps the box in column c (0-7), row r (0-9, 0 at the bottom). */
	void tapBox(int c, int r) {
		// Column 0 is at x 30 and row 0 at y 652, 60 pixels apart: tapBox(2, 0) taps 150,652 and
		// row 9 lies at y 112.
		tap(60 * c + 30, 652 - 60 * r);
	}

	/** To the background for the given time, then back. */
	void pause(long millis) throws InterruptedException {
		// The controller does not create a surface, so makeSurface stands in for the render
		// thread's new surface after resuming.
		controller.pause().stop();
		Thread.sleep(millis);
		controller.restart().start().resume();
		makeSurface();
	}

	void relaunch() {
		// The activity is destroyed and a new one is launched; its settings remain within the
		// test.
		controller.pause().stop().destroy();
		launch();
	}

	void answer(boolean yes) {
		lastDialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen and its state, and for a play screen the board, top row first. */
	String describe() {
		GameScreen screen = activity.screen;
		if (screen instanceof StartScreen) {
			return "start";
		}
		if (screen instanceof MenuScreen) {
			MenuScreen menu = (MenuScreen) screen;
			return "menu page " + (menu.menupage + 1) + ", open levels 1-" + (menu.unlockedlevel[menu.menupage] + 1);
		}
		PlayScreen ps = (PlayScreen) screen;
		StringBuilder s = new StringBuilder();
		if (ps.mode == 0) {
			s.append("play world " + (ps.world + 1) + " level " + (ps.level + 1) + ", moves " + ps.moves + " of "
					+ ps.maxmoves);
		} else {
			s.append("endless level " + (ps.level + 1) + ", moves " + ps.moves + ", score "
					+ (int) (ps.playTime + ps.endlessbonus) + ", best " + ps.endlessscore);
		}
		s.append(", boxes " + ps.boxes.size() + (ps.finished ? ", finished" : ""));
		String board = board(ps);
		for (int y = 9; y >= 0; y--) {
			s.append("\n  ").append(board, y * 8, y * 8 + 8);
		}
		return s.toString();
	}

	/** The board as 10 rows of 8 cells, bottom row first: the box type, or '.' for an empty cell. */
	static String board(PlayScreen ps) {
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 8; x++) {
				// Cells are stored column-major as field[x][y], but the string is row-major: index
				// y * 8 + x.
				s.append(ps.field[x][y][1] == 1 ? (char) ('0' + ps.field[x][y][0]) : '.');
			}
		}
		return s.toString();
	}
}
