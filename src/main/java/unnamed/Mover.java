package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Moves toward a target node by fixed-point interpolation, or by its x/y step each call when it
 * has no target.
 */
public class Mover extends NodeKey {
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

    public static final void init(Mover lift) {
        NodeKey.initNode(lift);
        lift.x = 0;
        lift.y = 0;
        // Runs while target is still set, since linkTo does nothing once target is null.
        linkTo(lift, null);
        lift.target = null;
        lift.progress = 0;
        // With progress capped at 1024, speed 51 reaches the end on the 21st step (51 × 20 =
        // 1020).
        lift.speed = 51;
        lift.slotCount = 0;
        for (int i = 0; i < 14; i++) {
            lift.values[i] = 0;
        }
    }

    public static final void setPosition(Mover lift, int x, int y) {
        lift.x = x;
        lift.y = y;
    }

    public static final void setValue(Mover lift, int slot, int value) {
        lift.values[slot] = value;
    }

    public static final int getValue(Mover lift, int slot) {
        return lift.values[slot];
    }

    // register a slot unless one with the same target id exists
    public static final boolean addSlot(Mover lift, int color, int junctionId, int targetSId) {
        // A target id that is already present is rejected and false is returned.
        for (int i = 0; i < lift.slotCount; i++) {
            if (lift.slots[i][0] == targetSId) {
                return false;
            }
        }
        // There are four slot rows, so adding a fifth distinct target id throws
        // ArrayIndexOutOfBoundsException.
        int[] slot = lift.slots[lift.slotCount++];
        slot[0] = targetSId;
        slot[1] = color;
        slot[2] = junctionId;
        return true;
    }

    // clear every slot whose target id matches
    public static final void removeSlot(Mover lift, int junctionId) {
        // Cleared slots keep their row and slotCount never drops, so they still count against the
        // four.
        for (int i = 0; i < lift.slotCount; i++) {
            if (lift.slots[i][0] == junctionId) {
                lift.slots[i][0] = -1;
                lift.slots[i][1] = -1;
                lift.slots[i][2] = 0;
            }
        }
    }

    // smallest junction value among the slots
    public static final int minSlotValue(Mover lift) {
        // Returns 0 when there are no slots.
        int best = 0;
        for (int i = 0; i < lift.slotCount; i++) {
            if (best == 0 || lift.slots[i][2] < best) {
                best = lift.slots[i][2];
            }
        }
        return best;
    }

    public static final void attach(Mover lift, NodeKey track, boolean loopFlag) {
        // Unlinks from the old target before target is replaced; the mover is then linked to the
        // new one, starting from its current position.
        linkTo(lift, null);
        lift.snapped = false;
        lift.target = track;
        lift.startX = lift.curX;
        lift.startY = lift.curY;
        lift.progress = 0;
        lift.looping = loopFlag;
        linkTo(lift, lift);
    }

    public static final NodeKey takeTarget(Mover lift) {
        NodeKey dest;
        if (lift.target == null) {
            return null;
        }
        dest = lift.looping ? NodeKey.loopTarget(lift.target, false) : lift.target;
        if (dest == null || !NodeKey.accepts(dest, lift, 0)) {
            return null;
        }
        return dest;
    }

    // Once only: move on to the next target if it accepts this mover and is not blocked
    public static final void tryAttach(Mover lift) {
        // snapped lets a mover make this hop only once.
        if (lift.snapped || lift.target == null) {
            return;
        }
        NodeKey dest = NodeKey.nextTarget(lift.target, false);
        if (dest == null) {
            return;
        }
        if (!NodeKey.accepts(dest, lift, 0)) {
            return;
        }
        if (dest.blocked != 0) {
            return;
        }

        lift.snapped = true;
        linkTo(lift, null);
        lift.target = dest;
        // After the hop, takeTarget resolves the target through loopTarget.
        lift.looping = true;
        lift.startX = lift.curX;
        lift.startY = lift.curY;
        lift.progress = 0;
        linkTo(lift, lift);
    }

    public static final void linkTo(Mover lift, Mover node) {
        if (lift.target != null) {
            NodeKey.link(lift.target, node);
        }
    }

    public static final void saveStart(Mover lift) {
        lift.startX = lift.curX;
        lift.startY = lift.curY;
    }

    public static final void setEnd(Mover lift, int tX, int tY) {
        lift.endX = tX;
        lift.endY = tY;
    }

    // without a target move by (x, y); otherwise interpolate from start to end unless blocked
    public static final void step(Mover lift) {
        // Without a target, x and y act as a per-step velocity.
        if (lift.target == null) {
            lift.curX += lift.x;
            lift.curY += lift.y;
            return;
        }
        if (lift.blocked != 0) {
            return;
        }

        // A blocked mover keeps both its progress and its position.
        lift.progress += lift.speed;
        if (lift.progress > 1024) {
            lift.progress = 1024;
        }
        int t = lift.progress;
        lift.curX = lift.startX + (t * (lift.endX - lift.startX) >> 10);
        lift.curY = lift.startY + (t * (lift.endY - lift.startY) >> 10);
    }

    // Snap the mover to its end position (progress=1024)
    public static final void finish(Mover lift) {
        lift.progress = 1024;
        // step adds speed and clamps to 1024, so the mover lands on its end point; it does not
        // move while blocked, and moves by x/y when it has no target.
        step(lift);
    }

    // draws the mover with its hidden flag temporarily cleared
    public static final void render(Graphics g, Mover lift, int[][] off) {
        // The hidden flag is restored after painting, so it keeps its value for other drawing.
        int savedHide = lift.hidden;
        lift.hidden = 0;
        NodeKey.paint(g, lift, off);
        lift.hidden = savedHide;
    }
}
