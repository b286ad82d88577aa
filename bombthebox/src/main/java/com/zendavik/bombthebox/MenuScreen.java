/*
 * Runs the level-select menu: the constructor loads the saved unlock progress for two worlds,
 * builds quads in normalized device coordinates and loads their textures, then builds touch
 * rectangles in pixel coordinates. On each frame, update turns a debounced touch into a page
 * change or a choice, and render draws the background, a 5x5 grid of level boxes for the current
 * page, the endless-mode banner and the page arrow. A choice sets level and isDone, which the
 * caller reads through isDone(). dispose releases every texture and mesh the constructor made.
 */
package com.zendavik.bombthebox;

import android.graphics.Bitmap;
import android.opengl.GLU;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class MenuScreen implements GameScreen {

	/**
	 * Set once a level box or the endless banner is accepted; level then holds 0–24 for a grid box
	 * or -1 for endless mode.
	 */
	boolean isDone = false;
	int level = 0;
	/**
	 * Either 0 or 1, because update clamps it; it picks the world column of boxTexture and the
	 * entry of unlockedlevel.
	 */
	int menupage = 0;

	/**
	 * Time of the last accepted touch, used by update to ignore touches that come within 400 ms of
	 * it.
	 */
	long lastTouch = System.currentTimeMillis();

	Texture backgroundTexture;
	Mesh backgroundMesh;
	
	Texture[][] boxTexture;
	Mesh boxMesh;
	Texture endlessModeTexture;
	Texture arrowTexture;

	Mesh endlessModeMesh;

	Button[] button;

	/**
	 * Highest open box index per world; every index up to and including it is playable, so the
	 * default 0 leaves only the first box open.
	 */
	int[] unlockedlevel;
	
	public MenuScreen(GL10 gl, GameActivity activity)
	{
		unlockedlevel = new int[2];
		unlockedlevel[0] = activity.settings.getInt("world1", 0);
		unlockedlevel[1] = activity.settings.getInt("world2", 0);
				
		backgroundMesh = new Mesh(gl, 4, false, true, false);

		backgroundMesh.texCoord(0, 0);
		backgroundMesh.vertex(-1f, 1f, 0);
		backgroundMesh.texCoord(1, 0);
		backgroundMesh.vertex(1f, 1f, 0);
		backgroundMesh.texCoord(1, 1);
		backgroundMesh.vertex(1f, -1f, 0);
		backgroundMesh.texCoord(0, 1);
		backgroundMesh.vertex(-1f, -1f, 0);

		int vw = activity.getViewportWidth();
		int vh = activity.getViewportHeight();
		float vratio = (float) vw / vh;

		boxMesh = new Mesh(gl, 4, false, true, false);
		
		boxMesh.texCoord(0, 0);
		// y is scaled by the viewport ratio so the quad is square in pixels: the width 0.31 spans
		// 0.155·vw pixels, and the height 0.31·vratio spans 0.155·vratio·vh, which is also
		// 0.155·vw.
		boxMesh.vertex(-0.155f, 0.155f * vratio, 0);
		boxMesh.texCoord(1, 0);
		boxMesh.vertex(0.155f, 0.155f * vratio, 0);
		boxMesh.texCoord(1, 1);
		boxMesh.vertex(0.155f, -0.155f * vratio, 0);
		boxMesh.texCoord(0, 1);
		boxMesh.vertex(-0.155f, -0.155f * vratio, 0);
		
		endlessModeMesh = new Mesh(gl, 4, false, true, false);
		
		endlessModeMesh.texCoord(0, 0);
		// The banner is 0.48·vw by 0.24·vw pixels, a 2:1 shape.
		endlessModeMesh.vertex(-0.48f, 0.24f * vratio, 0);
		endlessModeMesh.texCoord(1, 0);
		endlessModeMesh.vertex(0.48f, 0.24f * vratio, 0);
		// Only the top half of the texture (v from 0 to 0.5) is mapped onto the banner.
		endlessModeMesh.texCoord(1, 0.5f);
		endlessModeMesh.vertex(0.48f, -0.24f * vratio, 0);
		endlessModeMesh.texCoord(0, 0.5f);
		endlessModeMesh.vertex(-0.48f, -0.24f * vratio, 0);
		
		try {
			Bitmap bitmap = activity.decodeAsset("menu_screen_blank.jpg");

			backgroundTexture = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();
			
			// 25 level textures plus the lock texture, for each of the two worlds
			boxTexture = new Texture[26][2];
			
			for(int i = 0 ;i<25;i++)
			{
				// Row i holds the texture for level box i, and column 0 or 1 is the world; column
				// 1 is filled from the "button/2" folder in the same way.
				bitmap = activity.decodeAsset("button/1/"+(i+1)+".png");

				boxTexture[i][0] = new Texture(gl, bitmap,
						Texture.TextureFilter.MipMap,
						Texture.TextureFilter.Nearest,
						Texture.TextureWrap.ClampToEdge,
						Texture.TextureWrap.ClampToEdge);

				bitmap.recycle();
			}
			
			// Row 25 holds the lock image shown in place of any box that is not open.
			bitmap = activity.decodeAsset("button/1/lock.png");
			
			boxTexture[25][0] = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();
			
			
			for(int i = 0 ;i<25;i++)
			{
				bitmap = activity.decodeAsset("button/2/"+(i+1)+".png");

				boxTexture[i][1] = new Texture(gl, bitmap,
						Texture.TextureFilter.MipMap,
						Texture.TextureFilter.Nearest,
						Texture.TextureWrap.ClampToEdge,
						Texture.TextureWrap.ClampToEdge);

				bitmap.recycle();
			}
			
			bitmap = activity.decodeAsset("button/2/lock.png");
			
			boxTexture[25][1] = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();
						
			bitmap = activity.decodeAsset("button/endless.png");

			endlessModeTexture = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();
			
			bitmap = activity.decodeAsset("button/arrow.png");

			arrowTexture = new Texture(gl, bitmap,
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Nearest,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);

			bitmap.recycle();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The button rectangles are in pixels, unlike the meshes, so they depend on the viewport
		// size and are rebuilt in viewportChanged.
		setButton(vw, vh);

	}
	
	public void setButton(int vw, int vh)
	{
		// Indices 0–24 are the level grid, 25 the endless banner, 26 the next-page arrow and 27
		// the previous-page arrow.
		button = new Button[28];

		// 5x5 grid of level buttons; rows are spaced by the column width
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				// Columns are 0.175·vw wide and start at 0.0625·vw, and rows are offset by that
				// same width so each cell is square; with vw=480 and vh=800, cell 0 spans x 30–114
				// and y 198–282.
				button[i * 5 + j] = new Button(vw * ((0.0625f + j * 0.175f)),
						vh * 0.3f + i * vw * 0.175f - vw * 0.175f / 2, vw
								* ((0.0625f + (j + 1) * 0.175f)), vh
								* 0.3f + (i + 1) * vw * 0.175f - vw * 0.175f / 2);
			}
		}
		button[25] = new Button(vw*0.3f,vh*0.85f, vw*0.7f, vh*0.94f);
		button[26] = new Button(vw*0.7f,vh*0.85f, vw*1f, vh*0.94f);
		button[27] = new Button(vw*0.0f,vh*0.85f, vw*0.3f, vh*0.94f);
	}

	public void update(GameActivity activity) {
		// A touch is ignored while not pressed or within 400 ms of the last accepted one, so one
		// held press does not fire every frame.
		if(!activity.isTouched || lastTouch>=System.currentTimeMillis()-400)
			return;
		
		// The timestamp resets even when no button is hit, so any press starts a new 400 ms
		// lockout.
		lastTouch = System.currentTimeMillis();

		for (int i = 0; i < 25; i++) {
			if (button[i].checktouch(activity.touchX, activity.touchY)) {
				
				// Uses the same rule as renderBoxs: a box whose index is above the unlocked index
				// shows a lock and does nothing.
				if(i<=unlockedlevel[menupage])
				{
					activity.vibrate(100);
					level = i;
					isDone = true;
				}
			}
		}
		if (button[25].checktouch(activity.touchX, activity.touchY)) {
			activity.vibrate(100);
			level = -1;
			isDone = true;
		}
		if (button[26].checktouch(activity.touchX, activity.touchY)) {
			// Paging stops at page 1 and page 0, matching the two columns of boxTexture and the
			// two entries of unlockedlevel.
			if(menupage<1)
			{
				menupage++;
				activity.vibrate(100);
			}
		}
		if (button[27].checktouch(activity.touchX, activity.touchY)) {
			if(menupage>0)
			{
				menupage--;
				activity.vibrate(100);
			}
		}
	}

	public void render(GL10 gl, GameActivity activity) {
		gl.glViewport(0, 0, activity.getViewportWidth(),
				activity.getViewportHeight());
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// With identity matrices, mesh coordinates are normalized device coordinates, so the
		// background quad from -1 to 1 fills the viewport.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glEnable(GL10.GL_BLEND);
		// Standard alpha blending lets the transparent parts of the PNG boxes show the background
		// beneath.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		backgroundTexture.bind();
		backgroundMesh.render(Mesh.PrimitiveType.TriangleFan);
		
		renderBoxs(gl);
	}
	
	private void renderBoxs(GL10 gl)  {



		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				gl.glPushMatrix();
				// Box centres run from x = -0.7 (column 0) to 0.7 (column 4) in steps of 0.35, and
				// from y = 0.40 down in steps of 0.225; column 0 at x = -0.7 lands at 0.15·vw in
				// pixels, the centre of button column 0.
				gl.glTranslatef(-1 + j * 0.35f + 0.3f, 0.40f - i * 0.225f, 0);
				gl.glScalef(1,1,1);
				int ID = i * 5 + j;
				
				// Locked boxes bind the lock texture at row 25 for the current world.
				if(ID>unlockedlevel[menupage])
					boxTexture[25][menupage].bind();
				else
					boxTexture[ID][menupage].bind();

				boxMesh.render(Mesh.PrimitiveType.TriangleFan);
				gl.glPopMatrix();
			}
		}
		
		gl.glPushMatrix();
		gl.glTranslatef(0f, -0.72f, 0);
		gl.glScalef(1.1f, 1.1f, 1);
		endlessModeTexture.bind();

		endlessModeMesh.render(Mesh.PrimitiveType.TriangleFan);
		gl.glPopMatrix();
		
		
		// Only the arrow that update will act on is drawn: the forward arrow on page 0 and the
		// back arrow on page 1.
		if(menupage<1)
		{
			gl.glPushMatrix();
			gl.glTranslatef(0.75f, -0.72f, 0);
			gl.glScalef(1.1f, 1.1f, 1);
	
			arrowTexture.bind();
			boxMesh.render(Mesh.PrimitiveType.TriangleFan);
			gl.glPopMatrix();
		}
		if(menupage>0)
		{
			gl.glPushMatrix();
			gl.glTranslatef(-0.75f, -0.72f, 0);
			gl.glScalef(1.1f, 1.1f, 1);
			// The back arrow reuses the forward texture turned 180 degrees about the z axis.
			gl.glRotatef(180, 0, 0, 1);
	
			arrowTexture.bind();
			boxMesh.render(Mesh.PrimitiveType.TriangleFan);
			gl.glPopMatrix();
		}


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
		// Frees the GL textures and meshes created in the constructor.
		backgroundTexture.dispose();
		// Every row of boxTexture, including the lock row 25, holds one texture per world.
		for (Texture[] textures : boxTexture) {
			textures[0].dispose();
			textures[1].dispose();
		}
		endlessModeTexture.dispose();
		arrowTexture.dispose();
		backgroundMesh.dispose();
		boxMesh.dispose();
		endlessModeMesh.dispose();
	}

	@Override
	public void viewportChanged(int width, int height) {
		// Only the pixel-space touch rectangles are rebuilt; the meshes keep the aspect ratio
		// taken in the constructor.
		setButton(width, height);
	}

}
