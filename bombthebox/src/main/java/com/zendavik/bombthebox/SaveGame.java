/*
 * Captures one PlayScreen's state in plain fields. The arrays and lists are assigned by reference,
 * so they share objects with that screen rather than copying them. lvl records -1 for mode 1 and
 * the level number otherwise.
 */
package com.zendavik.bombthebox;

import java.util.ArrayList;

public class SaveGame {
	int[][][] field;
	ArrayList<Box> boxes;
	ArrayList<Explosion> explosions;
	ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
	int moves = 0;
	int maxmoves = 10;
	int bombs = 1;
	int level = 1;
	int world = 0;
	int lvl = 0;
	float playTime;
	boolean finished = false;
	
	int mode = 0;
	
	int endlessscore = 0;
	int endlessbonus = 0;
	float lastNewBoxes = 0;
	int boxid = 0;
	float respawnTime = 2;
	
	
	public SaveGame(PlayScreen ps) {
		// These are reference assignments, so later changes made through the PlayScreen to these
		// arrays and lists show up here as well.
		field = ps.field;
		boxes = ps.boxes;
		explosions = ps.explosions;
		history = ps.history;
		moves = ps.moves;
		level = ps.level;
		world = ps.world;
		playTime = ps.playTime;
		
		endlessbonus = ps.endlessbonus;
		endlessscore = ps.endlessscore;
		lastNewBoxes = ps.lastNewBoxes;
		boxid = ps.boxid;
		respawnTime = ps.respawnTime;
		finished = ps.finished;
		
		mode = ps.mode;
		
		if(ps.mode == 1)
		{
			lvl = -1;
		}
		else
		{
			lvl = level;
		}
	}
}
