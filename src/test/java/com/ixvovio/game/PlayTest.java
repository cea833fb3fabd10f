package com.ixvovio.game;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Level;
import unnamed.StringTable;

/**
 * Adventure played from the play menu: shots score and clear the level; the level's end saves the
 * game, and after a restart Play offers to continue it with its score, at the cost of one life.
 */
public class PlayTest {
	@Test
	public void playToLevelEndThenContinueAfterRestart() throws Exception {
		final GameMIDletZUMA m = Emu.playAdventure();
		final Level board = m.gameState.board;
		assertEquals(0, board.score);
		assertEquals(0, board.level);
		Emu.fireUntil("a score", new Callable<Boolean>() {
			public Boolean call() {
				return board.score > 0;
			}
		}, 20000);
		Emu.fireUntil("the level's end", new Callable<Boolean>() {
			public Boolean call() {
				return m.currentScreen == 44;
			}
		}, 40000);
		assertEquals(StringTable.statsTitle, Emu.title());
		assertEquals(3, board.lives);
		int score = board.score;

		Emu.restart();
		Emu.select(StringTable.playLabel);
		Emu.waitScreen(11);
		Emu.select(StringTable.continueItems[0]);
		Emu.waitScreen(22);
		Emu.key(Emu.FIRE);
		Emu.waitPlay();
		assertEquals(score, Emu.m().gameState.board.score);
		// The saved level was finished: play goes on with the next one.
		assertEquals(1, Emu.m().gameState.board.level);
		assertEquals(2, Emu.m().gameState.livesLeft);
	}
}
