/*
 * Runs one level of a ball-shooting game: it loads level, curve and shot data from streams, owns
 * the shooter, up to two ball tracks, an effect overlay and a transition screen, and advances them
 * from tick. tick turns elapsed milliseconds into 10 ms steps and dispatches on state: 1 is play,
 * 2 follows a lost life, 3 follows a cleared level, and 4 is the intro that startLevel sets before
 * startPlay switches to 1. paint draws the HUD, then either the playfield or the transition.
 * Scoring, extra lives, bonus targets, the aim guide and the per-level stats merged into
 * savedStats all live here. Per-color ball counts kept by trackBallColor decide which colors the
 * shooter may load.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
	/**
	 * Shared screen object that supplies images, data streams, the display and effect release for
	 * everything this class does.
	 */
	public GameScreen2 game;

	/**
	 * Row 0 holds the HUD strip's x,y origin and row 1 its width and height; drawHud offsets every
	 * HUD element from row 0.
	 */
	public int[][] hudBounds = new int[2][2];

	/**
	 * Same layout as hudBounds: row 0 is the screen origin of the play area and row 1 its size in
	 * pixels, with the play area starting just below the HUD.
	 */
	public int[][] viewport  = new int[2][2];

	public int viewWidth;

	public int viewHeight;

	/**
	 * Fixed-point factor with 1024 as 1.0 that shrinks level distances and speeds to the play area
	 * size; it is computed once in initPositions and divides most shot parameters in scaleStats.
	 */
	public int scale;

	/**
	 * Only the first launcherCount entries take part in loading, stepping, drawing and collision
	 * checks.
	 */
	public BallTrack[] launchers = new BallTrack[2];

	public EffectLayer overlay;

	public TransitionScreen transition;

	public int launcherCount;

	public int[] levelHeader = new int[19];

	/**
	 * Level record read in file order: [0] background image, [2],[3] shooter position in pixels,
	 * [4] number of bonus spots, 5+i*5 for each spot's x, y and per-launcher fill thresholds, [25]
	 * launcher count, [26..27] curve ids, and 28+i*3 for launcher icon positions.
	 */
	public int[] levelData   = new int[35];

	/**
	 * Per-level tuning values read from the third stream and rescaled by scaleStats; [13] is the
	 * score goal, [17] the shooter speed, [19] the max time, [20] the bonus spawn interval and
	 * [27] the demo flag, while [7] is replaced by the color count from loadLevelAndLimit.
	 */
	public int[] shotParams  = new int[29];

	public int[] ballTypes   = new int[14];

	/**
	 * Index of the bonus spot record in levelData that is currently shown, or -1 when none is
	 * shown.
	 */
	public int targetIndex;

	public int targetSlot;

	/**
	 * Frame 0..3 of the spinning highlight drawn over the bonus spot; frame 4 of ballHighlights is
	 * used for the hit flash.
	 */
	public int  targetSpinAngle;

	public int targetFrames;

	/**
	 * While a bonus spot is shown this is its expiry step; afterwards updateTargetTimer measures
	 * the spawn interval from this same value.
	 */
	public int nextBonusTime;

	public int bonusX;

	public int bonusY;

	/**
	 * Zero when idle; after a bonus hit it counts up by frameDelta and resets to zero once it
	 * passes 40, which controls how long the hit flash is drawn.
	 */
	public int  bonusHitTimer;

	public int score;

	/**
	 * Score shown in the HUD, which counts up toward score in updateAnimations instead of jumping.
	 */
	public int displayScore;

	public int lives;

	/**
	 * Counted in 10 ms game steps, not in milliseconds; getTimeMillis converts it.
	 */
	public int elapsedTime;

	public int frameDelta;

	/**
	 * Milliseconds spent in the playing state, divided by 1000 into stats[0] when a life is lost
	 * or the level ends.
	 */
	public int levelTime;

	/**
	 * 1 playing, 2 after a lost life, 3 after the level ends, 4 level intro; tick and paint switch
	 * on it.
	 */
	public int state;

	/**
	 * Step at which the target score was passed while exactly two colors were on the board, or
	 * zero if that has not happened yet.
	 */
	public int clearedAt;

	public int lastClickSoundTime;

	public int lastFireSoundTime;

	/**
	 * Four corners of the aim guide outline, in playfield pixels without the HUD offset that
	 * drawPlayfield adds.
	 */
	public int[][] outlinePoints = new int[4][2];

	public int[] colorPalette    = new int[3];

	/**
	 * bonusActive and boardActive are set together by setBonusMode; the aim guide is only computed
	 * when boardActive is set and only drawn when bonusActive is set.
	 */
	public boolean bonusActive;

	public boolean boardActive;

	public int targetScore;

	public int startScore;

	public int savedLevel;

	public int savedChapter;

	public int displayPercent;

	public int targetPercent;

	public int flashTimer;

	public int lifeFlashTimer;

	/**
	 * Steps left on the aim guide after the matching shot type; when it reaches zero,
	 * updateAnimations turns bonus mode off.
	 */
	public int aimTimer;

	public boolean demoMode;

	public boolean finished;

	public boolean autoFireCountdown;

	public boolean scoreFrozen;

	public boolean hardMode;

	public int streakCount;

	public int streakScore;

	/**
	 * Per-life stats: [0] seconds played, [2] bonus spots hit, [5],[6] a pair kept by the larger
	 * [5], and [7],[8] the longest streak count and its score. They are merged into savedStats
	 * whenever a life is lost or the level ends.
	 */
	public int[] stats = new int[9];

	public int[] savedStats = new int[9];

	public String title;

	public int comboCount;

	public int comboAccum;

	public int chainShotCount;

	public int chainAccum;

	public int comboTimer;

	public Frog[] frogs        = new Frog[150];

	public int ballsSpawned;

	/**
	 * Number of balls of each color currently counted on the board, indexed by colorRow;
	 * colorsOnBoard is the number of entries that are non-zero.
	 */
	public int[] liveSlotCount   = new int[6];

	public int colorsOnBoard;

	/**
	 * Shots in flight: the shooter's released balls are appended here and removed through
	 * game.releaseEffect.
	 */
	public ListNode frogList   = new ListNode();

	public Shooter  shooter;

	public int chapterSeq;

	public int level;

	public int  shootAngle;

	public int pendingFlag;

	/**
	 * 255 sets every bit, which forces a full HUD redraw on the next paint; drawHud clears it to
	 * zero after drawing.
	 */
	public int hudDirty;

	public int maxSpeed;

	public int[] levelPosition  = new int[2];

	/**
	 * projectedPoint through targetPoint are x,y,z vectors in 22.10 fixed point that
	 * updateAimGuide fills each step.
	 */
	public int[] projectedPoint = new int[3];

	public int[] leftPoint      = new int[3];

	public int[] rightPoint     = new int[3];

	public int[] aimDirection   = new int[3];

	public int[] targetPoint    = new int[3];

	/**
	 * One-element array passed to findNearestBall as the search limit; the value it holds after
	 * those calls is used as the guide length.
	 */
	public int[] aimDistance    = new int[1];

	/**
	 * Milliseconds carried between tick calls until at least one 10 ms step is available.
	 */
	public int tickRemainder = 0;

	/**
	 * Reused rectangle, origin in row 0 and size in row 1, so that drawing the HUD allocates no
	 * arrays.
	 */
	public int[][] scratchRect = new int[2][2];

	public Level(GameScreen2 game)
	{
		this.game = game;
	}

	public final int getTimeMillis()
	{
		// elapsedTime counts 10 ms steps, so 250 steps gives 2500 ms.
		return elapsedTime * 10;
	}

	/**
	 * Zeroes all nine slots, then sets [5] to -1 so that any source with [5] of zero or more
	 * replaces it in mergeStats.
	 */
	private static void clearStats(int[] stats)
	{
		for (int i = 0; i < 9; i++) {
			stats[i] = 0;
		}
		stats[5] = -1;
	}

	/**
	 * Adds [0]..[4], keeps the [5],[6] pair with the larger [5] (ties broken by [6]), and keeps
	 * the [7],[8] pair with the larger [7]. For example, dst [5],[6] = 2,40 and src = 2,55 gives
	 * dst = 2,55.
	 */
	private static void mergeStats(int[] dst, int[] src)
	{
		dst[0] += src[0];
		dst[1] += src[1];
		dst[2] += src[2];
		dst[4] += src[4];
		dst[3] += src[3];

		if ((src[5] > dst[5]) ||
		    ((src[5] == dst[5]) && (src[6] > dst[6]))) {
			dst[5] = src[5];
			dst[6] = src[6];
		}

		if (src[7] > dst[7]) {
			dst[7] = src[7];
			dst[8] = src[8];
		}
	}

	public final void init()
	{
		// The shooter and launchers must exist before resetComponents and initPositions, because
		// both call reset methods on them.
		shooter = new Shooter(game);

		for (int i = 0; i < 2; i++) {
			launchers[i] = new BallTrack(game);
		}

		// The fonts are assigned before the overlay and transition are constructed, so both are
		// built with the system font already set.
		TransitionScreen.font = GameScreen.systemFont;
		EffectLayer.font      = GameScreen.systemFont;

		overlay    = new EffectLayer(game);
		transition = new TransitionScreen(game);

		resetComponents();
		initPositions();
		// Runs last so the tracks read the viewport, view size and scale that initPositions has
		// just computed.
		BallTrack.bindView(this);
	}

	public final void clear()
	{
		score        = 0;
		displayScore = 0;
		startScore   = 0;
		chapterSeq   = 0;
		level        = 0;
		savedChapter = 0;
		savedLevel   = 0;
	}

	private void initPositions()
	{
		hudBounds[0][0] = 0;
		hudBounds[0][1] = 0;
		hudBounds[1][0] = game.clipRect[1][0];
		// The HUD spans the full clip width, and its height is the height of image 0.
		hudBounds[1][1] = (game.imageHeights[0] + 0);

		viewport[0][0] = 0;
		viewport[1][0] = game.clipRect[1][0];
		// The play area begins directly under the HUD and takes the remaining clip height.
		viewport[0][1] = (hudBounds[1][1] + 0);
		viewport[1][1] = ((game.clipRect[1][1] - hudBounds[1][1]) - 0);

		// play area size in 22.10 fixed point
		viewWidth  = viewport[1][0] << 10;
		viewHeight = viewport[1][1] << 10;

		// ratio of an 800-pixel reference diagonal to the play area diagonal
		scale = ((MathUtil.isqrt(640000) << 10)

		         / MathUtil.isqrt(
		                 ((viewport[1][0] * viewport[1][0]) +
		                  (viewport[1][1] * viewport[1][1]))) * 100) / 110;

		// As a worked example of the scale above, a 240x320 play area has a diagonal of 400, so
		// 800<<10/400 = 2048, times 100 is 204800, and divided by 110 gives a scale of 1861.
		score              = 0;
		displayScore       = 0;
		chapterSeq         = 0;
		level              = 0;
		lastClickSoundTime = 0;
		lastFireSoundTime  = 0;
		savedLevel         = 0;
		savedChapter       = 0;
		startScore         = 0;
		lives              = 3;
		state              = 0;
		boardActive        = false;
		bonusActive        = false;

		MathUtil.zeroVector(colorPalette);
		removeAllBalls();

		for (int i = 0; i < 2; i++) {
			launchers[i].resetState();
		}

		overlay.reset();
		transition.reset();
		shooter.reset();

		launcherCount = 0;
		hardMode      = false;
		ballsSpawned  = 0;

		resetColorCounts();

		shootAngle  = 0;
		pendingFlag = 0;
		hudDirty    = 255;
		// 314572800 is 300<<20, so at scale 1024 this is 300 pixels in 22.10; at scale 1861 it is
		// 169034, about 165 pixels.
		maxSpeed     = (314572800 / scale);
	}

	private void resetComponents()
	{
		shooter.reset();

		for (int i = 0; i < 2; i++) {
			launchers[i].resetState();
		}

		transition.reset();
		overlay.reset();
	}

	/**
	 * Reads three streams in a fixed field order: the chapter header, then the level record named
	 * by the chosen position, then the shot parameters for this chapter and level. Any exception
	 * is printed, and scaling and launcher setup still run on whatever the arrays hold.
	 */
	private void loadLevelData()
	{
		DataInputStream dis = null;

		try {
			dis = (DataInputStream) GameMIDletZUMA.gameEngine
			      .openStream(5,
			                     GameScreen2.getStartIndex(chapterSeq + 1));

			levelHeader[0] = dis.readInt();
			levelHeader[1] = dis.readInt();

			for (int i = 0; i < 8; i++) {
				levelHeader[2 + (i * 2)] = dis.readInt();
				levelHeader[3 + (i * 2)] = dis.readInt();
			}

			// Clamps level to the chapter's level count minus one, so a saved or advanced level
			// past the end uses the chapter's last level.
			level = Math.min(levelHeader[1] - 1, level);

			levelPosition[0] = levelHeader[2 + (level * 2) + 0];
			levelPosition[1] = levelHeader[2 + (level * 2) + 1];

			dis.close();

			// The first value of the chosen header pair selects the level record stream.
			dis = (DataInputStream) GameMIDletZUMA.gameEngine
			      .openStream(5,
			                     GameScreen2
			                     .getRowIndex(
			                     levelPosition[0]));

			levelData[0] = dis.readInt();
			// readUTF must still run so that the stream advances past the stored name, even though
			// the next line replaces it with the name from StringTable.
			game.message       = dis.readUTF();
			game.message
			        = StringTable.levelNames[levelPosition[0] - 1];
			levelData[2] = dis.readInt();
			levelData[3] = dis.readInt();

			levelData[4] = dis.readInt();

			for (int i = 0; i < 4; i++) {
				levelData[5 + (i * 5)] = dis.readInt();
				levelData[6 + (i * 5)] = dis.readInt();

				for (int j = 0; j < 2; j++) {
					levelData[7 + (i * 5) + j] = dis.readInt();
				}
			}

			levelData[25] = dis.readInt();

			for (int i = 0; i < 2; i++) {
				levelData[26 + i] = dis.readInt();
			}

			for (int i = 0; i < 2; i++) {
				levelData[28 + (i * 3)] = dis.readInt();
				levelData[29 + (i * 3)] = dis.readInt();
				levelData[30 + (i * 3)] = dis.readInt();
			}

			dis.close();

			// The launcher count must be known before the curves are loaded, since one curve is
			// loaded per launcher, indexed by launcher slot.
			launcherCount = levelData[25];

			for (int i = 0; i < launcherCount; i++) {
				game.loadCurve(levelData[26 + i], i);
			}

			dis = (DataInputStream) GameMIDletZUMA.gameEngine
			      .openStream(5,
			                     GameScreen2.getTileIndex(
			                             chapterSeq + 1,
			                             level + 1));

			shotParams[0]  = dis.readInt();
			shotParams[1]  = dis.readInt();
			shotParams[2]  = dis.readInt();
			shotParams[3]  = dis.readInt();
			shotParams[4]  = dis.readInt();
			shotParams[5]  = dis.readInt();
			shotParams[6]  = dis.readInt();
			shotParams[7]  = dis.readInt();
			shotParams[8]  = dis.readInt();
			shotParams[9]  = dis.readInt();
			shotParams[10] = dis.readInt();
			shotParams[11] = dis.readInt();
			shotParams[12] = dis.readInt();
			shotParams[13] = dis.readInt();
			// Only [14] is halved and only [22..25] are scaled by 2/3 as they are read; all the
			// other values stay raw until scaleStats.
			shotParams[14] = dis.readInt() / 2;
			shotParams[15] = dis.readInt();
			shotParams[16] = dis.readInt();
			shotParams[17] = dis.readInt();
			shotParams[18] = dis.readInt();
			shotParams[19] = dis.readInt();
			shotParams[20] = dis.readInt();
			shotParams[21] = dis.readInt();

			for (int i = 0; i < 4; i++) {
				shotParams[22 + i] = ((dis.readInt() * 2)

				                      / 3);
			}

			shotParams[27]     = dis.readByte();
			shotParams[28]     = dis.readByte();

			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// scaleStats needs levelData[25] and the final scale, so it runs after all three streams
		// have been read.
		scaleStats(shotParams, levelData, scale);

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].setLevelConfig(ballTypes[i], shotParams, i);
		}
	}

	public final int getScoreGain()
	{
		return score - startScore;
	}

	public final void setSavedStats(int[] src)
	{
		for (int i = 0; i < 9; i++) {
			savedStats[i] = src[i];
		}
	}

	public final void clearPendingFlag()
	{
		pendingFlag = 0;
	}

	public final boolean isLastLevel()
	{
		return level >= (levelHeader[1] - 1);
	}

	/**
	 * Non-positive deltas are ignored. For example, going from 49900 with a delta of 300 to 50200
	 * crosses one 50000 boundary and adds one life, unless hard mode or scoreFrozen is on. When
	 * instant is true, displayScore is left behind and counts up in updateAnimations; otherwise it
	 * jumps to the new score at once.
	 */
	public final void addScore(int delta, boolean instant)
	{
		if (delta <= 0) {
			return;
		}

		int oldScore = score;
		score += delta;

		// one extra life for every 50000 points
		int bucket = oldScore / 50000;

		if (((score / 50000) > bucket) &&
		                (!hardMode)
		                && (!scoreFrozen)) {
			int count = (score / 50000) - bucket;
			lives += count;
			lifeFlashTimer = 150;
		}

		if (!instant) {
			displayScore = score;
		}
	}

	/**
	 * Records the current streak in stats[7],[8] only if it beats the best so far, then starts a
	 * new streak.
	 */
	public final void endStreak()
	{
		if (streakCount > stats[7]) {
			stats[7] = streakCount;
			stats[8] = streakScore;
		}

		streakCount = 0;
		streakScore      = 0;
	}

	private void removeAllBalls()
	{
		// The link is read before releaseEffect so that releasing the shot cannot break the walk
		// through the list.
		ListNode cur = frogList.first;

		while (cur != null) {
			Bubble p = ((Bubble) cur.key);
			cur
			        = cur.prev;
			game.releaseEffect(p);
		}

		ListNode.clear(frogList);
	}

	private void loadLevelAndLimit()
	{
		loadLevelData();

		int count;

		// The color count grows by one every three chapters and is capped at 6: sequences 0-2 give
		// 4, 3-5 give 5, and 6 or more give 6. It overrides the loaded shotParams[7].
		if ((count = 4 + (chapterSeq / 3)) > 6) {
			count = 6;
		}

		shotParams[7] = count;
	}

	private void setBonusMode(boolean active)
	{
		bonusActive = active;
		boardActive = active;

		if (active) {
			// 10485760 is 10240<<10, so the shooter gets a fixed boosted speed scaled to the play
			// area, for example 5634 at scale 1861; turning bonus mode off restores the level's
			// speed from shotParams[17].
			shooter.speed = (10485760 / scale);
		} else {
			aimTimer = 0;
			shooter.speed = shotParams[17];
		}
	}

	public final void startLevel(boolean fullReset, boolean keepProgress)
	{
		// Raising showingOverlay and forcing an immediate repaint puts the overlay on screen
		// before the slow stream reads below.
		game.showingOverlay = true;

		game.display.repaint();
		game.display.serviceRepaints();
		GameScreen2.firstLoad = true;

		elapsedTime = 0;
		frameDelta         = 0;
		levelTime          = 0;

		overlay.releaseAll();
		removeAllBalls();

		// A full reset restores the chosen chapter and level, clears the saved stats and score,
		// and gives 1 life in hard mode or 3 otherwise.
		if (fullReset) {
			clearStats(savedStats);
			score        = 0;
			displayScore = score;
			displayPercent = 0;
			chapterSeq        = savedChapter;
			level        = savedLevel;
			lives        = (hardMode ? 1 : 3);

			shooter.clearBalls();
		}

		clearStats(stats);

		boardActive = false;
		bonusActive = false;

		MathUtil.zeroVector(colorPalette);

		// With neither flag set, play moves to the next level, or to level 0 of the next chapter;
		// isLastLevel here still uses the header of the level just played.
		if (!keepProgress && !fullReset) {
			if (isLastLevel()) {
				chapterSeq++;
				level = 0;
			} else {
				level = level + 1;
			}
		}

		// Must follow the chapter and level change, since the three streams are chosen from
		// chapterSeq and level.
		loadLevelAndLimit();
		setBonusMode(false);

		shootAngle = (shooter.angle << 10);

		shooter.setPosition(levelData[2] << 10,
		                          levelData[3] << 10);
		shooter.clearBalls();
		resetColorCounts();

		overlay.level = this;

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].startLevel();
		}

		int scoreGoal = shotParams[13];

		demoMode = shotParams[27]
		               == 1;
		// A score goal of 0 makes targetScore 0; then maxScore in updateRunning is zero, the
		// progress bar is never advanced, and the level ends only through checkLevelState.
		targetScore
		        = (scoreGoal > 0) ? (score + scoreGoal) : 0;

		if (hardMode) {
			targetScore = score + 1000;
		}

		title = ((StringTable.chapterLabel + " ") + (chapterSeq + 1))
		        + (" - " + StringTable.levelWord)

		        + (level + 1);

		finished       = false;
		startScore     = score;
		targetPercent  = 0;
		targetIndex    = -1;
		targetSpinAngle = 0;
		targetFrames   = 0;
		nextBonusTime  = 0;
		bonusX         = 0;
		bonusY         = 0;
		bonusHitTimer  = 0;
		flashTimer     = 0;
		aimTimer       = 0;
		lifeFlashTimer = 0;
		streakCount       = 0;
		streakScore          = 0;
		clearedAt      = 0;
		scoreFrozen      = false;
		// The level opens in the intro state, and startPlay later moves it to play.
		state              = 4;
		hudDirty     = 255;
		ballsSpawned    = 0;

		transition.level = this;

		transition.showLevelTitle(fullReset);

		game.showingOverlay = false;
		game.display.addCommand(game.midlet.pauseCommand);
	}

	public final void selectLevel(int chapter)
	{
		savedChapter = chapter;
	}

	public final void startPlay()
	{
		// The clocks restart here, so the 500-step auto-fire window in updateRunning counts from
		// the start of play.
		state        = 1;
		elapsedTime = 0;
		frameDelta         = 0;

		overlay.releaseAll();
		transition.clearAll();

		shooter.speed  = shotParams[17];

		shooter.setPosition(levelData[2] << 10,
		                          levelData[3] << 10);

		GameMIDletZUMA.playSound(3);

		autoFireCountdown = true;
	}

	public final void playThrottledSound(int sound)
	{
		int t;

		// Plays the sound at most once per 250 ms; for example, calls at 1000 ms and 1200 ms
		// produce only the first sound.
		if ((t = getTimeMillis()) - lastClickSoundTime > 250) {
			lastClickSoundTime = t;
			GameMIDletZUMA.playSound(sound);
		}
	}

	public final void onBallShot(Frog b)
	{
		int type;

		// Animation type 0 uses its own 250 ms throttle; types 1-3 always play their sound, and
		// type 2 also starts bonus mode with the aim guide.
		if ((type = Frog.currentAnim(b)) == 0) {
			int t;

			if ((t = getTimeMillis()) - lastFireSoundTime > 250) {
				lastFireSoundTime = t;
				GameMIDletZUMA.playSound(12);
			}
		} else if (type == 3) {
			GameMIDletZUMA.playSound(18);
		} else if (type == 1) {
			GameMIDletZUMA.playSound(17);
		} else if (type == 2) {
			GameMIDletZUMA.playSound(19);
			// 2000 steps of 10 ms keep the guide on for about 20 seconds.
			aimTimer = 2000;
			setBonusMode(true);
		}

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].handleCollision(b);
		}
	}

	public final int getMaxTime()
	{
		return shotParams[19];
	}

	public static int computeSpeedFactor(int timeLeft, int maxTime)
	{
		// Returns 0 once timeLeft is above maxTime, otherwise 100 plus 25 per thousandth of
		// maxTime used. For example, timeLeft 30 and maxTime 60 give 100 + 500*25 = 12600, and
		// timeLeft 0 gives 25100.
		return (timeLeft <= maxTime)
		       ? (100 + ((1000 - ((timeLeft * 1000) / maxTime))
		                 * 25000) / 1000) : 0;
	}

	/**
	 * The finished streak and play time go into stats before the merge, then stats are cleared for
	 * the next life.
	 */
	private void loseLife()
	{
		endStreak();

		stats[0] = levelTime / 1000;

		mergeStats(savedStats, stats);
		clearStats(stats);
		removeAllBalls();

		// If fire(false) returns false, the shooter's loaded balls are cleared instead.
		if (!shooter.fire(false)) {
			shooter.clearBalls();
		}

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].refreshSpeed();
		}

		state        = 2;
		elapsedTime = 0;
		frameDelta         = 0;

		// Lives drop only after the state changes to 2; drawHud adds one back while in state 2, so
		// the count shown does not drop until the countdown ends.
		lives--;

		transition.startCountdown();
	}

	/**
	 * Fills the progress bar, folds this life's stats into savedStats, and empties the tracks, the
	 * shots and the shooter before the round-end screen.
	 */
	private void endLevel()
	{
		targetPercent  = 100;
		displayPercent = 100;
		endStreak();

		stats[0] = levelTime / 1000;

		mergeStats(savedStats, stats);
		setBonusMode(false);

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].clearBalls();
		}

		removeAllBalls();

		if (!shooter.fire(false)) {
			shooter.clearBalls();
		}

		// Every finished level bumps the shared counter; once a positive gameLimit is reached, the
		// level ends into the lock screen instead of state 3.
		GameMIDletZUMA.resetCounter++;

		if ((GameMIDletZUMA.gameLimit > 0)
		                && (GameMIDletZUMA.resetCounter
		                              >= GameMIDletZUMA.gameLimit)) {
			// When the demo flag is set, a single int 0 is written as record 5 of "s.dat", and
			// write errors are ignored.
			if (GameMIDletZUMA.demoEnabled) {
				try {
					ByteArrayOutputStream bytestrm
					        = new ByteArrayOutputStream();
					DataOutputStream dos;
					(dos = new DataOutputStream(bytestrm))
					.writeInt(0);

					byte[] bytes = bytestrm.toByteArray();
					dos.close();

					GameScreen2
					.writeRecord("s.dat",
					                     5, bytes);
				} catch (Exception ex) {
				}
			}

			// Pausing the canvas and dropping the display thread stops game updates before screen
			// 20 is shown, and state stays as it was.
			GameCanvas.paused    = true;
			this.game.display.thread = null;

			GameMIDletZUMA.demoLockActive = true;
			GameMIDletZUMA.instance.showScreen(20);

			return;
		}

		state        = 3;
		transition.startRoundSetup();
		elapsedTime = 0;
		frameDelta         = 0;
	}

	private void resolveBallHits()
	{
		// With no colors counted on the board, the shooter's colors are left untouched, because
		// pickColorIndex would have nothing to choose from.
		if (colorsOnBoard == 0) {
			return;
		}

		Bubble ball;

		// A loaded or next ball whose color has left the board is given a color still present, and
		// every empty slot is then filled the same way.
		if (((ball = shooter.currentBall) != null)

		                && (!hasColorOnBoard(ball))) {
			shooter.setCurrentColor(pickColorIndex());
		}

		if (((ball = shooter.nextBall)

		                != null) && (!hasColorOnBoard(ball))) {
			shooter.setNextColor(pickColorIndex());
		}

		while (shooter.hasEmptySlot()) {
			shooter.loadNextBall(pickColorIndex(), true, (byte) 4);
		}
	}

	private void processBall(Bubble p)
	{
		if (p
		                == null) {
			return;
		}

		Bubble.stepMotion(p);

		// Checks a hit on the shown bonus spot first: a box test of 15872, which is 15.5 pixels in
		// 22.10, and then a circle test at 1/32 pixel after the shift, where 246016 = 496² is the
		// same 15.5 pixel radius.
		if (targetIndex >= 0) {
			int dx
			        = p.x
			          - (levelData[5 + (targetIndex * 5)]
			          << 10);
			int dy
			        = p.y
			          - (levelData[6 + (targetIndex * 5)]
			          << 10);

			if ((Math.abs(dx) < 15872)
			                && (Math.abs(dy) < 15872)) {
				dx >>= 5;
				dy >>= 5;

				if ((dx * dx) + (dy * dy) < 246016) {
					stats[2]++;

					// The bonus is one hundredth of the level's goal rounded down to 100s, with a
					// floor of 500, or 200 in hard mode. For example, a goal of 30000 gives
					// 30000/600*100 = 5000.
					int bonus = (targetScore - startScore) / 600 * 100;

					if (hardMode) {
						if (bonus < 200) {
							bonus = 200;
						}
					} else if (bonus < 500) {
						bonus = 500;
					}

					overlay.addText(StringTable.bonusPrefix
					                                   + bonus);

					overlay.addLabels(levelData[5 + (targetIndex * 5)] << 10, levelData[6
					                                      + (targetIndex * 5)] << 10,
					                                16776960, 0, 0, 100);

					// Added with instant set, so the HUD score counts up toward the new value.
					addScore(bonus, true);
					GameMIDletZUMA.playSound(15);
					bonusHitTimer       = 1;
					bonusX           = levelData[5 + (targetIndex * 5)];
					bonusY           = levelData[6 + (targetIndex * 5)];

					// Ten sprites are spread 36 degrees apart around the spot, each starting 16
					// units out along its direction and moving outward.
					for (int i = 0; i < 10; i++) {
						int ang;
						ang = (i * 360) / 10;

						dx   = MathUtil.cos(ang);
						dy   = MathUtil.sin(ang);

						overlay.addSprite(
						        (levelData[5 + (targetIndex * 5)] << 10) + (dx << 4), (levelData[6 + (targetIndex * 5)]

						                << 10)

						        + (dy << 4), dx
						        << 1,
						        dy
						        << 1, 2, 0, (GameScreen2.random(5)

						                             * scale)

						        >> 10);
					}

					// A hit consumes both the spot and the shot, so the tracks never see this
					// ball.
					targetIndex = -1;
					this.game.releaseEffect(p);
					return;
				}
			}
		}

		// The first track that takes the shot ends processing; otherwise every track may redirect
		// it.
		for (int i = 0; i < launcherCount; i++) {
			if (launchers[i].tryAttachShot(p)) {
				return;
			}
		}

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].tryRedirectShot(p);
		}

		// Only the right and bottom edges have a 5632 (5.5 pixel) margin; a shot leaving the area
		// ends the current streak and is released.
		if ((((p.x < 0)
		                                || (p.y < 0))
		                               || (p.x - 5632)
		                               > viewWidth)
		                || (p.y - 5632)
		                > viewHeight) {
			endStreak();
			this.game.releaseEffect(p);
		}
	}

	private void processAllBalls()
	{
		// The next link is saved before processBall, because processBall may release the current
		// shot.
		ListNode cur = frogList.first;

		while (cur != null) {
			Bubble p = ((Bubble) cur.key);
			cur
			        = cur.prev;
			processBall(p);
		}
	}

	private void checkLevelState()
	{
		// Only checked when no shots are in flight and the shooter is not in state 1: all tracks
		// empty ends the level, otherwise any track whose chain reached its end costs a life.
		if ((frogList.size <= 0)
		                && (shooter.state
		                    != 1)) {
			int i;

			for (i = 0; i < launcherCount; i++) {
				if (!launchers[i].isEmpty()) {
					break;
				}
			}

			if (i == launcherCount) {
				endLevel();
				return;
			}

			int j;

			for (j = 0; j < launcherCount; j++) {
				if (launchers[j].hasReachedEnd()) {
					break;
				}
			}

			if (j != launcherCount) {
				loseLife();
			}
		}
	}

	private void updateAimGuide()
	{
		// Builds a strip as wide as the muzzle in front of the shooter: two rays start to the left
		// and right of the projected muzzle point, and aimDirection points along the shooter's
		// facing.
		if (boardActive && bonusActive) {
			Frog target    = null;
			int    dirAngle = shooter.angle - 90;
			int    dx      = shooter.getTrig(true, dirAngle);
			int    dy      = shooter.getTrig(false, dirAngle);
			int    offX    = dx << 3;
			int    offY    = dy << 3;

			// Half the width of image 1 in 22.10 gives the distance from the shooter's center to
			// the projected muzzle point.
			int centerOffset = (game.imageWidths[1] >> 1) << 10;

			MathUtil.setVector(
			        projectedPoint, (shooter.posX
			                                 + ((centerOffset
			                                     * dy)
			                                    >> 10)),
			        (shooter.posY - ((centerOffset * dx)

			                      >> 10)), 0);

			MathUtil.setVector(leftPoint, projectedPoint[0] - offX,
			                       projectedPoint[1] - offY, 0);

			MathUtil.setVector(rightPoint, projectedPoint[0] + offX,
			                        projectedPoint[1] + offY, 0);

			MathUtil.setVector(aimDirection, dy, -dx, 0);

			// The initial search limit; each findNearestBall call that finds a ball returns it,
			// and the last such ball becomes the target.
			aimDistance[0] = (100
			                                 * 1024
			                                 * 10);

			// Both loops share aimDistance, so the right ray keeps searching within whatever limit
			// the left ray's calls left in it.
			for (int i = 0; i < launcherCount; i++) {
				Frog newTarget;

				if ((newTarget
				                = launchers[i]
				                  .findNearestBall(leftPoint,
				                                           aimDirection,
				                                           aimDistance))
				                != null) {
					target = newTarget;
				}
			}

			for (int i = 0; i < launcherCount; i++) {
				Frog newTarget;

				if ((newTarget
				                = launchers[i]
				                  .findNearestBall(rightPoint,
				                                           aimDirection,
				                                           aimDistance))
				                != null) {
					target = newTarget;
				}
			}

			// With nothing hit, the length is 102400*1024 divided by the direction's magnitude,
			// which makes the guide about 100 pixels long.
			if (target == null) {
				aimDistance[0] = ((102400
				                                 * 1024)

				                  / MathUtil.magnitude(aimDirection));
			}

			targetPoint[0] = projectedPoint[0]
			                    + (((aimDirection[0]
			                         * aimDistance[0])
			                        >> 10));

			targetPoint[1] = projectedPoint[1]
			                    + (((aimDirection[1]
			                         * aimDistance[0])
			                        >> 10));

			targetPoint[2] = 0;
			bonusActive         = true;

			// Halving the offsets narrows the outline to half the strip width at its base, while
			// the far end is narrowed by one unit of dx,dy.
			offX           >>= 1;
			offY           >>= 1;

			outlinePoints[0][0] = (leftPoint[0] + offX) >> 10;
			outlinePoints[0][1] = (leftPoint[1] + offY) >> 10;

			outlinePoints[1][0] = (rightPoint[0] - offX) >> 10;
			outlinePoints[1][1] = (rightPoint[1] - offY) >> 10;

			outlinePoints[2][0] = (targetPoint[0] + dx) >> 10;
			outlinePoints[2][1] = (targetPoint[1] + dy) >> 10;

			outlinePoints[3][0] = (targetPoint[0] - dx) >> 10;
			outlinePoints[3][1] = (targetPoint[1] - dy) >> 10;
		}
	}

	private void updateTargetTimer()
	{
		// The hit flash lasts until the counter passes 40 steps, for example 20 steps after a hit
		// at frameDelta 2.
		if (bonusHitTimer != 0) {
			bonusHitTimer += frameDelta;

			if (bonusHitTimer > 40) {
				bonusHitTimer = 0;
			}
		}

		if (targetIndex >= 0) {
			targetFrames += frameDelta;

			// The highlight advances one frame every 50 steps and wraps from 3 back to 0.
			if (targetFrames >= 50) {
				targetFrames -= 50;
				targetSpinAngle++;

				if (targetSpinAngle >= 4) {
					targetSpinAngle = 0;
				}
			}

			// A shown spot expires 1000 steps (10 seconds) after it appeared.
			if (elapsedTime
			                > nextBonusTime) {
				GameMIDletZUMA.playSound(14);
				targetIndex = -1;
			}
		} else if ((score < targetScore)

		           && (levelData[4] > 0)
		                && ((elapsedTime - nextBonusTime)
		                    > shotParams[20])) {
			// Spawning needs the score below target, at least one spot, and more than
			// shotParams[20] steps since nextBonusTime; then each tick has a 1 in shotParams[20]
			// chance.
			if (GameScreen2.random(shotParams[20]) == 0) {
				int attempts = levelData[4]
				               << 1;

				// Up to twice the spot count in random tries; a spot is rejected if any launcher
				// with a non-zero threshold is filled below that threshold.
				for (int i = 0; i < attempts; i++) {
					targetSlot = GameScreen2.random(levelData[4]);
					targetIndex       = targetSlot;

					for (int j = 0; j < launcherCount; j++) {
						if (levelData[7
						                                + (targetIndex * 5) + j] != 0) {
							int fillPercent = launchers[j].getFillPercent();

							if (fillPercent < levelData[7 + (targetIndex * 5)
							                                        + j]) {
								targetIndex   = -1;
								break;
							}
						}
					}

					if (targetIndex >= 0) {
						GameMIDletZUMA.playSound(13);
						nextBonusTime = elapsedTime
						                       + 1000;
						targetSpinAngle = 0;
						targetFrames    = 0;

						// j*360/10 for j below 4 gives angles 0, 36, 72 and 108, so only four of
						// the ten burst directions are used.
						for (int j = 0; j < 4; j++) {
							int ang;
							ang = ((j * 360) / 10);

							int dx = MathUtil.cos(ang);
							int dy = MathUtil.sin(ang);
							overlay.addSprite(
							        (levelData[5 + (targetIndex * 5)]

							                 << 10) + (dx

							                                 << 2),

							        (levelData[6 + (targetIndex * 5)]

							                 << 10) + (dy

							                                 << 2),
							        0, 256, 2, 0,

							        (GameScreen2
							         .random(5)
							         * scale)
							        >> 10);
						}

						return;
					}
				}
			}
		}
	}

	private void updateRunning()
	{
		Bubble ball;

		// A ball released by the shooter joins the flight list, and colors are re-checked at once.
		if ((ball = shooter.collectBall()) != null) {
			Frog.append(ball, frogList);
			resolveBallHits();
		}

		// Shots and chains are stepped once per 10 ms step, so a tick of 6 steps runs six passes,
		// while launchers[i].update gets the whole delta once.
		for (int i = 0; i < frameDelta; i++) {
			processAllBalls();

			for (int j = 0; j < launcherCount; j++) {
				launchers[j].refillBalls();
				launchers[j].moveShots();
				launchers[j].moveChain();
				launchers[j].shiftChain();
			}
		}

		for (int i = 0; i < launcherCount; i++) {
			launchers[i].update(frameDelta);
		}

		updateTargetTimer();

		// The auto-fire flag clears once every launcher reports slowing, or 500 steps after play
		// starts.
		if (autoFireCountdown) {
			boolean anyFast = false;

			for (int i = 0; i < launcherCount; i++) {
				if (!launchers[i].isSlowing()) {
					anyFast = true;
				}
			}

			if ((!anyFast)
			                || (elapsedTime
			                              > 500)) {
				autoFireCountdown = false;
			}
		}

		// Completion needs the bar shown at 100 and the score at target. Hard mode ends the level
		// at once; otherwise the tracks freeze and, outside demo mode, release their balls.
		if ((!finished)
		                && (displayPercent == 100)
		                && (score >= targetScore)) {
			flashTimer = 224;
			GameMIDletZUMA.playSound(39);

			if (hardMode) {
				endLevel();
			} else {
				finished = true;

				for (int i = 0; i < launcherCount; i++) {
					launchers[i].setFrozen(true);

					if (!demoMode) {
						launchers[i].releaseBalls();
					}
				}
			}

			if (!demoMode) {
				GameMIDletZUMA.playSound(12);
			}
		}

		int maxScore = targetScore - startScore;

		if (maxScore > 0) {
			int scoreLeft = targetScore - score;

			if (scoreLeft < 0) {
				scoreLeft = 0;

				// After the score passes the target, the first step with exactly two colors on the
				// board is recorded; 3000 steps (30 seconds) later, shot parameters 22-25 and 11
				// are overwritten.
				if (clearedAt == 0) {
					if (colorsOnBoard == 2) {
						clearedAt = elapsedTime;
					}
				} else if ((elapsedTime - clearedAt) >= 3000) {
					shotParams[22]   = (500);
					shotParams[23] = 0;
					shotParams[24] = 0;
					shotParams[25] = 0;
					shotParams[11]     = 1;
				}
			}

			// For example, startScore 0, target 10000 and score 2500 leave 7500, so the target is
			// 100 - 75 = 25 percent.
			targetPercent = (100
			                              - ((100 * scoreLeft) / maxScore));
		}

		checkLevelState();

		// Colors are refreshed every tick after the first 50 steps of each state.
		if (elapsedTime > 50) {
			resolveBallHits();
		}
	}

	private void updateMenuTransition()
	{
		transition.update(frameDelta);
	}

	private void updateOverTransition()
	{
		transition.update(frameDelta);
	}

	private void updateClearTransition()
	{
		transition.update(frameDelta);
	}

	private void updateAnimations()
	{
		// hudDirty bits: 1 progress bar, 2 lives, 4 score
		if (displayScore != score) {
			hudDirty |= 4;

			if (displayScore < score) {
				// The count-up step grows with the gap: a gap of 1000 at frameDelta 2 adds
				// 2*(2+20) = 44, and any overshoot is clamped back to score.
				displayScore += (frameDelta
				                           * (2
				                              + ((score - displayScore)
				                                 / 50)));
			}

			if (displayScore > score) {
				displayScore = score;
			}
		}

		if (displayPercent != targetPercent) {
			hudDirty |= 1;

			// The bar moves one percent per step toward the target from either side, without
			// passing it.
			displayPercent = ((displayPercent > targetPercent)
                           ? Math.max(displayPercent - frameDelta, targetPercent)
                           : Math.min(displayPercent + frameDelta, targetPercent));
		}

		// flashTimer bit 5 blinks the bar in drawHud, and lifeFlashTimer bit 4 blinks the lives
		// count.
		if (flashTimer > 0) {
			hudDirty |= 1;
			flashTimer -= frameDelta;

			if (flashTimer <= 0) {
				flashTimer = 0;
			}
		}

		if (lifeFlashTimer > 0) {
			hudDirty |= 2;

			lifeFlashTimer -= frameDelta;

			if (lifeFlashTimer <= 0) {
				lifeFlashTimer = 0;
			}
		}

		if (aimTimer > 0) {
			aimTimer -= frameDelta;

			if (aimTimer <= 0) {
				aimTimer = 0;
				setBonusMode(false);
			}
		}
	}

	public final void tick(int dt)
	{
		// A non-zero pendingFlag freezes the whole level, including clocks and animations, until
		// clearPendingFlag.
		if (pendingFlag != 0) {
			return;
		}

		tickRemainder += dt;

		// Below one 10 ms step, only play time advances and no game step runs.
		if (tickRemainder < 10) {
			if (state == 1) {
				levelTime += dt;
			}

			return;
		}

		// one game step per 10 ms, at most 6 steps per call
		frameDelta = Math.min(tickRemainder / 10, 6);

		// The leftover beyond whole steps is dropped, as is any time beyond six steps; for
		// example, 73 ms gives 6 steps and keeps nothing.
		tickRemainder   = 0;
		elapsedTime += frameDelta;
		shooter.update(frameDelta);
		overlay.advance(frameDelta);

		switch (state) {
		case 1:
			levelTime += dt;
			updateRunning();
			break;

		case 2:
			updateMenuTransition();
			break;

		case 3:
			updateOverTransition();
			break;

		case 4:
			updateClearTransition();
			break;

		default:
			break;
		}

		if (boardActive) {
			updateAimGuide();
		}

		updateAnimations();
	}

	private void drawNumber(Graphics g, int num, int[][] clip, int x, int y,
	                        boolean alignRight)
	{
		// Counts decimal digits by repeated division: 305 gives 3, and 0 still gives 1.
		int digits;
		digits = 1;

		for (int n = num; n > 9; digits++) {
			n /= 10;
		}

		// Right alignment moves x left by one glyph width plus a one-pixel gap per digit.
		if (alignRight) {
			x -= (game.imageWidths[7] + 1)
			              * digits;
		}

		for (int p = digits - 1; p >= 0; p--) {
			int pow;
			pow = 1;

			for (int i = 0; i < p; i++) {
				pow *= 10;
			}

			// Each digit is cut from the HUD strip at digit times glyph width, and drawn from the
			// most significant digit down.
			int digit = num / pow;
			num %= pow;
			GameScreen2
			.drawClipped(g,
			                     game.hudImage,
			                     clip,
			                     x + (game.imageWidths[7]
			                                + 1)
			                     * (digits
			                     - p - 1), y,
			                     game.imageWidths[7],
			                     game.imageHeights[7],
			                     digit
			                     * game.imageWidths[7],
			                     0);
		}
	}

	private void drawHud(Graphics g)
	{
		Image hudImage = game.backgroundImage;

		// Any dirty bit redraws the whole HUD background first, and the lives, score and progress
		// sections then redraw over it.
		if ((hudDirty & 0xff) != 0) {
			g.drawImage(hudImage, hudBounds[0][0], hudBounds[0][1], Graphics.TOP | Graphics.LEFT);
		}

		if (((hudDirty & 0xff)
		                  != 0)
		                || ((hudDirty & 2) != 0)) {
			if ((hudDirty & 0xff)
			        == 0) {
				GameScreen2
				.drawClipped(g, hudImage,
				                     hudBounds, 34, 9, 20,

				                     6, 34,
				                     9);
			}

			// Shows spare lives, lives minus one, and adds one back in state 2 because loseLife
			// has already decremented.
			int shownLives = lives - 1;

			if (state == 2) {
				shownLives++;
			}

			if (((lifeFlashTimer
			                >> 4) & 1)
			                == 0) {
				scratchRect[0][0] = (hudBounds[0][0] + 34);
				scratchRect[0][1] = (hudBounds[0][1] + 9);

				scratchRect[1][0] = 20;
				scratchRect[1][1]     = 6;

				drawNumber(g, shownLives, scratchRect, 0, 0, false);
			}
		}

		if (((hudDirty & 0xff) != 0)

		                || ((hudDirty & 4) != 0)) {
			if ((hudDirty & 0xff)
			        == 0) {
				GameScreen2
				.drawClipped(g, hudImage,
				                     hudBounds, 124, 9, 46,

				                     6, 124,
				                     9);
			}

			scratchRect[0][0] = (hudBounds[0][0] + 124);
			scratchRect[0][1] = (hudBounds[0][1] + 9);

			scratchRect[1][0] = 46;
			scratchRect[1][1]     = 6;

			drawNumber(g, displayScore, scratchRect,
			                   scratchRect[1][0], 0, true);
		}

		if (((hudDirty & 0xff) != 0)
		                || ((hudDirty & 1) != 0)) {
			if ((hudDirty & 0xff)
			        == 0) {
				GameScreen2
				.drawClipped(g, hudImage,
				                     hudBounds, 52, 7, 46,
				                     6, 52, 7);
			}

			// The bar is drawn by blacking out its empty right part. For example, 25 percent gives
			// width 46*75/100 = 34, starting at x offset 98-34 = 64, and a flash phase blacks out
			// the whole bar.
			int shownPercent = displayPercent;

			if (((flashTimer >> 5)
			                & 1) != 0) {
				shownPercent = 0;
			}

			scratchRect[1][0]
			= ((46 * (100 - shownPercent))
			   / 100);

			scratchRect[1][1]     = 6;

			scratchRect[0][0]
			= ((hudBounds[0][0]
			    + 98)
			   - scratchRect[1][0]);

			scratchRect[0][1]
			= (hudBounds[0][1] + 7);

			if (scratchRect[1][0] > 0) {
				g.setClip(scratchRect[0][0],
				          scratchRect[0][1],
				          scratchRect[1][0],
				          scratchRect[1][1]);

				g.setColor(0);
				g.fillRect(scratchRect[0][0],
				           scratchRect[0][1],
				           scratchRect[1][0],
				           scratchRect[1][1]);
			}
		}

		// The clip left from the bar is replaced by paint, which sets the viewport clip right
		// after drawHud.
		hudDirty = 0;
	}

	public final void drawBalls(Graphics g)
	{
		ListNode cur = frogList.first;

		while (cur != null) {
			Bubble p = ((Bubble) cur.key);
			cur
			        = cur.prev;
			Bubble.drawChild(g, p, viewport);
		}
	}

	private void drawTargetHighlight(Graphics g)
	{
		// Spot coordinates are playfield pixels, so the viewport origin is added and the image is
		// centered on the spot.
		if (targetIndex >= 0) {
			int w = game.imageWidths[3];
			int h = game.imageHeights[3];
			g.drawImage(game
			                     .ballHighlights[targetSpinAngle],
			                     levelData[5
			                                     + (targetIndex * 5)]
			                     - (w >> 1) + viewport[0][0],
			                     levelData[6
			                                     + (targetIndex * 5)]
			                     - (h >> 1) + viewport[0][1],
			                     Graphics.TOP | Graphics.LEFT);
		}

		// The hit flash uses frame 4 at the stored bonus position, since targetIndex is already -1
		// by then.
		if (bonusHitTimer != 0) {
			int w = game.imageWidths[3];
			int h = game.imageHeights[3];
			g.drawImage(game
			                     .ballHighlights[4],
			                     bonusX - (w >> 1)

			                     + viewport[0][0],
			                     bonusY - (h >> 1)
			                     + viewport[0][1],
			                     Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawLauncherIcons(Graphics g)
	{
		int w = game.imageWidths[2];
		int h = game.imageHeights[2];

		// Each launcher icon image is chosen by that launcher's warningLevel and centered on its
		// position in levelData.
		for (int i = 0; i < launcherCount; i++) {
			g.drawImage(game
			                     .ballImages[launchers[i].warningLevel],
			                     levelData[28
			                                     + (i
			                                        * 3)

			                                     + 0] - (w >> 1)

			                     + viewport[0][0],
			                     levelData[28
			                                     + (i
			                                        * 3)

			                                     + 1] - (h >> 1)

			                     + viewport[0][1],
			                     Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawPlayfield(Graphics g)
	{
		drawBackground(g);
		drawLauncherIcons(g);

		// The outline is drawn as edges 0-1, 1-2 and 2-3, then a closing edge from 0 to index 3,
		// which is i once the loop ends; clipT moves it below the HUD.
		if (bonusActive) {
			int clipT = game.imageHeights[0];
			g.setColor(65280);
			int i;

			for (i = 0; i < 3; i++) {
				g.drawLine(outlinePoints[i][0],
				           outlinePoints[i][1] + clipT,
				           outlinePoints[i + 1][0],
				           outlinePoints[i + 1][1] + clipT);
			}

			g.drawLine(outlinePoints[0][0],
			           outlinePoints[0][1] + clipT,
			           outlinePoints[i][0],
			           outlinePoints[i][1] + clipT);
		}

		// Tracks are skipped while the canvas is paused; shots are drawn last, on top of the
		// shooter.
		if (!GameCanvas.paused) {
			for (int i = 0; i < launcherCount; i++) {
				launchers[i].draw(g);
			}
		}

		drawTargetHighlight(g);
		shooter.paint(g, viewport, !boardActive);
		drawBalls(g);
	}

	public final void paint(Graphics g)
	{
		// Any exception thrown while painting is swallowed, so a failed frame simply leaves the
		// screen partly drawn.
		try {
			drawHud(g);

			g.setClip(viewport[0][0], viewport[0][1],
			          viewport[1][0], viewport[1][1]);

			switch (state) {
			case 1:
				drawPlayfield(g);
				break;

			case 2:
			case 3:
			case 4:
				transition.draw(g);
				break;

			default:
				break;
			}

			overlay.paint(g);
		} catch (Exception ex) {
		}
	}

	public final void drawBackground(Graphics g)
	{
		// levelData[0] selects which level image is painted at the play area origin.
		int backgroundIndex = levelData[0];

		game.paintLevelImage(
		        g, backgroundIndex,
		        viewport[0][0], viewport[0][1]);
	}

	public final void handleKeyInput(int keysHit, int keysHeld,
	                                 int keysReleased, int dt)
	{
		// With cheats enabled in play or the intro, key bit 0x10000 ends the level, and 0x8000
		// first jumps to the chapter's last level.
		if ((GameMIDletZUMA.cheatsEnabled)
		                && ((state == 4)

		                    || (state == 1))) {
			if ((keysHit & 0x10000)
			                != 0) {
				if (state == 4) {
					overlay.releaseAll();
				}

				transition.handleInput(16);
				endLevel();
				return;
			}

			if ((keysHit & 0x8000)
			                != 0) {
				if (state == 4) {
					overlay.releaseAll();
				}

				level = levelHeader[1] - 1;
				transition.handleInput(16);
				endLevel();
				return;
			}
		}

		// During play, swap and fire return early, so the aim does not rotate in the same call.
		if (state == 1) {
			if ((keysHit
			                & 0x41)
			                != 0) {
				shooter.swapBalls(true);
				return;
			}

			// Firing is refused while any launcher is not low on balls.
			if ((keysHit & 0x210)
			                != 0) {
				for (int i = 0; i < launcherCount; i++) {
					if (!launchers[i].isLowOnBalls()) {
						return;
					}
				}

				if (shooter.fire(true)) {
					GameMIDletZUMA.playSound(10);
				}

				return;
			}
		} else {
			// Outside play, keys go to the transition, and rotation below still runs.
			transition.handleInput(keysHit);
		}

		// angle is kept in 22.10 fixed-point degrees
		if ((((keysHit & 0x104) != 0)
		                || ((keysHeld & 0x104)
		                    != 0))) {
			// 97280 is 95<<10, so the aim turns 95 degrees per second; a dt of 100 ms adds 9728,
			// or 9.5 degrees.
			shootAngle += (((97280 * dt)
			                                * 1) / 1000);
		}

		if ((((keysHit & 0x408) != 0)
		                || ((keysHeld & 0x408)
		                    != 0))) {
			shootAngle -= (((97280 * dt)
			                                * 1) / 1000);
		}

		// The loop below applies a pending offset, then normalizes: a negative angle gets 360
		// added once and the loop repeats, and values of 360 or more are reduced. For example,
		// -2048 becomes 358 degrees, and reversing from 200 degrees gives 380, which becomes 20.
		boolean setDirection = true;
		Level   l            = null;
		int     angle        = 0;
		int     diff         = 0;

		// turn the aim around by 180 degrees
		if ((keysHit
		                & 0x1002)

		                != 0) {
			setDirection = false;
			l            = this;
			angle        = l.shootAngle;
			diff         = 180 * 1024;
		}

		while (true) {
			if (setDirection) {
				if (shootAngle < 0) {
					setDirection = false;
					l            = this;
					angle        = l.shootAngle;
					diff         = 360 * 1024;
					continue;
				}

				while (shootAngle >= (360

				                      * 1024)) {
					shootAngle -= (360 * 1024);
				}

				if ((shootAngle >> 10) != shooter.angle) {
					shooter.setAngle(shootAngle >> 10);
				}
			} else {
				l.shootAngle = (angle + diff);
				setDirection      = true;
				continue;
			}

			return;
		}
	}

	public final void handleKey(int key)
	{
		// Sends a press immediately followed by a release of the same key to the display.
		game.display.keyPressed(key);
		game.display.keyReleased(key);
	}

	/**
	 * Keeps colorsOnBoard equal to the number of non-zero counts: the first ball of a color raises
	 * it and removing the last lowers it.
	 */
	public final void trackBallColor(Frog b, boolean add)
	{
		int color = b.colorRow;

		if (add) {
			if (liveSlotCount[color] == 0) {
				colorsOnBoard++;
			}

			liveSlotCount[color]++;
			return;
		}

		liveSlotCount[color]--;

		if (liveSlotCount[color] == 0) {
			colorsOnBoard--;
		}
	}

	private void resetColorCounts()
	{
		for (int i = 0; i < 6; i++) {
			liveSlotCount[i] = 0;
		}

		colorsOnBoard = 0;
	}

	private boolean hasColorOnBoard(Frog b)
	{
		int color = b.colorRow;

		if (liveSlotCount[color] != 0) {
			return true;
		}

		return false;
	}

	private int pickColorIndex()
	{
		// Returns the j-th color present, with random j. For example, counts [0,3,0,1,2,0] and j=1
		// skip color 1 and return 3. It returns 0 when nothing is counted, and never goes past
		// index 5.
		int i = 0;

		if (colorsOnBoard > 0) {
			int j = GameScreen2.random(colorsOnBoard);

			while ((i < 5)
			                && (((liveSlotCount[i] == 0)) || (j > 0))
			      ) {
				if (liveSlotCount[i] > 0) {
					j--;
				}

				i++;
			}
		}

		return i;
	}

	private static void scaleStats(int[] shotParams, int[] levelData,
	                               int scale)
	{
		// A missing max time comes from the goal: for a goal of 10000 with 2 launchers, 350*2 =
		// 700, rounded up to a multiple of 5. The two steps at the end then give 875 and then
		// 1531.
		if (shotParams[19] == 0) {
			shotParams[19] = (((35 * shotParams[13])
			                               / 1000)
			                              * levelData[25] + 4) / 5 * 5;
		}

		// [8] is derived from the raw [1] before [1] is rescaled, then halved below with a floor
		// of 1024.
		if (shotParams[9] != 0) {
			shotParams[8]
			        = ((shotParams[1] << 10) / shotParams[9]);
		}

		// [0], [2] and [10] are divided by 1.1 times scale, while [1], [11], [12], [16] and [17]
		// are divided by scale itself.
		shotParams[0] = ((shotParams[0]

		                              << 10) / ((scale * 110) / 100));

		shotParams[2] = ((shotParams[2]

		                              << 10) / ((scale * 110) / 100));

		shotParams[10] = ((shotParams[10]

		                               << 10) / ((scale * 110) / 100));

		shotParams[1] = ((shotParams[1] << 10) / scale);
		shotParams[11] = ((shotParams[11] << 10) / scale);
		shotParams[12] = ((shotParams[12] << 10) / scale);
		shotParams[16] = ((shotParams[16] << 10) / scale);
		shotParams[17] = ((shotParams[17] << 10) / scale);

		shotParams[8] = Math.max(1024,
		                                       shotParams[8] >> 1);

		// 686/1024 is about 0.67, so these four speeds end up about two thirds of their scaled
		// values.
		shotParams[1] = ((shotParams[1]

		                              * 686) >> 10);

		shotParams[16] = ((shotParams[16]

		                               * 686) >> 10);

		shotParams[11] = ((shotParams[11]

		                               * 686) >> 10);

		shotParams[12] = ((shotParams[12]

		                               * 686) >> 10);

		shotParams[19]
		        += (shotParams[19]
		            >> 2);

		shotParams[19]
		        = ((shotParams[19]
		            * 175) / 100);
	}

}
