/*
 * Checks Level's addScore and its static computeSpeedFactor directly, on a Level built with a null
 * argument.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Extra lives from the score, and the time bonus at the end of a level. */
public class ScoreRulesTest {

	@Test
	public void oneLifePer50000PointsNoneInHardMode() {
		Level l = new Level(null);
		l.lives = 3;
		// 49990 adds no life, reaching 50010 adds one, and adding 100000 passes 100000 and 150000
		// for two more, giving 6.
		l.addScore(49990, true);
		assertEquals(3, l.lives);
		l.addScore(20, true);
		assertEquals(4, l.lives);
		l.addScore(100000, true);
		assertEquals(6, l.lives);
		assertEquals(150010, l.score);
		assertEquals(0, l.displayScore);
		l.addScore(-5, false);
		assertEquals(150010, l.score);
		assertEquals(0, l.displayScore);
		l.addScore(5, false);
		assertEquals(150015, l.displayScore);

		l.hardMode = true;
		l.addScore(60000, true);
		assertEquals(6, l.lives);
		assertEquals(210015, l.score);
	}

	@Test
	public void timeBonusFallsFrom25100To100AtTheBestTime() {
		// The factor falls linearly from 25100: at 60 of 120 it is 25100 − 12500 = 12600, and past
		// 120 it is 0.
		assertEquals(25100, Level.computeSpeedFactor(0, 120));
		assertEquals(12600, Level.computeSpeedFactor(60, 120));
		assertEquals(100, Level.computeSpeedFactor(120, 120));
		assertEquals(0, Level.computeSpeedFactor(121, 120));
	}
}
