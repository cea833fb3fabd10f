package com.ixvovio.game;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import unnamed.Bubble;
import unnamed.DemoTimer;
import unnamed.Level;
import unnamed.ListNode;
import unnamed.MessageScreen;
import unnamed.Shooter;
import unnamed.StringTable;

/**
 * Runs the real MIDlet headless in MicroEmulator, in this JVM. The record store is kept in files
 * under a temporary user.home: start() empties it, restart() keeps it. A restart also gives the
 * MIDlet's statics (and DemoTimer's) the values a fresh JVM would have.
 */
public final class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static final File home;
	private static final Map<Field, Object> initial = new HashMap<Field, Object>();

	static {
		try {
			home = File.createTempFile("emu", "home");
			home.delete();
			home.mkdirs();
			// MicroEmulator's file record store lives under user.home; it must be set before its first use.
			System.setProperty("user.home", home.getPath());
			snapshot(Class.forName("com.ixvovio.game.GameMIDletZUMA"));
			snapshot(DemoTimer.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Emu() {
	}

	/** Starts the MIDlet on an empty record store and waits for the play menu (screen 1). */
	public static GameMIDletZUMA start(String... jad) throws Exception {
		stop();
		delete(new File(home, ".microemulator"));
		return launch(jad);
	}

	/** Closes the MIDlet (destroyApp) and starts it again on the same record store; waits for screen 1. */
	public static GameMIDletZUMA restart(String... jad) throws Exception {
		stop();
		return launch(jad);
	}

	/**
	 * Starts without waiting for any screen. jad: "Key: value" lines for the app properties
	 * (--propertiesjad), e.g. "Glu-Demo-Enabled: true".
	 */
	public static void launch0(String... jad) throws Exception {
		List<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("file");
		args.add("--appclassloader");
		args.add("system");
		args.add("com.ixvovio.game.GameMIDletZUMA");
		if (jad.length > 0) {
			File f = File.createTempFile("emu", ".jad", home);
			FileWriter w = new FileWriter(f);
			for (String line : jad) {
				w.write(line + "\n");
			}
			w.close();
			args.add("--propertiesjad");
			args.add(f.getPath());
		}
		Headless.main(args.toArray(new String[0]));
	}

	private static GameMIDletZUMA launch(String... jad) throws Exception {
		launch0(jad);
		// The splash waits (2 x 3 s) end early on a key press, as on a phone.
		waitFor("splash", new Callable<Boolean>() {
			public Boolean call() {
				return m() != null && m().gameCanvas != null && m().gameCanvas.mode == 1 || m() != null && m().currentScreen == 1;
			}
		});
		for (int i = 0; i < 50 && m().currentScreen != 1; i++) {
			if (m().tickCount != -1) {
				m().gameCanvas.keyPressed(53);
				m().gameCanvas.keyReleased(53);
			}
			Thread.sleep(100);
		}
		waitScreen(1);
		return m();
	}

	/** Closes the running MIDlet the way its quit entry does, and resets the statics. */
	public static void stop() throws Exception {
		if (m() != null) {
			try {
				m().destroyApp(true);
			} catch (RuntimeException e) {
				// A MIDlet that never finished loading may throw here; it is dropped all the same.
			}
		}
		for (Map.Entry<Field, Object> e : initial.entrySet()) {
			e.getKey().set(null, copy(e.getValue()));
		}
	}

	public static GameMIDletZUMA m() {
		return GameMIDletZUMA.instance;
	}

	/** Waits (up to 20 s) until the MIDlet shows the given screen number. */
	public static void waitScreen(final int screen) throws Exception {
		waitFor("screen " + screen, new Callable<Boolean>() {
			public Boolean call() {
				return m() != null && m().currentScreen == screen;
			}
		});
	}

	/** Waits for screen 24 and then for the level to be in play (board.state 1, after its opening). */
	public static void waitPlay() throws Exception {
		waitScreen(24);
		waitFor("play", new Callable<Boolean>() {
			public Boolean call() {
				return m().gameState.board.state == 1;
			}
		});
	}

	/** Starts the MIDlet, opens Adventure from the play menu and waits for the first level in play. */
	public static GameMIDletZUMA playAdventure() throws Exception {
		start();
		select(StringTable.playLabel);
		waitScreen(14);
		key(FIRE);
		waitScreen(22);
		key(FIRE);
		waitPlay();
		return m();
	}

	/** Polls cond every 20 ms for up to 20 s; fails with what and the current screen. */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		waitFor(what, cond, 20000);
	}

	public static void waitFor(String what, Callable<Boolean> cond, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Boolean ok = null;
			try {
				ok = cond.call();
			} catch (NullPointerException e) {
			}
			if (ok != null && ok) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen " + (m() == null ? "none" : "" + m().currentScreen));
			}
			Thread.sleep(20);
		}
	}

	/**
	 * While the game canvas is on display: aims and fires (aimAndFire) about once a second until
	 * cond holds (up to millis); fails on timeout.
	 */
	public static void fireUntil(String what, Callable<Boolean> cond, long millis) throws Exception {
		fireUntil(what, true, cond, millis);
	}

	/** fireUntil, aiming at a ball of the loaded colour (sameColour) or of another colour. */
	public static void fireUntil(String what, boolean sameColour, Callable<Boolean> cond, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				fail("timed out firing until " + what + "; screen " + m().currentScreen);
			}
			if (GameMIDletZUMA.display.getCurrent() == m().gameCanvas) {
				aimAndFire(sameColour);
			}
			Thread.sleep(400);
		}
	}

	/**
	 * In play, as a player would: turns the shooter (LEFT/RIGHT) towards the nearest chain ball of
	 * the loaded ball's colour (sameColour) or of another colour, then presses FIRE.
	 */
	public static void aimAndFire(boolean sameColour) throws Exception {
		Level board = m().gameState.board;
		Shooter s = board.shooter;
		Bubble loaded = s.currentBall;
		long best = Long.MAX_VALUE;
		int target = s.angle;
		for (int i = 0; loaded != null && i < board.launcherCount; i++) {
			for (ListNode n = board.launchers[i].balls.first; n != null; n = n.prev) {
				long dx = n.key.x - s.posX, dy = n.key.y - s.posY;
				if ((n.key.colorRow == loaded.colorRow) == sameColour && dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					target = angleTowards(dx, dy);
				}
			}
		}
		for (int i = 0; i < 80; i++) {
			int diff = turn(s.angle, target);
			if (Math.abs(diff) <= 3) {
				break;
			}
			key(diff > 0 ? LEFT : RIGHT);
			Thread.sleep(30);
		}
		key(FIRE);
	}

	/**
	 * The shooter angle that points along (dx, dy), y down: Shooter.fire shoots along
	 * (cos(angle - 90), -sin(angle - 90)).
	 */
	public static int angleTowards(double dx, double dy) {
		return (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx))) + 90;
	}

	/** The shortest turn from one angle to another, in degrees (-180..179; positive is a LEFT turn). */
	public static int turn(int from, int to) {
		return ((to - from) % 360 + 540) % 360 - 180;
	}

	/** Presses and releases a key on the canvas that is current (menu or game). */
	public static void key(int code) {
		if (GameMIDletZUMA.display.getCurrent() == m().gameCanvas) {
			m().gameCanvas.keyPressed(code);
			m().gameCanvas.keyReleased(code);
		} else {
			m().menuScreen.keyPressed(code);
		}
	}

	/** On the menu screen: moves the selection to the entry with this text and presses FIRE. */
	public static void select(String label) {
		MessageScreen s = m().menuScreen;
		for (int i = 0; i < 20; i++) {
			s.keyPressed(UP);
		}
		for (int i = 0; i < 20 && !label.equals(s.getSelectedText()); i++) {
			s.keyPressed(DOWN);
		}
		if (!label.equals(s.getSelectedText())) {
			fail("no entry " + label + " on screen " + m().currentScreen + ": " + text());
		}
		s.keyPressed(FIRE);
	}

	/** The menu screen's title. */
	public static String title() {
		return (String) field(m().menuScreen, "title");
	}

	/** The menu screen's lines (list entries, or the wrapped message), joined by newlines. */
	public static String text() {
		String[] lines = (String[]) field(m().menuScreen, "lines");
		StringBuilder b = new StringBuilder();
		for (int i = 0; lines != null && i < lines.length; i++) {
			b.append(i > 0 ? "\n" : "").append(lines[i]);
		}
		return b.toString();
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void snapshot(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				initial.put(f, copy(f.get(null)));
			}
		}
	}

	private static Object copy(Object v) {
		return v instanceof boolean[] ? ((boolean[]) v).clone() : v;
	}

	private static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}
}
