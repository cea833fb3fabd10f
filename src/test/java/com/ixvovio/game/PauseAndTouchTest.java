package com.ixvovio.game;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Bubble;
import unnamed.GameCanvas;
import unnamed.Shooter;
import unnamed.StringTable;

/** In play: a tap aims and fires, a tap on the soft-key bar presses that key; the pause menu. */
public class PauseAndTouchTest {
	/** Waits until the shooter holds a ball and is idle; returns the ball. */
	private static Bubble waitLoaded(final Shooter s) throws Exception {
		Emu.waitFor("a loaded ball", new Callable<Boolean>() {
			public Boolean call() {
				return s.currentBall != null && s.state == 0;
			}
		});
		return s.currentBall;
	}

	/** Waits until the shooter has fired the ball it held (it flies, or another is loaded). */
	private static void waitShot(final Shooter s, final Bubble loaded) throws Exception {
		Emu.waitFor("the shot", new Callable<Boolean>() {
			public Boolean call() {
				return s.state != 0 || s.currentBall != loaded;
			}
		});
	}

	@Test
	public void tapAimsAndFiresOnTheGameThreadAndPressesSoftKeys() throws Exception {
		GameMIDletZUMA m = Emu.playAdventure();
		Shooter s = m.gameState.board.shooter;
		Bubble loaded = waitLoaded(s);
		// The tap: the inset corner of the play area farthest from the shooter.
		int sx = m.gameState.board.viewport[0][0] + (s.posX >> 10), sy = m.gameState.board.viewport[0][1] + (s.posY >> 10);
		int x = sx < GameCanvas.viewWidth / 2 ? GameCanvas.viewWidth - 25 : 25;
		int y = sy < GameCanvas.viewHeight / 2 ? GameCanvas.viewHeight - 45 : 25;
		int target = Emu.angleTowards(x - sx, y - sy);
		// Holding the game's lock: the tap only sets the key masks, and the game thread fires.
		synchronized (m.gameState.lock) {
			m.gameCanvas.pointerPressed(x, y);
			m.gameCanvas.pointerReleased(x, y);
			assertEquals(0x200, m.gameState.pressedKeys & 0x200);
			assertEquals(0, s.state);
			assertSame(loaded, s.currentBall);
		}
		assertTrue(s.angle + " towards " + target, Math.abs(Emu.turn(s.angle, target)) <= 3);
		waitShot(s, loaded);

		// The left half of the soft-key bar presses the left soft key: the pause menu.
		m.gameCanvas.pointerPressed(5, GameCanvas.viewHeight - 5);
		m.gameCanvas.pointerReleased(5, GameCanvas.viewHeight - 5);
		Emu.waitScreen(25);
	}

	@Test
	public void pauseMenuResumesAndQuitsToThePlayMenu() throws Exception {
		GameMIDletZUMA m = Emu.playAdventure();
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitScreen(25);
		assertEquals(StringTable.pauseTitle, Emu.title());
		assertEquals(String.join("\n", StringTable.pauseItems), Emu.text());
		Emu.select(StringTable.resumeLabel);
		Emu.waitPlay();
		// Play goes on: the shooter takes a shot.
		Shooter s = m.gameState.board.shooter;
		Bubble loaded = waitLoaded(s);
		Emu.key(Emu.FIRE);
		waitShot(s, loaded);

		Emu.key(Emu.SOFT_LEFT);
		Emu.waitScreen(25);
		Emu.select(StringTable.menuLabel);
		Emu.waitScreen(0);
		assertEquals(StringTable.mainMenuTitle, Emu.title());
		Emu.select(StringTable.mainMenuItems[1]);
		Emu.waitScreen(1);
		assertSame(m, GameMIDletZUMA.instance);
	}
}
