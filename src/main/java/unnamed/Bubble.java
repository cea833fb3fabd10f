/*
 * Moves a Frog-derived sprite either freely, adding the velX/velY velocity each step, or by
 * interpolating from a start point toward a target point while it is linked to a target Frog.
 * attachTo and updateAttachment switch the linked Frog, registering this object on it through
 * Frog.setBubble and unregistering it from the previous one, and takeTarget reports which Frog it
 * now overlaps. Four keyed slots and fourteen indexed values hold extra per-object data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bubble extends Frog
{

    /**
     * Four slots of [key, action id, gap]; addSlot fills them in order, and removeSlot marks a
     * slot with -1 without shrinking slotCount.
     */
    public int[][] slots = new int[4][3];
    public int slotCount;
    public int velX;
    public int velY;
    public Frog target;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int progress;
    public int speed;
    public boolean aheadOfTarget;
    public boolean arrived;
    private int[] values = new int[14];

    public Bubble()
    {
        resetAll(this);
    }

    public static final void resetAll(Bubble s)
    {
        Frog.reset(s);

        s.velX = 0;
        s.velY = 0;
        Bubble.linkTarget(s, null);
        s.target = null;
        s.progress = 0;
        // A speed of 51 per step takes progress from 0 to 1024 in 21 steps, the last one clamped.
        s.speed = 51;
        s.slotCount = 0;

        for(int i = 0; i < 14; i++)
        {
            s.values[i] = 0;
        }
    }

    public static final void setVelocity(Bubble s, int x, int y)
    {
        s.velX = x;
        s.velY = y;
    }

    public static final void setValue(Bubble s, int index, int value)
    {
        s.values[index] = value;
    }

    public static final int getValue(Bubble s, int index)
    {
        return s.values[index];
    }

    /**
     * Returns false and changes nothing when a slot already holds this key; otherwise it appends
     * at slotCount.
     */
    public static final boolean addSlot(Bubble s, int actionId, int gap, int key)
    {

        for(int i = 0; i < s.slotCount; i++)
        {
            if(s.slots[i][0] == key)
            {
                return false;
            }
        }
        int slot[];
        (slot = s.slots[s.slotCount++])[0] = key;
        slot[1] = actionId;
        slot[2] = gap;

        return true;
    }

    public static final void removeSlot(Bubble s, int key)
    {

        for(int i = 0; i < s.slotCount; i++)
        {
            if(s.slots[i][0] == key)
            {
                s.slots[i][0] = -1;
                s.slots[i][1] = -1;
                s.slots[i][2] = 0;
            }
        }
    }

    /**
     * Smallest column-2 value among the counted slots, with 0 standing for none found; a 0 only
     * survives when no later slot follows it, so {5, 0, 3} gives 3 while {5, 0} gives 0.
     */
    public static final int minSlotGap(Bubble s)
    {
        int min = 0;
        for(int i = 0; i < s.slotCount; i++)
        {
            if(min == 0 || s.slots[i][2] < min)
            {
                min = s.slots[i][2];
            }

        }
        return min;
    }

    /**
     * Unregisters from the old target before switching and registers on the new one; motion
     * restarts from the current position. With ahead true, takeTarget checks f's ballAhead
     * instead of f itself.
     */
    public static final void attachTo(Bubble b, Frog f, boolean ahead)
    {
        Bubble.linkTarget(b, null);
        b.arrived = false;
        b.target = f;
        b.startX = b.x;
        b.startY = b.y;
        b.progress = 0;
        b.aheadOfTarget = ahead;
        Bubble.linkTarget(b, b);
    }

    /**
     * Returns the Frog being checked only when it overlaps this sprite, otherwise null.
     */
    public static final Frog takeTarget(Bubble b)
    {
        if(b.target == null)
        {
            return null;
        }

        Frog other = null;
        if(b.aheadOfTarget)
        {
            other = Frog.ballAhead(b.target, false);
        }
        else
        {
            other = b.target;
        }

        if(other != null && Frog.overlaps(other, b, 0))
        {
            return other;
        }

        return null;
    }

    /**
     * Until arrived is set, moves the link onto the target's ballBehind once that neighbour
     * overlaps and its state is 0, and follows it from then on.
     */
    public static final void updateAttachment(Bubble b)
    {
        if(b.arrived || b.target == null)
        {
            return;
        }

        Frog nextTarget = Frog.ballBehind(b.target, false);
        if(nextTarget == null)
        {
            return;
        }

        if(Frog.overlaps(nextTarget, b, 0) && nextTarget.state == 0)
        {
            b.arrived = true;
            Bubble.linkTarget(b, null);
            b.target = nextTarget;
            b.aheadOfTarget = true;
            b.startX = b.x;
            b.startY = b.y;
            b.progress = 0;
            Bubble.linkTarget(b, b);
        }

    }

    private static void linkTarget(Bubble b, Bubble bubble)
    {
        if(b.target != null)
        {
            Frog.setBubble(b.target, bubble);
        }

    }

    public static final void syncStart(Bubble b)
    {
        b.startX = b.x;
        b.startY = b.y;
    }

    public static final void setTarget(Bubble b, int x, int y)
    {
        b.targetX = x;
        b.targetY = y;
    }

    /**
     * With a target, movement pauses while state is non-zero; otherwise it interpolates in
     * 1024ths, so progress 512 puts the sprite halfway between the start point and
     * targetX/targetY.
     */
    public static final void stepMotion(Bubble b)
    {
        if(b.target == null)
        {
            b.x += b.velX;
            b.y += b.velY;
            return;
        }

        if(b.state != 0)
        {
            return;
        }

        b.progress += b.speed;
        if(b.progress > 1024)
        {
            b.progress = 1024;
        }

        b.x = b.startX + (b.progress * (b.targetX - b.startX) >> 10);
        b.y = b.startY + (b.progress * (b.targetY - b.startY) >> 10);
    }

    public static final void snapToEnd(Bubble b)
    {
        b.progress = 1024;
        stepMotion(b);
    }

    /**
     * Draws with pathPos forced to 0 and then restores it, so the stored position is unchanged.
     */
    public static final void drawChild(Graphics g, Bubble b, int[][] clip)
    {
        int savedPos = b.pathPos;
        b.pathPos = 0;
        Frog.drawState(g, b, clip);
        b.pathPos = savedPos;
    }
}
