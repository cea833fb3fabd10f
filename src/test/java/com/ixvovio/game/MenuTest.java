/*
 * Drives the running MIDlet through the Emu helper, starting it anew in each test. The first test
 * checks the play menu, opens help, about, settings and sound and returns from each by a key, then
 * quits from the main menu. The second switches sound on and then off, restarting after each
 * change to check that the setting comes back. The third works on menuScreen directly, checking
 * list selection over two-line items and a tap on a list scrolled past its first page.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MessageScreen;
import unnamed.StringTable;

/**
 * The play menu's entries open their screens with their texts; the main menu's quit entry closes the
 * MIDlet; list selection by key and by tap.
 */
public class MenuTest {
	/**
	 * Drops each literal backslash-n pair and all whitespace, so texts compare equal however they
	 * are wrapped; for example, a backslash-n pair between "a" and "b c" squeezes to "abc".
	 */
	private static String squeeze(String s) {
		return s.replace("\\n", "").replaceAll("\\s", "");
	}

	@Test
	public void menusShowTheirTextsAndQuitCloses() throws Exception {
		Emu.start();
		assertEquals(StringTable.playTitle, Emu.title());
		assertEquals(String.join("\n", StringTable.playItems), Emu.text());

		Emu.select(StringTable.helpLabel);
		Emu.waitScreen(6);
		assertEquals(StringTable.helpLabel, Emu.title());
		// Makes sure the help text is long enough that the squeezed comparison below tests real
		// content.
		assertTrue(StringTable.helpText.length() > 100);
		assertEquals(squeeze(StringTable.helpText), squeeze(Emu.text()));
		Emu.key(Emu.FIRE);
		Emu.waitScreen(1);

		Emu.select(StringTable.aboutLabel);
		Emu.waitScreen(9);
		assertEquals(StringTable.aboutLabel, Emu.title());
		assertEquals(squeeze(StringTable.aboutText), squeeze(Emu.text()));
		Emu.key(Emu.FIRE);
		Emu.waitScreen(1);

		Emu.select(StringTable.settingsLabel);
		Emu.waitScreen(30);
		assertEquals(StringTable.settingsLabel, Emu.title());
		// The settings text is the selector followed by five rows of XXX and 0, the same defaults
		// a fresh store writes; squeezing makes the line layout irrelevant.
		assertEquals(squeeze("< " + StringTable.playLabel + " > 1. XXX 0 2. XXX 0 3. XXX 0 4. XXX 0 5. XXX 0"), squeeze(Emu.text()));
		Emu.key(Emu.RIGHT);
		assertTrue(Emu.text(), Emu.text().startsWith("< " + StringTable.levelNames[0] + " >"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(1);

		Emu.select(StringTable.soundLabel);
		Emu.waitScreen(4);
		assertEquals("< " + StringTable.soundOffLabels[0] + " >", Emu.text());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(1);

		// Holds on to the MIDlet before quitting, because the static instance is cleared once the
		// quit entry is chosen.
		GameMIDletZUMA m = Emu.m();
		Emu.select(StringTable.mainMenuLabel);
		Emu.waitScreen(0);
		assertEquals(StringTable.mainMenuTitle, Emu.title());
		Emu.select(StringTable.mainMenuItems[1]);
		assertNull(GameMIDletZUMA.instance);
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void soundSettingSurvivesRestart() throws Exception {
		Emu.start();
		assertFalse(GameMIDletZUMA.sfxEnabled[0]);
		for (int i = 0; i < 2; i++) {
			// Pass 0 turns sound on with RIGHT and pass 1 turns it off with LEFT; each pass
			// restarts, so the values checked afterwards come back after the restart.
			boolean on = i == 0;
			Emu.select(StringTable.soundLabel);
			Emu.waitScreen(4);
			Emu.key(on ? Emu.RIGHT : Emu.LEFT);
			assertEquals("< " + (on ? StringTable.soundOnLabels[0] : StringTable.soundOffLabels[0]) + " >", Emu.text());
			Emu.key(Emu.SOFT_RIGHT);
			Emu.waitScreen(1);
			Emu.restart();
			assertEquals(on, GameMIDletZUMA.sfxEnabled[0]);
			assertEquals(on, GameMIDletZUMA.soundManager.enabled);
		}
	}

	@Test
	public void listSelectionByKeyAndTap() throws Exception {
		Emu.start();
		MessageScreen s = Emu.m().menuScreen;
		// An item with a line break takes two lines; the selected item's text is its first line.
		s.showList("T", new String[] {"A", "B\nC", "D\nE", "F"}, null, false);
		s.setFullSize(true);
		for (int i = 0; i < 3; i++) {
			s.keyPressed(Emu.DOWN);
		}
		assertEquals("F", s.getSelectedText());
		assertEquals(5, s.getSelectedLineIndex());

		// A tap on a list scrolled past its first page selects the tapped row and keeps the window.
		String[] items = new String[14];
		for (int i = 0; i < items.length; i++) {
			items[i] = "Item " + i;
		}
		s.showList("T", items, null, false);
		s.setFullSize(true);
		for (int i = 0; i < 13; i++) {
			s.keyPressed(Emu.DOWN);
		}
		// The list is painted once before firstVisible is read, and painted again after the tap
		// before the window is checked.
		Image shot = Image.createImage(s.width, s.height);
		s.paint(shot.getGraphics());
		int first = MessageScreen.firstVisible;
		assertTrue(first > 0);
		// The tap lands 2 pixels into the second visible row, so the expected selection is first +
		// 1.
		s.pointerPressed(MessageScreen.listLeft + 10, MessageScreen.listTop + MessageScreen.itemHeight + 2);
		s.paint(shot.getGraphics());
		assertEquals(first + 1, s.selectedIndex);
		assertEquals(first, MessageScreen.firstVisible);
	}
}
