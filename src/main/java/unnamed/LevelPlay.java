package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a level's title, run, name and bonus sequences. state picks the draw and update handler,
 * elapsed counts ticks since the state was entered, and all board positions are 10-bit fixed-point
 * (1024 = one pixel).
 */
public class LevelPlay {
    // owning canvas
    public GameCanvas2 view;
    public GameBoard level;

    public ProjectileList projectiles = new ProjectileList();       // queued glyph projectiles
    public int[][] pathSegments = new int[20][6];   // timed shooter moves: {elapsed, duration, srcX, srcY, dstX, dstY}
    public int segmentCount;              // how many segments are queued
    public int segmentIndex;           // index of current segment being traversed

    public int[][] clipRect = new int[2][2];             // [0] = {x, y} top-left, [1] = {width, height} size

    public int state;           // 0=idle, 1=level title, 2=run, 3=level name, 4=blank, 5=flight, 6=spin, 7=check
    public int elapsed;

    public int timer;         // deadline of the run state (ticks)
    public int spinBase;          // rotation base angle for level-start spin
    public int endTime;         // when non-zero, the end tick of the title or spin state
    public int textEnd;         // tick at which the level name animation has finished its letters
    public boolean bonusReady;     // set by layoutLevel(): the level ends with the blank bonus screen
    public boolean hasTarget;     // set by layoutLevel(): result of level.hitTarget()

    public static BitmapFont font;       // game font — used for all in-level text rendering

    private char[] charBuffer = new char[1]; // reused in drawProjectiles() for glyph drawing
    public int[] gapStart = new int[14];  // start tick of each mover's run
    public int[] gapEnd = new int[14];   // end tick of each mover's run


    public LevelPlay(GameCanvas2 view) {
        this.view = view;
        reset();
    }

    public final void reset() {
        timer = 0;
        state = 0;
        clearProjectiles();
        level = null;
    }

    public final void clearProjectiles() {
        // Each projectile array d holds: [0],[1] top-left x and y (fixed-point), [2] ticks since
        // it became visible (negative while its start delay runs), [3] colour, [4] lifetime (0 =
        // until cleared), [5] pool slot index.
        ProjectileList e = projectiles.first;
        while (e != null) {
            int[] d = e.key;
            // Step to the next node before releasing this one, so the walk never reads through a
            // node that has been handed back to the pool.
            e = e.prev;
            view.releaseSlot(d);
        }
        ProjectileList.clear(projectiles);
    }

    /**
     * segmentIndex is not reset here, but with segmentCount at 0 advanceSegments does nothing
     * until new moves are queued.
     */
    public final void resetRound() {
        segmentCount = 0;
        clearProjectiles();
        endTime = 0;
        elapsed = 0;
        spinBase = 0;
        state = 0;
    }


    // queue a timed straight-line move of the shooter
    public final void addSegment(int srcX, int srcY, int dstX, int dstY, int duration, int startDelay) {
        // pathSegments has 20 rows, so at most 20 moves fit between resets of segmentCount; a 21st
        // throws ArrayIndexOutOfBoundsException.
        int[] seg = pathSegments[segmentCount];
        // advanceSegments adds ticks to this value; the move starts once it reaches 0.
        seg[0] = -startDelay; // delay countdown (negative until delay expires)
        seg[2] = srcX; // source X
        seg[3] = srcY; // source Y
        seg[4] = dstX; // destination X
        seg[5] = dstY; // destination Y
        seg[1] = duration;  // duration
        segmentCount++;
    }


    // queue a string centred on (destX, destY) as one glyph projectile per character; coordinates are 10-bit fixed-point
    public final void drawText(String msg, int destX, int destY, int color, int startDelay, int unused, int lifetime) {
        // textWidth << 9 is half the width in fixed-point; e.g. a width of 40 px gives destX -
        // 20480, less a 20-unit nudge.
        int penX = destX - (font.textWidth(msg) << 9); // left edge of the centred text
        penX -= 20;
        int len = msg.length();
        for (int t = 0; t < len; t++) {
            char ch = msg.charAt(t);
            int cw = font.charWidth(ch) << 9;
            addGlyph(ch, penX + cw, destY, color, startDelay, unused, lifetime);
            // cw << 1 is one full character width in fixed-point; cw itself is only half of it.
            penX += cw << 1;
        }
    }

