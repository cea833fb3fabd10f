/*
 * Runs the sequences between rounds of a level as a timed state machine. Start methods set phase
 * and zero timer; update(delta) then adds the elapsed time, moves the board along queued path
 * segments, ages per-character labels and calls the handler for the current phase, and draw
 * dispatches on the same phase. Handlers fire one-off events when timer crosses a threshold, so
 * each sound or switch happens once per crossing. Phases chain by themselves: round end leads to
 * phase 7, then to the level-number reveal or a pause, then to a transition that starts the next
 * level. Positions are fixed point, 1024 units per pixel.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TransitionScreen 
{
    public GameScreen2 game;
	/**
	 * Queued board path segments, at most 20; rows below segmentCount are in use and step indexes
	 * the one currently advancing.
	 */
	public int [][] pathSegments = new int[20][6];
    public int segmentCount;
    /**
     * Head of the character-label list; each node's values array comes from game's token pool and
     * goes back to it through clearLabels, or when its lifetime runs out.
     */
    public DataNode labels = new DataNode();
    public int step;
    public int spinBase;
    /**
     * Time at which phase 2 ends, built up by startRoundSetup from each launcher's bonus-label
     * schedule.
     */
    public int phaseEnd;
    public static Font font;
    public Level level;
    public int timer;
    /**
     * Time at which the board reaches the left end of the level caption in phase 3; the caption
     * clip and the sparkle bursts are timed from it.
     */
    public int endTime;
    /**
     * End time of phase 1 or 6; in phase 6 it stays 0 until every chain has slid off, and that
     * also gates the spin particles and the board drawing.
     */
    public int phaseLimit;
    public boolean bonusReady;
    public boolean bonusPossible;
    public int phase;
    /**
     * Per-launcher start and end times of the scheduled sequence; handlers play a sound when timer
     * crosses each one. Sized for 14 launchers.
     */
    public int[] roundStarts = new int[14];
    public int[] roundEnds = new int[14];
    /**
     * Clip for the caption: row 0 holds the origin and row 1 the width and height, copied from
     * level.viewport before each use.
     */
    public int[][] clipRect = new int[2][2];

    public TransitionScreen(GameScreen2 g)
    {
        game = g;
        reset();
    }

    /**
     * Returns to phase 0 with no level; level must be assigned again before any start method,
     * since they all dereference it.
     */
    public final void reset()
    {
        phaseEnd = 0;
        phase = 0;
        clearLabels();
        level = null;
    }

    /**
     * Hands every label entry back to game's token pool and then empties the list; the following
     * node is read before each release, so the walk never depends on the released node.
     */
    private void clearLabels()
    {
        int entry[];
        for(DataNode node = labels.firstChild; node != null;)
        {
            entry = node.values;
            node = node.previous;
            game.releaseToken(entry);
        }

        DataNode.reset(labels);
    }

    /**
     * Also drops all path segments and zeroes the timers so a start method can build a fresh
     * schedule; phase 0 draws with drawDefault and its update only moves the board and ages
     * labels.
     */
    public final void clearAll()
    {
        segmentCount = 0;
        clearLabels();
        phaseLimit = 0;
        timer = 0;
        spinBase = 0;
        phase = 0;
    }

    // Slot layout: [0] elapsed time (starts at minus the delay), [1] duration, [2..3] start, [4..5] end
    private void addPathSegment(int x1, int y1, int x2, int y2, int duration, int delay)
    {
        int slot[];
        (slot = pathSegments[segmentCount])[0] = -delay;
        slot[2] = x1;
        slot[3] = y1;
        slot[4] = x2;
        slot[5] = y2;
        slot[1] = duration;
        segmentCount++;
    }

    /**
     * Lays out s centred on x: penX starts half the string width left of x (width << 9 is half a
     * pixel width in fixed point), each character is centred in its own cell, and the pen then
     * moves a full width on. All characters share the same delay and lifetime.
     */
    private void drawText(String s, int x, int y, int color, int delay, int unused, int lifetime)
    {
        int penX = x - (TransitionScreen.font.stringWidth(s) << 9);

        int len = s.length();
        for(int i = 0; i < len; i++)
        {
            char c;
            int width = TransitionScreen.font.charWidth(c = s.charAt(i));
            addLabel(c, penX + (width << 9), y, color, delay, lifetime);
            penX += width << 10;
        }
    }

    /**
     * Takes one label from the token pool and queues it; when the pool is empty the character is
     * silently dropped. x and y give the character's centre and are shifted to its top-left corner
     * to match the TOP|LEFT anchor used in drawLabels. A lifetime of 0 keeps the label until
     * clearLabels.
     */
    private void addLabel(char c, int x, int y, int color, int delay, int lifetime)
    {
        int entry[];
        if((entry = game.acquireToken()) == null)
            return;
        DataNode.insertLast(labels, game.tokenSlots[entry[5]], entry);
        int height = TransitionScreen.font.getHeight();
        int width = TransitionScreen.font.charWidth(c);
        entry[2] = -delay;
        game.labelChars[entry[5]] = c;
        entry[0] = x - (width << 9);
        entry[1] = y - (height << 9);
        entry[3] = color;
        entry[4] = lifetime;
    }

    /**
     * Enters phase 6 with phaseLimit 0, meaning no end time yet; the current board angle becomes
     * the base of the spin drawn by drawCountdown.
     */
    public final void startCountdown()
    {
        clearAll();
        phaseLimit = 0;
        timer = 0;
        phase = 6;
        spinBase = level.shooter.angle;
        level.pendingFlag = 5;
    }

    /**
     * Schedules phase 2: the first launcher starts at 20, each later one 50 after the previous
     * end, and drawBonusLabels returns when its labels finish. With two launchers whose labels
     * take 60 each, starts are 20 and 130, ends 80 and 190, and phaseEnd becomes 315.
     */
    public final void startRoundSetup()
    {
        clearAll();
        phaseEnd = 20;
        for(int i = 0; i < level.launcherCount; i++)
        {
            if(i != 0)
                phaseEnd += 50;
            roundStarts[i] = phaseEnd;
            phaseEnd = level.launchers[i].drawBonusLabels(phaseEnd);
            roundEnds[i] = phaseEnd;
        }

        phaseEnd += 125;
        phase = 2;
        timer = 0;
        bonusReady = level.isLastLevel();
        // bonusPossible also requires chapter + 1 to be a multiple of 3 or at least 13; it later
        // selects between starting the next level and the transition in phase 5.
        bonusPossible = bonusReady && ((level.chapterSeq + 1) % 3 == 0 || level.chapterSeq + 1 >= 13);
    }

    private void startPause()
    {
        phase = 5;
        timer = 0;
    }

    /**
     * Sets up phase 1. When shotParams[28] is 0, each launcher gets a slot that starts at the
     * running limit and ends where fillPathDots reports, with 100 between launchers; otherwise the
     * phase is just 100 long. phaseLimit is at least 300, and the message and level title expire
     * 50 and 0 ticks before phaseLimit - 40.
     */
    public final void showLevelTitle(boolean announce)
    {
        clearLabels();

        int limit = 50;
        if(level.shotParams[28] == 0)
        {
            for(int i = 0; i < level.launcherCount; i++)
            {
                roundStarts[i] = limit;
                // Adding the return value minus limit sets limit to fillPathDots' result.
                limit += level.launchers[i].fillPathDots(0, limit) - limit;
                roundEnds[i] = limit;
                limit += 100;
            }

        } else
        {
            limit = 100;
        }
        if(announce)
            GameMIDletZUMA.playSound(21);
        phaseLimit = limit;
        if(phaseLimit < 300)
            phaseLimit = 300;
        phase = 1;
        timer = 0;

        limit = phaseLimit - 40;

        int fontHeight = TransitionScreen.font.getHeight();
        int messageWidth = TransitionScreen.font.stringWidth(game.message) + 3;
        // viewWidth is in fixed point; stepping back half of the padded width centres the text so
        // that it ends about a pixel and a half from the right edge, with its bottom on the view's
        // bottom and the title one line above.
        int messageStartX = level.viewWidth - (messageWidth << 9);
        int messageStartY = level.viewHeight - (fontHeight << 9);
        drawText(game.message, messageStartX, messageStartY, 0xffffff, 60, 0, limit - 50);
        int titleWidth = TransitionScreen.font.stringWidth(level.title) + 3;
        int levelTitleX = level.viewWidth - (titleWidth << 9);
        drawText(level.title, levelTitleX, messageStartY - (fontHeight << 10), 0xffffff, 20, 0, limit);
    }

    /**
     * Enters phase 7, whose next update hands over to checkBonusState; level.pendingFlag records
     * whether shots remain.
     */
    private void chooseNextScreen()
    {
        timer = 0;
        phase = 7;
        if(level.lives > 0)
            level.pendingFlag = 1;
        else
            level.pendingFlag = 4;
    }

    /**
     * Builds phase 3: the board hops to each non-space character of the level string, and a yellow
     * label for that character appears when the board lands. Each hop is two segments through a
     * midpoint one text line lower, 40 then 30 ticks, and only the first hop waits 20. The board
     * then sweeps under the caption.
     */
    private void showLevelNumber()
    {
        level.overlay.releaseAll();
        GameMIDletZUMA.playSound(25);
        timer = 0;
        phase = 3;
        segmentCount = 0;
        step = 0;
        String s = new StringBuffer().append(StringTable.levelPrefix).append(level.chapterSeq + 1).toString();

        int fontHeight = TransitionScreen.font.getHeight();
        int textWidth = TransitionScreen.font.stringWidth(s);
        int posX = (level.viewWidth >> 1) - (textWidth << 9);
        // The board travels offsetY below where the characters are drawn; addLabel subtracts
        // offsetY back, so the text sits above the board's path.
        int offsetY = (fontHeight << 10) + level.shooter.ballHeight;
        int posY = (level.viewHeight >> 2) + offsetY;
        int oldPosX = level.shooter.posX;
        int oldPosY = level.shooter.posY;
        int delay = 20;
        int totalTime = 0;
        int len = s.length();
        for(int k = 0; k < len; k++)
        {
            char c = s.charAt(k);
            int width = TransitionScreen.font.charWidth(c);
            if(c != ' ')
            {
                addPathSegment(oldPosX, oldPosY, (oldPosX + posX) >> 1, ((oldPosY + posY) + (fontHeight << 10)) >> 1, 40, delay);
                // totalTime accumulates so each label's delay equals the moment the board lands on
                // its character: the first character lands at 20 + 40 + 30 = 90.
                totalTime += delay + 40;
                delay = 0;
                addPathSegment((oldPosX + posX) >> 1, ((oldPosY + posY) + (fontHeight << 10)) >> 1, posX, posY, 30, 0);
                totalTime += 30;
                addLabel(c, posX + ((width >> 1) << 10), posY + ((fontHeight >> 1) << 10) - offsetY, 0xffff00, totalTime, 0);
                int dropCount = 0;
                int dropLimit = 25 / len;
                for(int row = 0; row < fontHeight; row++)
                {
                    for(int col = 0; col < width; col++)
                    {
                        if(dropCount < dropLimit && GameScreen2.random(50) == 0)
                        {
                            dropCount++;
                            level.overlay.addSpriteSimple(posX + (col << 10), posY - offsetY + (row << 10), 0, totalTime + GameScreen2.random(10));
                        }
                    }

                }

                oldPosX = posX;
                oldPosY = posY;
            }
            posX += width << 10;
        }

        String caption = StringTable.levelCaption;
        int captionWidth = TransitionScreen.font.stringWidth(caption);
        // The last three segments go to the caption's left end one line lower (20 ticks), across
        // to its right end (100), then to the centre one more line down (30).
        addPathSegment(oldPosX, oldPosY, (level.viewWidth >> 1) - ((captionWidth >> 1) << 10), oldPosY + (fontHeight << 10), 20, 0);
        endTime = totalTime + 20;
        addPathSegment((level.viewWidth >> 1) - ((captionWidth >> 1) << 10), oldPosY + (fontHeight << 10), (level.viewWidth >> 1) + ((captionWidth >> 1) << 10), oldPosY + (fontHeight << 10), 100, 0);
        addPathSegment((level.viewWidth >> 1) + ((captionWidth >> 1) << 10), oldPosY + (fontHeight << 10), level.viewWidth >> 1, oldPosY + (fontHeight << 1 << 10), 30, 0);
        int captionX = (level.viewWidth >> 1) - (captionWidth << 9);
        int captionY = (level.viewHeight >> 2) + (fontHeight << 10);
        // Sparkle i sits i/100 of the caption width from its left end and starts at endTime plus
        // (i * stepWidth) >> 10, roughly i * captionWidth / 100 ticks, so they light up from left
        // to right.
        int cnt = 100;
        int stepWidth = (captionWidth << 10) / cnt;
        for(int i = 0; i < cnt; i++)
        {
            level.overlay.addSprite(captionX + ((i * captionWidth) << 10) / cnt, captionY, 0, 256 + ((GameScreen2.random(5) << 20) / 10240), 0, 10 + GameScreen2.random(cnt), endTime + ((i * stepWidth) >> 10) + GameScreen2.random(10));
        }

    }

    /**
     * Phase 4 draws a black screen, and its update calls advanceLevel.
     */
    private void startTransition()
    {
        clearAll();
        GameMIDletZUMA.playSound(26);
        timer = 0;
        phase = 4;
        segmentCount = 0;
        step = 0;
        level.pendingFlag = 2;
    }

    /**
     * Only the segment at step advances. ratio is progress in 1024ths: elapsed 10 of 40 gives 256,
     * placing the board three quarters of the way from the end point and one quarter from the
     * start. Time past the end is carried into the next segment so a chain keeps its total length.
     * With no segment left, the board is parked at the level start from levelData[2] and [3].
     */
    private void updatePath(int delta)
    {
        if(segmentCount != 0 && step < segmentCount)
        {
            int slot[];
            (slot = pathSegments[step])[0] = slot[0] + delta;
            if(slot[0] < 0)
                return;
            int ratio;
            int newX;
            int newY;
            if((ratio = ((slot[0] << 10) / slot[1])) < 1024)
            {
                newX = ((1024 - ratio) * slot[2] >> 10) + (ratio * slot[4] >> 10);
                newY = ((1024 - ratio) * slot[3] >> 10) + (ratio * slot[5] >> 10);
            } else
            {
                newX = slot[4];
                newY = slot[5];
            }
            level.shooter.setPosition(newX, newY);
            if(slot[0] >= slot[1])
            {
                int extra = slot[0] - slot[1];
                step++;
                if(step < segmentCount)
                {
                    int next[];
                    (next = pathSegments[step])[0] = next[0] + extra;
                }
            }
            level.hudDirty = 255;
        } else
        {
            level.shooter.setPosition(level.levelData[2] << 10, level.levelData[3] << 10);
        }
    }

    /**
     * Ages every label; labels still negative are in their delay and are not drawn, and one with a
     * positive lifetime is released once its age reaches it.
     */
    private void advanceLabels(int delta)
    {
        for(DataNode node = labels.firstChild; node != null;)
        {
            int entry[] = node.values;
            node = node.previous;
            entry[2] = entry[2] + delta;
            if(entry[4] > 0 && entry[2] >= entry[4])
                game.releaseToken(entry);
        }

    }

    /**
     * Ends phase 1 once timer passes phaseLimit. The test (timer - delta) < t && timer >= t holds
     * on exactly one update, so each scheduled time plays its sound once, and at most one sound
     * plays per update.
     */
    private void updateRoundStart(int delta)
    {
        if(timer > phaseLimit)
        {
            level.startPlay();
            return;
        }
        if(level.shotParams[28] == 0)
        {
            for(int i = 0; i < level.launcherCount; i++)
            {
                if((timer - delta) < roundStarts[i] && timer >= roundStarts[i])
                {
                    GameMIDletZUMA.playSound(4);
                    return;
                }
                if((timer - delta) < roundEnds[i] && timer >= roundEnds[i])
                {
                    GameMIDletZUMA.playSound(20);
                    return;
                }
            }

        }
    }

    /**
     * Runs the countdown in two stages. While phaseLimit is 0 the chains slide; once no launcher
     * has a chain left and timer exceeds 150, phaseLimit is set 300 ahead and the shots text
     * appears. After that, a sound 200 before phaseLimit signals the result, and at phaseLimit the
     * level restarts if shots remain, otherwise chooseNextScreen runs.
     */
    private void updateCountdown(int delta)
    {
        if(timer > 75 && (phaseLimit == 0 || phaseLimit - timer > 220))
        {
            // Emits timer / 50 particles per update, capped at 5 (timer 120 gives 2), radiating
            // from the board at a random angle with a random multiple of its sine and cosine.
            int count = timer / 50;
            if(count > 5)
                count = 5;
            for(int i = 0; i < count; i++)
            {
                int angle = GameScreen2.random(360);
                int rnd = GameScreen2.random(10);
                int sin = MathUtil.sin(angle);
                int cos = MathUtil.cos(angle);
                level.overlay.addSprite(level.shooter.posX, level.shooter.posY, (rnd + 1) * sin, (rnd + 1) * cos, 1, 20 + GameScreen2.random(30), 0);
            }
        }
        if(phaseLimit != 0)
        {
            if((timer - delta) < phaseLimit - 200 && timer >= phaseLimit - 200)
            {
                if(level.lives > 0)
                    GameMIDletZUMA.playSound(23);
                else
                    GameMIDletZUMA.playSound(24);
                return;
            }
            if((timer - delta) < phaseLimit && timer >= phaseLimit)
                if(level.lives > 0)
                {
                    level.startLevel(false, true);
                    // The board is hidden 100 pixels off screen, then a 100-tick segment from that
                    // point (-102400 is -100 << 10) brings it back to the level's start position.
                    level.shooter.setPosition(-100 << 10, -100 << 10);
                    segmentCount = 0;
                    step = 0;
                    addPathSegment(-102400, -102400, level.levelData[2] << 10, level.levelData[3] << 10, 100, 0);
                } else
                {
                    chooseNextScreen();
                }
        } else
        {
            boolean chainsGone = true;
            for(int i = 0; i < level.launcherCount; i++)
            {
                level.launchers[i].slideChain(delta);
                if(!level.launchers[i].noChainLeft())
                    chainsGone = false;
            }

            String s = null;
            if(!chainsGone || timer <= 150)
                return;
            phaseLimit = timer + 300;
            if(level.lives <= 0)
            {
                s = StringTable.noLivesText;
            } else
            if(level.lives == 1)
            {
                s = StringTable.oneLifeText;
            } else
            {
                s = new StringBuffer().append("").append(level.lives).append(StringTable.livesSuffix).toString();
            }
            // Centred on screen, shown after 110 ticks and gone 160 ticks later.
            drawText(s, level.viewWidth >> 1, level.viewHeight >> 1, 0xffffff, 110, 0, 160);
            level.shooter.setPosition(-100 << 10, -100 << 10);
            GameMIDletZUMA.playSound(7);
        }
    }

    /**
     * Phase 2 ends after phaseEnd: displayScore catches up with score and chooseNextScreen takes
     * over. Until then, each launcher's scheduled start and end trigger one sound on crossing.
     */
    private void updateRoundEnd(int delta)
    {
        if(timer > phaseEnd)
        {
            GameMIDletZUMA.playSound(22);
            level.displayScore = level.score;
            chooseNextScreen();
            return;
        }
        for(int i = 0; i < level.launcherCount; i++)
        {
            if((timer - delta) < roundStarts[i] && timer >= roundStarts[i])
            {
                GameMIDletZUMA.playSound(5);
                return;
            }
            if((timer - delta) < roundEnds[i] && timer >= roundEnds[i])
            {
                GameMIDletZUMA.soundManager.stopMusic();
                return;
            }
        }

    }

    /**
     * At 100 the labels are cleared and, without a bonus, the next level starts; the board
     * position is saved and restored around that, and the path is emptied. With a bonus, the
     * transition starts at 300.
     */
    private void updatePause(int delta)
    {
        if((timer - delta) < 100 && timer >= 100)
        {
            clearLabels();
            int oldPosX = level.shooter.posX;
            int oldPosY = level.shooter.posY;
            if(!bonusPossible)
                level.startLevel(false, false);
            level.shooter.setPosition(oldPosX, oldPosY);
            segmentCount = 0;
            step = 0;
        }
        if(bonusPossible && (timer - delta) < 300 && timer >= 300)
            startTransition();
    }

    /**
     * At endTime + 50, scatters 100 sprites at random points within the viewport size; after
     * endTime + 425 the overlay is shown and phase 5 begins.
     */
    private void updateLevelNumber(int delta)
    {
        int revealTime = endTime + 50;
        if((timer - delta) < revealTime && timer >= revealTime)
            for(int j = 0; j < 100; j++)
            {
                level.overlay.addSprite(GameScreen2.random(level.viewport[1][0]) << 10, GameScreen2.random(level.viewport[1][1]) << 10, 0, 
                        256 + ((GameScreen2.random(5) << 10) / 10), 1, 10 + GameScreen2.random(100), GameScreen2.random(80) + 10);
            }

        int revealEnd = endTime + 125;
        revealEnd += 300;
        if(timer > revealEnd)
        {
            game.showingOverlay = true;
            startPause();
        }
    }

    /**
     * When chapter + 1 reaches 13, control passes out through level.pendingFlag 3; otherwise the
     * next level starts and the board is placed at its start point.
     */
    private void advanceLevel()
    {
        if(level.chapterSeq + 1 >= 13)
        {
            level.pendingFlag = 3;
            return;
        } else
        {
            level.startLevel(false, false);
            level.shooter.setPosition(level.levelData[2] << 10, level.levelData[3] << 10);
            return;
        }
    }

    /**
     * Decides what follows phase 7: the level-number reveal when level.isLastLevel() holds,
     * otherwise the pause.
     */
    private void checkBonusState()
    {
        if(level.isLastLevel())
        {
            game.showingOverlay = false;
            showLevelNumber();
        } else
        {
            startPause();
        }
    }

    /**
     * Time and shared motion come first, so every phase handler sees the updated timer, board
     * position and label ages; shooter.updatePositions runs before the path moves the board.
     */
    public final void update(int delta)
    {
        timer += delta;
        level.shooter.updatePositions();
        updatePath(delta);
        advanceLabels(delta);
        switch(phase)
        {
        case 1: // '\001'
            updateRoundStart(delta);
            break;

        case 6: // '\006'
            updateCountdown(delta);
            break;

        case 2: // '\002'
            updateRoundEnd(delta);
            break;

        case 5: // '\005'
            updatePause(delta);
            break;

        case 3: // '\003'
            updateLevelNumber(delta);
            break;

        case 4: // '\004'
            advanceLevel();
            break;

        case 7: // '\007'
            checkBonusState();
            break;

        default:
            return;
        }
    }

    /**
     * Positions convert from fixed point to pixels and are offset by the viewport origin; the
     * character comes from game.labelChars at the entry's slot index.
     */
    private void drawLabels(Graphics g)
    {
        for(DataNode node = labels.firstChild; node != null;)
        {
            int entry[] = node.values;
            node = node.previous;
            if(entry[2] < 0)
                continue;
            int drawX = (entry[0] >> 10) + level.viewport[0][0];
            int drawY = (entry[1] >> 10) + level.viewport[0][1];
            g.setColor(entry[3]);
            g.drawString(String.valueOf(game.labelChars[entry[5]]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawPath(Graphics g)
    {
        level.shooter.paint(g, level.viewport, false);
    }

    /**
     * Phase 5. For a bonus before chapter 13, the background and launcher icons disappear from
     * timer 100; the caption shows until 100 when bonusReady holds.
     */
    private void drawPlayField(Graphics g)
    {
        if(!bonusPossible || level.chapterSeq + 1 >= 13 || timer < 100)
        {
            level.drawBackground(g);
            level.drawLauncherIcons(g);
        }
        if(bonusReady && timer < 100)
            drawTitleText(g);
        drawLabels(g);
        level.overlay.paintLayer(g, 0);
        drawPath(g);
        level.overlay.paintLayer(g, 1);
    }

    /**
     * Draws the level caption in yellow about a quarter of the way down, clipped to the viewport.
     * In phase 3 it shows only from endTime to endTime + 450, and during the first 100 ticks the
     * clip width follows the board's x, so the caption is revealed as the board sweeps across. The
     * caller's clip is restored afterwards.
     */
    private void drawTitleText(Graphics g)
    {
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 2; j++)
                clipRect[i][j] = level.viewport[i][j];

        }

        if(phase == 3)
        {
            if(timer < endTime || timer > endTime + 150 + 300)
                return;
            if(timer - endTime < 100)
            {
                clipRect[1][0] = level.shooter.posX >> 10;
            }
        }
        String s = StringTable.levelCaption;

        int h = TransitionScreen.font.getHeight();
        int w = TransitionScreen.font.stringWidth(s);
        // viewWidth >> 11 is half the view width in pixels, and viewHeight >> 12 a quarter of the
        // height.
        int x = (level.viewWidth >> 11) - (w >> 1) + level.viewport[0][0];
        int y = (level.viewHeight >> 12) + h + level.viewport[0][1];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(clipRect[0][0], clipRect[0][1], clipRect[1][0], clipRect[1][1]);
        g.setColor(0xffff00);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawLevelNumber(Graphics g)
    {
        level.drawBackground(g);
        level.drawLauncherIcons(g);
        drawTitleText(g);
        drawLabels(g);
        level.overlay.paintLayer(g, 0);
        drawPath(g);
        level.overlay.paintLayer(g, 1);
    }

    /**
     * Phase 6. Launchers are skipped while GameCanvas.paused is set. The board's angle is spinBase
     * plus timer squared, so it turns ever faster, and the board vanishes once 200 or fewer ticks
     * remain before phaseLimit.
     */
    private void drawCountdown(Graphics g)
    {
        level.drawBackground(g);
        level.drawLauncherIcons(g);
        if(!GameCanvas.paused)
        {
            for(int i = 0; i < level.launcherCount; i++)
                level.launchers[i].draw(g);

        }
        level.drawBalls(g);
        if(phaseLimit == 0 || phaseLimit - timer > 200)
        {
            level.shooter.setAngle((spinBase + timer * timer) % 360);
            level.shooter.paint(g, level.viewport, false);
        }
        level.overlay.paintLayer(g, 1);
        drawLabels(g);
    }

    private void drawRoundStart(Graphics g)
    {
        level.drawBackground(g);
        level.drawLauncherIcons(g);
        for(int i = 0; i < 2; i++)
            level.overlay.paintLayer(g, i);

        level.shooter.paint(g, level.viewport, false);
        drawLabels(g);
    }

    private void drawDefault(Graphics g)
    {
        level.drawBackground(g);
        level.drawLauncherIcons(g);
        drawLabels(g);
        level.overlay.paintLayer(g, 0);
        drawPath(g);
        level.overlay.paintLayer(g, 1);
    }

    /**
     * Phase 4 is a plain black screen; phases 0, 2 and 7 use drawDefault.
     */
    public final void draw(Graphics g)
    {
        switch(phase)
        {
        case 5: // '\005'
            drawPlayField(g);
            break;

        case 3: // '\003'
            drawLevelNumber(g);
            break;

        case 6: // '\006'
            drawCountdown(g);
            break;

        case 4: // '\004'
        {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
        break;

        case 1: // '\001'
            drawRoundStart(g);
            break;

        default:
            drawDefault(g);
            break;
        }
    }

    /**
     * A key in the 0x210 mask skips ahead. In phase 1, timer jumps past phaseLimit so the next
     * update ends the phase. In phase 6, once the shots text is up and shots remain, timer lands
     * one tick before phaseLimit, so the next update crosses it and restarts the level.
     */
    public final void handleInput(int keyState)
    {
        if((keyState & 0x210) != 0)
            if(phase == 1)
                timer = phaseLimit + 1;
            else
            if(phase == 6 && phaseLimit > 0 && level.lives > 0)
                timer = phaseLimit - 1;
    }
}
