package com.ixvovio.game;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.MessageScreen;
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
			assertEquals(StringTable.loadFailedText, Emu.text().replace("\n", " "));
			// Painted, the message's light pixels stand on a dark body (above the soft-key bar).
			MessageScreen s = Emu.m().menuScreen;
			Image shot = Image.createImage(s.width, s.height);
			s.paint(shot.getGraphics());
			int[] rgb = new int[s.width * (s.height - 20)];
			shot.getRGB(rgb, 0, s.width, 0, 0, s.width, s.height - 20);
			int dark = 0, light = 0;
			for (int p : rgb) {
				int sum = (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
				dark += sum < 3 * 80 ? 1 : 0;
				light += sum > 3 * 180 ? 1 : 0;
			}
			assertTrue("dark " + dark + " of " + rgb.length, dark > rgb.length * 3 / 4);
			assertTrue("light " + light, light > 50);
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
