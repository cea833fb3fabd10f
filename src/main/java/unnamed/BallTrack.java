/*
 * Moves a chain of colored balls along a level path stored as interleaved x,y points, with every
 * position kept in 10-bit fixed point so that pathPos >> 10 is a point index. Three lists hold the
 * shared state: a queue of balls waiting at the start, the chain on the path, and shots that have
 * struck the chain and grow into it through updateShot. Each update call first runs the timers,
 * then returnBallsToQueue, tickBalls, pushBackBalls, stepBallStates and spawnPowerUps, in that
 * order. Runs of three or more matching balls are found by resolveMatch, scored by awardScore and
 * removed once stepBallStates has aged their state to 15. bindView sets the static view and the
 * scaled step sizes, and setLevelConfig supplies the path and config that startLevel and the
 * movement code read.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Graphics;

// The chain of balls rolling along the level path, the queue feeding it and the shots flying into it.
public final class BallTrack {

    /**
     * Static, so it is shared by every instance; each constructor call overwrites it.
     */
    public static GameScreen2 game;
    /**
     * Assigned only by bindView; almost every method reads timers, stats and the overlay through
     * it.
     */
    public static Level view;

    /**
     * Path position of the ball at balls.last, written by updateProgress; getFillPercent and the
     * near-start check in update read it.
     */
    public int headPosition;
    /**
     * Ranges from 0 to 4 and grows as the head passes the danger line (see updateProgress).
     */
    public int warningLevel;
    public int levelIndex;
    /**
     * Indices this code reads: 0 danger distance, 1 base speed, 2 roll-in percent, 3 shot speed, 4
     * ball count, 5 repeat-color chance, 6 single-run limit, 7 color count, 8 end divisor, 10
     * slowdown ramp, 11 and 12 boost step and start, 14 and 15 timer reloads, 16 speed cap, 22 to
     * 25 power-up rates.
     */
    public int[] levelConfig = new int[29];

    /**
     * Shots attached to the chain and still growing; moveShots advances them each call.
     */
    public ListNode shots = new ListNode();
    /**
     * Balls on the path. Walking from first through prev visits them rear to front, because
     * moveChain pushes every next node at least 11264 further along.
     */
    public ListNode balls = new ListNode();
    /**
     * Balls not yet on the path; refillBalls moves queue.first onto the start of the path.
     */
    public ListNode queue = new ListNode();

    // power-up kinds triggered by the current match
    public boolean[] seenFlags = new boolean[4];

    /**
     * Scaled step sizes set by bindView; on a larger view.scale each becomes smaller.
     */
    public static int spawnPush;
    public static int bounceSpeed;
    public static int slowStep;
    public static int minBounce;
    public static int accelStep;
    public static int shootThreshold;
    public static int lowBallLimit;

    /**
     * Per power-up kind, the elapsedTime of its last spawn, used by spawnPowerUps to space spawns
     * apart.
     */
    public int[] spawnTimers = new int[4];
    /**
     * While positive, moveChain leaves the rearmost ball where it is. When update counts it down
     * to zero, speed is reset to 0, so the chain rolls back up from rest.
     */
    public int comboTimer;
    /**
     * Any nonzero value makes moveChain quarter its target speed.
     */
    public int freezeTimer;
    /**
     * While nonzero, shiftChain pushes the front ball back on every call and hasReachedEnd reports
     * false.
     */
    public int bonusTimer;
    /**
     * Set through setFrozen. While true, refillBalls does not spawn into an empty queue, and
     * returnBallsToQueue releases balls instead of queuing them.
     */
    public boolean paused;

    /**
     * Starts at levelConfig[4] and grows by one for each shot that updateShot turns into a chain
     * ball.
     */
    public int shotsFired;
    /**
     * pathPos of the ball collected most recently; drawBonusLabels starts its markers from here.
     */
    public int lastPosition;
    /**
     * nextAlertTick is compared with view.elapsedTime and lastAlertTime with view.getTimeMillis;
     * both throttle the danger sound in moveChain.
     */
    public int nextAlertTick;
    /**
     * Path position past which the chain slows and alerts start; it stays below pathLength (see
     * setLevelConfig).
     */
    public int dangerLine;
    /**
     * Extra speed that moveChain adds to the base speed, grown by levelConfig[11] on each call.
     */
    public int speedBoost;
    /**
     * Current forward step per moveChain call, moved toward the target by slowStep or accelStep.
     */
    public int speed;
    /**
     * Position of the front of the rearmost linked group, as found by moveChain; updateSpeed and
     * the danger checks read it.
     */
    public int frontPosition;
    /**
     * Set by shiftChain when it ends while still pushing; moveChain then skips moving the rearmost
     * ball.
     */
    public boolean advancing;
    /**
     * Set by collectBall and cleared by resolveMatch; awardScore plays no sound while it is set.
     */
    public boolean suppressSound;
    public int lastAlertTime;
    /**
     * True when stepBallStates saw at least one ball with state above 0 on its last pass.
     */
    public boolean chainActive;
    /**
     * pathLength is pointCount << 10; endThreshold is the position of the last point, one unit of
     * 1024 less.
     */
    public int pathLength;
    public int endThreshold;

    /**
     * Scratch arrays reused across calls: tmpPoint by the path dot and label helpers, the three
     * vectors by tryAttachShot, tmpResult by findNearestBall.
     */
    public int[] tmpPoint = new int[2];
    public int[] offsetVec = new int[3];
    public int[] normalVec = new int[3];
    public int[] reflectVec = new int[3];
    public int[] tmpResult = new int[1];
    /**
     * Interleaved coordinates: point i sits at [2i] and [2i + 1].
     */
    public int[] pathPoints = null;
    public int pointCount = 0;

    /**
     * Head position as a whole percent of the path; for example, headPosition 51200 on pathLength
     * 102400 gives 50.
     */
    public final int getFillPercent() {
        return (headPosition * 100) / pathLength;
    }

    /**
     * A call that does not change the state does nothing. Past half fill, both freezing and
     * unfreezing reload bonusTimer and freezeTimer from levelConfig[14] and [15]. Freezing hands
     * every queued sprite back to game.
     */
    public final void setFrozen(boolean aFrozen) {
        if(paused == aFrozen) {
            return;
        }
        if(getFillPercent() > 50)  {
            bonusTimer = levelConfig[14];
            freezeTimer = levelConfig[15];
        }
        paused = aFrozen;
        if(aFrozen) {
            ListNode pNode = queue.first;
            while(pNode != null) {
                Frog pFrog = pNode.key;
                // The next node is fetched before the sprite is released; every list walk here
                // that may drop its current item uses the same order.
                pNode = pNode.prev;
                game.releaseSprite(pFrog);
            }
        }
    }

    /**
     * The constructor writes the shared static game before resetState, since clearBalls releases
     * sprites through it.
     */
    public BallTrack(GameScreen2 aGame) {
        game = aGame;
        this.resetState();
    }
    /**
     * 重置游戏数据
     */
    public final void resetState() {
        // Resetting only empties the three lists; level fields are set later by setLevelConfig and
        // startLevel.
        this.clearBalls();
    }
    /**
     * bind the game data
     */
    public static void bindView(Level aView) {
        // Each step is a constant times 1024 divided by the scale, floored at 1 except the last
        // two. At scale 1024: spawnPush 686, bounceSpeed 1029, slowStep 68, minBounce 343,
        // accelStep 3, shootThreshold 65536 and lowBallLimit 51200; at scale 2048 each is about
        // half of that.
        view = aView;
        int viewScale = view.scale;
        spawnPush = (Math.max(1, (686 * 1024) / viewScale));
        bounceSpeed = (Math.max(1, (1029 * 1024) / viewScale));
        slowStep = (Math.max(1, (68 * 1024) / viewScale));
        minBounce = (Math.max(1, (343 * 1024) / viewScale));
        Math.max(1, 20480 / viewScale);
        accelStep = (Math.max(1, 3072 / viewScale));
        shootThreshold = 67108864 / viewScale;
        lowBallLimit = 52428800 / viewScale;
    }
    /**
     * clear away the mess
     */
    public final void clearBalls() {
        // Chain and queue balls go through removeBall, which also deals with a shot attached to
        // the ball. Shots left in the list are released after that, and the lists are emptied
        // last.
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog frog = ln.key;
            ln = ln.prev;
            this.removeBall(frog);
        }
        ln = this.queue.first;
        while(ln != null) {
            Frog frog = ln.key;
            ln = ln.prev;
            this.removeBall(frog);
        }
        ln = this.shots.first;
        while(ln != null) {
            Bubble shot = (Bubble) ln.key;
            ln = ln.prev;
            releaseShot(shot);
        }
        ListNode.clear(this.shots);
        ListNode.clear(this.balls);
        ListNode.clear(this.queue);
    }
    // path point at the given index, clamped to the path
    private void getPathPoint(int aIndex, int[] aOut) {
        // Out-of-range indices are clamped to the ends: -3 reads point 0, and pointCount + 5 reads
        // the last point.
        int[] path = this.pathPoints;
        int count = this.pointCount;
        if(aIndex < 0)	{
            aIndex = 0;
        }
        if(aIndex >= count)	{
            aIndex = count - 1;
        }
        aOut[0] = path[aIndex << 1];
        aOut[1] = path[(aIndex << 1) + 1];
    }
    /**
     * set rules
     */
    public final void setLevelConfig(int aPointCount, int[] cfg, int levelIndex) {
        // The path is set first so that pathLength is valid for the danger line. With 300 points
        // (pathLength 307200) and levelConfig[0] = 51200, dangerLine is 256000. If levelConfig[0]
        // is zero or negative, the line falls back to one point before the end.
        this.setPath(game.getCurve(levelIndex), aPointCount);
        this.levelConfig = cfg;
        this.levelIndex = levelIndex;
        this.dangerLine = this.pathLength - this.levelConfig[0];
        if(this.dangerLine >= this.pathLength) {
            this.dangerLine = this.pathLength - 1024;
        }
    }

    public final void startLevel() {
        this.nextAlertTick = 0;
        // Setting the last alert a million milliseconds in the past means the first danger alert
        // is not held back by the time check.
        this.lastAlertTime = view.getTimeMillis() - 1000000;
        this.lastPosition = 0;
        for(int i = 0; i < 4; i++) {
            // Each power-up timer is moved 1000 elapsed-time units into the past so that the first
            // spawn is not delayed by the spacing check in spawnPowerUps.
            this.spawnTimers[i] = view.elapsedTime - 1000;
        }
        this.warningLevel = 0;
        // The lists are cleared before the new queue is spawned, so balls from an earlier level do
        // not mix in.
        this.clearBalls();
        // A ball count of 0 selects endless mode: 10 balls are queued here, and refillBalls keeps
        // spawning whenever the queue runs dry.
        int b = this.levelConfig[4];
        if(b == 0) {
            b = 10;
        }
        for(int i = 0; i < b; i++) {
            this.spawnBall();
        }
        this.comboTimer = 0;
        this.freezeTimer = 0;
        this.bonusTimer = 0;
        this.shotsFired = this.levelConfig[4];
        this.paused = false;
        this.frontPosition = 0;
        this.advancing = false;
        this.speedBoost = this.levelConfig[12];
        this.speed = 0;
        this.headPosition = 0;
        // updateSpeed runs last because it reads frontPosition, which is set to 0 just above.
        this.updateSpeed();
    }
    // start speed needed for the chain to roll in the configured share of the path
    private void updateSpeed() {
        // levelConfig[2] is in fixed point too, hence the >> 5 on both factors. When the front has
        // already moved, the fraction of the path it covered (frontPosition << 10 / length, in
        // 1/1024 units) is subtracted; if nothing is left, the base speed levelConfig[1] is used.
        int cfgPercent = this.levelConfig[2];
        int length = this.pathLength;
        int dist = (length >> 5) * (cfgPercent >> 5) / 100;
        if(this.frontPosition > 0 && (dist -= (this.frontPosition << 10) / length) <= 0) {
            this.speed = this.levelConfig[1];
            return;
        }
        int boost = 20480 + this.levelConfig[1];
        // Takes the positive root of a quadratic with isqrt, in the (-b + sqrt(b² + 4ac)) / 2
        // form, with b = 20480 + levelConfig[1]; the >> 5 and << 5 keep the squares within int. It
        // then adds 18874368 / scale, which is 18432 at scale 1024.
        boost = (-boost + (MathUtil.isqrt(((boost >> 5) * boost >> 5) - (-20 * dist << 2)) << 5) >> 1) + 18874368 / view.scale;
        this.speed = this.levelConfig[1] + (boost * 102 >> 10) * 686 / 1024;
    }

    /**
     * Releases every shot and gives each chain ball a pull of speed * 4 / 1024. With speed 2048
     * that is 8, which the next pushBackBalls pass turns into a step back of 8 << 7 = 1024, one
     * path point.
     */
    public final void refreshSpeed() {
        ListNode ln = this.shots.first;
        while(ln != null) {
            Bubble shot = (Bubble) ln.key;
            ln = ln.prev;
            releaseShot(shot);
        }
        ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            pBall.pauseTimer = this.speed << 2 >> 10;
        }
    }

    /**
     * Accepts null so that callers can pass a ball's bubble field without checking it.
     */
    private static void releaseShot(Bubble aShot) {
        if(aShot == null) {
            return;
        }
        game.releaseEffect(aShot);
    }

    /**
     * A shot attached to the ball is snapped to its end. If the shot is still in the shots list,
     * it gets one last updateShot before it is released, and the ball's neighbour links are
     * disarmed before its sprite is returned.
     */
    private void removeBall(Frog aBall) {
        if(aBall == null) {
            return;
        }
        Bubble shot = aBall.bubble;
        if(shot != null) {
            Bubble.snapToEnd(shot);
            if(ListNode.findNode(this.shots, null, null, shot) != null) {
                this.updateShot(shot);
            }
        }
        releaseShot(shot);
        Frog.setNeighbourArmed(aBall, false);
        game.releaseSprite(aBall);
    }
    // length of the run of same-colored balls around aBall; its two ends go into outRange
    private static int countMatchingRun(Frog aBall, int aColor, Frog[] outRange) {
        // Walks outward with ballAhead and then ballBehind while the color matches. For colors B R
        // R [R] R G it returns 4, with outRange holding the outermost R on each side. A first ball
        // of a different color gives 0 and leaves outRange untouched.
        if(aBall.colorRow != aColor) {
            return 0;
        }
        int count = 1;
        Frog left = aBall;
        Frog temp = null;
        while(true) {
            temp = Frog.ballAhead(left, true);
            if(temp == null || temp.colorRow != aColor) {
                break;
            }
            left = temp;
            count++;
        }
        Frog right = aBall;
        while(true) {
            temp = Frog.ballBehind(right, true);
            if(temp == null || temp.colorRow != aColor) {
                break;
            }
            right = temp;
            count++;
        }
        outRange[0] = left;
        outRange[1] = right;
        return count;
    }
    // bomb: rings of explosion sprites, then every ball in range is collected
    private void explodeBall(Frog aBall) {
        // Ring radii step by offset, a third of image 4's width in fixed point, and stay below
        // 33792. Angular spacing is offset * 360 / distance degrees, so outer rings hold more
        // floaters. Each floater is jittered by up to ±10 units, shifted into fixed point.
        int centerX = aBall.x;
        int centerY = aBall.y;
        view.overlay.addFloater(centerX, centerY, 5);
        int radius = 16896 * 2;
        int offset = game.imageWidths[4] * 1024 / 3;
        int layer = 0;
        for(int distance = offset; distance < radius; distance += offset) {
            // layer rises twice per ring, so the last floater argument goes 7, 11, 15 for rings
            // one, two and three.
            layer++;
            int spacing = offset * 360 / distance;
            for(int angle = 0; angle < 360; angle += spacing) {
                int offsetX = (GameScreen2.random(21) - 10) << 10;
                int offsetY = (GameScreen2.random(21) - 10) << 10;
                int sprX = centerX + (distance * MathUtil.cos(angle) >> 10) + offsetX;
                int sprY = centerY + (distance * MathUtil.sin(angle) >> 10) + offsetY;
                view.overlay.addFloater(sprX, sprY, 5 + (layer << 1));
            }
            layer++;
        }
        view.overlay.addFloater(aBall.x, aBall.y, 0);

        // Every idle ball overlapping the bomb within margin 16896 is collected. It is also
        // recorded in view.frogs, so resolveMatch can stamp the final combo on it after scoring.
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            if(pBall.state == 0 && Frog.overlaps(pBall, aBall, 16896)) {
                Frog.setCombo(pBall, view.comboCount, view.comboAccum);
                view.frogs[view.ballsSpawned++] = pBall;
                this.collectBall(pBall);
                view.overlay.addFloater(pBall.x, pBall.y, 0);
            }
        }
    }
    // triggers the power-up carried by the ball
    public final void handleCollision(Frog aBall) {
        // seenFlags records the kinds met during the current match, so awardScore can show their
        // texts. Kind 0 explodes, 3 starts a 150-tick bonusTimer if the chain has balls, 1 sets
        // freezeTimer to 800 unless it is already 1000 or more, and 2 is only recorded.
        int anim = Frog.currentAnim(aBall);
        this.seenFlags[anim] = true;
        if(anim == 0) {
            this.explodeBall(aBall);
        } else {
            if(anim == 3) {
                if(this.balls.size > 0) {
                    this.bonusTimer = 150;

                }
            } else {
                if(anim == 1) {
                    if(this.freezeTimer < 1000) {
                        this.freezeTimer = 800;

                    }
                }
            }
        }
    }

    /**
     * Starts the removal animation on every idle ball; stepBallStates then raises their state each
     * frame and removes them at 15.
     */
    public final void releaseBalls() {
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            if(pBall.state == 0) {
                pBall.state = 1;
                view.trackBallColor(pBall, false);
            }
        }
    }

    /**
     * The state check means a ball reached by both a bomb and a match is counted once. The x and y
     * sums go into view.chainAccum and view.comboTimer, which awardScore divides by the count to
     * centre the score label.
     */
    private void collectBall(Frog aBall) {
        if(aBall.state > 0) return;
        view.trackBallColor(aBall, false);
        view.stats[1]++;
        view.chainShotCount++;
        view.chainAccum += aBall.x;
        view.comboTimer += aBall.y;
        this.lastPosition = aBall.pathPos;
        Frog.activate(aBall);
        if(Frog.currentAnim(aBall) != 4) {
            view.onBallShot(aBall);
            suppressSound = true;
        }
    }

    /**
     * Nothing is scored for an empty run.
     */
    private void awardScore(Frog aBall, int aCount, int aCombo, int aGapBonus, byte aMultiplier) {
        if(aCount == 0) {
            return;
        }
        // 10 per ball, plus gap bonus, plus 100 per combo step: 4 balls in combo 1 with no gap
        // bonus give 140.
        int points = aCount * 10 + aGapBonus + aCombo * 100;
        boolean streakBonus = false;
        // A streak longer than four pays only when there is no combo: at streakCount 7 it is 100 +
        // 10 * 2 = 120 extra.
        if(view.streakCount > 4 && aCombo == 0) {
            streakBonus = true;
            int streakPoints = 100 + 10 * (view.streakCount - 5);
            points += streakPoints;
            view.streakScore += streakPoints;
        }
        view.comboAccum += points;
        view.addScore(points, true);
        if(aCombo > 0) {
            view.stats[4]++;
        }
        if(aGapBonus > 0) {
            view.stats[3]++;
        }
        String pMsg = "+" + points;
        view.overlay.addText(pMsg);
        if(aCombo > 0) {
            pMsg = StringTable.comboText + (aCombo + 1);
            view.overlay.addText(pMsg);
        }
        if(aGapBonus > 0) {
            // A multiplier above 2 selects the triple text, exactly 2 the double text, and
            // anything lower the plain bonus text.
            pMsg = aMultiplier > 1? aMultiplier > 2? StringTable.tripleBonusText : StringTable.doubleBonusText : StringTable.bonusText;
            view.overlay.addText(pMsg);
        }
        if(streakBonus) {
            pMsg = StringTable.streakText + view.streakCount;
            view.overlay.addText(pMsg);
        }
        if(this.seenFlags[1]) {
            view.overlay.addText(StringTable.slowText);
        }
        if(this.seenFlags[3]) {
            view.overlay.addText(StringTable.reverseText);
        }
        if(this.seenFlags[2]) {
            view.overlay.addText(StringTable.accuracyText);
        }
        int color = GameScreen2.ballColors[aBall.colorRow];
        // The label goes at the mean position of the balls collected in this match, from the sums
        // built by collectBall.
        int x = view.chainAccum / aCount;
        int y = view.comboTimer / aCount;
        view.overlay.addLabels(x, y, color, 0, 0, 100);

        if(!suppressSound)	{
            int sound;
            // Sound 37 plays for a gap bonus and 27 for a streak bonus; otherwise the method
            // returns silently.
            if(aGapBonus > 0) {
                sound = 37;
            } else {
                if(!streakBonus || view.streakCount < 5) {
                    return;
                }
                sound = 27;
            }
            GameMIDletZUMA.playSound(sound);
        }
    }
    // removes a run of three or more matching balls around aShot and scores it
    private boolean resolveMatch(Frog aShot) {
        // view's accumulators are reset before the run is collected, so chainShotCount counts
        // every ball collectBall accepts from here on, which is the count passed to awardScore.
        Frog[] range = new Frog[2];
        this.suppressSound = false;
        int comboCount = aShot.comboCount;
        boolean release = false;
        int count = countMatchingRun(aShot, aShot.colorRow, range);
        Frog left = range[0];
        Frog right = range[1];
        if(count >= 3) {
            view.chainShotCount = 0;
            view.chainAccum = 0;
            view.comboTimer = 0;
            view.comboCount = comboCount;
            view.comboAccum = aShot.comboScore;
            view.ballsSpawned = 0;
            for(int i = 0; i < 4; i++) {
                this.seenFlags[i] = false;
            }
            int gapBonus = 0;
            byte multiplier = 0;
            // next is the ball past the run's far end and serves as the stop marker; when the run
            // reaches the front it is null, and the walk stops when ballAhead returns null.
            Frog next = Frog.ballAhead(left, false);
            Frog temp = right;
            while(temp != next) {
                // A ball whose armed[1] is still set was a pending match from updateShot; it now
                // adds to the streak.
                if(temp.armed[1]) {
                    temp.armed[1] = false;
                    view.streakCount++;
                }
                collectBall(temp);
                gapBonus += temp.gapBonus;
                if(temp.anim[3] > multiplier) {
                    multiplier = temp.anim[3];
                }
                // Gap bonuses are gathered into the sum and cleared on the ball, so they are paid
                // once.
                Frog.setGapBonus(temp, 0, (byte)0);
                temp = Frog.ballAhead(temp, false);
            }
            this.awardScore(aShot, view.chainShotCount, comboCount, gapBonus, multiplier);
            // The best combo is kept in stats[5], with stats[6] holding its accumulated points for
            // ties.
            if(view.comboCount > view.stats[5] || view.comboCount == view.stats[5] && view.comboAccum >= view.stats[6]) {
                view.stats[5] = view.comboCount;
                view.stats[6] = view.comboAccum;
            }
            temp = right;
            while(temp != next) {
                Frog.setCombo(temp, comboCount, view.comboAccum);
                temp = Frog.ballAhead(temp, false);
            }
            // Balls collected by a bomb during this match also receive the final combo values.
            for(int i = 0; i < view.ballsSpawned; i++) {
                temp = view.frogs[i];
                Frog.setCombo(temp, comboCount, view.comboAccum);
            }
            view.ballsSpawned = 0;
            view.comboCount = 0;
            view.comboAccum = 0;
            release = true;
        }
        return release;
    }
    // counts single-ball color runs among the first runs of the queue (newest first) and then the chain
    private int countSingleRuns(int aMaxRuns) {
        // A run counts as single only when a new color closes it, so the last run reached is never
        // counted. With aMaxRuns = 1 and colors A B, it returns 1; with A A B it returns 0. In
        // other words, countSingleRuns(1) == 1 means the nearest run is one ball long.
        int runs = 0;
        int lastColor = -1;
        int singles = 0;
        int runLength = 0;
        ListNode ln = this.queue.last;
        while(ln != null && runs <= aMaxRuns) {
            Frog pBall = ln.key;
            ln = ln.next;
            int color;
            if((color = pBall.colorRow) != lastColor) {
                if(runLength == 1) {
                    singles++;
                }
                runLength = 1;
                runs++;
                lastColor = color;
                continue;
            }
            runLength++;
        }
        ln = this.balls.first;
        while(ln != null && runs <= aMaxRuns) {
            Frog pBall = ln.key;
            ln = ln.prev;
            int color;
            if((color = pBall.colorRow) != lastColor) {
                if(runLength == 1) {
                    singles++;
                }
                runLength = 1;
                runs++;
                lastColor = color;
                continue;
            }
            runLength++;
        }
        return singles;
    }
    // adds a new ball to the queue, its color chosen from the level's color rules
    private void spawnBall() {
        Frog pBall;
        if((pBall = game.acquireSprite()) != null) {
            int colorCount = this.levelConfig[7];
            int lastColor;
            // The reference color comes from the queue's last ball, or else the chain's rearmost
            // ball. With neither, colorCount acts as a sentinel that forces a random pick.
            if((lastColor = this.queue.size > 0 ? this.queue.last.key.colorRow : this.balls.size > 0 ? this.balls.first.key.colorRow : colorCount)
                    >= colorCount) {
                lastColor = GameScreen2.random(colorCount);
            }
            int maxSingles = this.levelConfig[6];
            int color;
            // With a chance set by levelConfig[5], the new ball repeats the reference color.
            if(GameScreen2.random(100) <= this.levelConfig[5]) {
                color = lastColor;
            } else if(maxSingles < 10 && this.countSingleRuns(1) == 1 && (maxSingles == 0 || this.countSingleRuns(10) > maxSingles)) {
                color = lastColor;
            } else {
                // Otherwise random picks are drawn until one differs from the reference color.
                while((color = GameScreen2.random(colorCount)) == lastColor) {
                }
            }
            pBall.colorRow = color;
            Frog.append(pBall, this.queue);
        }
    }
    // moves the next queued ball onto the start of the path when there is room
    public final void refillBalls() {
        // An empty queue is refilled only in endless mode (levelConfig[4] == 0) while not paused.
        if(this.queue.size == 0) {
            if(this.levelConfig[4] != 0 || this.paused) {
                return;
            }
            this.spawnBall();
        }
        ListNode ln;
        if((ln = this.queue.first) == null) {
            return;
        }
        Frog pBall = ln.key;
        // The candidate is placed at point 1 (1024). It waits while the rearmost chain ball lies
        // behind it or close enough that Frog.nearby reports true.
        this.setBallPosition(pBall, 1024);
        if(this.balls.size > 0) {
            Frog pFirst = this.balls.first.key;
            if(pBall.pathPos > pFirst.pathPos || Frog.nearby(pBall, pFirst, 0)) {
                return;
            }
        }
        view.trackBallColor(pBall, true);
        Frog.detachNode(pBall);
        Frog.attach(pBall, this.balls);
        // Once on the chain, the ball's timers, gap bonus and combo are cleared, so nothing
        // carries over from an earlier stay.
        Frog.updateNeighbours(pBall, 1877 + this.speed);
        pBall.waitTimer = 0;
        pBall.pauseTimer = 0;
        Frog.setGapBonus(pBall, 0, (byte) 0);
        Frog.setCombo(pBall, 0, 0);
    }

    /**
     * Walks back from aBall through ballBehind, cancelling every pending match (armed[1]) and
     * ending the streak for each. It stops at the rear end, or at a ball with a pull in progress
     * once a break in the armed[0] links has been passed.
     */
    private static void checkPendingMatches(Frog aBall) {
        boolean linked = true;
        Frog temp = aBall;
        while(temp != null) {
            if(temp.armed[1]) {
                temp.armed[1] = false;
                view.endStreak();
                Frog.setGapBonus(temp, 0, (byte)0);
            }
            temp = Frog.ballBehind(temp, false);
            if(temp == null) {
                break;
            }
            if(!temp.armed[0]) {
                linked = false;
            }
            if(!linked && temp.pauseTimer != 0) {
                break;
            }
        }
    }
    // balls with a pending pull roll backwards together with the balls linked behind them
    private void pushBackBalls(int aDelta) {
        // Finds a ball with a positive pull and moves it, plus the balls linked after it through
        // armed[0], back by count << 7. Count 3, for example, moves them back 384 units, three
        // eighths of a point. The outer walk then carries on after the last moved ball.
        Frog pBall = null;
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog hit = ln.key;
            int count = hit.pauseTimer;
            if(count <= 0) {
                ln = ln.prev;
            } else {
                while(ln != null) {
                    pBall = ln.key;
                    ln = ln.prev;
                    pBall.pauseTimer = 0;
                    // Moving a ball also re-places the ball its shot targets and resyncs the shot,
                    // so attached shots follow.
                    int pos = pBall.pathPos - (count << 7);
                    this.setBallPosition(pBall, pos);
                    Bubble shot = pBall.bubble;
                    if(shot != null) {
                        Frog target;
                        if((target = Bubble.takeTarget(shot)) != null) {
                            this.advanceBall(target, shot, false, 0);
                        }
                        Bubble.syncStart(shot);
                    }
                    if(!pBall.armed[0]) {
                        break;
                    }
                }
                Frog tail = pBall;
                // The inner loop has zeroed hit's pull; here it is set back and grown by aDelta,
                // so the pullback speeds up on every call until the gap closes.
                hit.pauseTimer = count + aDelta;
                Frog pLeft = Frog.ballBehind(hit, false);
                if(pLeft != null) {
                    boolean merged = false;
                    // Once the ball behind is less than 11264 away, it is snapped to exactly that
                    // spacing and linked. The pull ends, and the joined balls are checked for a
                    // match.
                    int maxPos = hit.pathPos - 11264;
                    if(pLeft.pathPos > maxPos) {
                        this.setBallPosition(pLeft, maxPos);
                        merged = true;
                    }
                    if(merged) {
                        pLeft.armed[0] = true;
                        view.playThrottledSound(8);
                        hit.pauseTimer = 0;
                        if(!this.resolveMatch(hit)) {
                            Frog.setCombo(hit, 0, 0);
                        }
                        // After a join, the front end of the moved group gets a 30-step bounce
                        // whose size grows with the combo (comboCount * bounceSpeed, at least
                        // minBounce); shiftChain carries it out.
                        if(tail.waitTimer <= 0) {
                            tail.waitTimer = 30;
                            int holdTime = hit.comboCount * bounceSpeed;
                            if(holdTime <= minBounce) {
                                holdTime = minBounce;
                            }
                            tail.holdTimer = holdTime;
                        }
                        checkPendingMatches(tail);
                    }
                } else {
                    // With no ball behind, the pull is dropped, since there is nothing to join.
                    hit.pauseTimer = 0;
                }
            }
        }
    }

    /**
     * pBall keeps the rearmost ball. A ball at state 15 or above is removed, and smaller nonzero
     * states are raised by aDelta.
     */
    private void stepBallStates(int aDelta) {
        Frog pBall = null;
        this.chainActive = false;
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog temp = ln.key;
            ln = ln.prev;
            if(pBall == null) {
                pBall = temp;
            }
            int state = temp.state;
            if(state > 0) {
                this.chainActive = true;
            }
            if(state >= 15) {
                Frog next = Frog.ballAhead(temp, false);
                Frog prev = Frog.ballBehind(temp, false);
                // If removing the ball leaves two balls of the same color facing each other, the
                // idle ball ahead gets pull 10 and combo + 1. pushBackBalls then draws it back,
                // which can chain into another match.
                if(next != null && next.state == 0 && prev != null && next.colorRow == prev.colorRow) {
                    next.pauseTimer = 10;
                    Frog.setCombo(next, temp.comboCount + 1, temp.comboScore);
                }
                // Removing the rearmost ball stops the chain and holds it for at least 40 ticks.
                if(temp == pBall) {
                    this.speed = 0;
                    if(this.comboTimer < 40) {
                        this.comboTimer = 40;
                    }
                }
                this.removeBall(temp);
            } else {
                if(state > 0) {
                    Frog.setState(temp, state + aDelta);
                }
            }
        }
    }
    /**
     * Takes balls that sit before point 1 (pathPos < 1024) off the rear of the chain, stopping at
     * the first ball at or past it. Idle balls go back to the queue unless paused; balls already
     * in a removal state are released.
     */
    private void returnBallsToQueue() {
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pFrog = ln.key;
            ln = ln.prev;
            if(pFrog.pathPos >= 1024) {
                break;
            }
            releaseShot(pFrog.bubble);
            Frog.detachNode(pFrog);
            if(pFrog.state == 0) {
                view.trackBallColor(pFrog, false);
            }
            if(pFrog.state != 0 || this.paused) {
                game.releaseSprite(pFrog);
            } else {
                Frog.attach(pFrog, this.queue);
            }
        }
    }
    /**
     * The shot is first placed clear of its orbit ball, then its motion is stepped. If it has a
     * target, that target is moved forward to make room.
     */
    private void updateShot(Bubble aBubble) {
        if(aBubble == null) {
            return;
        }
        Bubble.updateAttachment(aBubble);
        Frog orbit = aBubble.target;
        this.setBallPosition(aBubble, orbit.pathPos);
        this.advanceBall(orbit, aBubble, aBubble.aheadOfTarget, 0);
        Bubble.setTarget(aBubble, aBubble.x, aBubble.y);
        Bubble.stepMotion(aBubble);
        Frog target;
        if((target = Bubble.takeTarget(aBubble)) != null) {
            // At progress 0 the overlap allowance is -2816, at 512 it is -1408, and at 1024 it is
            // 0.
            int offset = MathUtil.clearLowBits(-(5632 * (1024 - aBubble.progress) >> 10) >> 1);
            int lastPos = target.pathPos;
            // The target may fall back toward the shot by at most progress² / 1024 * 11 / 1024
            // point units: 2816 at progress 512 and the full 11264 at 1024. It is never moved
            // behind its old position.
            int maxDist = (aBubble.progress * aBubble.progress >> 10) * 11264 >> 10;
            this.advanceBall(aBubble, target, true, offset);
            if(target.pathPos - aBubble.pathPos > maxDist) {
                int pos = aBubble.pathPos + maxDist;
                if(pos <= lastPos) {
                    pos = lastPos;
                }
                this.setBallPosition(target, pos);
            }
        }
        // fully grown: the shot becomes a ball of the chain
        if(aBubble.progress >= 1024) {
            boolean isFront = aBubble.aheadOfTarget;
            Frog pBall;
            if((pBall = game.acquireSprite()) != null) {
                pBall.colorRow = aBubble.colorRow;
                Frog.queueAnim(pBall, aBubble.anim[0], false);
                this.setBallPosition(pBall, aBubble.pathPos);
                Frog.link(pBall, this.balls, orbit, isFront);
                view.trackBallColor(pBall, true);
                int gap = Bubble.minSlotGap(aBubble);
                byte multiplier = (byte) aBubble.slotCount;
                this.shotsFired++;
                Frog pPrev = Frog.ballBehind(pBall, false);
                Frog next = Frog.ballAhead(pBall, false);
                Frog.updateNeighbours(pBall, 1877);
                // The gap less shootThreshold, clamped at 0, is scaled against view.maxSpeed and
                // rounded down to tens, with a floor of 10. For example, maxSpeed 100000 and an
                // adjusted gap of 40000 give 300, and a multiplier above 1 scales it further.
                if(gap > 0) {
                    if((gap -= shootThreshold) < 0) {
                        gap = 0;
                    }
                    int bonus = 500 * (view.maxSpeed - gap) / view.maxSpeed;
                    bonus = (bonus / 10) * 10;
                    if(bonus < 10) {
                        bonus = 10;
                    }
                    if(bonus > 0) {
                        if(multiplier > 1) {
                            bonus *= multiplier;
                        }
                        Frog.setGapBonus(pBall, bonus, multiplier);
                    }
                }
                // The streak is raised before resolveMatch so a match counts this shot; it is
                // undone if there is no match.
                view.streakCount++;
                if(!this.resolveMatch(pBall)) {
                    view.streakCount--;
                    // Without a match, the new ball looks for an unlinked, idle, shot-free
                    // neighbour of its color behind it, then ahead. If one is found, armed[1]
                    // marks a pending match and a pull of 1 brings the two together; otherwise the
                    // streak ends and the gap bonus is dropped.
                    if(pPrev == null || pPrev.armed[0] || pPrev.colorRow != pBall.colorRow || pPrev.bubble != null || pPrev.state != 0) {
                        if(next == null || pBall.armed[0] || next.colorRow != pBall.colorRow || next.bubble != null || next.state != 0) {
                            view.endStreak();
                            Frog.setGapBonus(pBall, 0, (byte) 0);
                        } else {
                            pBall.armed[1] = true;
                            if(next.pauseTimer <= 0) {
                                next.pauseTimer = 1;
                            }
                        }
                    } else {
                        pBall.armed[1] = true;
                        pBall.pauseTimer = 1;
                    }
                }
            }
            releaseShot(aBubble);
        }
    }

    /**
     * Touching a shot already in flight only advances that first overlapping shot by a step. The
     * new shot then attaches to the first idle, shot-free chain ball it overlaps, as long as the
     * neighbour on the chosen side carries no shot.
     */
    public final boolean tryAttachShot(Bubble aShot) {
        Frog pTarget = null;
        boolean ahead = false;
        ListNode pLinkNode = this.shots.first;
        while(pLinkNode != null) {
            Bubble pBullet = (Bubble) pLinkNode.key;
            pLinkNode = pLinkNode.prev;
            if(Frog.overlaps(aShot, pBullet, 0)) {
                Bubble.stepMotion(pBullet);
                this.updateShot(pBullet);
                break;
            }
        }
        pLinkNode = this.balls.first;
        while(pLinkNode != null) {
            Frog pBall = pLinkNode.key;
            pLinkNode = pLinkNode.prev;
            if(!Frog.overlaps(pBall, aShot, 0) || pBall.bubble != null || pBall.state != 0) {
                continue;
            }
            // The z part of offset × normal is minus the dot product of the offset with the path
            // direction. A negative value means the shot lies toward higher point indices, except
            // at the last point, where computePathNormal looks backwards and the sign flips.
            MathUtil.setVector(this.offsetVec, aShot.x - pBall.x, aShot.y - pBall.y, 0);
            computePathNormal(this.normalVec, pBall.pathPos);
            MathUtil.cross(this.reflectVec, this.offsetVec, this.normalVec);
            // which side of the path the shot came from
            ahead = this.reflectVec[2] < 0;
            if(ahead) {
                Frog aheadBall = Frog.ballAhead(pBall, true);
                if(aheadBall != null && aheadBall.bubble != null) {
                    continue;
                }
                pTarget = pBall;
            } else {
                Frog behindBall = Frog.ballBehind(pBall, true);
                if(behindBall != null && behindBall.bubble != null) {
                    continue;
                }
                pTarget = pBall;
            }
            break;
        }
        if(pTarget != null) {
            Frog pNextBall = Frog.ballAhead(pTarget, false);
            Bubble.attachTo(aShot, pTarget, ahead);
            aShot.speed = this.levelConfig[3];
            if(!ahead) {
                // The slot removed belongs to the ball the shot ends up sitting behind: the target
                // itself when attaching behind, or the ball ahead when attaching ahead.
                Bubble.removeSlot(aShot, pTarget.spriteId);
            } else {
                if(pNextBall != null) {
                    Bubble.removeSlot(aShot, pNextBall.spriteId);
                }
            }
            GameMIDletZUMA.playSound(9);
            Frog.detachNode(aShot);
            Frog.append(aShot, this.shots);
            return true;
        }
        return false;
    }
    /**
     * The bubble stores one path index per level. While the bubble stays within 5632 of that
     * point, nothing changes and false is returned. Both tests use 5632: (dx >> 5)² + (dy >> 5)² <
     * 30976 is 176², and 176 << 5 is 5632.
     */
    public final boolean tryRedirectShot(Bubble bubble) {
        int bx = bubble.x;
        int by = bubble.y;
        int[] path = this.pathPoints;
        int pathLen = this.pointCount;
        int bestIdx;
        if((bestIdx = Bubble.getValue(bubble, levelIndex)) > 0 && bestIdx < pathLen) {
            int dx = path[bestIdx << 1] - bx;
            int dy = path[(bestIdx << 1) + 1] - by;
            if(Math.abs(dx) < 5632 && Math.abs(dy) < 5632) {
                dx >>= 5;
                dy >>= 5;
                int r = dx * dx + dy * dy;
                if(r < 30976) {
                    return false;
                }
            }
            Bubble.setValue(bubble, levelIndex, 0);
        }
        int interval = 11;
        // Every eleventh point from index 1 is checked. The first one within range is stored, and
        // the gap between the first chain ball past it and the ball behind that one is offered
        // through Bubble.addSlot.
        for(int i = 1; i < pathLen; i += interval) {
            int dx = path[i << 1] - bx;
            int dy = path[(i << 1) + 1] - by;
            if(Math.abs(dx) < 5632 && Math.abs(dy) < 5632) {
                dx >>= 5;
                dy >>= 5;
                int r = dx * dx + dy * dy;
                if(r < 30976) {
                    int bestGap = 0;
                    int bestAnchor = 0;
                    Bubble.setValue(bubble, levelIndex, i);
                    ListNode ln = this.balls.first;
                    while(ln != null) {
                        Frog ball = ln.key;
                        ln = ln.prev;
                        if(ball.pathPos <= (i << 10)) {
                            continue;
                        }
                        Frog pPrev = Frog.ballBehind(ball, false);
                        if(pPrev != null) {
                            bestGap = ball.pathPos - pPrev.pathPos;
                            bestAnchor = ball.spriteId;
                        }
                        break;
                    }
                    if(bestGap > 0) {
                        return Bubble.addSlot(bubble, levelIndex, bestGap, bestAnchor);
                    }
                    return false;
                }
            }
        }
        return false;
    }
    // has the chain reached the end of the path, with nothing left moving?
    public final boolean hasReachedEnd() {
        // The chain only counts as ended when nothing is animating, no shot is in flight and no
        // bonus push is running. Its front ball must be at the last point, and no ball from the
        // front back may have a pull pending.
        if(this.chainActive || (this.balls.size == 0 || (this.shots.size > 0 || this.bonusTimer > 0))) {
            return false;
        }
        Frog pBall = this.balls.last.key;
        if(pBall.pathPos < this.endThreshold) {
            return false;
        }
        while(pBall != null) {
            if(pBall.pauseTimer > 0) {
                return false;
            }
            pBall = Frog.ballBehind(pBall, true);
        }
        return true;
    }

    public final boolean isEmpty() {
        return this.balls.size == 0 && this.queue.size == 0;
    }

    public final boolean noChainLeft() {
        return this.balls.size == 0;
    }

    /**
     * True when the current speed is within slowStep of the level's base speed.
     */
    public final boolean isSlowing() {
        return this.speed - this.levelConfig[1] < slowStep;
    }

    /**
     * Compares the head with the last point's position; true until the head reaches the end.
     */
    public final boolean isLowOnBalls() {
        return this.headPosition < this.endThreshold;
    }

    /**
     * updateShot may turn a shot into a ball and release it, which is why the next node is read
     * first.
     */
    public final void moveShots() {
        ListNode ln = this.shots.first;
        while(ln != null) {
            Bubble pBullet = (Bubble) ln.key;
            ln = ln.prev;
            this.updateShot(pBullet);
        }
    }

    /**
     * For each kind with a positive rate r, a spawn needs random(r) < aStep and more than r
     * elapsed-time units since that kind's last spawn.
     */
    private void spawnPowerUps(int aStep) {
        if(this.balls.size == 0) {
            return;
        }
        int t = view.elapsedTime;
        for(int i = 0; i < 4; i++) {
            int r = this.levelConfig[22 + i];
            if(r > 0 && GameScreen2.random(r) < aStep && t - this.spawnTimers[i] > r) {
                this.givePowerUp((byte)i);
                this.spawnTimers[i] = t;
            }
        }
    }
    // puts the power-up on a random ball of the chain
    private void givePowerUp(byte aKind) {
        // Walks a random number of prev steps from the rear. The chain is not empty here because
        // spawnPowerUps checks first. The power-up is queued only when both anim slots of the
        // chosen ball hold 4.
        int x = GameScreen2.random(this.balls.size);
        ListNode pNode = this.balls.first;
        Frog pBall;
        while(x > 0) {
            x--;
            pNode = pNode.prev;
        }
        pBall = pNode.key;
        int anim = pBall.anim[0];
        if(anim == 4 && pBall.anim[1] == 4) {
            Frog.queueAnim(pBall, aKind, true);
        }
    }

    public final void update(int aDelta) {
        // Near the start of the path, all three timers are cut to zero at once.
        boolean nearStart = this.headPosition < lowBallLimit;
        if(this.comboTimer > 0)	{
            this.comboTimer -= aDelta;
            if(nearStart || this.comboTimer < 0) {
                this.comboTimer = 0;
            }
            if(this.comboTimer <= 0) {
                this.speed = 0;
            }
        }
        if(this.freezeTimer > 0) {
            this.freezeTimer -= aDelta;

            if(nearStart || this.freezeTimer < 0) {
                this.freezeTimer = 0;
            }
        }
        if(this.bonusTimer > 0) {
            this.bonusTimer -= aDelta;

            if(nearStart || this.bonusTimer < 0) {
                this.bonusTimer = 0;
            }
        }
        // The order matters: rear balls return to the queue first, then timers tick, pulls move
        // balls, states advance and may remove balls, and power-ups are placed on what is left.
        this.returnBallsToQueue();
        this.tickBalls(aDelta);
        this.pushBackBalls(aDelta);
        this.stepBallStates(aDelta);
        this.spawnPowerUps(aDelta);
        // The head progress is taken from the front ball after the removals, or 0 if the chain is
        // empty.
        ListNode tNode = this.balls.last;
        int headPos = 0;
        if(tNode != null) {
            headPos = tNode.key.pathPos;
        }
        this.updateProgress(headPos);
    }

    private void tickBalls(int aStep) {
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            Frog.tick(pBall, aStep);
        }
        ln = this.shots.first;
        while(ln != null) {
            Bubble pShot = (Bubble) ln.key;
            ln = ln.prev;
            Frog.tick(pShot, aStep);
        }
    }
    // dots along the path from aIndex to the end; returns the delay after the last dot
    public final int fillPathDots(int aIndex, int aTime) {
        // Dots are spaced three quarters of image 5's width apart in points; a width of 8 gives 6.
        // Each dot is delayed by one step more than the previous one. The returned time lets
        // moveChain decide when the next alert may play.
        int endIndex = pathLength >> 10;
        int spacing = (game.imageWidths[5] >> 1) + (game.imageWidths[5] >> 2);
        int timeStep = Math.max(1, 1 * view.scale >> 10);
        while(aIndex < endIndex) {
            this.getPathPoint(aIndex, this.tmpPoint);
            view.overlay.addSpriteSimple(tmpPoint[0], this.tmpPoint[1], 0, aTime);
            aIndex += spacing;
            aTime += timeStep;
        }
        return aTime;
    }
    // "+100" markers along the rest of the path past the last collected ball
    public final int drawBonusLabels(int aTime) {
        // Markers fall every fortieth of the path, shifted so the last one lands exactly on the
        // end. For pathLength 409600 the step is 10240; with lastPosition 100000 the remainder
        // 2400 moves the start to 102400, giving 31 markers up to 409600. The last of these reads
        // past the final point, and getPathPoint clamps it.
        int labelPos = this.lastPosition;
        int endPos = this.pathLength;
        int points = 100;
        int step = endPos / 40;
        int rest;
        if((rest = (endPos - labelPos) % step) != 0)	{
            labelPos += rest;
        }
        String pMsg = "+" + points;
        int timeStep = Math.max(1, 4 * view.scale >> 10);
        while(labelPos <= endPos) {
            int pos = labelPos >> 10;
            this.getPathPoint(pos, this.tmpPoint);
            view.overlay.addFloater(tmpPoint[0], this.tmpPoint[1], aTime);
            view.overlay.addText(pMsg);
            view.overlay.addLabels(tmpPoint[0], this.tmpPoint[1], 16776960, aTime + 10, points, points);
            labelPos += step;
            aTime += timeStep;
        }
        return aTime;
    }
    // advances the chain and keeps the balls spaced
    public final void moveChain() {
        if(this.balls.size == 0) {
            return;
        }
        int dangerLine = this.dangerLine;
        // Target speed is the base speed plus the growing boost, capped at levelConfig[16], and
        // quartered while frozen.
        int speed = this.levelConfig[1];
        if(this.levelConfig[11] != 0)	{
            this.speedBoost = this.speedBoost + this.levelConfig[11];
            speed += this.speedBoost;
            if(speed > this.levelConfig[16]) {
                speed = this.levelConfig[16];
            }
        }
        if(this.freezeTimer != 0) {
            speed >>= 2;
        }
        // In the ramp zone of levelConfig[10] before the danger line, the target blends toward
        // speed / levelConfig[8] as r goes from 0 to 1024. With the line at 256000 and a ramp of
        // 20480, a front at 245760 gives r = 512. Past the line, the speed becomes speed * 1024 /
        // levelConfig[8].
        if(this.frontPosition >= this.dangerLine - this.levelConfig[10]) {
            if(this.frontPosition < this.dangerLine) {
                int r = (this.frontPosition - (this.dangerLine - this.levelConfig[10]) << 10) / this.levelConfig[10];
                speed = ((1024 - r) * speed >> 10) + r * speed / this.levelConfig[8];
            } else	{
                speed = (speed << 10) / this.levelConfig[8];
            }
        }
        // The current speed drops by slowStep or rises by accelStep, never overshooting the target
        // on the way up, so speed changes are gradual.
        if(this.speed > speed) {
            this.speed -= slowStep;
        }
        if(this.speed < speed) {
            this.speed += accelStep;
            if(this.speed > speed) {
                this.speed = speed;
            }
        }
        speed = this.speed;
        ListNode ln = this.balls.first;
        Frog pBall = ln.key;
        int n = pBall.pathPos;
        // Only the rearmost ball is driven forward; the loop below pushes the others ahead to keep
        // them spaced.
        if(!this.advancing && this.comboTimer == 0) {
            this.setBallPosition(pBall, n + speed);
        }
        Frog pFrog = null;
        ln = this.balls.first;
        while(ln != null) {
            pBall = ln.key;

            ln = ln.prev;
            if(ln == null) {
                break;
            }
            Frog pNext = ln.key;
            int nextPos = pNext.pathPos;
            int ballPos;
            if((ballPos = pBall.pathPos) > nextPos - 11264) { //外接圆直径
                this.setBallPosition(pNext, ballPos + 11264);//外接圆直径

                if(!pBall.armed[0]) {
                    pBall.armed[0] = true;
                    view.playThrottledSound(8);
                }
            }
            // The front of the group is the first ball not yet linked. If every ball is linked, it
            // is the ball with nothing ahead; a one-ball chain falls back to balls.last.
            if(pFrog == null) {
                if(!pBall.armed[0]) {
                    pFrog = pBall;
                } else {
                    if(Frog.ballAhead(pNext, false) == null) {
                        pFrog = pNext;
                    }
                }
            }
        }

        if(pFrog == null) {
            pFrog = this.balls.last.key;
        }
        this.frontPosition = pFrog.pathPos;
        if(this.frontPosition >= dangerLine) {
            int now = view.getTimeMillis();
            // Alerts come closer together as the front nears the end: 4100 ms apart at the danger
            // line, down to 100 ms at the end.
            int diff = 100 + 4000 * (this.pathLength - this.frontPosition) / (this.pathLength - dangerLine);
            int t = view.elapsedTime;
            if(t >= this.nextAlertTick && now - this.lastAlertTime >= diff) {
                GameMIDletZUMA.playSound(11);
                this.lastAlertTime = now;
                // The next alert also waits until the dots drawn from the front have finished,
                // plus 100 ticks.
                this.nextAlertTick = t + this.fillPathDots(this.frontPosition >> 10, 0) + 100;
            }
        }
    }
    // pushes the chain back from its far end while balls still have hold time left
    public final void shiftChain() {
        // Walks from the front through next toward the rear. Balls with wait steps left move back
        // by their holdTimer. Linked balls behind follow by the same amount, and an unlinked ball
        // is moved only if it ends up closer than 11264, by the overlap.
        this.advancing = false;
        ListNode pNode = this.balls.last;

        if(pNode == null) {
            return;
        }

        int n = 0;
        Frog pBall = pNode.key;

        // During a bonus the front ball is given one push of spawnPush on every call.
        if(this.bonusTimer != 0) {
            pBall.holdTimer = spawnPush;
            pBall.waitTimer = 1;
        }

        boolean pushed = false;
        while(true) {
            pBall = pNode.key;
            pNode = pNode.next;
            if(pBall.waitTimer > 0)	{
                n = pBall.holdTimer;
                this.setBallPosition(pBall, pBall.pathPos - n);
                pBall.waitTimer--;
                pushed = true;
            }
            if(pNode == null) {
                break;
            }
            if(!pushed) {
                continue;
            }
            Frog pNext = pNode.key;
            if(pNext.armed[0]) {
                this.setBallPosition(pNext, pNext.pathPos - n);
            } else {
                int maxPos = pBall.pathPos;
                n = 11264;
                maxPos -= n;

                if(pNext.pathPos > maxPos) {
                    pushed = true;
                    if(!pNext.armed[0]) {
                        pNext.armed[0] = true;
                        view.playThrottledSound(8);
                    }
                    n = pNext.pathPos - maxPos;
                    this.setBallPosition(pNext, maxPos);
                } else	{
                    pushed = false;
                }
            }
        }
        // If the walk ended while still pushing, moveChain is told to hold the rear for at least
        // 20 ticks.
        if(pushed) {
            this.advancing = true;
            if(this.comboTimer < 20) {
                this.comboTimer = 20;
            }
        }
    }
    // rolls the chain forward off the end of the path
    public final void slideChain(int aDelta) {
        // Balls short of the last point move forward by pauseTimer / 4 whole points per call, with
        // pauseTimer growing by aDelta, so they speed up: a pauseTimer of 8 moves two points. A
        // ball at the end waits while its pauseTimer is negative and is released otherwise.
        int limit = this.endThreshold;
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pFrog = ln.key;
            ln = ln.prev;
            if(pFrog.pathPos >= limit) {
                if(pFrog.pauseTimer < 0) {
                    pFrog.pauseTimer += aDelta;
                } else {
                    game.releaseSprite(pFrog);
                }
            } else {
                this.setBallPosition(pFrog, pFrog.pathPos + (pFrog.pauseTimer >> 2 << 10));
                pFrog.pauseTimer += aDelta;
                if(pFrog.pathPos >= limit) {
                    pFrog.pauseTimer = 0;
                }
            }
        }
        ln = this.balls.last;
        if(ln != null) {
            this.updateProgress(ln.key.pathPos);
        }
    }
    /**
     * Above the danger line, the share of the remaining path is scaled to 1024 and mapped onto 0
     * to 4. Halfway gives rate 512 and level 2; the end gives 5, which is capped to 4.
     */
    private void updateProgress(int aPosition) {
        this.headPosition = aPosition;
        int rate = 0;
        int dangerLine = this.dangerLine;
        if(dangerLine < 0) {
            dangerLine = 0;
        }
        rate = 0;
        if(aPosition >= dangerLine) {
            rate = (aPosition - dangerLine << 10) / (this.pathLength - dangerLine);
        }
        this.warningLevel = 5 * rate >> 10;
        if(this.warningLevel > 4) {
            this.warningLevel = 4;
        }
    }
    // nearest ball hit by the ray; aOutTime holds the best distance so far
    public final Frog findNearestBall(int[] aStart, int[] aDir, int[] aOutTime) {
        // The caller must put an upper bound in aOutTime[0]. A ball wins only with a positive hit
        // distance below the best so far, and null is returned if none qualifies.
        int[] temp = this.tmpResult;
        Frog bestMatch = null;
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            if(Frog.intersectRay(pBall, aStart, aDir, temp) && this.tmpResult[0] < aOutTime[0] && this.tmpResult[0] > 0) {
                bestMatch = pBall;
                aOutTime[0] = this.tmpResult[0];
            }
        }
        return bestMatch;
    }

    public final void draw(Graphics g) {
        // The overlay's layer 0 is painted first, so balls and shots appear above it.
        view.overlay.paintLayer(g, 0);
        ListNode ln = this.balls.first;
        while(ln != null) {
            Frog pBall = ln.key;
            ln = ln.prev;
            Frog.drawState(g, pBall, view.viewport);
        }
        ln = this.shots.first;
        while(ln != null) {
            Bubble shot = (Bubble) ln.key;
            ln = ln.prev;
            Bubble.drawChild(g, shot, view.viewport);
        }
    }
    /**
     * For 300 points, pathLength is 307200 and endThreshold is 306176.
     */
    private void setPath(int[] aPoints, int aCount)	{
        this.pathPoints = aPoints;
        this.pointCount = aCount;
        this.pathLength = this.pointCount << 10;
        this.endThreshold = (this.pointCount - 1 << 10);
    }
    /**
     * pathPos is stored unclamped while the coordinates are clamped, so a ball at -2048 sits on
     * point 0 but keeps its negative position. returnBallsToQueue and slideChain rely on that.
     */
    private void setBallPosition(Frog aBall, int aPathPos) {
        if(this.pointCount == 0) {
            return;
        }
        aBall.pathPos = aPathPos;
        int pos = aPathPos >> 10;
        if(pos < 0) {
            pos = 0;
        } else {
            if(pos >= this.pointCount) {
                pos = this.pointCount - 1;
            }
        }
        pos <<= 1;
        aBall.x = this.pathPoints[pos];
        aBall.y = this.pathPoints[pos + 1];
    }
    /**
     * Unlike setBallPosition, this drops the fraction: pathPos becomes a whole point, anIndex <<
     * 10, even when the index lies outside the path.
     */
    private void placeBallAt(Frog aBall, int anIndex) {
        if(this.pointCount == 0) {
            return;
        }
        int i = anIndex;
        if(anIndex < 0) {
            i = 0;
        } else {
            if(i >= this.pointCount) {
                i = this.pointCount - 1;
            }
        }
        i <<= 1;
        aBall.x = this.pathPoints[i];
        aBall.y = this.pathPoints[i + 1];
        aBall.pathPos = anIndex << 10;
    }
    // moves aBullet along the path, away from aBall in the given direction, until they no longer overlap
    private void advanceBall(Frog aBall, Frog aBullet, boolean aForward, int aRadius) {
        // Starts at aBall's point, or at aBullet's own point if that is already further in the
        // direction of travel. It then steps one point at a time while the two overlap within
        // aRadius, stopping at the first free point or once the index leaves the path.
        int d = aForward? 1 : -1;
        int index = aBall.pathPos >> 10;
        boolean updating = true;
        int nextIndex = 0;
        if(aForward? aBullet.pathPos > index << 10 : aBullet.pathPos < index << 10) {
            nextIndex = aBullet.pathPos >> 10;
            updating = false;
        }
        while(true) {
            if(!updating) {
                index = nextIndex;
                updating = true;
            }
            if(index >= 0 && index < this.pointCount) {
                int offset = index << 1;
                aBullet.x = this.pathPoints[offset];
                aBullet.y = this.pathPoints[offset + 1];
                if(Frog.overlaps(aBall, aBullet, aRadius)) {
                    nextIndex = index + d;
                    updating = false;
                    continue;
                }
            }
            this.placeBallAt(aBullet, index);
            return;
        }
    }

    /**
     * Looks at the next point, or the previous one at the last point. The normal is the direction
     * rotated to (Δy, -Δx) and normalized, with z set to 0.
     */
    private void computePathNormal(int[] outNormal, int aPosition) {
        int l = 0;
        int n = aPosition >> 10;
        if((l = n + 1) >= this.pointCount) {
            l = n - 1;
        }
        n <<= 1;
        l <<= 1;
        int dx = this.pathPoints[l + 1] - this.pathPoints[n + 1];
        int dy = this.pathPoints[n] - this.pathPoints[l];
        outNormal[0] = dx;
        outNormal[1] = dy;
        outNormal[2] = 0;
        MathUtil.normalize(outNormal, outNormal);
    }

}
