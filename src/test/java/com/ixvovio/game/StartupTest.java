package com.ixvovio.game;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.StringTable;

/** The loader reads every resource and reaches the play menu; a resource it cannot read shows the error screen. */
public class StartupTest {
	@Test
	public void reachesPlayMenu() throws Exception {
		Emu.start();
		assertNotNull(Emu.m().menuScreen.backgroundImage);
	}

	@Test
	public void unreadableResourceShowsError() throws Exception {
		// The loader reads through the class path: one ball image is moved away for this start.
		File f = new File(getClass().getResource("/1/26.png").toURI());
		File hidden = new File(f.getPath() + ".hidden");
		assertTrue(f.renameTo(hidden));
		try {
			Emu.stop();
			Emu.launch0();
			Emu.waitScreen(35);
			assertEquals(StringTable.errorTitle, Emu.title());
			assertEquals(StringTable.loadFailedTitle, Emu.text().replace("\n", " "));
			// Its exit command closes the MIDlet.
			Emu.waitFor("the error screen on display", new Callable<Boolean>() {
				public Boolean call() {
					return GameMIDletZUMA.display.getCurrent() == Emu.m().menuScreen;
				}
			});
			Emu.key(Emu.SOFT_RIGHT);
			assertNull(GameMIDletZUMA.instance);
		} finally {
			hidden.renameTo(f);
		}
	}
}
