/*
 * Plays a session from the command line. It takes the tokens of the "actions" property, or
 * "wait:2" when that is unset, and applies each one through Host, printing describe after every
 * token.
 */
package com.zendavik.bombthebox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the game and plays the space-separated actions of the property
 * "actions" (wait:S, tap:X,Y, pause, yes, no, relaunch), printing the state after each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {

	@Test
	public void play() throws Exception {
		Host host = new Host();
		System.out.println("launch: " + host.describe());
		for (String token : System.getProperty("actions", "wait:2").trim().split("\\s+")) {
			// "tap:72,240" splits into "tap" and "72,240", and the coordinates then split on the
			// comma; pause, yes, no and relaunch take no argument.
			String[] parts = token.split(":");
			switch (parts[0]) {
			case "wait":
				host.waitSeconds(Double.parseDouble(parts[1]));
				break;
			case "tap":
				String[] xy = parts[1].split(",");
				host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "pause":
				host.pause(0);
				break;
			case "yes":
			case "no":
				host.answer(parts[0].equals("yes"));
				break;
			case "relaunch":
				host.relaunch();
				break;
			default:
				throw new IllegalArgumentException("unknown action: " + token);
			}
			System.out.println(token + ": " + host.describe());
		}
	}
}
