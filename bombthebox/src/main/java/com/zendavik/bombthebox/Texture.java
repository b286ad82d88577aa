/*
 * Creates one GL texture handle, sets its filters and wrap, and uploads the bitmap as level 0
 * while the texture is bound. With MipMap it uploads every smaller level as well. bind must be
 * called before drawing with it, and dispose frees the handle in the same GL context.
 */
package com.zendavik.bombthebox;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture uploaded from a bitmap when it is built, so the caller may recycle the bitmap
 * afterwards. A MipMap filter uploads every smaller level too, each half the size of the last.
 */
public class Texture {

	public enum TextureFilter {
		MipMap(GL10.GL_LINEAR_MIPMAP_NEAREST), Nearest(GL10.GL_NEAREST), Linear(GL10.GL_LINEAR);

		final int glFilter;

		TextureFilter(int glFilter) {
			this.glFilter = glFilter;
		}
	}

	public enum TextureWrap {
		ClampToEdge(GL10.GL_CLAMP_TO_EDGE);

		final int glWrap;

		TextureWrap(int glWrap) {
			this.glWrap = glWrap;
		}
	}

	GL10 gl;
	int textureHandle;

	public Texture(GL10 gl, Bitmap bitmap, TextureFilter minFilter, TextureFilter magFilter,
			TextureWrap uWrap, TextureWrap vWrap) {
		this.gl = gl;
		int[] handles = new int[1];
		gl.glGenTextures(1, handles, 0);
		textureHandle = handles[0];

		// The texture must be bound before its parameters and images are set; it stays bound after
		// construction.
		bind();
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter.glFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter.glFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, uWrap.glWrap);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, vWrap.glWrap);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		if (minFilter == TextureFilter.MipMap) {
			Bitmap level = bitmap;
			// Levels halve until both sides reach 1, each side at least 1: 64x32 gives 32x16,
			// 16x8, 8x4, 4x2, 2x1, 1x1 as levels 1 to 6.
			for (int i = 1; level.getWidth() > 1 || level.getHeight() > 1; i++) {
				Bitmap smaller = Bitmap.createScaledBitmap(level, Math.max(1, level.getWidth() / 2),
						Math.max(1, level.getHeight() / 2), true);
				// Only the scaled copies made here are recycled; the caller's bitmap is never
				// touched.
				if (level != bitmap) {
					level.recycle();
				}
				level = smaller;
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, i, level, 0);
			}
			if (level != bitmap) {
				level.recycle();
			}
		}
	}

	public void bind() {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);
	}

	public void dispose() {
		gl.glDeleteTextures(1, new int[] { textureHandle }, 0);
	}
}
