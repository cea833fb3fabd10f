/*
 * Moves a node either freely by a per-step velocity or in a straight line from a saved start point
 * to an end point while it follows a target NodeKey. It keeps itself linked into whichever target
 * it currently follows. attach and tryAttach unlink from the old target, save the current position
 * as the new start, reset progress and relink. step then interpolates toward whatever endX/endY
 * setEnd last stored. The mover also carries up to four slot entries keyed by target id and
 * fourteen general integer values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Mover extends NodeKey {
    /**
     * Per-step velocity that step adds to curX/curY while the mover has no target.
     */
    public int x, y;
    public NodeKey target;
    public boolean snapped, looping;
    public int startX, startY, endX, endY;
    public int progress; // 0..1024 interpolation progress
    public int speed;
    public int[][] slots = new int[4][3]; // slot entries: [0]=target id, [1]=color, [2]=junction id
    public int slotCount;

    private int[] values = new int[14];
    public Mover() {
        init(this);
    }

    public static final void init(Mover mover) {
        NodeKey.initNode(mover);
        mover.x = 0;
        mover.y = 0;
        // Unlinks from the previous target; it must run before target is set to null, or the old
        // target keeps this node linked.
        linkTo(mover, null);
        mover.target = null;
        mover.progress = 0;
        mover.speed = 51;
        mover.slotCount = 0;
        for (int i = 0; i < 14; i++) {
            mover.values[i] = 0;
        }
    }

    public static final void setPosition(Mover mover, int x, int y) {
        mover.x = x;
        mover.y = y;
    }

    public static final void setValue(Mover mover, int slot, int value) {
        mover.values[slot] = value;
    }

    public static final int getValue(Mover mover, int slot) {
        return mover.values[slot];
    }

    // register a slot unless one with the same target id exists
    public static final boolean addSlot(Mover mover, int color, int junctionId, int targetId) {
        // A duplicate target id returns false and changes nothing; otherwise the entry is appended
        // at slotCount.
        for (int i = 0; i < mover.slotCount; i++) {
            if (mover.slots[i][0] == targetId) {
                return false;
            }
        }
        int[] slot = mover.slots[mover.slotCount++];
        slot[0] = targetId;
        slot[1] = color;
        slot[2] = junctionId;
        return true;
    }

    // clear every slot whose target id matches
    public static final void removeSlot(Mover mover, int targetId) {
        // Cleared entries keep their place, so slotCount does not shrink and later scans still
        // visit them with target id -1 and junction 0.
        for (int i = 0; i < mover.slotCount; i++) {
            if (mover.slots[i][0] == targetId) {
                mover.slots[i][0] = -1;
                mover.slots[i][1] = -1;
                mover.slots[i][2] = 0;
            }
        }
    }

    // smallest junction value among the slots
    public static final int minSlotValue(Mover mover) {
        int best = 0;
        for (int i = 0; i < mover.slotCount; i++) {
            // 0 means no value yet, so a zero junction lets the next entry replace it: junctions
            // 5, 0, 3 give 5, then 0, then 3. With no slots the result is 0.
            if (best == 0 || mover.slots[i][2] < best) {
                best = mover.slots[i][2];
            }
        }
        return best;
    }

    public static final void attach(Mover mover, NodeKey track, boolean loopFlag) {
        // Same unlink, switch, save-start and relink sequence as tryAttach, but snapped is cleared
        // so tryAttach can hop once more.
        linkTo(mover, null);
        mover.snapped = false;
        mover.target = track;
        mover.startX = mover.curX;
        mover.startY = mover.curY;
        mover.progress = 0;
        mover.looping = loopFlag;
        linkTo(mover, mover);
    }

    public static final NodeKey takeTarget(Mover mover) {
        NodeKey dest;
        if (mover.target == null) {
            return null;
        }
        // A looping mover resolves its destination through loopTarget; the result is returned only
        // if it accepts this mover, and no field changes.
        dest = mover.looping ? NodeKey.loopTarget(mover.target, false) : mover.target;
        if (dest == null || !NodeKey.accepts(dest, mover, 0)) {
            return null;
        }
        return dest;
    }

    // Once only: move on to the next target if it accepts this mover and is not blocked
    public static final void tryAttach(Mover mover) {
        if (mover.snapped || mover.target == null) {
            return;
        }
        NodeKey dest = NodeKey.nextTarget(mover.target, false);
        if (dest == null) {
            return;
        }
        if (!NodeKey.accepts(dest, mover, 0)) {
            return;
        }
        if (dest.blocked != 0) {
            return;
        }

        // snapped makes this hop happen at most once, until attach clears it again.
        mover.snapped = true;
        linkTo(mover, null);
        mover.target = dest;
        mover.looping = true;
        mover.startX = mover.curX;
        mover.startY = mover.curY;
        mover.progress = 0;
        linkTo(mover, mover);
    }

    public static final void linkTo(Mover mover, Mover node) {
        // Passing the mover links it into its target, passing null unlinks it; with no target
        // nothing happens.
        if (mover.target != null) {
            NodeKey.link(mover.target, node);
        }
    }

    public static final void saveStart(Mover mover) {
        mover.startX = mover.curX;
        mover.startY = mover.curY;
    }

    public static final void setEnd(Mover mover, int tX, int tY) {
        mover.endX = tX;
        mover.endY = tY;
    }

    // without a target move by (x, y); otherwise interpolate from start to end unless blocked
    public static final void step(Mover mover) {
        if (mover.target == null) {
            mover.curX += mover.x;
            mover.curY += mover.y;
            return;
        }
        if (mover.blocked != 0) {
            return;
        }

        mover.progress += mover.speed;
        // With the default speed of 51, progress is 1020 after 20 steps and is clamped to 1024 on
        // the 21st.
        if (mover.progress > 1024) {
            mover.progress = 1024;
        }
        int t = mover.progress;
        // For example, start 0, end 2048 and progress 512 give 0 + (512 * 2048 >> 10) = 1024.
        mover.curX = mover.startX + (t * (mover.endX - mover.startX) >> 10);
        mover.curY = mover.startY + (t * (mover.endY - mover.startY) >> 10);
    }

    // Snap the mover to its end position (progress=1024)
    public static final void finish(Mover mover) {
        mover.progress = 1024;
        // step adds speed, but the clamp keeps progress at 1024, so the mover lands exactly on
        // endX/endY; with no target it only moves by its velocity, and while blocked it stays put.
        step(mover);
    }

    // draws the mover with its hidden flag temporarily cleared
    public static final void render(Graphics g, Mover mover, int[][] off) {
        int savedHide = mover.hidden;
        mover.hidden = 0;
        NodeKey.paint(g, mover, off);
        // Restoring the flag leaves hidden as it was before drawing.
        mover.hidden = savedHide;
    }
}
