/*
 * Checks single rules by building screens directly and calling update, checkFields or
 * correctFields without frames. setBoard writes each field cell as type, alive flag and id, then
 * rebuilds the boxes. play(-1, 0) is an endless board that starts with 10 moves.
 */
package com.zendavik.bombthebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that play rests on, on screens built for the running activity and the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	Host host;
	GameActivity activity;

	@Before
	public void launch() {
		host = new Host();
		activity = host.activity;
		activity.deltaTime = 0;
	}

	PlayScreen play(int level, int world) {
		PlayScreen ps = new PlayScreen(host.gl.gl, activity, level, world);
		// A new play screen ignores taps during its first moments, as
		// aTapInTheFirstMomentsOfABoardPicksNothing shows. A gameStart of 0 lets taps land at
		// once.
		ps.gameStart = 0;
		return ps;
	}

	/** Rows of 8 cells, bottom row first: a digit is a box of that type, '.' an empty cell. */
	static void setBoard(PlayScreen ps, String... rows) {
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 10; y++) {
				char c = y < rows.length ? rows[y].charAt(x) : '.';
				ps.field[x][y][0] = c == '.' ? -1 : c - '0';
				ps.field[x][y][1] = c == '.' ? 0 : 1;
				// The id is the cell's starting index: column 0, row 6 gives 48, and it stays with
				// the box when it falls.
				ps.field[x][y][2] = x + y * 8;
			}
		}
		// HistoryItem builds one box per live cell at its cell centre, so the boxes match the
		// field.
		ps.boxes = new HistoryItem(ps.field).boxes;
	}

	void tap(GameScreen screen, float x, float y) {
		// lastTouch is cleared before every simulated touch, so each call starts from the same
		// state.
		if (screen instanceof PlayScreen) {
			((PlayScreen) screen).lastTouch = 0;
		} else {
			((MenuScreen) screen).lastTouch = 0;
		}
		activity.isTouched = true;
		activity.touchX = x;
		activity.touchY = y;
		screen.update(activity);
		activity.isTouched = false;
	}

	void tapBox(PlayScreen ps, int c, int r) {
		tap(ps, 60 * c + 30, 652 - 60 * r);
	}

	@Test
	public void aGroupTakesOnlyAliveSameColouredNeighboursToTheFourSides() {
		PlayScreen ps = play(0, 0);
		setBoard(ps, "0010....", "100.....", "........", "..0.....");
		ps.field[2][2][0] = 0; // an empty cell that still has the colour
		ps.combo = 0;
		// Starting at the 0 in column 0 of row 0, the group spreads to four boxes. It stops at the
		// colour-0 cell (2,2) because that cell is not alive, so the 0 at (2,3) stays. The removed
		// cells stay empty, because checkFields alone does not make boxes fall.
		ps.checkFields(0, 0);
		assertEquals("..10....", Host.board(ps).substring(0, 8));
		assertEquals("1.......", Host.board(ps).substring(8, 16));
		assertEquals(1, ps.field[2][3][1]);
		assertEquals(4, ps.combo);
		assertEquals(4, ps.explosions.size());
		assertEquals(4, ps.boxes.size());
	}

	@Test
	public void theFallClosesEveryGapInAColumn() {
		PlayScreen ps = play(0, 0);
		setBoard(ps, "........", "1.......", "........", "........", "2.......", "........", "3.......");
		// Boxes at rows 1, 4 and 6 fall to rows 0, 1 and 2. Every cell above gets type -1, and
		// each box's target becomes the centre of its new row.
		ps.correctFields();
		assertEquals("1.......2.......3.......", Host.board(ps).substring(0, 24));
		assertEquals(48, ps.field[0][2][2]);
		for (int y = 3; y < 10; y++) {
			assertEquals(-1, ps.field[0][y][0]);
		}
		Box top = ps.boxes.get(2);
		assertEquals(48, top.id);
		assertEquals((float) (-0.63 + 2 * .25f * 0.6f), top.position2.y, 0);
	}

	@Test
	public void aBoardClearedPastTheLimitStaysUnfinished() {
		PlayScreen ps = play(0, 0);
		setBoard(ps, "1.......");
		// The last allowed move is already spent, so the tap that clears the board goes past the
		// limit.
		ps.moves = ps.maxmoves;
		tapBox(ps, 0, 0);
		assertTrue(ps.boxes.isEmpty());
		assertFalse(ps.finished);
		assertEquals(0, activity.settings.getInt("world1", 0));
	}

	@Test
	public void theUnlockIsSavedOnlyFromTheHighestOpenLevel() {
		// The second world uses the key "world2"; 3 means levels up to index 3 are open.
		activity.editor.putInt("world2", 3).commit();
		PlayScreen replay = play(0, 1);
		setBoard(replay, "1.......");
		tapBox(replay, 0, 0);
		assertTrue(replay.finished);
		assertEquals(3, activity.settings.getInt("world2", 0));

		// Level index 3 is the highest open one, so clearing it stores 4.
		PlayScreen highest = play(3, 1);
		setBoard(highest, "1.......");
		tapBox(highest, 0, 0);
		assertEquals(4, activity.settings.getInt("world2", 0));
		assertEquals(0, activity.settings.getInt("world1", 0));
	}

	@Test
	public void undoWithNoHistoryChangesNothing() {
		PlayScreen ps = play(0, 0);
		String board = Host.board(ps);
		tap(ps, 400, 770);
		assertEquals(0, ps.moves);
		assertEquals(board, Host.board(ps));
	}

	@Test
	public void anUndoSnapshotKeepsItsBoardWhenTheLiveOneChanges() {
		PlayScreen ps = play(0, 0);
		HistoryItem item = new HistoryItem(ps.field);
		// The tap empties the live cell (2,4) as its column falls, while the snapshot still shows
		// it alive with all 17 boxes.
		tapBox(ps, 2, 0);
		assertEquals(0, ps.field[2][4][1]);
		assertEquals(1, item.field[2][4][1]);
		assertEquals(17, item.boxes.size());
		Box box = item.boxes.get(0);
		assertEquals(2 + 0 * 8, box.id);
		assertEquals(3, box.color);
		assertEquals(-1.0f + 2 * .25f + 0.125f, box.position.x, 0);
	}

	@Test
	public void aTapInTheFirstMomentsOfABoardPicksNothing() {
		PlayScreen ps = new PlayScreen(host.gl.gl, activity, 0, 0);
		// Right after construction the tap picks nothing; 600 ms later it counts.
		tapBox(ps, 2, 0);
		assertEquals(0, ps.moves);
		ps.gameStart = System.currentTimeMillis() - 600;
		tapBox(ps, 2, 0);
		assertEquals(1, ps.moves);
	}

	@Test
	public void menuStartsNothingLockedOrOffTheButtonsAndTheArrowsStopAtTheEnds() {
		MenuScreen menu = new MenuScreen(host.gl.gl, activity);
		tap(menu, 156, 240); // level 2, locked
		tap(menu, 10, 100); // no button
		assertFalse(menu.isDone());
		// The previous-page arrow on the first page leaves the page at 0.
		tap(menu, 60, 716);
		assertEquals(0, menu.menupage);
		tap(menu, 420, 716);
		// A second next-page tap leaves the page at 1, the last page.
		tap(menu, 420, 716);
		assertEquals(1, menu.menupage);
		tap(menu, 60, 716);
		assertEquals(0, menu.menupage);
		assertFalse(menu.isDone());
	}

	@Test
	public void theSpecialBoxClearsAFiveByFiveSquareCutAtTheEdges() {
		PlayScreen ps = play(-1, 0);
		setBoard(ps, "40101010", "1.010101", "01010101", "10101010", "01010101");
		tapBox(ps, 0, 0);
		// columns 0-2 of rows 0-2, less the empty cell
		assertEquals(8, ps.endlessbonus);
		// Moves stay at 10, so the special box costs no move. Column 0 keeps 2 of its 5 boxes, so
		// row 2 becomes empty.
		assertEquals(10, ps.moves);
		assertEquals("10101010", Host.board(ps).substring(0, 8));
		assertEquals(3 + 0 * 8, ps.field[3][0][2]);
		assertEquals(0, ps.field[0][2][1]);
	}

	@Test
	public void aGroupOfFiveOrMoreGivesMoves() {
		PlayScreen ps = play(-1, 0);
		setBoard(ps, "11110000", "22220000");
		// Clearing a group of four 1s costs a move, from 10 to 9, and gives no bomb.
		tapBox(ps, 0, 0);
		assertEquals(9, ps.moves);
		assertEquals(0, ps.bombs);
		tapBox(ps, 4, 0);
		// 8 boxes: the tap's move, and 8 / 2 moves back
		assertEquals(9 - 1 + 4, ps.moves);
		assertEquals(8, ps.tmpbonus);
		assertEquals(1, ps.bombs);
	}

	@Test
	public void theBestScoreIsWrittenOnlyWhenItIsBeaten() {
		activity.editor.putInt("endlessscore", 1000).commit();
		PlayScreen ps = endWithAFullBoard();
		assertTrue(ps.finished);
		// The score of 31 is below the best of 1000, so nothing is written.
		assertEquals(1000, activity.settings.getInt("endlessscore", 0));

		activity.editor.putInt("endlessscore", 5).commit();
		ps = endWithAFullBoard();
		// 20 seconds, and the 10 moves left and the one the last row gives become bonus
		assertEquals(31, activity.settings.getInt("endlessscore", 0));
	}

	PlayScreen endWithAFullBoard() {
		PlayScreen ps = play(-1, 0);
		String row = "01201201";
		setBoard(ps, row, row, row, row, row, row, row, row, row, row);
		ps.playTime = 20.5f;
		// A full row count since the last new row makes the next update add a row to a board with
		// no room left, which ends the game.
		ps.lastNewBoxes = 10;
		ps.update(activity);
		return ps;
	}

	@Test
	public void theRespawnTimeStepsDownWithPlayTime() {
		PlayScreen ps = play(-1, 0);
		float[] times = { 10, 31, 301 };
		float[] respawn = { 1.8f, 1.7f, 1.25f };
		int[] level = { 1, 2, 9 };
		for (int i = 0; i < times.length; i++) {
			ps.playTime = times[i];
			ps.lastNewBoxes = 10;
			ps.update(activity);
			// 10 s gives 1.8 at level 1, 31 s gives 1.7 at level 2, and 301 s gives 1.25 at level
			// 9. Each update also adds a row and resets lastNewBoxes.
			assertEquals(respawn[i], ps.respawnTime, 0);
			assertEquals(level[i], ps.level);
			assertEquals(0, ps.lastNewBoxes, 0);
		}
	}

	@Test
	public void aBoxSlidesToExactlyItsCellAndBlinksOnlyWhenHeadedForTheTopRow() {
		Box box = new Box(new Vector(0.125f, Box.TOP_ROW_Y, 0), 1, 0);
		box.update(0.1f);
		assertTrue(box.doBlink);
		boolean blinked = box.blink;
		// blinkTime moves from 0.1 to 0.1 + 1/6, so the flag must have flipped.
		box.update(1 / 6f);
		assertTrue(box.blink != blinked);

		box.position2 = new Vector(0.125f, (float) (-0.63 + 0 * .25f * 0.6f), 0);
		box.update(0.1f);
		assertFalse(box.doBlink);
		assertTrue(box.position.y > box.position2.y);
		for (int i = 0; i < 30; i++) {
			// The first 0.1 s moved 0.2 of the 1.35 to the bottom row. The 30 updates allow up to
			// 2.0 more, and moveToward lands exactly on the target.
			box.update(1 / 30f);
		}
		assertTrue(box.position.y == box.position2.y);
		assertTrue(box.position.x == box.position2.x);
	}
}
