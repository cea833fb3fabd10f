/*
 * Drives a ball launcher that turns to an angle, holds a current ball and a next ball, and fires
 * the current one. Coordinates are fixed point shifted left by 10, and sine and cosine come from
 * MathUtil through a four-angle cache. state and progress (0 to 1024) sequence the work: fire
 * enters state 1, update advances progress, and collectBall hands back the flying ball once
 * progress reaches 1024. loadNextBall uses state 2 to slide a new ball into place. Most changes of
 * angle, position or state end in updatePositions, which recomputes the points that paint draws.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shooter {
    public GameScreen2 game;
    public Image marker;
    public Image[] ballImages;
    /**
     * Frame 0 to 15 of game.bubbleImages, derived from angle in updatePositions.
     */
    public int angleIndex;
    /**
     * Aim in degrees; fire takes cos and sin of angle minus 90, while the marker is rotated by
     * angle itself.
     */
    public int angle;
    public int posX;
    public int posY;
    public int aimX;
    public int aimY;
    public int backX;
    public int backY;
    public int markerX;
    public int markerY;
    /**
     * Rest position, set by setPosition; the recoil in update always ends back here.
     */
    public int homeX;
    public int homeY;
    public int retreatX;
    public int retreatY;
    /**
     * Recoil countdown, set to 25 by fire when withCooldown is true.
     */
    public int moveTimer;
    public int ballWidth;
    public int ballHeight;
    public Bubble currentBall;
    public Bubble nextBall;
    /**
     * 0 ready, 1 current ball fired, 2 newly loaded ball still sliding in; progress runs from 0 to
     * 1024 within states 1 and 2.
     */
    public int state;
    public int progress;
    public int cooldown;
    /**
     * Scaled by the cos and sin of the aim (each at most 1024) and shifted down by 10 to give the
     * ball velocity.
     */
    public int speed;
    /**
     * Next cache slot to overwrite, cycling 0 to 3.
     */
    public int cacheCursor = 0;
    public int[] cachedKeys = new int[4];
    // The keys start at angle 0, so the values start as its sine (0) and cosine (1024).
    public int[] cachedValues = { 0, 0, 0, 0, 1024, 1024, 1024, 1024 };
    public int[] tmpPoint = new int[2];

    public Shooter(GameScreen2 host) {
        game = host;
        reset();
        // Blank 4x4 image, drawn centred on the marker point.
        marker = Image.createImage(4, 4);
        ballImages = createBallImages();
    }

    // Caches sine and cosine of the last four angles: sine in slots 0-3, cosine in slots 4-7
    public final int getTrig(boolean sine, int angle) {
        int i;
        // Linear search; a miss leaves i at 4.
        for (i = 0; i < 4 && angle != cachedKeys[i]; i++);
        if (i == 4) {
            i = cacheCursor;
            cachedKeys[cacheCursor] = angle;
            cachedValues[cacheCursor] = MathUtil.sin(angle);
            cachedValues[cacheCursor + 4] = MathUtil.cos(angle);
            // Round-robin replacement, so a fifth distinct angle evicts the entry inserted longest
            // ago.
            cacheCursor = cacheCursor == 3 ? 0 : cacheCursor + 1;
        }
        return cachedValues[i + (sine ? 0 : 4)];
    }

    // Rotates a fixed-point (<< 10) point around (cx, cy)
    public final void rotatePoint(int[] point, int cx, int cy, int angle) {
        int dx = point[0] - cx;
        int dy = point[1] - cy;
        int c = getTrig(false, angle);
        int s = getTrig(true, angle);
        
        // Example: angle 90, with cos 0 and sine 1024, maps offset (0, 10 px) to (10 px, 0).
        point[0] = cx + ((dx * c) >> 10) + ((dy * s) >> 10);
        point[1] = cy + ((dy * c) >> 10) - ((dx * s) >> 10);
    }

    public final void reset() {
        posX = 0; posY = 0; aimX = 0; backY = 0; backX = 0; backY = 0; markerX = 0;
        markerY = 0;
        // Ball size in fixed point, from game image slot 1; it offsets the fired ball and the
        // shooter frame.
        ballWidth = game.imageWidths[1] << 10; ballHeight = game.imageHeights[1] << 10;
        angleIndex = 0; angle = 0; moveTimer = 0; cooldown = 0; speed = 0; state = 0;
        clearBalls();
    }

    public final void setPosition(int x, int y) {
        posX = x; posY = y; homeX = posX; homeY = posY; updatePositions();
    }

    public final void setCurrentColor(int color) {
        if (currentBall != null) {
            currentBall.colorRow = color;
        }
    }

    public final void setNextColor(int color) {
        if (nextBall != null) {
            nextBall.colorRow = color;
        }
    }

    public final void loadNextBall(int color, boolean atPlayer, byte arrangement) {
        Bubble newBall;
        // With no free Bubble from the game, nothing changes.
        if ((newBall = game.acquireEffect()) == null) {
            return;
        } else {
            newBall.colorRow = color; 
            Frog.queueAnim(newBall, arrangement, false); 
            // Releases the old current ball to the game and moves next into current; the new ball
            // then becomes next.
            promoteNextBall(); 
            nextBall = newBall;
            state = 2; 
            progress = 0;
            // A ball not loaded at the player is ready at once, with progress 1024 and state 0.
            if (!atPlayer) { progress = 1024; state = 0; }
            updatePositions();
        }
    }

    public final void swapBalls(boolean playSfx) {
        // Swapping needs state 0 and both slots filled, and happens only when the colours differ,
        // so equal colours play no sound.
        if (state != 0) {
            return;
        }
        if (currentBall == null || nextBall == null) {
            return;
        }
        if (currentBall.colorRow != nextBall.colorRow) {
            if (playSfx) {
                GameMIDletZUMA.playSound(38);
            }
            Bubble tmp = currentBall; currentBall = nextBall; nextBall = tmp; updatePositions();
        }
    }

    public final void clearBalls() {
        // With next already discarded, promoting releases current and leaves both slots null.
        state = 0; discardNextBall(); promoteNextBall();
    }

    public final void startCooldown(boolean forFire) {
        // Always 25, whatever forFire is.
        cooldown = 25;
    }

    public final void promoteNextBall() {
        if (currentBall != null) {
            game.releaseEffect(currentBall);
        }
        currentBall = nextBall;
        nextBall = null;
    }

    public final void discardNextBall() {
        if (nextBall != null) {
            game.releaseEffect(nextBall);
            nextBall = null;
        }
    }

    public final boolean hasEmptySlot() {
        return nextBall == null || currentBall == null;
    }

    public final void setAngle(int deg) {
        angle = deg;
        updatePositions();
    }

    public final boolean fire(boolean withCooldown) {
        if (state != 0) {
            return false;
        }
        if (currentBall == null) {
            return false;
        }
        // Returns false unless ready with a current ball. The velocity uses c = cos and s = minus
        // sin of angle minus 90, each times speed shifted down by 10, and the ball is pulled back
        // half its size along that line.
        progress = 0;
        state = 1;
        posX = homeX;
        posY = homeY;
        
        Bubble b = currentBall;
        int deg = angle - 90;
        int c = MathUtil.cos(deg);
        int s = -MathUtil.sin(deg);
        Bubble.setVelocity(b, (speed * c) >> 10, (speed * s) >> 10);
        
        b.x -= ((ballWidth >> 1) * c) >> 10;
        b.y -= ((ballHeight >> 1) * s) >> 10;
        
        // Handle recoil animation
        homeX = posX;
        homeY = posY;
        // Retreat lies 2.5 px (2560) opposite the firing direction.
        retreatX = posX - ((2560 * c) >> 10);
        retreatY = posY - ((2560 * s) >> 10);
        
        if (withCooldown) {
            // The recoil runs only with withCooldown, while the cooldown below is set either way.
            moveTimer = 25;
        }
        
        startCooldown(false);
        updatePositions();
        return true;
    }

    public final Bubble collectBall() {
        // The caller takes the fired ball; the shooter is ready again with current empty.
        if (state == 1 && progress >= 1024) {
            Bubble b = currentBall;
            currentBall = null;
            state = 0;
            return b;
        } else {
            return null;
        }
    }

    // Picks one of the 16 shooter frames and places the balls, aim point and marker around the shooter
    public final void updatePositions() {
        // Frame is about floor((angle - 101.25) / 22.5) + 1, modulo 16. Example: angle 90 gives
        // -0.5, floored by the shift to -1, so frame 0; that frame covers about 78.75 to 101.25
        // degrees, and rotation snaps to 90 + 22.5 times the frame, truncated.
        int localAngle = (angle - 90) << 10; localAngle -= 11520; localAngle <<= 10; localAngle /= 23040; localAngle >>= 10; angleIndex = (localAngle + 17) % 16; if (angleIndex < 0) { angleIndex += 16; } if (angleIndex >= 16) { angleIndex -= 16; } int rotation = 90 + ((angleIndex * 360) / 16);
        // Offsets before rotation are hidden 8 px behind, in 10 px ahead and out 5 px ahead.
        // Loading slides from hidden to in as progress goes 0 to 1024. Firing moves from in to out
        // by progress 614; past that the method returns here, leaving the later points unchanged
        // while the ball flies.
        if (currentBall != null) { int hidden = (posY) - (8 << 10); int out = (posY) + (5 << 10); int in = (posY) + (10 << 10); int y; if (state == 0) { y = in; } else if (state == 2) { y = hidden + (((in - hidden) * progress) >> 10); } else { if (progress > 614) { return; } y = in + ((out - in) * progress) / 614; } tmpPoint[0] = posX; tmpPoint[1] = y; rotatePoint(tmpPoint, posX, posY, rotation); currentBall.x = tmpPoint[0]; currentBall.y = tmpPoint[1]; }
        if (nextBall != null) { tmpPoint[0] = posX; tmpPoint[1] = (posY) - (8 << 10); rotatePoint(tmpPoint, posX, posY, rotation); nextBall.x = tmpPoint[0]; nextBall.y = tmpPoint[1]; }
        aimX = (posX); aimY = (posY) + (10 << 10); tmpPoint[0] = aimX; tmpPoint[1] = aimY; rotatePoint(tmpPoint, posX, posY, rotation); aimX = tmpPoint[0]; aimY = tmpPoint[1];
        backX = (posX); backY = (posY) - (8 << 10); tmpPoint[0] = backX; tmpPoint[1] = backY; rotatePoint(tmpPoint, posX, posY, rotation); backX = tmpPoint[0]; backY = tmpPoint[1];
        // The marker sits 40 px out and turns by the exact angle, not the snapped frame rotation.
        markerX = posX; markerY = (posY) + (40 << 10); tmpPoint[0] = markerX; tmpPoint[1] = markerY; rotatePoint(tmpPoint, posX, posY, angle); markerX = tmpPoint[0]; markerY = tmpPoint[1];
    }

    /**
     * Recoil holds still from 25 to 20, moves from home to retreat between 20 and 15, returns
     * linearly toward home until 0, then snaps home.
     */
    public final void update(int delta) { if (moveTimer > 0) { moveTimer -= delta; if (moveTimer <= 20) { if (moveTimer <= 0) { posX = homeX; posY = homeY; } else if (moveTimer < 15) { posX = homeX + ((retreatX - homeX) * moveTimer) / 15; posY = homeY + ((retreatY - homeY) * moveTimer) / 15; } else { int back = moveTimer - 15; posX = retreatX + ((homeX - retreatX) * back) / 5; posY = retreatY + ((homeY - retreatY) * back) / 5; } } }
        // Firing adds 153 progress per delta unit and other states add 71, so delta 4 gives 612,
        // still short of 614. Bubble.stepMotion is called on every update while a fired ball is
        // past 614. Progress stops at 1024, where a loading ball (state 2) becomes ready.
        if (cooldown > 0) { cooldown -= delta; } if (state == 1) { progress += 15300 * delta / 100; if (progress > 614) { Bubble.stepMotion(currentBall); } } else { progress += 7100 * delta / 100; } if (progress > 1024) { progress = 1024; if (state == 2) { state = 0; } } updatePositions(); }

    /**
     * The resting current ball draws under the shooter frame and a fired one over it. The frame's
     * top-left is pos minus half the ball size, and the 4x4 marker is centred by subtracting 2.
     */
    public final void paint(Graphics g, int[][] viewport, boolean drawMarker) { paintNextBall(g, viewport); if (state != 1) { if (currentBall != null) { Bubble.drawChild(g, currentBall, viewport); } } g.drawImage(game.bubbleImages[angleIndex], ((posX - (ballWidth >> 1)) >> 10) + viewport[0][0], ((posY - (ballHeight >> 1)) >> 10) + viewport[0][1], Graphics.TOP | Graphics.LEFT); if (state == 1) { if (currentBall != null) { Bubble.drawChild(g, currentBall, viewport); } } if (!drawMarker) { return; } int mx = (markerX >> 10) + viewport[0][0] - 2; int my = (markerY >> 10) + viewport[0][1] - 2; g.drawImage(marker, mx, my, Graphics.TOP | Graphics.LEFT); }

    private void paintNextBall(Graphics g, int[][] viewport) {
        // The colour indexes ballImages, so it must lie within GameScreen2.ballColors.
        if (nextBall == null) { return; } int color = nextBall.colorRow; int localX = (nextBall.x) >> 10; int localY = (nextBall.y) >> 10; int screenX = localX + viewport[0][0]; int screenY = localY + viewport[0][1]; g.drawImage(this.ballImages[color], screenX, screenY, Graphics.VCENTER | Graphics.HCENTER); }

    private Image[] createBallImages() {
        // Each colour gets a solid 13 by 13 square, indexed like GameScreen2.ballColors.
        Image[] images = new Image[GameScreen2.ballColors.length]; for (int i = 0; i < images.length; ++i) { Image image = Image.createImage(13, 13); Graphics graphics = image.getGraphics(); graphics.setColor(GameScreen2.ballColors[i]); graphics.fillRect(0, 0, 13, 13); images[i] = image; } return images;
    }
}
