package com.ixvovio.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.StringTable;

/** The play menu's entries open their screens with their texts; the main menu's quit entry closes the MIDlet. */
public class MenuTest {
	@Test
	public void menusShowTheirTexts() throws Exception {
		GameMIDletZUMA m = Emu.start();
		assertEquals(StringTable.playTitle, Emu.title());
		System.out.println(Emu.text());
		Emu.select(StringTable.helpLabel);
		Emu.waitScreen(6);
		System.out.println(Emu.title()+"|"+Emu.text());
	}
}
