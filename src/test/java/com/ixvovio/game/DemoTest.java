/*
 * Runs the real MIDlet through Emu with demo JAD properties, moves through menus by their
 * StringTable labels and waits for screen numbers. Each test then checks the menu screen's title
 * and text, or record 5 of "s.dat". Emu.start empties the record store before each test; only the
 * activations test uses Emu.restart, which keeps the store between launches.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameScreen2;
import unnamed.StringTable;

/** The demo limits, each started with its own JAD properties. */
public class DemoTest {
	/**
	 * The JAD line that switches the demo on, passed to every test in this class.
	 */
	private static final String DEMO = "Glu-Demo-Enabled: true";

	/**
	 * Reads the first int of record 5 in "s.dat". With a play limit of 2 it reads 1 after the
	 * first run and 0 after the second.
	 */
	private static int record5() throws Exception {
		return GameScreen2.openRecordStream("s.dat", 5).readInt();
	}

	/** Gauntlet from the play menu, then level and row by index; ends on the screen after the row. */
	private static void chooseLevel(int level, int row) throws Exception {
		Emu.select(StringTable.levelNames[level]);
		Emu.waitScreen(16);
		Emu.select(StringTable.difficultyNames[row]);
	}

	@Test
	public void activationsAreUsedOnePerRun() throws Exception {
		Emu.start(DEMO, "Glu-Demo-Play-Limit: 2");
		// Each run visits twice, and both visits show the same count: for example, run 0 shows 2
		// and stores 1. This shows one activation is used per run, not per visit. The third
		// launch, after the loop, lands on the expired screen 54.
		for (int run = 0; run < 2; run++) {
			for (int visit = 0; visit < 2; visit++) {
				Emu.select(StringTable.continueLabel);
				Emu.waitScreen(53);
				assertTrue(Emu.text(), Emu.text().replace("\n", " ").contains("You have " + (2 - run) + " activations"));
				Emu.key(Emu.FIRE);
				Emu.waitScreen(15);
				assertEquals(1 - run, record5());
				Emu.key(Emu.SOFT_RIGHT);
				Emu.waitScreen(1);
			}
			Emu.restart(DEMO, "Glu-Demo-Play-Limit: 2");
		}
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(54);
		// Whitespace is stripped because the menu screen wraps the message into lines joined with
		// newlines.
		assertEquals(GameMIDletZUMA.playExpiredText.replaceAll("\\s", ""), Emu.text().replaceAll("\\s", ""));
	}

	@Test
	public void adventureAndPracticeAreLocked() throws Exception {
		Emu.start(DEMO);
		for (String label : new String[] { StringTable.playLabel, StringTable.levelLabel }) {
			Emu.select(label);
			Emu.waitScreen(17);
			assertEquals(StringTable.unavailableTitle, Emu.title());
			assertEquals(GameMIDletZUMA.unavailableText.replaceAll("\\s", ""), Emu.text().replaceAll("\\s", ""));
			Emu.key(Emu.SOFT_RIGHT);
			Emu.waitScreen(1);
		}
	}

	@Test
	public void upgradeEntryOffersTheFullVersion() throws Exception {
		Emu.start(DEMO);
		Emu.select(GameMIDletZUMA.upgradeMenuLabel);
		Emu.waitScreen(55);
		assertEquals(GameMIDletZUMA.upgradePrompt.replaceAll("\\s", ""), Emu.text().replaceAll("\\s", ""));
	}

	@Test
	public void levelsAndRowsBeyondTheLimitAreLocked() throws Exception {
		// With a game limit of 2, level index 2 is refused outright, while level 1 opens but its
		// row 1 asks for the upgrade. Row 0 still reaches screen 22.
		Emu.start(DEMO, "Glu-Demo-Game-Limit: 2");
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(15);
		Emu.select(StringTable.levelNames[2]);
		Emu.waitScreen(18);
		assertEquals(StringTable.limitTitle, Emu.title());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(15);
		chooseLevel(1, 1);
		Emu.waitScreen(19);
		assertEquals(StringTable.upgradeNeededTitle, Emu.title());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(16);
		Emu.select(StringTable.difficultyNames[0]);
		Emu.waitScreen(22);
	}

	@Test
	public void timeLimitEndsPlay() throws Exception {
		Emu.start(DEMO, "Glu-Demo-Time-Limit: 3000");
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(53);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(15);
		chooseLevel(0, 0);
		Emu.waitScreen(22);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(24);
		// Timing starts once screen 24 is showing, so the opening sequence is included in the
		// measured span but not in the demo limit.
		long start = System.currentTimeMillis();
		Emu.waitScreen(20);
		// The limit counts only the level in play, after its opening sequence.
		assertTrue(System.currentTimeMillis() - start > 3000);
		assertEquals(GameMIDletZUMA.timeExpiredText.replaceAll("\\s", ""), Emu.text().replaceAll("\\s", ""));
	}

	@Test
	public void gameLimitEndsPlayAfterTheLevels() throws Exception {
		// The level is ended with the cheat key '*', which ENABLE-CHEATS turns on.
		Emu.start(DEMO, "Glu-Demo-Game-Limit: 1", "ENABLE-CHEATS: true");
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(15);
		chooseLevel(0, 0);
		Emu.waitScreen(22);
		Emu.key(Emu.FIRE);
		Emu.waitPlay();
		// resetCounter goes from 0 to 1 only when the level ends. Afterwards record 5 holds 0 and
		// is exactly 4 bytes long, a single int.
		assertEquals(0, GameMIDletZUMA.resetCounter);
		Emu.key('*');
		Emu.waitScreen(20);
		assertEquals(1, GameMIDletZUMA.resetCounter);
		assertEquals(0, record5());
		assertEquals(4, GameScreen2.readRecord("s.dat", 5).length);
	}
}
