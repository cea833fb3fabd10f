/*
 * Checks the s.dat record store through GameScreen2's static readRecord and writeRecord and the
 * game state's buildSaveData and loadSaveData. The first test checks the records a fresh start
 * writes, and shows that restarts keep them unless record 1 differs from 1,1,1,1. Two tests check
 * the save record: an int marker at bytes 8 to 11, 42 when a level can be resumed and 41
 * otherwise. The last test enters seven scores through the name form and reads back the table of
 * five.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.ixvovio.game.Emu;
import com.ixvovio.game.GameMIDletZUMA;

/** The record store's first-run set-up, the saved-game record and the high-score order. */
public class SaveStoreTest {

	/**
	 * Wraps record bytes so they can be read back with readUTF and readInt.
	 */
	private static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void freshStoreIsSetUpAndKeptUntilItsMarkerIsBad() throws Exception {
		Emu.start();
		assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen2.readRecord("s.dat", 1));
		DataInputStream d = in(GameScreen2.readRecord("s.dat", 2));
		// Record 2 holds 13 × 5 = 65 entries, each a UTF name and an int score, followed by one
		// empty UTF string and nothing else.
		for (int i = 0; i < 13 * 5; i++) {
			assertEquals("XXX", d.readUTF());
			assertEquals(0, d.readInt());
		}
		assertEquals("", d.readUTF());
		assertEquals(0, d.available());
		assertArrayEquals(new byte[] {0}, GameScreen2.readRecord("s.dat", 3));
		assertArrayEquals(new byte[80], GameScreen2.readRecord("s.dat", 4));

		// A changed record 4 survives a restart. Once record 1's last byte is set to 0, the next
		// start rewrites the defaults: record 4 becomes 80 zero bytes again and the marker is
		// restored.
		GameScreen2.writeRecord("s.dat", 4, new byte[] {7});
		Emu.restart();
		assertArrayEquals(new byte[] {7}, GameScreen2.readRecord("s.dat", 4));
		GameScreen2.writeRecord("s.dat", 1, new byte[] {1, 1, 1, 0});
		Emu.restart();
		assertArrayEquals(new byte[80], GameScreen2.readRecord("s.dat", 4));
		assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen2.readRecord("s.dat", 1));
	}

	@Test
	public void savedLevelRoundTripsUnderMarker42() throws Exception {
		GameScreen2 g = Emu.start().gameState;
		Level b = g.board;
		g.levelsCompleted = 4;
		g.livesLeft = 2;
		b.chapterSeq = 5;
		b.level = 1;
		b.score = 12345;
		b.lives = 2;
		for (int i = 0; i < 9; i++) {
			b.savedStats[i] = i + 1;
		}
		byte[] r = g.buildSaveData(false, false);
		assertEquals(65, r.length);
		assertEquals(42, in(Arrays.copyOfRange(r, 8, 12)).readInt());

		g.levelsCompleted = g.livesLeft = b.chapterSeq = b.level = b.score = b.lives = 0;
		b.savedStats = new int[9];
		// With false, only levelsCompleted and livesLeft come back and chapterSeq stays 0; with
		// true, the board's chapter, level, score, lives and stats are restored as well.
		assertTrue(g.loadSaveData(in(r), false));
		assertEquals(4, g.levelsCompleted);
		assertEquals(2, g.livesLeft);
		assertEquals(0, b.chapterSeq);
		assertTrue(g.loadSaveData(in(r), true));
		assertEquals(5, b.chapterSeq);
		assertEquals(1, b.level);
		assertEquals(12345, b.score);
		assertEquals(2, b.lives);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, b.savedStats);

		// a record cut short: false, and the board's level, lives and score stay
		b.chapterSeq = b.level = b.score = b.lives = 0;
		// Cut to 62 of 65 bytes, the load returns false.
		assertFalse(g.loadSaveData(in(Arrays.copyOf(r, 62)), true));
		assertEquals(0, b.chapterSeq + b.level + b.score + b.lives);
	}

	@Test
	public void noResumableLevelIsMarker41() throws Exception {
		GameScreen2 g = Emu.start().gameState;
		Level b = g.board;
		g.livesLeft = 2;
		b.lives = 2;
		// Three non-resumable cases are built: the first argument true, the board's lives at 0,
		// and livesLeft at 0. Each gives a 12-byte record with marker 41 whose load returns false.
		byte[] done = g.buildSaveData(true, false);
		b.lives = 0;
		byte[] lost = g.buildSaveData(false, false);
		b.lives = 2;
		g.livesLeft = 0;
		byte[] over = g.buildSaveData(false, false);
		for (byte[] r : new byte[][] {done, lost, over}) {
			assertEquals(12, r.length);
			assertEquals(41, in(Arrays.copyOfRange(r, 8, 12)).readInt());
			b.chapterSeq = 3;
			assertFalse(g.loadSaveData(in(r), true));
			assertEquals(3, b.chapterSeq);
		}
		// a cleared level is saved to resume with full lives, and the last level opens the next chapter
		b.levelHeader[1] = 3;
		b.level = 2;
		b.chapterSeq = 4;
		g.levelsCompleted = 4;
		// levelsCompleted goes from 4 to 5 and livesLeft from 0 to 3.
		byte[] won = g.buildSaveData(false, true);
		assertEquals(42, in(Arrays.copyOfRange(won, 8, 12)).readInt());
		assertEquals(5, g.levelsCompleted);
		assertEquals(3, g.livesLeft);
	}

	/**
	 * Sets the score to enter, shows screen 29 and waits for the name Form. It types the name into
	 * the form's first field, sends selectCommand, then waits for screen 30 and for menuScreen to
	 * be shown, so each entry finishes before the next one starts.
	 */
	private static void enter(final GameMIDletZUMA m, String name, int score) throws Exception {
		m.gameState.savedScore = score;
		m.showScreen(29);
		Emu.waitFor("name form", new Callable<Boolean>() {
			public Boolean call() {
				return GameMIDletZUMA.display.getCurrent() instanceof Form;
			}
		});
		Form f = (Form) GameMIDletZUMA.display.getCurrent();
		((TextField) f.get(0)).setString(name);
		m.commandAction(m.selectCommand, f);
		Emu.waitScreen(30);
		Emu.waitFor("table", new Callable<Boolean>() {
			public Boolean call() {
				return GameMIDletZUMA.display.getCurrent() == m.menuScreen;
			}
		});
	}

	@Test
	public void highScoreGoesBetweenLowerAndHigherAndTheLowestDrops() throws Exception {
		GameMIDletZUMA m = Emu.start();
		m.gameState.row = 3;
		enter(m, "A", 300);
		enter(m, "B", 100);
		enter(m, "C", 500);
		enter(m, "D", 300);
		enter(m, "E", 200);
		enter(m, "F", 400);
		enter(m, "G", 50);
		DataInputStream d = in(GameScreen2.readRecord("s.dat", 2));
		// Each default entry takes 9 bytes (2 length bytes, "XXX" and a 4-byte int), so 15
		// entries, or 135 bytes, skip tables 0 to 2 and reach table 3.
		d.skipBytes(3 * 5 * 9);
		String table = "";
		for (int i = 0; i < 5; i++) {
			table += d.readUTF() + d.readInt() + " ";
		}
		// D's 300 comes after A's equal 300, and the two lowest scores, B's 100 and G's 50, are
		// not kept.
		assertEquals("C500 F400 A300 D300 E200 ", table);
		assertEquals(3, m.gameState.savedRow);
	}
}
