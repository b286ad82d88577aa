/*
 * Snapshots the field for undo and rebuilds every live cell (index 1 equal to 1) as a box at rest
 * on its cell centre.
 */
package com.zendavik.bombthebox;

import java.util.ArrayList;

/**
 * The board as it was before a move, for undo: a copy of the field, since the move changes the
 * live one in place, and the boxes rebuilt from it, each at the centre of its cell.
 */
public class HistoryItem {
	int[][][] field;
	ArrayList<Box> boxes = new ArrayList<Box>();

	public HistoryItem(int[][][] field) {
		this.field = new int[8][10][3];
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 10; y++) {
				// Each cell's array is cloned, so later changes to the live field leave the
				// snapshot alone.
				this.field[x][y] = field[x][y].clone();
				if (field[x][y][1] == 1) {
					// Cell to clip mapping: column 2 gives x -1 + 0.5 + 0.125 = -0.375; row 2
					// gives y -0.63 + 0.3.
					boxes.add(new Box(new Vector(-1.0f + x * .25f + 0.125f,
							(float) (-0.63 + y * .25f * 0.6f), 0), field[x][y][2],
							field[x][y][0]));
				}
			}
		}
	}
}
