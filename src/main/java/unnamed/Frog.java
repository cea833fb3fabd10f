/*
 * Holds one chain member: a fixed-point position with 10 fractional bits, a path position, a state
 * value, timers and a four-byte animation array. Instances are kept in a ListNode list through
 * attach, append or link, and ballBehind and ballAhead step to the next and previous node.
 * armed[0] says whether a member counts as joined to the one before it, and updateNeighbours
 * recomputes it. bind must fill the static frames and anchor before any draw call, and every draw
 * subtracts the shared cameraX and cameraY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frog
{

	public ListNode node;
	public int spriteId;
	public int colorRow;
	public int pathPos;
	public int x;
	public int y;
	public int state;
	public int pauseTimer;
	public int waitTimer;
	public int holdTimer;
	public int comboCount;
	public int comboScore;
	public int idleTimer;
	public int gapBonus;
	/**
	 * Counts up by tick and wraps at 100; values below 50 select the lit frame.
	 */
	public int blink;
	/**
	 * Only armed[0] is read here; it marks this member as joined to its predecessor in the list.
	 */
	public boolean[] armed;
	public Bubble bubble;
	/**
	 * Slot 0 is the current animation, slot 1 the queued one, slot 2 the delay countdown, and slot
	 * 3 the multiplier from setGapBonus; the value 4 means no animation.
	 */
	public byte[] anim;
	public static Image[][] frames;
	public static int[][] anchor;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;

	public Frog()
	{
		node = new ListNode();
		armed = new boolean[2];
		anim = new byte[4];
		// The arrays must exist before reset, which writes into them.
		reset(this);
	}

	/**
	 * Must run before any draw method, because those methods index frames and anchor.
	 */
	public static final void bind(GameScreen2 screen)
	{
		frames = screen.tileImages;
		anchor = screen.board.viewport;
	}

	public static final void setCombo(Frog frog, int count, int score)
	{
		frog.comboCount = count;
		frog.comboScore = score;
	}

	public static final void setGapBonus(Frog frog, int bonus, byte multiplier)
	{
		frog.gapBonus = bonus;
		frog.anim[3] = multiplier;
	}

	public static final void reset(Frog frog)
	{
		ListNode.reset(frog.node);
		frog.spriteId = -1;
		frog.y = frog.x = 0;
		frog.colorRow = frog.blink = 0;
		frog.bubble = null;
		frog.armed[0] = false;
		frog.state = frog.pauseTimer = 0;
		frog.comboCount = frog.comboScore = frog.waitTimer = frog.holdTimer = 0;
		frog.armed[1] = false;
		frog.pathPos = 0;
		// Both slots start at 4, so nothing is playing or queued.
		frog.anim[0] = 4;
		frog.anim[1] = 4;
		frog.idleTimer = 0;
		frog.gapBonus = frog.anim[2] = 0;
		frog.anim[3] = 0;
	}

	public static final void setSpriteId(Frog frog, int targetIdx)
	{
		frog.spriteId = targetIdx;
	}

	/**
	 * Does nothing if the animation is already current. A delayed request parks it in slot 1 with
	 * a 100-unit countdown. An immediate request replaces slot 0 and clears the queue back to 4.
	 */
	public static final void queueAnim(Frog frog, byte anim, boolean delayed)
	{
		if (anim == frog.anim[0])
			return;
		if (delayed)
		{
			frog.anim[1] = anim;
			frog.anim[2] = 100;
		} else
		{
			frog.anim[1] = 4;
			frog.anim[0] = anim;
		}
	}

	/**
	 * With delta 40, a countdown of 100 goes to 60, then 20, then -20. On that third tick the
	 * queued animation becomes current and starts a 2000-unit idle timer. When the idle timer
	 * expires, a delayed return to 4 is queued.
	 */
	public static final void tick(Frog frog, int delta)
	{
		if (frog.anim[2] > 0)
		{
			frog.anim[2] -= delta;
			if (frog.anim[2] <= 0)
			{
				frog.anim[0] = frog.anim[1];
				frog.anim[1] = 4;
				if (frog.anim[0] != 4)
					frog.idleTimer = 2000;
			}
		}
		if (frog.idleTimer > 0)
		{
			frog.idleTimer -= delta;
			if (frog.idleTimer <= 0)
				queueAnim(frog, (byte) 4, true);
		}
		frog.blink += delta;
		if (frog.blink >= 100)
		{
			// Subtracting keeps the overshoot, so 95 + 30 becomes 25 instead of 0.
			frog.blink -= 100;
		}
	}

	/**
	 * Falls back to the queued slot when nothing is current.
	 */
	public static final int currentAnim(Frog frog)
	{
		if (frog.anim[0] != 4)
			return frog.anim[0];
		else
			return frog.anim[1];
	}

	public static final void attach(Frog frog, ListNode root)
	{
		ListNode.addFirst(root, frog.node, frog);
	}

	public static final void append(Frog frog, ListNode root)
	{
		ListNode.addLast(root, frog.node, frog);
	}

	public static final void link(Frog frog, ListNode root, Frog neighbour, boolean before)
	{
		if (before)
			ListNode.insertBefore(root, neighbour.node, frog.node, frog);
		else
			ListNode.insertAfter(root, neighbour.node, frog.node, frog);
	}

	public static final Frog ballBehind(Frog frog, boolean linkedOnly)
	{
		// A null owner means the node is in no list.
		if (frog.node.owner == null)
			return null;
		ListNode nextNode = frog.node.next;
		if (nextNode == null)
			return null;
		Frog nextFrog = nextNode.key;
		// The successor's own flag decides here, because armed[0] describes a member's join to its
		// predecessor.
		if (linkedOnly && !nextFrog.armed[0])
			return null;
		else
			return nextFrog;
	}

	public static final Frog ballAhead(Frog frog, boolean linkedOnly)
	{
		if (frog.node.owner == null)
			return null;
		ListNode prevNode = frog.node.prev;
		if (prevNode == null)
			return null;
		Frog prevFrog = prevNode.key;
		// For the predecessor, this member's own flag describes the join.
		if (linkedOnly && !frog.armed[0])
			return null;
		else
			return prevFrog;
	}

	public static final void activate(Frog frog)
	{
		// Only state 0 moves to 1; any other state is left as it is.
		if (frog.state != 0)
		{
			return;
		} else
		{
			frog.state = 1;
			return;
		}
	}

	public static final void setState(Frog frog, int state)
	{
		frog.state = state;
	}

	public static final void draw(Graphics g, Frog frog)
	{
		// The first half of each blink cycle uses frame 2, the second half frame 0.
		drawFrame(g, frog, frog.blink < 50 ? 2 : 0);
	}

	public static final void drawFrame(Graphics g, Frog frog, int frame)
	{
		// The shift drops the 10 fractional bits of the position.
		int screenX = (frog.x >> 10) - cameraX;
		int screenY = (frog.y >> 10) - cameraY;
		g.drawImage(frames[0 + frog.colorRow][frame], screenX + anchor[0][0], screenY + anchor[0][1], Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawOffset(Graphics g, Frog frog, int frameOffset)
	{
		// The offset applies only in the lit half; the other half shows frame 0.
		drawFrame(g, frog, frog.blink < 50 ? 2 + frameOffset : 0);
	}

	public static final void drawAnim(Graphics g, Frog frog, int viewport[][])
	{
		// Animation 4 or any other value draws nothing here.
		switch (frog.anim[0])
		{
		case 0:
			draw(g, frog);
			break;

		case 1:
		case 2:
		case 3:
			drawOffset(g, frog, frog.anim[0]);
			break;
		}
	}

	public static final void drawIdle(Graphics g, Frog f)
	{
		drawFrame(g, f, 1);
	}

	public static final void drawChecked(Graphics g, Frog frog, int viewport[][])
	{
		if (frog.anim[0] != 4)
		{
			drawAnim(g, frog, viewport);
		} else
		{
			drawFrame(g, frog, 0);
		}
	}

	public static final void drawState(Graphics g, Frog frog, int viewport[][])
	{
		// Any nonzero state draws the fixed frame 1.
		if (frog.state != 0)
		{
			drawIdle(g, frog);
		} else
		{
			drawChecked(g, frog, viewport);
		}
	}

	public static final boolean overlaps(Frog a, Frog b, int contactRadius)
	{
		int dx = b.x - a.x;
		int dy = b.y - a.y;
		// Twice the sum of 5632 and the radius. With radius 0 the reach is 11264, which after the
		// shift becomes 352, so the squared threshold is 123904.
		int reach = (5632 + contactRadius) << 1;
		if (Math.abs(dx) > reach)
			return false;
		if (Math.abs(dy) > reach)
			return false;
		// Reduce precision before squaring to avoid overflow
		dx >>= 5;
		dy >>= 5;
		reach >>= 5;
		if (dx * dx + dy * dy < reach * reach)
			return true;
		else
			return false;
	}

	public static final boolean nearby(Frog a, Frog b, int contactRadius)
	{
		// Compares path positions only, against the same threshold that overlaps uses.
		int gap = MathUtil.clearLowBits(a.pathPos) - MathUtil.clearLowBits(b.pathPos);
		if (Math.abs(gap) < ((5632 + contactRadius) << 1))
			return true;
		else
			return false;
	}

	// Solves the ray/circle quadratic and stores the nearer hit parameter in out[0]
	public static final boolean intersectRay(Frog owner, int[] origin, int[] dir, int[] out)
	{
		int cx = (origin[0] - owner.x) >> 5;
		int cy = (origin[1] - owner.y) >> 5;
		int dx = dir[0] >> 5;
		int dy = dir[1] >> 5;
		// 5632 squared shifted right by 10 equals 30976, which is 176 squared, matching the >>5
		// scale already applied to cx and cy.
		int rr = (5632 * 5632) >> 10;
		int a = dx * dx + dy * dy;
		int b = (dx * cx + dy * cy) << 1;
		int bScaled = b >> 5;
		// Forms the discriminant b² − 4ac with an extra >>5 on each factor, so it fits in an int;
		// a negative value means the ray misses.
		int c = (bScaled * bScaled - (((a >> 5) * (((cx * cx + cy * cy) - rr) >> 5)) << 2));
		if (c < 0)
			return false;
		int sq = MathUtil.isqrt(c);
		// The <<5 restores the root's scale, and taking −b minus the root gives the smaller
		// parameter. The <<10 leaves the result with 10 fractional bits.
		int rnum = ((-b - (sq << 5)) << 10) / (a << 1);
		out[0] = rnum;
		return true;
	}

	/**
	 * Refreshes both joins touching this member: the successor's join to it and its own join to
	 * its predecessor.
	 */
	public static final void updateNeighbours(Frog frog, int contactRadius)
	{
		Frog left = ballBehind(frog, false);
		Frog right = ballAhead(frog, false);
		if (left != null)
			left.armed[0] = nearby(left, frog, contactRadius);
		frog.armed[0] = right != null && nearby(right, frog, contactRadius);
	}

	public static final void setNeighbourArmed(Frog frog, boolean flag)
	{
		// Sets the successor's flag, which is the successor's join back to this member.
		Frog neighbour = ballBehind(frog, false);
		if (neighbour != null)
			neighbour.armed[0] = flag;
	}

	public static final void detachNode(Frog frog)
	{
		ListNode.unlink(frog.node);
	}

	public static final void setBubble(Frog frog, Bubble bubble)
	{
		frog.bubble = bubble;
	}
}
