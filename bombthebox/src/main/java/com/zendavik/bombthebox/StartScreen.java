/*
 * Shows a full-screen splash image, then reports itself done. The constructor records its start
 * time, builds a viewport-filling quad and loads the texture. update sets isDone once more than
 * 1500 ms have passed since construction. render only clears the screen and draws the textured
 * quad under identity matrices, so the quad's -1..1 corners fill the viewport. The screen holds no
 * pixel-space state, so viewportChanged has nothing to rebuild, and dispose frees the one texture
 * and mesh.
 */
package com.zendavik.bombthebox;

import android.graphics.Bitmap;
import android.opengl.GLU;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class StartScreen implements GameScreen {

	boolean isDone = false;

	Texture backgroundTexture;
	Mesh backgroundMesh;
	long start;

	public StartScreen(GL10 gl, GameActivity activity) {
		start = System.currentTimeMillis();

		backgroundMesh = new Mesh(gl, 4, false, true, false);

		backgroundMesh.texCoord(0, 0);
		backgroundMesh.vertex(-1f, 1f, 0);
		backgroundMesh.texCoord(1, 0);
		backgroundMesh.vertex(1f, 1f, 0);
		backgroundMesh.texCoord(1, 1);
		backgroundMesh.vertex(1f, -1f, 0);
		backgroundMesh.texCoord(0, 1);
		backgroundMesh.vertex(-1f, -1f, 0);
		
		Log.d("Debug", "startscreen height: "+activity.getViewportHeight());

		try {
			Bitmap bitmap = activity.decodeAsset("screen_start.jpg");

			backgroundTexture = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void update(GameActivity activity) {
		// Elapsed time is measured from construction, not from the first render, so time spent
		// before the first frame counts toward the 1.5 seconds.
		if (start < System.currentTimeMillis() - 1500) {
			isDone = true;
		}
	}

	public void render(GL10 gl, GameActivity activity) {
		gl.glViewport(0, 0, activity.getViewportWidth(),
				activity.getViewportHeight());
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		backgroundTexture.bind();
		backgroundMesh.render(Mesh.PrimitiveType.TriangleFan);


	}

	private void set2DProjection(GL10 gl, GameActivity activity) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluOrtho2D(gl, 0, activity.getViewportWidth(), 0,
				activity.getViewportHeight());

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public boolean isDone() {
		return isDone;
	}

	public void dispose() {

		backgroundTexture.dispose();
		backgroundMesh.dispose();

	}

	@Override
	public void viewportChanged(int width, int height) {
	}

}
