/*
 * Collects vertices one by one into direct float buffers and draws a range of them. Each vertex
 * takes the texture coordinate that was last set with texCoord. render enables the client arrays,
 * points GL at the buffers, draws, and disables the arrays again, so no array state outlives the
 * call. The count only grows; nothing shown resets it.
 */
package com.zendavik.bombthebox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Vertices, each with the texture coordinate set before it, kept in native buffers and drawn with
 * glDrawArrays. No screen gives colours or normals, so those flags add no arrays.
 */
public class Mesh {

	public enum PrimitiveType {
		TriangleFan(GL10.GL_TRIANGLE_FAN);

		final int glType;

		PrimitiveType(int glType) {
			this.glType = glType;
		}
	}

	GL10 gl;
	boolean hasTexCoords;
	FloatBuffer vertexBuffer;
	FloatBuffer texCoordBuffer;
	int vertices = 0;
	float u, v;

	public Mesh(GL10 gl, int maxVertices, boolean hasColors, boolean hasTexCoords,
			boolean hasNormals) {
		this.gl = gl;
		this.hasTexCoords = hasTexCoords;
		// Direct buffers in native byte order are what the GL pointer calls read; each vertex
		// takes 3 floats, or 4 bytes each.
		vertexBuffer = allocate(maxVertices * 3);
		if (hasTexCoords) {
			texCoordBuffer = allocate(maxVertices * 2);
		}
	}

	private static FloatBuffer allocate(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
	}

	public void texCoord(float u, float v) {
		this.u = u;
		this.v = v;
	}

	public void vertex(float x, float y, float z) {
		// Absolute puts leave the buffer position alone. A vertex beyond maxVertices throws
		// IndexOutOfBoundsException.
		vertexBuffer.put(vertices * 3, x).put(vertices * 3 + 1, y).put(vertices * 3 + 2, z);
		if (hasTexCoords) {
			texCoordBuffer.put(vertices * 2, u).put(vertices * 2 + 1, v);
		}
		vertices++;
	}

	public void render(PrimitiveType type) {
		render(type, 0, vertices);
	}

	public void render(PrimitiveType type, int offset, int count) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Positions are reset to 0 so GL reads from the first vertex, whatever the buffers'
		// positions were.
		vertexBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (hasTexCoords) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			texCoordBuffer.position(0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		}
		gl.glDrawArrays(type.glType, offset, count);
		if (hasTexCoords) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public void dispose() {
		// After dispose the mesh can no longer be rendered or extended, because the buffers are
		// gone.
		vertexBuffer = null;
		texCoordBuffer = null;
	}
}
