/*
 * Owns the GL surface and the single current GameScreen. The UI thread stores each touch in fields
 * that screens read during update. Each frame measures its delta in seconds, updates and renders
 * the screen, and swaps it for the next once it reports done. Settings hold progress across
 * launches. The Facebook client and its toast serve the score sharing, which the play screen
 * starts through loginfacebook.
 */
package com.zendavik.bombthebox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: it renders the current screen into glSurface every frame, takes its
 * touches, and moves from screen to screen: start, menu, the chosen level or endless mode, and back
 * to the menu.
 */
public class GameActivity extends Activity implements GLSurfaceView.Renderer {

	GLSurfaceView glSurface;
	GameScreen screen;

	SharedPreferences settings;
	SharedPreferences.Editor editor;

	// Touch state in pixels from the top-left corner, while a finger is down.
	boolean isTouched = false;
	float touchX;
	float touchY;

	// Seconds since the last frame; the clock starts anew whenever the surface is made.
	float deltaTime = 0;
	long lastFrameTime;

	int viewportWidth;
	int viewportHeight;

	Facebook facebook;
	Toast facebookToast;
	// The message to post once the sign-in completes.
	String tmpfacemsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		settings = getPreferences(Context.MODE_PRIVATE);
		editor = settings.edit();

		facebook = new Facebook(getPackageName());
		View layout = LayoutInflater.from(this).inflate(R.layout.toast_layout,
				findViewById(R.id.toast_layout_root));
		((ImageView) layout.findViewById(R.id.image)).setImageResource(R.raw.facebook);
		((TextView) layout.findViewById(R.id.text)).setText("Posted on your wall");
		facebookToast = new Toast(getApplicationContext());
		facebookToast.setDuration(Toast.LENGTH_SHORT);
		facebookToast.setView(layout);

		glSurface = findViewById(R.id.glSurface);
		glSurface.setRenderer(this);
		glSurface.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Down and move events count as touching; the coordinates are stored even on
				// release, so they keep the last position.
				isTouched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
				touchX = event.getX();
				touchY = event.getY();
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The surface must be paused and resumed with the activity; its onResume later leads to
		// onSurfaceCreated here.
		glSurface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glSurface.onResume();
	}

	/**
	 * A new surface has a new GL context, so every texture is loaded anew: a running level or
	 * endless game carries on through SaveGame, any other screen starts again.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		viewportWidth = glSurface.getWidth();
		viewportHeight = glSurface.getHeight();

		// On the very first surface screen is still null, so neither instanceof test matches and
		// the splash screen starts.
		if (screen instanceof PlayScreen) {
			SaveGame sg = new SaveGame((PlayScreen) screen);
			PlayScreen ps = new PlayScreen(gl, this, sg.lvl, sg.world);
			ps.loadSavedGame(sg);
			screen = ps;
		} else if (screen instanceof MenuScreen) {
			screen = new MenuScreen(gl, this);
		} else {
			screen = new StartScreen(gl, this);
		}
		// The clock restarts here, so time spent in the background never shows up as one long
		// frame delta.
		lastFrameTime = System.nanoTime();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// onSurfaceCreated already stored the surface size, so a first call with that same size
		// does not reach the screen.
		if (width != viewportWidth || height != viewportHeight) {
			viewportWidth = width;
			viewportHeight = height;
			screen.viewportChanged(width, height);
		}
	}

	public void onDrawFrame(GL10 gl) {
		long now = System.nanoTime();
		// Nanoseconds to seconds: a gap of 33,000,000 ns gives a delta of 0.033.
		deltaTime = (now - lastFrameTime) / 1000000000.0f;
		lastFrameTime = now;

		screen.update(this);
		screen.render(gl, this);

		// A done screen is disposed before it is replaced. A menu leads to a level, with its page
		// as the world, and every other screen leads back to the menu.
		if (screen.isDone()) {
			screen.dispose();
			if (screen instanceof MenuScreen) {
				MenuScreen menu = (MenuScreen) screen;
				screen = new PlayScreen(gl, this, menu.level, menu.menupage);
			} else {
				screen = new MenuScreen(gl, this);
			}
		}
	}

	public int getViewportWidth() {
		return viewportWidth;
	}

	public int getViewportHeight() {
		return viewportHeight;
	}

	/** Decodes an image of the assets, and closes the stream it was read from. */
	public Bitmap decodeAsset(String path) throws IOException {
		try (InputStream in = getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	public void vibrate(int ms) {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
	}

	/**
	 * Signs in on the UI thread; once it completes, the message waiting in tmpfacemsg is posted.
	 */
	public void loginfacebook() {
		// The sign-in runs on the UI thread through post, because GL callbacks run on the render
		// thread.
		glSurface.post(new Runnable() {
			public void run() {
				facebook.authorize(GameActivity.this, new String[] { "publish_stream" },
						new Facebook.DialogListener() {
							public void onComplete(Bundle values) {
								// The message is posted only if a play screen is still showing
								// when the sign-in completes.
								if (screen instanceof PlayScreen) {
									((PlayScreen) screen).postOnWall(tmpfacemsg, GameActivity.this);
								}
							}
						});
			}
		});
	}
}
