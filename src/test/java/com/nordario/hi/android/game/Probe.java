package com.nordario.hi.android.game;

/** Reaches the game's own state for the tests. */
public class Probe {

	public static GameContext session(GameThread game) {
		return game.session;
	}
}