    // -----------------------------------------------------------------------
    // spawn a single glyph projectile centred on (destX, destY)
    // -----------------------------------------------------------------------
    public final void addGlyph(char ch, int destX, int destY, int color, int startDelay, int unused, int lifetime) {
        // When the pool is exhausted the glyph is dropped and the rest of the text is still
        // queued.
        int[] d = view.allocSlot();
        if (d == null) {
            return;
        }   // projectile pool exhausted
        ProjectileList.addLast(projectiles, view.slotNodes[d[5]], d);
        int h = font.height;
        int cw = font.charWidth(ch);
        d[2] = -startDelay;
        view.glyphs[d[5]] = ch;
        // Turns the centre point into the top-left corner that drawProjectiles expects.
        d[0] = destX - (cw << 9);
        d[1] = destY - (h << 9);
        d[3] = color;
        d[4] = lifetime;
    }

    // -----------------------------------------------------------------------
    // state 1: schedule the movers' runs and show the level title and level name
    // -----------------------------------------------------------------------
    public final void showLevelTitle(boolean announce) {
        clearProjectiles();
        int limit = 50;
        // With options[28] at 0 the movers run one after another with a 100-tick gap; otherwise
        // the title lasts a fixed 100 ticks, raised to 300 below.
        if (level.options[28] == 0) {
            for (int i = 0; i < level.moverCount; i++) {
                gapStart[i] = limit;
                // This adds extendTo's result minus limit, so limit simply becomes the tick
                // returned by extendTo.
                limit += level.movers[i].extendTo(0, limit) - limit;
                gapEnd[i] = limit;
                limit += 100;
            }
        } else {
            limit = 100;
        }
        if (announce) {
            GameMIDletZUMA.playSound(21);
        }
        // The title state lasts at least 300 ticks, however short the movers' runs.
        endTime = limit;
        if (endTime < 300) {
            endTime = 300;
        }
        state = 1;
        elapsed = 0;
        int lastAlertTick = endTime - 40;
        // level title
        int h = font.height;
        int cw = font.textWidth(view.levelTitle) + 3;
        int x = level.width - (cw << 9);
        int y = level.height - (h << 9);
        // Lifetimes count from when a glyph appears. With endTime 300: title visible from tick 60
        // to 270 (delay 60, lifetime 210), name from tick 20 to 280.
        drawText(view.levelTitle, x, y, 0xFFFFFF, 60, 0, lastAlertTick - 50);
        // level name, one line above
        cw = font.textWidth(level.levelName) + 3;
        x = level.width - (cw << 9);
        // h << 10 is one text line in fixed-point, so the name sits one line above the title.
        drawText(level.levelName, x, y - (h << 10), 0xFFFFFF, 20, 0, lastAlertTick);
    }

