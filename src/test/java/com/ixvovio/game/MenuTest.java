package com.ixvovio.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.StringTable;

/** The play menu's entries open their screens with their texts; the main menu's quit entry closes the MIDlet. */
public class MenuTest {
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
}
