/*
 * STAND-IN for the GL10 that a device's GL thread hands the renderer: nothing here draws. Every
 * call answers a plain default; glGenTextures hands out new texture names; the names deleted are
 * counted, and so are the draws since the last glClear (every screen clears first, so after a
 * frame: that frame's draws). Used by the start command and the tests.
 */
package com.zendavik.bombthebox;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GLStandIn implements InvocationHandler {

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);

	/** Texture names handed out so far; the last name given is this count. */
	public int textures = 0;
	public int deleted = 0;
	public int draws = 0;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glGenTextures":
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				names[(Integer) args[2] + i] = ++textures;
			}
			break;
		case "glDeleteTextures":
			deleted += (Integer) args[0];
			break;
		case "glClear":
			draws = 0;
			break;
		case "glDrawArrays":
		case "glDrawElements":
			draws++;
			break;
		}
		// Calls answer false, 0, 0f or null: glGetString gives null, unlike a real GL10, and get
		// calls fill no arrays.
		Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == float.class) {
			return 0f;
		}
		return null;
	}
}