    // -----------------------------------------------------------------------
    // draw every glyph projectile whose delay has passed
    // -----------------------------------------------------------------------
    public final void drawProjectiles(Graphics g) {
        ProjectileList e = projectiles.first;
        while (e != null) {
            int[] d = e.key;
            e = e.prev;
            // Glyphs still waiting out their start delay are neither drawn nor culled.
            if (d[2] < 0) {
                continue; // delay still counting
            }
            // >> 10 converts to pixels; offsets[0] is the board origin on screen.
            int x = (d[0] >> 10) + level.offsets[0][0];
            int y = (d[1] >> 10) + level.offsets[0][1];
            charBuffer[0] = view.glyphs[d[5]];
            font.sprite = GameCanvas.getSprite(d[3]);
            font.draw(g, charBuffer, 0, 1, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawBoard(Graphics g) {
        level.shooter.draw(g, level.offsets, false);
    }

    // -----------------------------------------------------------------------
    // state 5
    // -----------------------------------------------------------------------
    public final void drawFlight(Graphics g) {
        // blank screen while heading to the bonus screen
        if (bonusReady && level.levelIndex + 1 < 13 && elapsed >= 100) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        } else {
            level.drawBackdrop(g);
            level.drawTrack(g);
        }
        // The continue label shows only during the first 100 ticks of this state.
        if (hasTarget && elapsed < 100) {
            drawLabel(g);
        }
        drawProjectiles(g);

        level.effects.draw(g, 0);
        drawBoard(g);
        level.effects.draw(g, 1);
    }

    // -----------------------------------------------------------------------
    // draws the continue text in yellow, clipped to the board; during the
    // level name animation it is revealed behind the shooter
    // -----------------------------------------------------------------------
    public final void drawLabel(Graphics g) {
        // offsets[0] is the board origin and offsets[1] its size in pixels; the clip starts as the
        // whole board.
        for (int c = 0; c < 2; c++) // c: column / coordinate axis
            for (int r = 0; r < 2; r++) // r: row
                clipRect[c][r] = level.offsets[c][r];

        if (state == 3) {
            // In state 3 the label is visible only from textEnd to textEnd + 150.
            if (elapsed < textEnd || elapsed > textEnd + 150) {
                return;
            }
            if (elapsed - textEnd < 100) {
                // For the first 100 ticks the clip width follows the shooter's pixel x, so the
                // text is uncovered as the shooter sweeps across it.
                clipRect[1][0] = level.shooter.x >> 10;
            }
        }

        String label = StringTable.continueText;
        int h = font.height;
        int lw = font.textWidth(label);
        // width >> 11 is half the board width in pixels; height >> 12 is a quarter of its height.
        int x = (level.width >> 11) - (lw >> 1) + level.offsets[0][0];
        int y = (level.height >> 12) + h + level.offsets[0][1];

        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(clipRect[0][0], clipRect[0][1], clipRect[1][0], clipRect[1][1]);
        font.sprite = GameCanvas.getSprite(0xFFFF00);
        font.draw(g, label, x, y, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so later drawing is not limited to the label area.
        g.setClip(cx, cy, cw, ch);
    }

    // -----------------------------------------------------------------------
    // state 3: level name animation
    // -----------------------------------------------------------------------
    public final void drawLevelName(Graphics g) {
        level.drawBackdrop(g);
        level.drawTrack(g);
        drawLabel(g);
        drawProjectiles(g);
        level.effects.draw(g, 0);
        drawBoard(g);
        level.effects.draw(g, 1);
    }

    // -----------------------------------------------------------------------
    // state 6: level-start spin animation
    // -----------------------------------------------------------------------
    public final void drawSpin(Graphics g) {
        level.drawBackdrop(g);
        level.drawTrack(g);

        // Movers are not drawn while the game is paused.
        if (!GameCanvas.paused) {
            for (int k = 0; k < level.moverCount; k++) {
                level.movers[k].draw(g);
            }
        }
        level.drawOverlay(g);
        // The shooter is hidden during the last 200 ticks before endTime.
        if (endTime == 0 || endTime - elapsed > 200) {
            // The angle grows with the square of elapsed, so the spin speeds up, starting from the
            // heading saved in beginSpin.
            level.shooter.setAngle((spinBase + elapsed * elapsed) % 360);
            level.shooter.draw(g, level.offsets, false);
        }
        level.effects.draw(g, 1);
        drawProjectiles(g);
    }

    // -----------------------------------------------------------------------
    // state 1: level title
    // -----------------------------------------------------------------------
    public final void drawTitle(Graphics g) {
        level.drawBackdrop(g);
        level.drawTrack(g);
        for (int i = 0; i < 2; i++) {
            level.effects.draw(g, i);
        }
        level.shooter.draw(g, level.offsets, false);
        drawProjectiles(g);
    }

    // -----------------------------------------------------------------------
    // all other states
    // -----------------------------------------------------------------------
    public final void drawIdle(Graphics g) {
        level.drawBackdrop(g);
        level.drawTrack(g);
        drawProjectiles(g);
        level.effects.draw(g, 0);
        drawBoard(g);
        level.effects.draw(g, 1);
    }


    // -----------------------------------------------------------------------
    // full frame — dispatches to the active state's draw method
    // -----------------------------------------------------------------------
    public final void draw(Graphics g) {
        // States 2 and 7 have no case of their own and are drawn by drawIdle.
        switch (this.state) {
            case 1:
                drawTitle(g);
                break;
            case 3:
                drawLevelName(g);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                break;
            case 5:
                drawFlight(g);
                break;
            case 6:
                drawSpin(g);
                break;
            case 0:
            default:
                drawIdle(g);
                break;
        }
    }


    // switch to the level-start spin (state 6)
    public final void beginSpin() {
        resetRound();
        endTime = 0;
        elapsed = 0;
        state = 6;
        // resetRound has cleared spinBase, so the current heading is saved after it.
        spinBase = level.shooter.angle;
        level.phase = 5;
    }


    // Schedule each mover's run: gapStart[i]/gapEnd[i] hold its start and end tick,
    // timer the deadline of the run state (state 2)
    public final void layoutLevel() {
        resetRound();
        // The first mover starts at tick 20 and each later one 50 ticks after the previous ends;
        // the deadline is 125 ticks after the last. E.g. two runs of 100 ticks: 20–120, 170–270,
        // timer 395.
        this.timer = 20;
        for (int i = 0; i < level.moverCount; i++) {
            if (i != 0) {
                this.timer += 50;
            }
            gapStart[i] = this.timer;
            this.timer = level.movers[i].extend(this.timer);
            gapEnd[i] = this.timer;
        }
        this.timer += 125;
        this.state = 2;
        this.elapsed = 0;
        this.hasTarget = level.hitTarget();
        // levelIndex is zero-based: the bonus follows every third level and every level from 13
        // on, never a special level, and only when a target was hit.
        this.bonusReady = !level.isSpecialLevel() && this.hasTarget && ((level.levelIndex + 1) % 3 == 0 || level.levelIndex + 1 >= 13);
    }

    // switch to the flight state (state 5)
    public final void endRound() {
        this.state = 5;
        this.elapsed = 0;
    }

    public final void finishLevel() {
        this.elapsed = 0;
        this.state = 7;
        // Phase 1 when there are bonuses to award, otherwise phase 4.
        if (level.bonusCount > 0) {
            level.phase = 1;
        } else {
            level.phase = 4;
        }
    }

    // -----------------------------------------------------------------------
    // state 3: fly the shooter along the level name, dropping each letter as it passes,
    // then underline it with the continue text and a burst of particles
    public final void beginLevelName() {
        level.effects.reset();
        GameMIDletZUMA.playSound(25);
        this.elapsed = 0;
        this.state = 3;
        this.segmentCount = 0;
        this.segmentIndex = 0;
        String label = null;

        if (level.isSpecialLevel()) {
            label = StringTable.specialNames[level.bonusIndex];
        } else {
            label = StringTable.levelPrefix + (level.levelIndex + 1);
        }
        int h = font.height;
        int tw = font.textWidth(label);
        // Left edge of the label centred on the board; tw << 9 is half its width in fixed-point.
        int bx = (level.width >> 1) - (tw << 9);
        int offsetY = (h << 10) + level.shooter.labelOffset;
        int by = (level.height >> 2) + offsetY;

        int ox = level.shooter.x;
        int oy = level.shooter.y;
        int delayAccum = 0;
        int startDelay = 20;
        int len = label.length();
        // Each non-space letter queues two moves and the ending three more, so with 20 move rows a
        // label can have at most 8 non-space letters.
        for (int t = 0; t < len; t++) {
            char ch = label.charAt(t);
            int cw = font.charWidth(ch);
            if (ch == ' ') {
                bx += cw << 10;
                continue;
            }
            // First leg to a point halfway to the letter, one line lower, over 40 ticks; only the
            // first letter has the extra 20-tick start delay.
            addSegment(ox, oy, (ox + bx) >> 1, (oy + by + (h << 10)) >> 1, 40, startDelay);
            // delayAccum is the tick at which the shooter arrives at the current letter.
            delayAccum += startDelay + 40;
            startDelay = 0;
            addSegment((ox + bx) >> 1, (oy + by + (h << 10)) >> 1, bx, by, 30, 0);
            delayAccum += 30;

            // the letter appears once the shooter reaches it
            addGlyph(ch, bx + (cw >> 1 << 10), by + (h >> 1 << 10) - offsetY, 0xFFFF00, delayAccum, 0, 0);
            {
                int sparkCount = 0;
                int sparkLimit = 25 / len;
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < cw; col++) {
                        if (sparkCount < sparkLimit && GameCanvas2.random(50) == 0) {
                            sparkCount++;
                            level.effects.add(bx + (col << 10), by - offsetY + (row << 10), 0, delayAccum + GameCanvas2.random(10));
                        }
                    }
                }
            }
            ox = bx;
            oy = by;
            bx += cw << 10;
        }

        String cont = StringTable.continueText;
        int cw = font.textWidth(cont);
        addSegment(ox, oy, (level.width >> 1) - (cw >> 1 << 10), oy + (h << 10), 20, 0);
        // textEnd is the tick at which the shooter reaches the left end of the continue text;
        // drawLabel and updateLevelName time themselves from it.
        textEnd = delayAccum + 20;
        // The shooter then sweeps the text's width in 100 ticks and drops to one line below the
        // centre in 30 more.
        addSegment((level.width >> 1) - (cw >> 1 << 10), oy + (h << 10), (level.width >> 1) + (cw >> 1 << 10), oy + (h << 10), 100, 0);
        addSegment((level.width >> 1) + (cw >> 1 << 10), oy + (h << 10), level.width >> 1, oy + (h << 1 << 10), 30, 0);
        bx = (level.width >> 1) - (cw << 9);
        by = (level.height >> 2) + (h << 10);

        // burst particles along the continue text
        int step = (cw << 10) / 100;
        for (int ci = 0; ci < 100; ci++) {
            // 100 particles are spread evenly across the text width, each starting later the
            // further along it is; the scale term is 256 plus random(5) × 102.4, i.e. 256 to 665.
            level.effects.add(bx + (ci * cw << 10) / 100, by, 0, (GameCanvas2.random(5) << 20) / 10240 + 256, 0, GameCanvas2.random(100) + 10, textEnd + (ci * step >> 10) + GameCanvas2.random(10));
        }
    }

    // switch to the blank bonus screen (state 4)
    public final void beginBonus() {
        resetRound();
        GameMIDletZUMA.playSound(26);
        elapsed = 0;
        state = 4;
        segmentCount = 0;
        segmentIndex = 0;
        level.phase = 2;
    }

    // -----------------------------------------------------------------------
    // Advance the timed shooter moves queued by addSegment() and move the shooter
    public final void advanceSegments(int tick) {
        int t;

        // Once every queued move is done, the shooter is no longer positioned here.
        if (segmentCount == 0 || segmentIndex >= segmentCount) {
            return;
        }
        int[] seg = pathSegments[segmentIndex];
        // Only the current move advances; later moves wait their turn even if their own delay is
        // 0.
        seg[0] += tick;
        if (seg[0] < 0) {
            return; // delay countdown
        }
        int px, py;
        // t is progress as a fraction of 1024; seg[1] is the duration and has to be above zero.
        if ((t = (seg[0] << 10) / seg[1]) >= 1024) {
            px = seg[4];
            py = seg[5];   // move complete : snap shooter to segment end
        } else {
            px = ((1024 - t) * seg[2] >> 10) + (t * seg[4] >> 10);
            py = ((1024 - t) * seg[3] >> 10) + (t * seg[5] >> 10);
        }
        level.shooter.setPosition(px, py);
        // Time past the end is passed on to the next move so long ticks lose none; it is carried
        // at most one move per call.
        if (seg[0] >= seg[1]) { // move complete
            tick = seg[0] - seg[1]; // keep overflow time
            if (++segmentIndex < segmentCount) {
                seg = pathSegments[segmentIndex];
                seg[0] += tick; // carry leftover time into next segment
            }
        }
        level.alpha = 255;
    }

    // Tick all glyph projectiles and release those whose deadline has passed
    public final void advanceProjectiles(int tick) {
        ProjectileList e = projectiles.first;
        while (e != null) {
            int[] d = e.key;
            e = e.prev;

            d[2] += tick;
            // A lifetime of 0 keeps the glyph until clearProjectiles; otherwise it is released
            // that many ticks after it appeared.
            if (d[4] > 0 && d[2] >= d[4]) {
                view.releaseSlot(d); // deadline reached — cull
            }
        }
    }

    // State 1: plays a sound as each mover's run starts or ends; hands over to the level once endTime passes
    public final void updateTitle(int tick) {
        // handleInput sets elapsed just past endTime to skip ahead to this branch.
        if (elapsed > endTime) {
            level.timeUp();
        } else {
            if (level.options[28] == 0) {
                for (int i = 0; i < level.moverCount; i++) {
                    // elapsed - tick < X <= elapsed is true only on the tick that crosses X, so
                    // each sound plays once; at most one sound per tick.
                    if (elapsed - tick < gapStart[i] && elapsed >= gapStart[i]) {
                        GameMIDletZUMA.playSound(4);
                        break;
                    } else if (elapsed - tick < gapEnd[i] && elapsed >= gapEnd[i]) {
                        GameMIDletZUMA.playSound(20);
                        break;
                    }
                }
            }
        }
    }

    // State 6: spark effects around the shooter, advance the movers and announce the bonus once all are filled
    public final void updateSpin(int tick) {
        // Sparks start after 75 ticks and stop 220 ticks before endTime; their number grows by one
        // per 50 ticks, up to 5.
        if (this.elapsed > 75 && (this.endTime == 0 || this.endTime - this.elapsed > 220)) {
            int n = this.elapsed / 50;
            if (n > 5) {
                n = 5;
            }
            for (int i = 0; i < n; i++) {
                int dir = GameCanvas2.random(0x168);
                int mag = GameCanvas2.random(10) + 1;
                int ox = (mag * FixedMath.sin(dir));
                int oy = (mag * FixedMath.cos(dir));
                level.effects.add(level.shooter.x, level.shooter.y, ox, oy, 1, GameCanvas2.random(30) + 20, 0);
            }
        }
        if (this.endTime != 0) {
            // Two moments keyed to endTime: 200 ticks before, a sound; at endTime, either fly the
            // shooter in from off-board to the target over 100 ticks, or finish the level.
            if (this.elapsed - tick < this.endTime - 200 && this.elapsed >= this.endTime - 200) {
                if (level.bonusCount > 0) {
                    GameMIDletZUMA.playSound(23);
                } else {
                    GameMIDletZUMA.playSound(24);
                }
            } else if (this.elapsed - tick < this.endTime && this.elapsed >= this.endTime) {
                if (level.bonusCount > 0) {
                    level.prepareShot(false, true);
                    level.shooter.setPosition(-100 << 10, -100 << 10);
                    this.segmentCount = 0;
                    this.segmentIndex = 0;
                    addSegment(-100 << 10, -100 << 10, level.target[2] << 10, level.target[3] << 10, 100, 0);
                } else {
                    this.finishLevel();
                }
            }
        } else {
            // Until the announcement is scheduled, the movers are advanced each tick; endTime
            // becomes non-zero once all are filled, so this branch then stops running.
            boolean allFilled = true;
            for (int i = 0; i < level.moverCount; i++) {
                level.movers[i].advance(tick);
                if (!level.movers[i].isFilled()) {
                    allFilled = false;
                }
            }
            {
                String label = null;
                if (allFilled && this.elapsed > 150) {
                    // The announcement needs at least 150 ticks in the state and ends 300 ticks
                    // after it is shown.
                    this.endTime = this.elapsed + 300;
                    if (level.bonusCount <= 0) {
                        label = StringTable.noBonusText;
                    } else if (level.bonusCount == 1) {
                        label = StringTable.singleBonusText;
                    } else {
                        label = "" + level.bonusCount + StringTable.bonusSuffix;
                    }
                    this.drawText(label, level.width >> 1, level.height >> 1, 0xFFFFFF, 110, 0, 160);
                    // -100 << 10 puts the shooter 100 pixels off the board's top-left while the
                    // text shows.
                    level.shooter.setPosition(-100 << 10, -100 << 10);
                    GameMIDletZUMA.playSound(7);
                }
            }
        }
    }

    // State 2: play a sound as each mover's run starts, stop sound as it ends; finish the level after the deadline
    public final void updateRun(int tick) {
        // On the deadline the level scores its maximum.
        if (this.elapsed > this.timer) {
            GameMIDletZUMA.playSound(22);
            level.finalScore = level.maxScore;
            this.finishLevel();
        } else {
            // fired limits this to one sound per tick, as the loop keeps going after it is set.
            boolean fired = false;
            for (int i = 0; i < level.moverCount; i++) {
                if (!fired && this.elapsed - tick < this.gapStart[i] && this.elapsed >= this.gapStart[i]) {
                    fired = true;
                    GameMIDletZUMA.playSound(5);
                } else if (!fired && this.elapsed - tick < this.gapEnd[i] && this.elapsed >= this.gapEnd[i]) {
                    fired = true;
                    GameMIDletZUMA.soundManager.stop();
                }
            }
        }
    }

    // State 5: at 100 ticks send the shooter to its target in two moves; go to the bonus screen at 300 ticks
    public final void updateFlight(int tick) {
        // Runs once, on the tick that crosses 100.
        if (this.elapsed - tick < 100 && this.elapsed >= 100) {
            clearProjectiles();
            int sx = level.shooter.x;
            int sy = level.shooter.y;
            int dx = 0, dy = 0;
            if (this.bonusReady) {
                dx = level.width >> 1;
                dy = level.height >> 1;
            } else {
                level.prepareShot(false, false);
                dx = level.target[2] << 10;
                dy = level.target[3] << 10;
            }
            // Waypoint 30 % of the way to the destination, e.g. from 0 towards 1000 it is 300;
            // each leg takes 50 ticks.
            int mx = (7 * sx + 3 * dx) / 10;
            int my = (7 * sy + 3 * dy) / 10;
            level.shooter.setPosition(sx, sy);
            this.segmentCount = 0;
            this.segmentIndex = 0;
            addSegment(sx, sy, mx, my, 50, 0);
            addSegment(mx, my, dx, dy, 50, 0);
        }
        // Only a level with bonusReady leaves this state, at tick 300.
        if (this.bonusReady && this.elapsed - tick < 300 && this.elapsed >= 300) {
            this.beginBonus();
        }
    }

    // State 3: particle burst over the board after the level name, then switch to the flight state
    public final void updateLevelName(int tick) {
        int when = this.textEnd + 50;
        // One burst of 100 particles at random board positions, 50 ticks after textEnd.
        if (this.elapsed - tick < when && this.elapsed >= when) {
            for (int i = 0; i < 100; i++) {
                int rx = GameCanvas2.random(level.offsets[1][0]) << 10;
                int ry = GameCanvas2.random(level.offsets[1][1]) << 10;
                // random(5) × 1024 / 10 + 256, i.e. 256 to 665.
                int rs = (GameCanvas2.random(5) << 10) / 10 + 0x100;
                int rl = GameCanvas2.random(0x64) + 10;
                int rd = GameCanvas2.random(80) + 10;
                level.effects.add(rx, ry, 0, rs, 1, rl, rd);
            }
        }
        int timeout = this.textEnd + 125;
        // Hands over to the flight state 125 ticks after textEnd.
        if (this.elapsed > timeout) {
            view.titleVisible = true;
            this.endRound();
        }
    }

    // State 4: after the last level set phase 3; otherwise prepare the next shot and place the shooter at the target
    public final void updateReturn(int tick) {
        // Runs on every tick in state 4; 13 is the level number from which phase 3 is set instead
        // of preparing a shot.
        if (level.levelIndex + 1 >= 13) {
            level.phase = 3;
        } else {
            level.prepareShot(false, false);
            level.shooter.setPosition(level.target[2] << 10, level.target[3] << 10);
        }
    }

    // State 7: show the level name when a target exists, else prepare another shot or end the round
    public final void updateCheck(int tick) {
        // With a target the level name sequence plays; otherwise another shot if the level allows
        // one, else the flight state.
        if (level.hitTarget()) {
            view.titleVisible = false;
            this.beginLevelName();
        } else if (level.canContinue()) {
            level.prepareShot(false, false);
        } else {
            this.endRound();
        }
    }

    // per-tick update — advance moves and projectiles, then dispatch by state
    public final void update(int tick) {
        // elapsed is advanced before the handlers run, so their elapsed - tick checks see the
        // previous value and fire exactly once.
        this.elapsed += tick;

        level.shooter.update();
        // Moves and projectiles advance in every state, including 0.
        advanceSegments(tick);
        advanceProjectiles(tick);

        switch (this.state) {
            case 3:
                updateLevelName(tick);
                break;
            case 7:
                updateCheck(tick);
                break;
            case 1:
                updateTitle(tick);
                break;
            case 2:
                updateRun(tick);
                break;
            case 5:
                updateFlight(tick);
                break;
            case 6:
                updateSpin(tick);
                break;
            case 4:
                updateReturn(tick);
                break;
            case 0:
            default:
                break;
        }
    }

    // key press: skip the level title, or jump to the end of the bonus announcement
    public final void handleInput(int keys, int eventType, int x, int y) {
        // State 1 jumps past endTime so the next update hands over to the level.
        if ((keys & 0x210) != 0) {
            if (this.state == 1) {
                this.elapsed = this.endTime + 1;
            } else if (this.state == 6 && this.endTime > 0 && level.bonusCount > 0) {
                // State 6 jumps to just before endTime, once the announcement is set and there are
                // bonuses, so the next update acts on endTime; the 200-tick sound is skipped.
                this.elapsed = this.endTime - 1;
            }
        }
    }


}
