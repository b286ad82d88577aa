/*
 * STAND-IN for the social-network SDK's com.facebook.android.Facebook: the SDK and its sign-in and
 * wall servers can't be had here. Only the members that the game calls, in the shape its callers
 * use. Signing in makes the session valid at once and tells the listener that it completed; a post
 * to "me/feed" is kept on an in-memory wall, printed, and answered with a new post id.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
	}

	/** The messages posted, oldest first. */
	public final List<String> wall = new ArrayList<String>();

	private final String appId;
	private boolean sessionValid = false;
	private int lastPostId = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Unlike the SDK, no sign-in dialog appears here; the session turns valid and onComplete runs
	 * at once.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		sessionValid = true;
		listener.onComplete(new Bundle());
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	/** Answers "false", as the game reads a failure, when no one has signed in. */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!sessionValid) {
			return "false";
		}
		// graphPath and httpMethod are ignored here, unlike the SDK.
		String message = parameters.getString("message");
		wall.add(message);
		System.out.println("[wall] " + message);
		lastPostId++;
		return "{\"id\":\"" + appId + "_" + lastPostId + "\"}";
	}
}
