/*
 * Drives the whole game through Host at real-time frame pace, using screen pixels for taps. It
 * checks screens, boards, moves, vibration, saved settings, dialogs and toasts. Boards are
 * compared as Host.board strings, bottom row first. In the menu, 72,240 and 156,240 are level
 * buttons, and 60,716 and 420,716 are the page arrows; 240,716 starts endless. In play, 400,770 is
 * undo and 400,720 is restart.
 */
package com.zendavik.bombthebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

/**
 * One test for each thing the game offers, played through GameActivity as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	static Host toMenu() {
		Host host = new Host();
		// The splash lasts more than 1.0 and at most 1.6 seconds of frames, as
		// startShowsTheSplashThenTheMenu checks, so 2.2 seconds reaches the menu.
		host.waitSeconds(2.2);
		return host;
	}

	static PlayScreen playLevelOne(Host host) {
		// The first level button of the current page; 0.2 s of frames lets the play screen settle.
		host.tap(72, 240);
		host.waitSeconds(0.2);
		return (PlayScreen) host.activity.screen;
	}

	/** Level 1 of world 1: the lone box at the bottom, then four full rows. */
	static void clearLevelOne(Host host) {
		// Taps the lone 3 at column 2, then the column falls into four full rows of one type each,
		// and each tap at column 3 clears the bottom row. That is 5 moves in all.
		host.tapBox(2, 0);
		for (int i = 0; i < 4; i++) {
			host.tapBox(3, 0);
		}
	}

	static PlayScreen playEndlessToEnd(Host host) {
		host.tap(240, 716);
		PlayScreen ps = (PlayScreen) host.activity.screen;
		// Thirty seconds of real time caps the loop, in case the endless game never fills the
		// board.
		long end = System.currentTimeMillis() + 30000;
		while (!ps.finished && System.currentTimeMillis() < end) {
			host.frame();
		}
		// More than a second passes after the end before any test taps the end overlay.
		host.waitSeconds(1.1);
		return ps;
	}

	@Test
	public void startShowsTheSplashThenTheMenu() {
		Host host = new Host();
		assertTrue(host.activity.screen instanceof StartScreen);
		host.frame();
		assertEquals(1, host.gl.draws);
		host.waitSeconds(1.0);
		assertTrue(host.activity.screen instanceof StartScreen);
		host.waitSeconds(0.6);
		assertTrue(host.activity.screen instanceof MenuScreen);
	}

	@Test
	public void menuTurnsPagesAndStartsAnOpenLevel() {
		Host host = toMenu();
		MenuScreen menu = (MenuScreen) host.activity.screen;
		ShadowVibrator vibrator = shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
		// Turning the page vibrates for 100 ms.
		host.tap(420, 716);
		assertEquals(1, menu.menupage);
		assertEquals(100, vibrator.getMilliseconds());
		// Clears the recorded vibration, so the locked button can be seen giving none.
		ShadowVibrator.reset();
		host.tap(156, 240);
		assertEquals(0, vibrator.getMilliseconds());
		assertTrue(host.activity.screen == menu);
		host.tap(72, 240);
		assertEquals(100, vibrator.getMilliseconds());
		PlayScreen ps = (PlayScreen) host.activity.screen;
		// Mode 0 is a level. The world is the menu page, and level is the zero-based index of the
		// button.
		assertEquals(0, ps.mode);
		assertEquals(1, ps.world);
		assertEquals(0, ps.level);
	}

	@Test
	public void clearingALevelWithinTheLimitUnlocksTheNext() {
		Host host = toMenu();
		PlayScreen ps = playLevelOne(host);
		// Level 1 begins with 17 boxes: the 3 at column 2 of row 0 touches only other types, so
		// tapping it removes just that box.
		assertEquals("..3000....0111....1222....2333....3.....", Host.board(ps).substring(0, 40));
		host.tapBox(2, 0);
		assertEquals(1, ps.moves);
		assertEquals(16, ps.boxes.size());
		assertFalse(ps.explosions.isEmpty());
		assertEquals("..0000....1111....2222....3333..........", Host.board(ps).substring(0, 40));
		for (int i = 0; i < 4; i++) {
			host.tapBox(3, 0);
		}
		assertEquals(5, ps.moves);
		assertTrue(ps.boxes.isEmpty());
		assertTrue(ps.finished);
		// Clearing level index 0 of the first world stores 1 under "world1", which opens the
		// second level.
		assertEquals(1, host.activity.settings.getInt("world1", 0));
	}

	@Test
	public void restartAndUndo() {
		Host host = toMenu();
		PlayScreen ps = playLevelOne(host);
		String start = Host.board(ps);
		host.tapBox(2, 0);
		String afterOne = Host.board(ps);
		host.tapBox(3, 0);
		// Undo takes back the last move only: the board returns to how it was after the first tap.
		host.tap(400, 770);
		assertEquals(1, ps.moves);
		assertEquals(afterOne, Host.board(ps));
		assertEquals(16, ps.boxes.size());
		host.tap(400, 770);
		assertEquals(0, ps.moves);
		assertEquals(start, Host.board(ps));
		host.tapBox(3, 0);
		// Restart returns to the starting board, resets moves and empties the undo history.
		host.tap(400, 720);
		assertEquals(0, ps.moves);
		assertEquals(start, Host.board(ps));
		assertTrue(ps.history.isEmpty());
	}

	@Test
	public void nextLevelThenBackToTheMenuPastTheLast() {
		Host host = toMenu();
		PlayScreen ps = playLevelOne(host);
		clearLevelOne(host);
		// On a finished level, 240,420 goes to the next level; level index 1 allows 4 moves and
		// has 28 boxes.
		host.tap(240, 420);
		assertEquals(1, ps.level);
		assertFalse(ps.finished);
		assertEquals(4, ps.maxmoves);
		assertEquals(28, ps.boxes.size());
		// world 1 offers levels up to index 9
		ps.level = 9;
		ps.finished = true;
		host.tap(240, 420);
		assertTrue(host.activity.screen instanceof MenuScreen);
		// every screen left has freed its textures; the new menu holds 55
		assertEquals(host.gl.textures - 55, host.gl.deleted);
	}

	@Test
	public void endlessModeRunsToItsEndAndKeepsTheBest() {
		Host host = toMenu();
		PlayScreen ps = playEndlessToEnd(host);
		assertEquals(1, ps.mode);
		assertTrue(ps.finished);
		int score = (int) ps.playTime + ps.endlessbonus;
		assertTrue(score > 5);
		assertEquals(score, host.activity.settings.getInt("endlessscore", 0));
		// the board behind the end overlay takes no more taps
		int boxes = ps.boxes.size();
		host.tapBox(0, 0);
		assertEquals(boxes, ps.boxes.size());
		assertEquals(0, ps.moves);
		// Restarting from the end overlay starts a fresh endless board of 40 boxes with 10 moves,
		// and keeps the best score.
		host.tap(240, 490);
		assertFalse(ps.finished);
		assertEquals(score, ps.endlessscore);
		assertEquals(40, ps.boxes.size());
		assertEquals(10, ps.moves);
	}

	@Test
	public void shareTheScore() {
		Host host = toMenu();
		PlayScreen ps = playEndlessToEnd(host);
		// 240,380 is the share button on the end overlay; it asks before posting.
		host.tap(240, 380);
		assertEquals("Post this ?", shadowOf(host.lastDialog).getTitle());
		// Answering no posts nothing, even after queued UI work has run.
		host.answer(false);
		assertFalse(host.lastDialog.isShowing());
		host.waitSeconds(0.2);
		assertTrue(host.activity.facebook.wall.isEmpty());

		host.tap(240, 380);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		host.answer(true);
		host.waitSeconds(0.2);
		String msg = "I did an insane score OVER " + (int) (ps.playTime + ps.endlessbonus)
				+ " in Bomb the Box for Android https://play.google.com/store/apps/details?id=com.zendavik.bombthebox";
		assertEquals(java.util.Arrays.asList(msg), host.activity.facebook.wall);
		assertEquals("Posted on your wall", host.toastText());

		// signed in now: the next share posts at once
		host.tap(240, 380);
		host.answer(true);
		host.waitSeconds(0.2);
		assertEquals(2, host.activity.facebook.wall.size());
	}

	@Test
	public void aLevelCarriesOnAfterPauseAndResume() throws Exception {
		Host host = toMenu();
		PlayScreen ps = playLevelOne(host);
		host.tapBox(2, 0);
		String board = Host.board(ps);
		// A new surface rebuilds the play screen from SaveGame. The board, moves, limit and undo
		// history all carry over, since undo still works afterwards.
		host.pause(0);
		PlayScreen resumed = (PlayScreen) host.activity.screen;
		assertNotSame(ps, resumed);
		assertTrue(host.gl.textures > 0);
		assertEquals(board, Host.board(resumed));
		assertEquals(1, resumed.moves);
		assertEquals(5, resumed.maxmoves);
		host.waitSeconds(0.5);
		host.tap(400, 770);
		assertEquals(0, resumed.moves);
	}

	@Test
	public void endlessCarriesOnAfterPauseAndResumeWithoutCountingThePause() throws Exception {
		Host host = toMenu();
		host.tap(240, 716);
		host.waitSeconds(0.5);
		PlayScreen ps = (PlayScreen) host.activity.screen;
		String board = Host.board(ps);
		// 1.5 s in the background adds less than 0.5 s of play time, because the frame clock
		// restarts with the surface.
		host.pause(1500);
		host.frame();
		PlayScreen resumed = (PlayScreen) host.activity.screen;
		assertEquals(1, resumed.mode);
		assertNotSame(ps, resumed);
		assertEquals(board, Host.board(resumed));
		assertTrue(resumed.playTime - ps.playTime < 0.5f);
	}

	@Test
	public void progressIsThereOnTheNextStart() {
		Host host = toMenu();
		playLevelOne(host);
		clearLevelOne(host);
		// The unlock was saved in settings, so a new activity opens with level 2 available on the
		// first page.
		host.relaunch();
		host.waitSeconds(2.2);
		assertEquals(1, ((MenuScreen) host.activity.screen).unlockedlevel[0]);
		host.tap(156, 240);
		assertEquals(1, ((PlayScreen) host.activity.screen).level);
	}
}
