/*
 * Hosts the game on a full-screen canvas. It shows a splash with a logo and progress bar, then a
 * timed loading image in mode 1, then the running game in mode 2 with a soft-key command bar. A
 * worker thread either waits out a loading delay and then advances the loading sequence, or runs
 * the frame loop that ticks the engine until `thread` no longer names it. Key and pointer events
 * become bit masks in the engine's pressedKeys, heldKeys and releasedKeys under engine.lock, which
 * the engine thread reads. Play-area taps aim the shooter through aimAt, and taps on the bottom
 * strip fire the soft-key commands. startGame must run before paint, key input or getSprite,
 * because it loads the sprites and the HUD font and sets the sizes.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game display canvas with touch input handling.
 * Manages the game rendering surface and processes touch/pointer events
 * for the gameplay.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set only by startGame when a non-null game is passed; most methods below dereference it
	 * without a check.
	 */
	private GameScreen2 engine;
	private static GameMIDletZUMA midlet;
	private static MessageScreen screen;

	/**
	 * The frame loop keeps running only while this field names the running thread, so setting it
	 * to null, or to a new thread, ends the old loop after its current pass.
	 */
	public volatile Thread thread = null;
	/**
	 * Set by reset and cleared by startThread and stopThread; keyPressed drops non-soft keys while
	 * it is true, and resume restarts only when it is true.
	 */
	public static boolean paused = false;

	public static int viewWidth; // canvas visible width
	public static int viewHeight; // canvas visible height
	public static int fullWidth; // full screen width
	public static int fullHeight; // full screen height

	public static BitmapFont hud;
	private static Image[] sprites;

	/**
	 * 1 shows splashImage and lets keys skip the wait; 2 paints the engine and takes pointer
	 * aiming; 0 ignores key releases and draws nothing after the splash.
	 */
	public int mode = 0;
	public static boolean splash = false;
	/**
	 * Sound index and delay consumed by the mode-1 pass of run; a negative sound plays nothing.
	 */
	private int pendingSound;
	private int waitTime;
	public Image splashImage;
	/**
	 * Reset by addCommand and counted up per paint on screen 24 to slide the bar off the screen.
	 */
	private int scrollOffset = 0;
	private Command leftCommand;
	private Command rightCommand;
	/**
	 * Non-null only while a command is being dispatched, so a soft key arriving during
	 * commandAction is swallowed.
	 */
	private Command activeCommand;
	private BitmapFont textRenderer;
	public static boolean[] keyHeld = new boolean[2];
	/**
	 * Y of the last press; handlePointerUp fires only when both press and release were above the
	 * bar.
	 */
	public static int pointerY = -1;
	public static boolean[] slotUsed = null;
	public static int activeSlot = -1;
	public static int[] buttonRect = new int[4];
	/**
	 * Key sent by the last pointer press, or -1; pointerReleased releases it if the release maps
	 * to a different key.
	 */
	public static int pressedKey = -1;
	/**
	 * Drag aiming is throttled against this to once every 200 ms.
	 */
	public static long lastDragTime = 0;

	/**
	 * Turns on splash mode and shows this canvas at once, so the splash can paint before startGame
	 * runs.
	 */
	public GameCanvas(GameMIDletZUMA app) {
		midlet = app;
		splash = true;
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Initialize the canvas resources and bind it to the game and message screen.
	 */
	public final void startGame(GameScreen2 game, GameMIDletZUMA app, MessageScreen ms) {
		screen = ms;

		setFullScreenMode(true);
		textRenderer = MessageScreen.font;
		hud = new BitmapFont();
		// The font data is freed right after loading, so the font must not be reloaded from it.
		hud.load(GameMIDletZUMA.gameEngine.getData(7, 1));
		GameMIDletZUMA.gameEngine.freeResource(7, 1);
		sprites = new Image[SPRITE_COUNT];
		for (int i = 0, resId; i < SPRITE_COUNT; i++) {
			// Index 0 loads resource 0 and the rest load SPRITE_BASE plus the index, e.g. i=1
			// gives 6 and i=6 gives 11.
			resId = i > 0 ? i + SPRITE_BASE : 0;
			sprites[i] = GameMIDletZUMA.gameEngine.getImage(63, resId);
			GameMIDletZUMA.gameEngine.freeResource(6, resId);
		}
		hud.image = sprites[0];
		GameMIDletZUMA.gameEngine.freeResource(1, 63);

		fullWidth = getWidth();
		// fullHeight adds GameMIDletZUMA.canvasVariance to the canvas height, so it can differ from
		// getHeight().
		fullHeight = getHeight() + GameMIDletZUMA.canvasVariance;

		// The view size comes from the message screen and can differ from the canvas size;
		// sizeChanged later overwrites it.
		viewWidth = ms.width;
		viewHeight = ms.height;
		ms.softKeys = this;
		midlet = app;

		// A null game keeps the engine already bound.
		if (game != null) {
			engine = game;
		}
	}

	/**
	 * Color keys accepted by getSprite; several keys share one sprite, and any other value falls
	 * back to sprites[0], the same image the HUD font draws with.
	 */
	private static final int GREEN_SPRITE = 63744;
	private static final int TEXT_SPRITE = 15263744;
	private static final int RED_SPRITE = 16711680;
	private static final int BLUE_SPRITE = 255;
	private static final int YELLOW_SPRITE = 16776960;
	private static final int WHITE_SPRITE = 14408667;
	private static final int BALL_YELLOW_SPRITE = 16379392;
	private static final int PURPLE_SPRITE = 13762793;
	private static final int SPRITE_COUNT = 7;
	private static final int SPRITE_BASE = 5; // offset for resource sprites

	/**
	 * Returns the sprite by color.
	 */
	public static final Image getSprite(int color) {
		// For example, BLUE_SPRITE and WHITE_SPRITE both give sprites[4], and an unlisted color
		// gives sprites[0]; sprites is null until startGame.
		switch (color) {
			case WHITE_SPRITE:
			case BLUE_SPRITE:
				return sprites[4];
			case GREEN_SPRITE:
				return sprites[3];
			case PURPLE_SPRITE:
				return sprites[5];
			case TEXT_SPRITE:
			case BALL_YELLOW_SPRITE:
			case YELLOW_SPRITE:
				return sprites[2];
			case RED_SPRITE:
				return sprites[1];
			default:
				return sprites[0];
		}
	}

	/**
	 * Restart game.
	 */
	public final void restartGame() {
		engine.reset();
		engine.setDisplay(this);
	}

	/**
	 * A two-step sequence keyed on midlet.tickCount: from 0 it loads the loading image and
	 * schedules a 3000 ms wait with no sound, whose thread calls back here; from any other value
	 * but -1 it marks -1, wakes the waiter and starts the game. At -1 it does nothing, so the
	 * timer and a key press together start the game once.
	 */
	public final synchronized void advanceLoading() {
		if (midlet.tickCount == 0) {
			splashImage = GameMIDletZUMA.gameEngine.getImage(2);

			midlet.tickCount++;
			startLoading(-1, 3000);
			return;
		}
		if (midlet.tickCount != -1) {

			midlet.tickCount = -1;
			try {
				synchronized (this) {
					// Wakes the mode-1 thread blocked in run, so a key press cuts the loading
					// delay short.
					notifyAll();
				}
			} catch (Exception ignored) {
			}
			midlet.startGame();
			return;
		}

	}

	public final void run() {
		// Loading mode
		if (mode == 1) {
			try {
				if (pendingSound >= 0) {
					GameMIDletZUMA.playSound(pendingSound);
				}
				repaint();
				serviceRepaints();

				synchronized (this) {
					wait(waitTime);
				}

				// keyPressed sets this flag before advancing itself, so the thread it wakes clears
				// the flag and skips a second advance.
				if (midlet.suppressPauseSound) {
					midlet.suppressPauseSound = false;
				} else {
					advanceLoading();
				}
				return;
			} catch (Exception e) {

				return;
			}
		}
		// Main game loop
		Thread thisThread = Thread.currentThread();
		try {

			// startThread only creates a thread when the field is null, so after reset or
			// stopThread this loop exits and a new one takes over.
			while (thisThread == thread) {
				// Calculate frame delta
				long now = System.currentTimeMillis();
				engine.frameDelta = now - engine.lastFrameTime;
				engine.lastFrameTime = now;
				engine.frameCount++;

				// Pause instead of updating after a frame gap of 2.5 seconds or more in phase 1
				if (engine.frameDelta >= 2500L && engine.board.state == 1) {
					midlet.pauseApp();
				} else {
					engine.tick();
					// The demo's time limit counts only the frames of a level in play.
					if (engine.board.state == 1 && DemoTimer.addTime(engine.frameDelta)) {
						// When the demo time runs out, the loop stops and screen 20 is shown.
						GameMIDletZUMA.demoLockActive = true;
						stopThread();
						midlet.showScreen(20);
					}
				}
				// Paces frames toward 55 ms: a 20 ms delta sleeps 35 ms, and a delta of 55 ms or
				// more does not sleep.
				if (engine.frameDelta < 55L) {
					try {
						Thread.sleep(55L - engine.frameDelta);
					} catch (InterruptedException ignored) {
					}
				}
			}
			return;
		} catch (Exception ex) {

			return;
		}
	}

	/**
	 * Clear input state and pause the game loop.
	 */
	public final void reset() {
		if (engine != null) {
			synchronized (engine.lock) {
				// Clearing the masks stops keys held at pause time from still counting as held on
				// resume.
				engine.pressedKeys = 0;
				engine.heldKeys = 0;
				engine.releasedKeys = 0;
			}
		}
		paused = true;
		if (thread != null) {
			thread = null;
		}
	}

	/**
	 * Resume from pause
	 */
	public final void resume() {
		if (paused) {
			// Restarting the clock keeps the pause length from counting as a 2.5 s gap, which
			// would pause the game again.
			engine.lastFrameTime = System.currentTimeMillis();
			startThread();
		}
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Start the game loop thread.
	 */
	public final void startThread() {
		paused = false;
		// If a thread is still set, this only clears paused and requests a redraw.
		screen.needsRedraw = true;
		if (thread == null) {
			// As in resume(), the frame clock restarts so the first delta is not taken for a stall.
			engine.lastFrameTime = System.currentTimeMillis();
			thread = new Thread(this);

			thread.start();
		}
	}

	/**
	 * Main paint method
	 */
	public final void paint(Graphics g) {
		try {
			if (splash) {
				// Clear the screen before drawing the splash
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight() + 0);
				if (GameEngine.logo != null) {
					g.drawImage(GameEngine.logo, viewWidth >> 1,
							(viewHeight >> 1) - (GameEngine.logo.getHeight() >> 1) + 0,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				if (GameEngine.progressBar != null) {
					// The bar is inset 16 pixels on each side, 12 pixels tall, and placed a
					// quarter of the logo height below the centre.
					GameEngine.progressBar.draw(g, 16,
							(viewHeight >> 1) + (GameEngine.logo.getHeight() >> 2) + 0,
							viewWidth - 32, 12);
				}
				return;
			}

			if (mode == 1) {
				g.setColor(13434880);
				g.fillRect(0, 0, fullWidth, fullHeight + 0);
				g.drawImage(splashImage, fullWidth >> 1, fullHeight + 0 >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			if (mode == 2) {
				// Clips the engine to the view area, then restores the full clip so the command
				// bar can draw.
				g.setClip(0, 0, viewWidth, viewHeight);
				engine.paint(g);
				g.setClip(0, 0, fullWidth, fullHeight);
				if (screen.fullSize) {
					drawCommandBar(g, true);
				}
			}
			return;
		} catch (Exception ex) {

			return;
		}
	}

	/**
	 * Stop game thread
	 */
	public final void stopThread() {
		// Besides ending the loop, mode 0 makes key releases and pointer aiming ignored until the
		// mode changes.
		paused = false;
		screen.needsRedraw = true;
		thread = null;
		mode = 0;
	}

	/**
	 * Called when canvas size changes.
	 */
	public final void sizeChanged(int w, int h) {
		// Only the view size follows size changes; fullWidth and fullHeight keep their startGame
		// values.
		viewWidth = w;
		viewHeight = h;
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	public final void keyPressed(int keyCode) {
		if (engine == null || engine.state == 12 || engine.showingOverlay) {
			return;
		}
		try {
			// Soft keys are checked before paused, so commands still work while the game is
			// paused.
			if (dispatchSoftKey(keyCode, this) || paused) {
				return;
			}
			if (mode == 1) {
				midlet.suppressPauseSound = true;
				advanceLoading();
				return;
			}
			if (mode != 1 && mode != 0) {
				// The masks are shared with the engine thread, so they are updated only under
				// engine.lock.
				synchronized (engine.lock) {
					int gameAction = getGameAction(keyCode);

					// Pound also toggles sound and still sets its own mask bit below.
					if (keyCode == KEY_POUND)// toggle sound
					{
						GameMIDletZUMA.soundManager.stopMusic(); // stop all sounds first
						midlet.toggleSound(true);
					}

					// Action bits are UP 1, DOWN 2, LEFT 4, RIGHT 8 and FIRE 0x10; digit bits run
					// from 0x20 for 1 to 0x2000 for 9, then 0x4000, 0x8000 and 0x10000 for 0,
					// pound and star. A device that maps 2 to UP sets 0x41 for one press.
					switch (gameAction) {
						case LEFT:
							engine.pressedKeys |= 4;
							engine.heldKeys |= 4;
							break;
						case DOWN:
							engine.pressedKeys |= 2;
							engine.heldKeys |= 2;
							break;
						case RIGHT:
							engine.pressedKeys |= 8;
							engine.heldKeys |= 8;
							break;
						case UP:
							engine.pressedKeys |= 1;
							engine.heldKeys |= 1;
							break;
						case FIRE:
							engine.pressedKeys |= 0x10;
							engine.heldKeys |= 0x10;
							break;
					}
					switch (keyCode) {
						case KEY_STAR:
							engine.pressedKeys |= 0x10000;
							engine.heldKeys |= 0x10000;
							break;
						case KEY_POUND:
							engine.pressedKeys |= 0x8000;
							engine.heldKeys |= 0x8000;
							break;
						case KEY_NUM0:
							engine.pressedKeys |= 0x4000;
							engine.heldKeys |= 0x4000;
							break;

						case KEY_NUM1:
							engine.pressedKeys |= 32;
							engine.heldKeys |= 32;
							break;

						case KEY_NUM2:
							engine.pressedKeys |= 64;
							engine.heldKeys |= 64;
							break;

						case KEY_NUM3:
							engine.pressedKeys |= 128;
							engine.heldKeys |= 128;
							break;

						case KEY_NUM4:
							engine.pressedKeys |= 256;
							engine.heldKeys |= 256;
							break;

						case KEY_NUM5:
							engine.pressedKeys |= 512;
							engine.heldKeys |= 512;
							break;

						case KEY_NUM6:
							engine.pressedKeys |= 1024;
							engine.heldKeys |= 1024;
							break;

						case KEY_NUM7:
							engine.pressedKeys |= 2048;
							engine.heldKeys |= 2048;
							break;

						case KEY_NUM8:
							engine.pressedKeys |= 4096;
							engine.heldKeys |= 4096;
							break;

						case KEY_NUM9:
							engine.pressedKeys |= 8192;
							engine.heldKeys |= 8192;
							break;
					}
				}

			}
		} catch (Throwable ex) {
			// Catch any exception or error during key handling
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			// Unlike keyPressed, release is not gated by paused or soft keys, so a key held across
			// a pause still clears its held bit.
			if (mode == 1 || mode == 0) {
				return;
			}

			synchronized (engine.lock) {
				// A release sets the release bit and clears the held bit; pressedKeys is left for
				// the engine to handle.
				switch (getGameAction(keyCode)) {
					case DOWN:
						engine.releasedKeys |= 2;
						engine.heldKeys &= ~2;
						break;

					case UP:
						engine.releasedKeys |= 1;
						engine.heldKeys &= ~1;
						break;

					case FIRE:
						engine.releasedKeys |= 16;
						engine.heldKeys &= ~16;
						break;

					case RIGHT:
						engine.releasedKeys |= 8;
						engine.heldKeys &= ~8;
						break;

					case LEFT:
						engine.releasedKeys |= 4;
						engine.heldKeys &= ~4;
						break;
				}

				switch (keyCode) {
					case KEY_NUM1:
						engine.releasedKeys |= 0x20;
						engine.heldKeys &= ~0x20;
						break;
					case KEY_NUM2:
						engine.releasedKeys |= 0x40;
						engine.heldKeys &= ~0x40;
						break;
					case KEY_NUM3:
						engine.releasedKeys |= 0x80;
						engine.heldKeys &= ~0x80;
						break;
					case KEY_NUM4:
						engine.releasedKeys |= 0x100;
						engine.heldKeys &= ~0x100;
						break;
					case KEY_NUM5:
						engine.releasedKeys |= 0x200;
						engine.heldKeys &= ~0x200;
						break;
					case KEY_NUM6:
						engine.releasedKeys |= 0x400;
						engine.heldKeys &= ~0x400;
						break;
					case KEY_NUM7:
						engine.releasedKeys |= 0x800;
						engine.heldKeys &= ~0x800;
						break;
					case KEY_NUM8:
						engine.releasedKeys |= 0x1000;
						engine.heldKeys &= ~0x1000;
						break;
					case KEY_NUM9:
						engine.releasedKeys |= 0x2000;
						engine.heldKeys &= ~0x2000;
						break;
					case KEY_STAR:
						engine.releasedKeys |= 0x10000;
						engine.heldKeys &= ~0x10000;
						break;
					case KEY_POUND:
						engine.releasedKeys |= 0x8000;
						engine.heldKeys &= ~0x8000;
						break;
					case KEY_NUM0:
						engine.releasedKeys |= 0x4000;
						engine.heldKeys &= ~0x4000;
						break;
				}
			}
		} catch (Throwable ex) {
			// Catch any exception or error during key handling
		}
	}

	public final void startLoading(int soundIndex, int delayMs) {
		splash = false;

		if (GameMIDletZUMA.display.getCurrent() != this) {
			GameMIDletZUMA.display.setCurrent(this);
		}

		// Consumed by run's mode-1 branch; with a delay of 0 no thread starts, so the loading
		// screen stays until a key advances it.
		pendingSound = soundIndex;
		waitTime = delayMs;
		mode = 1;

		if (delayMs > 0) {
			new Thread(this).start();
		}
	}

	public final void clearCommands() {
		rightCommand = null;
		leftCommand = null;
	}

	/**
	 * Add command to left or right soft key based on priority.
	 */
	public final void addCommand(Command cmd) {
		// Priority 1 fills the left soft key and 2 the right; any other priority is ignored.
		scrollOffset = 0;
		if (cmd != null) {
			int priority = cmd.getPriority();
			if (priority == 1) {
				leftCommand = cmd;
			} else if (priority == 2) {
				rightCommand = cmd;
			}
		}
	}

	/**
	 * Remove a command from the soft keys.
	 */
	public final void removeCommand(Command cmd) {
		// Matches by identity, so only the exact assigned Command is removed.
		if (leftCommand == cmd) {
			leftCommand = null;
		}
		if (rightCommand == cmd) {
			rightCommand = null;
		}
	}

	/**
	 * Listeners are ignored; commands go to the MIDlet directly.
	 */
	public final void setCommandListener(CommandListener listener) {
	}

	/**
	 * Handle soft key code dispatch to assigned commands.
	 */
	public final boolean dispatchSoftKey(int keyCode,
			Displayable source) {
		Command cmd = null;
		boolean handled = false;
		// Codes -6 and -7 pick left and right; -8 prefers the right command. These codes count as
		// handled even with no command assigned, which stops keyPressed there.
		switch (keyCode) {
			case -6: // KEY_SOFTKEY_LEFT
				cmd = leftCommand;
				handled = true;
				break;
			case -7: // KEY_SOFTKEY_RIGHT
				cmd = rightCommand;
				handled = true;
				break;
			case -7 - 1: // right command, else left command
				if (rightCommand != null) {
					cmd = rightCommand;
				} else {
					cmd = leftCommand;
				}
				handled = true;
				break;
		}
		if (cmd != null) {
			if (activeCommand != null) {
				return true;
			}
			activeCommand = cmd;
			midlet.commandAction(activeCommand, source);
			activeCommand = null;
		}
		return handled;
	}

	/**
	 * Draw command bar at bottom of screen.
	 */
	public final void drawCommandBar(Graphics g, boolean fullSize) {
		// Draw background bar
		int startY, margin = fullSize ? 0 : 8;
		// A full-size bar spans the whole width; otherwise it is inset 8 pixels per side, e.g.
		// viewHeight 320 puts a non-full bar at y 292.
		int barWidth = viewWidth - margin * 2;

		if (fullSize) {
			startY = viewHeight - 20 - margin;
			if (midlet.currentScreen == 24) {
				{
					// On screen 24 the bar starts sliding down one pixel per paint once
					// scrollOffset passes 20, e.g. 25 moves it 5 pixels, and drawing stops once it
					// passes the view bottom.
					if (scrollOffset > 20) {
						startY += scrollOffset - 20;
					}
					if (startY > viewHeight) {
						return;
					}
					scrollOffset++;
				}
			}
		} else {
			startY = viewHeight - 20 - margin;
		}
		// The clip is left set to the bar after drawing.
		g.setClip(margin, startY, barWidth, 20);
		g.setColor(0);
		g.fillRect(margin, startY, barWidth, 20);

		String leftText = null;
		String rightText = null;

		// Get labels from assigned commands
		if (leftCommand != null) {
			leftText = leftCommand.getLabel();
		}
		if (rightCommand != null) {
			rightText = rightCommand.getLabel();
		}

		// Draw left soft key label
		if (leftText != null) {
			int leftX = margin + 3;
			int textY = startY + 1;
			textRenderer.drawString(g, leftText, leftX, textY, Graphics.TOP | Graphics.LEFT);
		}
		// Draw right soft key label, right-aligned
		if (rightText != null) {
			// The right label ends 3 pixels inside the bar's right edge.
			int rightX = viewWidth - 4 + 1 - margin;
			int textY = startY + 1;
			textRenderer.drawString(g, rightText, rightX, textY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public final void pointerPressed(int x, int y) {
		// Outside mode 2 a tap acts as a NUM5 press, which for example skips the loading wait.
		if (mode != 2) {
			keyPressed(KEY_NUM5);
			return;
		}
		int key = handlePointerDown(x, y);
		if (key != -1) {
			pressedKey = key;
			keyPressed(key);
		}
		repaint();
	}

	public final void pointerReleased(int x, int y) {
		if (mode != 2) {
			keyReleased(KEY_NUM5);
			return;
		}

		int key = handlePointerUp(x, y);
		if (key != -1) {
			keyReleased(key);
		}
		// Releases the key from the press when the release mapped to a different one, so no held
		// bit stays set.
		if (pressedKey != -1 && key != pressedKey) {
			keyReleased(pressedKey);
		}

		pressedKey = -1;
		repaint();
	}

	public final void pointerDragged(int x, int y) {
		if (mode != 2) {
			return;
		}
		handleDrag(x, y);
		repaint();
	}

	/**
	 * Both edges are inclusive: a 10 by 10 box at 0,0 contains the point 10,10.
	 */
	public static final boolean contains(int px, int py, int bx, int by, int bw, int bh) {
		return px >= bx && py >= by && px <= bx + bw && py <= by + bh;
	}

	public static final int aimAt(int screenX, int screenY) {
		try
		{
			int[] aimVec = new int[2];
			// Shifts the touch by 10 bits into fixed point relative to the viewport origin, then
			// takes it from the shooter position to get the aim vector.
			aimVec[0] = (screenX - GameMIDletZUMA.instance.gameState.board.viewport[0][0] << 10) - GameMIDletZUMA.instance.gameState.board.shooter.posX;
			aimVec[1] = (screenY - GameMIDletZUMA.instance.gameState.board.viewport[0][1] << 10) - GameMIDletZUMA.instance.gameState.board.shooter.posY;
			// A touch closer than 0x7800, which is 30 pixels in this fixed point, returns KEY_NUM2
			// instead of aiming.
			if (FixedMath.length(aimVec) < 0x7800) {
				return KEY_NUM2;
			}
			int angle = FixedMath.heading(aimVec);
			// The result lies in 1 to 360. For example, FixedMath.heading 0 gives 90 and 90 gives
			// 360.
			angle += 270;
			angle %= 360;
			angle = 360 - angle;
			// The board keeps the angle in the same 10-bit fixed point.
			GameMIDletZUMA.instance.gameState.board.shootAngle = angle << 10;
			GameMIDletZUMA.instance.gameState.board.shooter.setAngle(angle);
		}
		catch (Exception ignored) {
		}
		// -1 means the shooter was aimed, or an exception left it as it was.
		return -1;
	}

	/**
	 * Left half of the bottom 20 pixels fires the left command and right half the right one, with
	 * menuScreen as source; it returns -1, so no key is pressed for the tap.
	 */
	public static final int handleSoftKeyTap(int x, int y) {
		if (y >= viewHeight - 20) {
			if (x < viewWidth >> 1) {
				if (midlet.gameCanvas.leftCommand != null && !midlet.gameCanvas.leftCommand.equals("")) {
					midlet.commandAction(midlet.gameCanvas.leftCommand, midlet.menuScreen);
				}
			} else if (midlet.gameCanvas.rightCommand != null && !midlet.gameCanvas.rightCommand.equals("")) {
				midlet.commandAction(midlet.gameCanvas.rightCommand, midlet.menuScreen);
			}
		}
		return -1;
	}

	public static final int handlePointerDown(int x, int y) {
		pointerY = y;
		activeSlot = -1;
		int margin;
		if (screen == null || !screen.fullSize) {
			margin = 8;
		} else {
			margin = 0;
		}
		// With a margin of 8, taps between 28 and 20 pixels above the bottom reach
		// handleSoftKeyTap but fall under its own 20-pixel test, so they do nothing.
		if (y >= viewHeight - 20 - margin) {
			return handleSoftKeyTap(x, y);
		}
		if (GameMIDletZUMA.instance.gameCanvas.mode == 2) {
			return aimAt(x, y);
		}
		return -1;
	}

	public static final int handlePointerUp(int x, int y) {
		int idx;
		for (idx = 0; idx < keyHeld.length; idx++) {
			keyHeld[idx] = false;
		}

		int margin;
		if (screen == null || !screen.fullSize) {
			margin = 8;
		} else {
			margin = 0;
		}
		int prevSlot = activeSlot;
		// A freed slot returns the soft key code for that slot only if the release lands inside
		// buttonRect and slotUsed is the keyHeld array itself.
		if (activeSlot >= 0) {
			slotUsed[activeSlot] = false;
			activeSlot = -1;
			if (contains(x, y, buttonRect[0], buttonRect[1],
					buttonRect[2], buttonRect[3])
					&& slotUsed == keyHeld) {
				return softKeyCode(prevSlot);
			}
		}
		// A tap pressed and released in the play area aims and fires
		if (y < viewHeight - 20 - margin
				&& pointerY < viewHeight - 20 - margin
				&& pressedKey == -1) {
			// aimAt returning -1 means the shooter was aimed, so the shot is fired; a tap too
			// close to the shooter returns KEY_NUM2 and does not fire.
			if (GameMIDletZUMA.instance.gameCanvas.mode == 2
					&& aimAt(x, y) == -1) {
				GameMIDletZUMA.instance.gameState.board.handleKey(KEY_NUM5);
			}
			return -1;
		}
		return -1;
	}

	public static final void handleDrag(int x, int y) {
		long now = new Date().getTime();
		// E.g. a drag 150 ms after the last accepted one is dropped.
		if (now - lastDragTime < 200) {
			return;
		}
		lastDragTime = now;

		if (GameMIDletZUMA.instance.gameCanvas.mode == 2) {
			aimAt(x, y);
		}
	}

	public static final int softKeyCode(int index) {
		// Slot 0 maps to the left soft key code -6; every other slot maps to -7.
		if (index == 0) {
			return -6;
		}
		return -7;
	}
}
