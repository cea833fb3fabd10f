package com.ixvovio.game;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Level;
import unnamed.StringTable;

/**
 * Gauntlet (one life) played until the chain reaches its end: the lost life ends the game, the
 * score is entered under a name and the table keeps it across a restart.
 */
public class HighScoreTest {
	@Test
	public void lostLifeEndsGameAndScoreIsKept() throws Exception {
		final GameMIDletZUMA m = Emu.start();
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(15);
		// The last level has two chains and is the quickest to lose.
		Emu.select(StringTable.levelNames[11]);
		Emu.waitScreen(16);
		Emu.select(StringTable.difficultyNames[0]);
		Emu.waitScreen(22);
		Emu.key(Emu.FIRE);
		Emu.waitPlay();
		final Level board = m.gameState.board;
		assertEquals(1, board.lives);
		Emu.fireUntil("a score", new Callable<Boolean>() {
			public Boolean call() {
				return board.score > 0;
			}
		}, 30000);
		// Shots of other colours lengthen the chain, and it reaches its end sooner.
		Emu.fireUntil("the end of the game", false, new Callable<Boolean>() {
			public Boolean call() {
				return m.currentScreen == 44;
			}
		}, 45000);
		assertEquals(0, board.lives);
		assertEquals(StringTable.finalTitle, Emu.title());
		int score = board.score;
		Emu.key(Emu.FIRE);
		Emu.waitScreen(29);
		Emu.waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return GameMIDletZUMA.display.getCurrent() instanceof Form;
			}
		});
		Form form = (Form) GameMIDletZUMA.display.getCurrent();
		((TextField) form.get(0)).setString("ABC");
		m.commandAction(m.selectCommand, form);
		Emu.waitScreen(30);
		String row = "1. ABC  " + score;
		assertTrue(Emu.text(), Emu.text().contains("< " + StringTable.levelNames[11] + " >\n" + row));

		Emu.restart();
		Emu.select(StringTable.settingsLabel);
		Emu.waitScreen(30);
		for (int i = 0; i < 12; i++) {
			Emu.key(Emu.RIGHT);
		}
		assertTrue(Emu.text(), Emu.text().contains("< " + StringTable.levelNames[11] + " >\n" + row));
	}
}
