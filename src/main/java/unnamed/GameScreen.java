/*
 * A full-screen canvas that runs the game's loading screen, a timed intro sequence and the main
 * game loop, choosing between them with the loading flag and the mode field. A single worker
 * thread, referenced by thread, either steps the intro through advanceFrame (mode 1) or calls
 * gameState.tick about every 50 ms (any other mode). paint draws whichever screen applies, and the
 * game's soft-key bar when the game state allows it. Key events become bit flags in gameState's
 * pressed, held and released masks. Soft keys dispatch the stored left and right commands to the
 * midlet. attach must run before startGame, key handling or the game loop, because they use
 * gameState without a null check.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
	
	private GameScreen2 gameState;
	private GameMIDletZUMA midlet;
	private Fonts fonts;
	/**
	 * Each loop compares this field with its own thread and exits once it differs, so setting it
	 * to null or to a new thread stops the old loop after its current iteration; volatile makes
	 * that change visible across threads.
	 */
	public volatile Thread thread = null;
	public static boolean paused;
	public static int viewWidth;
	public static int viewHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	public static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Mode 1 runs the intro loop, paints the intro screen and ignores game keys. Mode 2 paints
	 * through gameState. Modes 0 and 2 both run the tick loop, and game keys are ignored in mode
	 * 0.
	 */
	public int mode = 0;
	/**
	 * Stage advances once stageTicks exceeds the entry for the current stage. Only stages 0 and 1
	 * count ticks, because reaching index 2 ends the sequence.
	 */
	public static int stageDelays[] = new int[3];
	public int stage = 0;
	public int stageTicks = 0;
	/**
	 * With a limit of 32, tick cycles 0, 1, ..., 32 and then back to 0, a period of 33 frames.
	 */
	public int tickLimit = 4 << 3;
	public int tick = 0;
	public static boolean ready = false;
	public static boolean loading = false;
	public static boolean firstFrame = true;
	/**
	 * Set by startLevel; a negative value suppresses the sound on the first intro frame.
	 */
	private int pendingLevel;
	public Image frameImage;
	private Command leftCommand;
	private Command rightCommand;
	private Command dispatchingCommand;
	private Font labelFont;
	
	public int sizeChanges = 0;
	
	static
	{
		// each loading stage lasts a shorter number of ticks: 35, 17, 11
		for (int i = 0; i < 3; i++)
		{
			stageDelays[i] = 35 / (i + 1);
		}
	}
	
	/**
	 * Setting loading here makes paint show only the logo and progress bar until startLevel clears
	 * it.
	 */
	public GameScreen(GameMIDletZUMA midlet)
	{
		
		this.midlet = midlet;
		loading = true;
		this.setFullScreenMode(true);
		GameMIDletZUMA.display.setCurrent(this);
	}
	
	/**
	 * canvasWidth and canvasHeight come from the canvas, while the view size comes from fonts and
	 * is later overwritten by sizeChanged. A null gameScreen keeps any earlier game state.
	 */
	public final void attach(GameScreen2 gameScreen, GameMIDletZUMA midlet, Fonts fonts)
	{
		
		this.fonts = fonts;
		this.setFullScreenMode(true);
		labelFont = systemFont;
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight() + 0;
		viewWidth = fonts.width;
		viewHeight = fonts.height;
		fonts.view = this;
		this.midlet = midlet;
		if (gameScreen != null)
		{
			gameState = gameScreen;
		}
	}
	
	/**
	 * Requires an earlier attach with a non-null game state.
	 */
	public final void startGame()
	{
		
		gameState.reset();
		gameState.setDisplay(midlet.gameCanvas);
	}
	
	/**
	 * Stage 0 shows engine image 3 and sets midlet.tickCount to 1, which turns paint's background
	 * red. Stage 1 shows image 2. Example: stageTicks is incremented before the test against 35,
	 * so stage 0 lasts 36 frames, and stage 1 lasts 18 frames against 17.
	 */
	private void advanceFrame()
	{
		
		// While paused the intro does not advance, but run still sleeps and repaints.
		if (paused) return;
		if (firstFrame)
		{
			firstFrame = false;
			if (pendingLevel >= 0)
			{
				if (this.mode == 1)
				{
					GameMIDletZUMA.playSound(pendingLevel);
				}
			}
		}
		tick += 1;
		if (tick > this.tickLimit)
		{
			tick = 0;
		}
		if (this.stage < (this.stageDelays.length - 1))
		{
			switch (this.stage)
			{
			case 0:
				frameImage = GameMIDletZUMA.gameEngine.getImage(3);
				midlet.tickCount = 1;
				break;
			case 1:
				frameImage = GameMIDletZUMA.gameEngine.getImage(2);
				break;
			}
			stageTicks++;
			if (stageTicks > this.stageDelays[this.stage])
			{
				stageTicks = 0;
				if (this.stage < (this.stageDelays.length - 1))
				{
					this.stage += 1;
					// True exactly once, on the tick where stage reaches 2: engine resources are
					// released, garbage is collected and the midlet starts the game.
					if (this.stage >= (this.stageDelays.length - 1))
					{
						GameMIDletZUMA.gameEngine.freeResource(1, 2);
						GameMIDletZUMA.gameEngine.freeResource(1, 3);
						System.gc();
						midlet.startGame();
						// Forces a synchronous paint before the short wait.
						repaint();
						serviceRepaints();
						// Object.wait requires holding this object's monitor; without the
						// synchronized block it throws IllegalMonitorStateException.
						synchronized (this)
						{
							try
							{
								this.wait(50);
							}
							catch (Exception e)
							{
							}
						}
						GameMIDletZUMA.sfxEnabled[0] = true;
					}
				}
			}
		}
	}
	
	/**
	 * The loop is chosen by mode when the thread starts; changing mode later does not switch
	 * loops. The mode 1 loop is a do-while, so it runs at least one frame even if thread was
	 * already cleared.
	 */
	public final void run()
	{
		
		if (mode == 1)
		{
			Thread t = Thread.currentThread();
			do
			{
				advanceFrame();
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
				repaint();
				serviceRepaints();
			}
			while (t == thread);
			return;
		}
		System.out.println("Canvas thread starting");
		final Thread t = Thread.currentThread();
		try
		{
			while (t == thread)
			{
				long time = System.currentTimeMillis();
				gameState.frameDelta = time - gameState.lastFrameTime;
				gameState.lastFrameTime = time;
				gameState.frameCount++;
				gameState.tick();
				// Sleeps a fixed 50 ms whenever the previous iteration began less than 50 ms ago.
				// For example, a delta of 30 ms causes a full 50 ms sleep, not 20 ms.
				if (gameState.frameDelta < 50L) try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception x)
		{
			// Any exception from tick ends the loop; it is only logged.
			System.out.println("Canvas.run() " + x.getMessage());
			x.printStackTrace();
		}
	}
	
	/**
	 * Unlike resume, this always tries to start the thread and does not reset lastFrameTime.
	 */
	public final void unpause()
	{
		
		paused = false;
		startThread();
	}
	
	/**
	 * Clearing the three masks stops a key pressed before the pause from still counting as held
	 * after it. Clearing thread lets the loop exit; nothing waits for it.
	 */
	public final void pause()
	{//Pause the game
		System.out.println("pause()");
		if (gameState != null)
		{
			gameState.pressedKeys = 0;
			gameState.heldKeys = 0;
			gameState.releasedKeys = 0;
		}
		paused = true;
		if (thread != null) thread = null;
	}
	
	public final void resume()
	{
		if (paused)
		{
			System.out.println("resume() paused = true");
			// Without this, the first frameDelta after a pause would include the whole paused
			// time.
			gameState.lastFrameTime = System.currentTimeMillis();
			startThread();
		}
		else
		{
			System.out.println("resume() paused = false");
		}
	}
	
	public static boolean isPaused()
	{
		
		return paused;
	}
	
	/**
	 * A new thread is created only when the field is null, so calling this while a loop is
	 * registered does nothing.
	 */
	public final void startThread()
	{
		
		paused = false;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * loading overrides everything, then mode 1 draws the intro. Otherwise mode 2 draws the game
	 * clipped to the view, and the soft-key bar follows unless state is 12 or an overlay is
	 * showing. Exceptions are logged instead of propagating to the platform.
	 */
	public final void paint(Graphics g)
	{
		
		try
		{
			if (loading)
			{
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight() + 0);
				if (GameEngine.logo != null)
				{
					// Example: on a canvas 320 tall with an 80-pixel logo, the logo centre sits at
					// y 120, and the progress bar starts at y 180, inset 16 pixels on each side.
					g.drawImage(GameEngine.logo, this.getWidth() >> 1, (this.getHeight() >> 1)
						- (GameEngine.logo.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
				}
				if (GameEngine.progressBar != null)
					GameEngine.progressBar.draw(g, 16, (this.getHeight() >> 1)
						+ (GameEngine.logo != null ? GameEngine.logo.getHeight() >> 2 : 0), this.getWidth() - 32, 12);
				return;
			}
			
			if (this.mode == 1)
			{
				g.setColor(midlet.tickCount == 0 ? 0 : 0xCD0000);
				g.fillRect(0, 0, canvasWidth, canvasHeight + 0);
				if (frameImage != null)
				{
					g.drawImage(frameImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				g.drawString(" ", viewWidth >> 1, viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
				
				return;
			}
			if (this.mode == 2)
			{
				g.setClip(0, 0, viewWidth, viewHeight);
				gameState.paint(g);
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// State 12 also blocks every key in keyPressed.
			if (gameState.state == 12)
			{
				return;
			}
			if (!gameState.showingOverlay)
			{
				this.drawSoftKeys(g, true);
				return;
			}
		}
		catch (Exception e)
		{
			System.err.println(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing thread stops the running loop, and mode 0 makes the key handlers ignore game keys.
	 */
	public final void endGame()
	{
		
		System.out.println("endGame");
		paused = false;
		thread = null;
		mode = 0;
	}
	
	/**
	 * Platform visibility callbacks forward to the midlet's pause and start.
	 */
	public final void hideNotify()
	{
		
		System.err.println("GameScreen.hideNotify()");
		midlet.pauseApp();
	}
	
	public final void showNotify()
	{
		
		System.err.println("GameScreen.showNotify()");
		midlet.startApp();
	}
	
	/**
	 * Soft keys are checked before the paused and mode tests, so they still work while paused and
	 * in modes 0 and 1. Directions use bits 0x01 up, 0x02 down, 0x04 left, 0x08 right and 0x10
	 * fire. Digit n from 1 to 9 uses 0x20 << (n - 1), for example 5 gives 0x200. Both switches
	 * run, so where getGameAction maps KEY_NUM2 to UP, pressing 2 sets 0x0001 and 0x0040.
	 */
	public final void keyPressed(int keyCode)
	{
		
		System.out.println("keyPressed = " + keyCode);
		if (gameState.state == 12 || (gameState.showingOverlay)) return;
		try
		{
			if (handleSoftKey(keyCode, this)) return;
			if (paused) return;
			if (this.mode == 1) return;
			if (this.mode == 0) return;
			switch (getGameAction(keyCode))
			{
			case UP:
				gameState.pressedKeys |= 0x0001;
				gameState.heldKeys |= 0x0001;
				break;
			case DOWN:
				gameState.pressedKeys |= 0x0002;
				gameState.heldKeys |= 0x0002;
				break;
			case RIGHT:
				gameState.pressedKeys |= 0x0008;
				gameState.heldKeys |= 0x0008;
				break;
			case LEFT:
				gameState.pressedKeys |= 0x0004;
				gameState.heldKeys |= 0x0004;
				break;
			case FIRE:
				gameState.pressedKeys |= 0x0010;
				gameState.heldKeys |= 0x0010;
				break;
			}
			switch (keyCode)
			{
			case KEY_NUM0:
				gameState.pressedKeys |= 0x4000;
				gameState.heldKeys |= 0x4000;
				break;
			case KEY_NUM1:
				gameState.pressedKeys |= 0x0020;
				gameState.heldKeys |= 0x0020;
				break;
			case KEY_NUM2:
				gameState.pressedKeys |= 0x0040;
				gameState.heldKeys |= 0x0040;
				break;
			case KEY_NUM3:
				gameState.pressedKeys |= 0x0080;
				gameState.heldKeys |= 0x0080;
				break;
			case KEY_NUM4:
				gameState.pressedKeys |= 0x0100;
				gameState.heldKeys |= 0x0100;
				break;
			case KEY_NUM5:
				gameState.pressedKeys |= 0x0200;
				gameState.heldKeys |= 0x0200;
				break;
			case KEY_NUM6:
				gameState.pressedKeys |= 0x0400;
				gameState.heldKeys |= 0x0400;
				break;
			case KEY_NUM7:
				gameState.pressedKeys |= 0x0800;
				gameState.heldKeys |= 0x0800;
				break;
			case KEY_NUM8:
				gameState.pressedKeys |= 0x1000;
				gameState.heldKeys |= 0x1000;
				break;
			case KEY_NUM9:
				gameState.pressedKeys |= 0x2000;
				gameState.heldKeys |= 0x2000;
				break;
			case KEY_POUND:
				gameState.pressedKeys |= 0x8000;
				gameState.heldKeys |= 0x8000;
				break;
			case KEY_STAR:
				gameState.pressedKeys |= 0x10000;
				gameState.heldKeys |= 0x10000;
				break;
			}
		}
		catch (Throwable t)
		{
			// Every Throwable is swallowed so key handling never throws into the event thread.
			System.err.println("keypressed threw a throwable");
		}
	}
	
	/**
	 * Not blocked by state 12, overlays or pause, so held bits are still cleared even when the
	 * matching press was ignored.
	 */
	public final void keyReleased(int keyCode)
	{
		
		try
		{
			if (this.mode == 1) return;
			if (this.mode == 0) return;
			switch (getGameAction(keyCode))
			{
			case UP:
				gameState.releasedKeys |= 0x0001;
				gameState.heldKeys &= ~0x0001;
				break;
			case DOWN:
				gameState.releasedKeys |= 0x0002;
				gameState.heldKeys &= ~0x0002;
				break;
			case RIGHT:
				gameState.releasedKeys |= 0x0008;
				gameState.heldKeys &= ~0x0008;
				break;
			case LEFT:
				gameState.releasedKeys |= 0x0004;
				gameState.heldKeys &= ~0x0004;
				break;
			case FIRE:
				gameState.releasedKeys |= 0x0010;
				gameState.heldKeys &= ~0x0010;
				break;
			}
			switch (keyCode)
			{
			case KEY_NUM0:
				gameState.releasedKeys |= 0x4000;
				gameState.heldKeys &= ~0x4000;
				break;
			case KEY_NUM1:
				gameState.releasedKeys |= 0x0020;
				gameState.heldKeys &= ~0x0020;
				break;
			case KEY_NUM2:
				gameState.releasedKeys |= 0x0040;
				gameState.heldKeys &= ~0x0040;
				break;
			case KEY_NUM3:
				gameState.releasedKeys |= 0x0080;
				gameState.heldKeys &= ~0x0080;
				break;
			case KEY_NUM4:
				gameState.releasedKeys |= 0x0100;
				gameState.heldKeys &= ~0x0100;
				break;
			case KEY_NUM5:
				gameState.releasedKeys |= 0x0200;
				gameState.heldKeys &= ~0x0200;
				break;
			case KEY_NUM6:
				gameState.releasedKeys |= 0x0400;
				gameState.heldKeys &= ~0x0400;
				break;
			case KEY_NUM7:
				gameState.releasedKeys |= 0x0800;
				gameState.heldKeys &= ~0x0800;
				break;
			case KEY_NUM8:
				gameState.releasedKeys |= 0x1000;
				gameState.heldKeys &= ~0x1000;
				break;
			case KEY_NUM9:
				gameState.releasedKeys |= 0x2000;
				gameState.heldKeys &= ~0x2000;
				break;
			case KEY_POUND:
				gameState.releasedKeys |= 0x8000;
				gameState.heldKeys &= ~0x8000;
				break;
			case KEY_STAR:
				gameState.releasedKeys |= 0x10000;
				gameState.heldKeys &= ~0x10000;
				break;
			}
		}
		catch (Throwable t)
		{
			System.err.println("keyreleased threw a throwable");
		}
	}
	
	/**
	 * mode must be set before unpause, because run picks its loop when the thread starts.
	 */
	public final void startLevel(int currentLevel)
	{
		
		loading = false;
		stage = 0;
		stageTicks = 0;
		this.tick = 0;
		pendingLevel = currentLevel;
		GameMIDletZUMA.display.setCurrent(this);
		mode = 1;
		unpause();
		repaint();
		serviceRepaints();
	}
	
	public final void clearCommands()
	{
		
		rightCommand = null;
		leftCommand = null;
	}
	
	/**
	 * Only priority 1 (left) and 2 (right) are kept, and a later command of the same priority
	 * replaces the earlier one. Commands are drawn by drawSoftKeys rather than registered with the
	 * platform.
	 */
	public final void addCommand(Command c)
	{
		
		if (c == null) return;
		int priority = c.getPriority();
		if (priority == 1) leftCommand = c;
		else if (priority == 2) rightCommand = c;
	}
	
	/**
	 * Matches by reference, not by label.
	 */
	public final void removeCommand(Command c)
	{
		
		if (leftCommand == c) leftCommand = null;
		if (rightCommand == c) rightCommand = null;
	}
	
	/**
	 * Left empty: soft-key commands always go to midlet.commandAction.
	 */
	public final void setCommandListener(CommandListener cl)
	{
	}
	
	/**
	 * Key code -6 selects the left command and -7 the right. dispatchingCommand makes a nested
	 * call during commandAction return false instead of dispatching again. Returns true only when
	 * a command was sent.
	 */
	public final boolean handleSoftKey(int keyCode, Displayable displayable)
	{
		
		Command c = null;
		switch (keyCode)
		{
		case -7:
			c = rightCommand;
			break;
		case -6:
			c = leftCommand;
			break;
		default:
			break;
		}
		if (c != null && dispatchingCommand == null)
		{
			dispatchingCommand = c;
			midlet.commandAction(dispatchingCommand, displayable);
			dispatchingCommand = null;
			return true;
		}
		return false;
	}
	
	/**
	 * The bar is 14 pixels tall at the bottom of the view. Example with a 240 by 320 view: dark
	 * fills (0, 306, 240, 14), not dark fills (1, 305, 238, 14). When dark and paused, the bar is
	 * black and has no labels.
	 */
	public final void drawSoftKeys(Graphics g, boolean dark)
	{
		
		// when not dark the bar is inset by one pixel on each side
		final int thick = 1;
		int left = dark ? 0 : thick;
		int right = viewWidth - left;
		int top = viewHeight - 14 - left;
		g.setClip(left, top, right - left, 14);
		g.setColor(paused&&dark ? 0x000000 : 0x0050A0);
		g.fillRect(left, top, right - left, 14);
		if (paused&&dark) return;
		final String leftLabel = leftCommand != null ? leftCommand.getLabel() : null, rightLabel =
			rightCommand != null ? rightCommand.getLabel() : null;
		final int buttonSkipX = 3;
		if (leftLabel != null)
		{
			g.setFont(labelFont);
			g.setColor(0xFFFFFF);
			g.drawString(leftLabel, left + buttonSkipX, top - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (rightLabel != null)
		{
			g.setFont(labelFont);
			g.setColor(0xFFFFFF);
			// Right-aligned 3 pixels in from the right edge, plus the inset when not dark.
			g.drawString(rightLabel, viewWidth - buttonSkipX - left, top - 1, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	/**
	 * Only the view size changes; canvasWidth and canvasHeight keep their attach values, so the
	 * intro screen still uses the old size.
	 */
	public final void sizeChanged(int w, int h)
	{
		
		viewWidth = w;
		viewHeight = h;
		sizeChanges++;
	}
}
