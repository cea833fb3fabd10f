package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvovio.game.Emu;
import com.ixvovio.game.GameMIDletZUMA;

/** Chain matching and scoring in a running level, its shooter and labels, and the resampled level curves. */
public class LevelRulesTest {
	static GameMIDletZUMA m;
	static Level b;
	static BallTrack t;

	@BeforeClass
	public static void startLevel() throws Exception {
		m = Emu.start();
		Emu.select(StringTable.playLabel);
		Emu.waitScreen(14);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(22);
		Emu.key(Emu.FIRE);
		Emu.waitFor("chain", new Callable<Boolean>() {
			public Boolean call() {
				return m.gameState.board.state == 1 && m.gameState.board.launchers[0].balls.size >= 14;
			}
		});
		b = m.gameState.board;
		t = b.launchers[0];
		// the test thread drives the frames from here on
		m.gameCanvas.reset();
		int frames;
		do {
			frames = m.gameState.frameCount;
			Thread.sleep(150);
		} while (frames != m.gameState.frameCount);
		// keeps the level from being won while the tests score
		b.targetScore = 1000000;
	}

	@Before
	public void settle() {
		// lets removals finish and the queue refill the chain
		for (int i = 0; i < 2000 && !settled(); i++) {
			b.tick(20);
		}
		assertTrue(settled());
	}

	private static boolean settled() {
		if (t.shots.size > 0 || t.balls.size < 10) {
			return false;
		}
		for (int i = 0; i < t.balls.size; i++) {
			Frog f = ball(i);
			if (f.state != 0 || f.pauseTimer != 0 || i < t.balls.size - 1 && !f.armed[0]) {
				return false;
			}
		}
		return true;
	}

	private static Frog ball(int i) {
		ListNode n = t.balls.first;
		while (i-- > 0) {
			n = n.prev;
		}
		return n.key;
	}

	/**
	 * Colours the chain 0,1,0,1.. with the five balls from the middle one - 2 set to cols, and lands a
	 * shot of colour c between the middle ball and the next one (gap: a passed gap, 0 for none).
	 * Returns how many balls the landing shot started to remove.
	 */
	private static int shoot(int c, int gap, int... cols) {
		int k = t.balls.size / 2;
		for (int i = 0; i < t.balls.size; i++) {
			int col = i >= k - 2 && i <= k + 2 ? cols[i - k + 2] : i % 2;
			b.trackBallColor(ball(i), false);
			ball(i).colorRow = col;
			b.trackBallColor(ball(i), true);
		}
		Bubble s = m.gameState.acquireEffect();
		s.colorRow = c;
		s.x = (ball(k).x + ball(k + 1).x) / 2;
		s.y = (ball(k).y + ball(k + 1).y) / 2;
		if (gap > 0) {
			Bubble.addSlot(s, 0, gap, ball(0).spriteId);
		}
		assertTrue(t.tryAttachShot(s));
		for (int i = 0; i < 100 && t.shots.size > 0; i++) {
			b.tick(20);
		}
		int removed = 0;
		for (int i = 0; i < t.balls.size; i++) {
			removed += ball(i).state > 0 ? 1 : 0;
		}
		return removed;
	}

	@Test
	public void threeOrMoreOfAColourGoFewerStay() {
		int score = b.score, count = t.balls.size;
		assertEquals(0, shoot(2, 0, 1, 0, 2, 1, 0));
		assertEquals(score, b.score);
		assertEquals(count + 1, t.balls.size);
		settle();
		score = b.score;
		assertEquals(3, shoot(2, 0, 1, 0, 2, 2, 0));
		assertEquals(score + 30, b.score);
	}

	@Test
	public void closingGapThatMatchesScoresCombo() {
		int score = b.score;
		assertEquals(3, shoot(2, 0, 3, 3, 2, 2, 3));
		settle();
		assertEquals(score + 30 + 130, b.score);
	}

	@Test
	public void shotThroughGapScoresBonus() {
		int score = b.score;
		assertEquals(3, shoot(2, BallTrack.shootThreshold / 2, 1, 0, 2, 2, 0));
		assertEquals(score + 30 + 500, b.score);
		// past the threshold the bonus falls in proportion: half of maxSpeed later gives half
		settle();
		score = b.score;
		assertEquals(3, shoot(2, BallTrack.shootThreshold + b.maxSpeed / 2, 1, 0, 2, 2, 0));
		assertEquals(score + 30 + 250, b.score);
	}

	@Test
	public void shotsChange3000StepsAfterTheTargetIsPassed() {
		int[] params = b.shotParams.clone();
		int score = b.score, target = b.targetScore;
		b.targetScore = b.startScore + 1;
		b.score = b.startScore + 2;
		b.clearedAt = b.elapsedTime - 2998;
		// one tick of 6 steps passes the 3000th step without landing on it
		b.tick(60);
		int changed = b.shotParams[11];
		System.arraycopy(params, 0, b.shotParams, 0, params.length);
		b.score = score;
		b.targetScore = target;
		b.clearedAt = 0;
		assertEquals(1, changed);
	}

	@Test
	public void shooterAtAngleZeroPlacesItsMarker40PxOut() {
		Shooter s = new Shooter(m.gameState);
		s.setPosition(50 << 10, 60 << 10);
		assertEquals(50 << 10, s.markerX);
		assertEquals(100 << 10, s.markerY);
	}

	@Test
	public void labelsAreDrawnOnTheBoardBelowTheHud() {
		EffectLayer o = b.overlay;
		o.releaseAll();
		o.addText("+100");
		o.addLabels(80 << 10, 80 << 10, 0xFFFFFF, 0, 0, 100);
		int top = (o.labels.firstChild.values[1] >> 10) + b.viewport[0][1];
		int w = GameCanvas.viewWidth, h = GameCanvas.viewHeight;
		Image shot = Image.createImage(w, h);
		Graphics g = shot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		o.paint(g);
		int[] rgb = new int[w * h];
		shot.getRGB(rgb, 0, w, 0, 0, w, h);
		int first = -1;
		for (int i = 0; i < rgb.length && first < 0; i++) {
			first = (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? i / w : -1;
		}
		assertTrue("text from row " + first + ", label top " + top, first >= top && top > 20);
	}

	@Test
	public void curvePointsAreAbout1024Apart() {
		int[] seeds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 29, 39, 49, 59};
		for (int s = 0; s < seeds.length; s++) {
			m.gameState.loadCurve(seeds[s], 1);
		}
		for (int k = 0; k < 14; k++) {
			int[] p = m.gameState.curvePoints[k];
			assertTrue(p.length > 600);
			for (int i = 2; i < p.length; i += 2) {
				double d = Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
				assertTrue("curve " + k + " point " + i / 2 + ": " + d, d >= 1000 && d <= 1280);
			}
		}
	}
}
