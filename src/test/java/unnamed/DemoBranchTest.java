/*
 * Starts the MIDlet with demo attributes and checks two branches. With a game limit of 12,
 * gameLimit reads 0, and the last level and hardest difficulty can be chosen, giving row 12. With
 * a play limit of 1, the first continue uses the only play; after a restart, a second continue
 * leads to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ixvovio.game.Emu;
import com.ixvovio.game.GameMIDletZUMA;

/** Demo branches: a game limit of 12 or more, and no activations left. */
public class DemoBranchTest {

	@Test
	public void gameLimitOf12OrMoreMeansNoLimit() throws Exception {
		Emu.start("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 12");
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(15);
		assertEquals(0, GameMIDletZUMA.gameLimit);
		Emu.select(StringTable.levelNames[11]);
		Emu.waitScreen(16);
		Emu.select(StringTable.difficultyNames[StringTable.difficultyNames.length - 1]);
		Emu.waitScreen(22);
		assertEquals(12, Emu.m().gameState.row);
	}

	@Test
	public void noActivationLeftShowsExpiryThenMainMenu() throws Exception {
		String[] jad = {"Glu-Demo-Enabled: true", "Glu-Demo-Play-Limit: 1"};
		Emu.start(jad);
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(53);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(15);
		// After the single allowed play, record 5 of s.dat holds four zero bytes.
		assertArrayEquals(new byte[4], GameScreen2.readRecord("s.dat", 5));
		Emu.restart(jad);
		Emu.select(StringTable.continueLabel);
		Emu.waitScreen(54);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(0);
	}
}
