/*
 * Runs one play session as an integer state machine: tick() applies a pending state's entry action
 * through applyState(), steps the board each frame in state 2, and turns the board's pendingFlag
 * into message states 7 to 11, which processState() advances when a dialog is dismissed. The class
 * also owns assets shared with the board: images loaded on the first entry into state 12, curve
 * arrays resampled from spline control points and cached per resource, and fixed-size pools of
 * sprites, effects and int records linked into free lists by initData(). Progress is serialized
 * with DataOutputStream into an RMS record and read back by loadSaveData(). setDisplay() has to
 * run before tick() or paint(), because both reach the canvas through display.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Game session controller: state machine, rendering, save data, curve loading and object pools.
 */
public final class GameScreen2 {
    public long lastFrameTime;
    /**
     * Time elapsed for the current frame. It is cast to int before being passed to the board and
     * is zeroed by reset().
     */
    public long frameDelta;
    public int frameCount;
    /**
     * These mirror the level state last written by buildSaveData() or read by loadSaveData().
     * savedScore is also set when a game ends, so goToScreen() can test it against the high-score
     * table.
     */
    private int savedChapter;
    private int savedBoardLevel;
    public int savedScore;
    private int savedLives;
    public boolean savedFlag;
    /**
     * buildSaveData() resets this to 3 after a successful level. A value of zero or less drops the
     * running level from the save data.
     */
    public int livesLeft;
    /**
     * Incremented by outcome 3 in updateGame() and by the last-level check in buildSaveData().
     * getLevelText() lets startChapter move right only while it is below min(levelsCompleted, 11).
     */
    public int levelsCompleted;  // highest level cleared
    public Level board;
    /**
     * Makes loadImages() run only on the first entry into state 12, so images and pools are built
     * once per instance.
     */
    private boolean needsInit = true;
    public int startChapter;         // stage shown in the level text; play starts there
    public int selectedLevel;
    // Menu state kept for the MIDlet: level-select mode, one-life mode, high-score table and rows.
    public boolean selectionMode;
    public boolean hardMode;
    public int row;
    public int savedRow;
    public int levelIndex;
    public int selectedRow;
    public int progress;
    /**
     * Set by processState() when the stats dialog of state 8 is dismissed. While it is set,
     * paint() draws the loading text over black.
     */
    public boolean showingOverlay = false;
    /**
     * Forces an extra black fill in the overlay branch of paint(), and is cleared there.
     */
    public boolean repaintPending = false;
    /**
     * When set during a board paint, every HUD dirty bit is raised (0xFF) and the flag clears
     * itself, so the next frame redraws the whole HUD.
     */
    public boolean fadeOut = false;
    public GameCanvas display;
    /**
     * Sizes of consecutive index groups, summed by getTileIndex() to find where a group starts.
     */
    public static final int groupSizes[] = {5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7, 7, 1};
    /**
     * Row 0 is the drawing origin and row 1 holds the width and height limits relative to that
     * origin. drawClipped() reads it in that form.
     */
    public int clipRect[][];
    public GameMIDletZUMA midlet;
    /**
     * Held while a frame runs and the one-shot key masks are cleared.
     */
    public Object lock = new Object();
    /**
     * Static, so one level image is shared by every instance. paintLevelImage() replaces it only
     * when firstLoad is set.
     */
    public static Image levelImage;
    /**
     * One slot per curve resource, indexed by resource id minus 14. A slot stays null until
     * loadCurve() fills it, after which it is reused.
     */
    public int curvePoints[][] = new int[14][];
    /**
     * Raw control-point coordinates read from a curve file, as x, y pairs. Its 160 ints hold at
     * most 80 points, and it is reused by every load.
     */
    public int pointBuffer[] = new int[160];
    public int curvePointCount = 0;
    /**
     * Static flag that makes the next paintLevelImage() call load the image for its level index.
     */
    public static boolean firstLoad = true;
    /**
     * Resource id of the level image currently held. 0 means none is loaded.
     */
    public int loadedLevelImage = 0;
    /**
     * State before the last setState(). applyState() compares it with state so a dialog appears
     * only on a real change, and paint() checks it for states 10 and 11.
     */
    private int previousState;
    public int state;             // Current Game State/FSM
    private boolean stateChanged; // True if state changed this turn
    /**
     * Key bit masks passed to board.handleKeyInput(). pressedKeys and releasedKeys are cleared
     * after every frame in tick(); heldKeys lasts until state 2 is entered or reset() runs.
     */
    public int pressedKeys;
    public int heldKeys;
    public int releasedKeys;
    private int subMode;

    // Temp arrays for curve sampling
    private static int segmentA[] = new int[2];
    /**
     * Like segmentA, these hold intermediate points of a single sampleCurve() call and are
     * overwritten by the next call.
     */
    private static int segmentB[] = new int[2];
    private static int segmentC[] = new int[2];
    private static int segmentD[] = new int[2];
    private static int segmentE[] = new int[2];
    private static int segmentF[] = new int[2];
    private static int blendAB[] = new int[2];
    private static int blendBC[] = new int[2];
    private static int blendDE[] = new int[2];
    private static int blendABC[] = new int[2];
    private static int blendBCD[] = new int[2];
    private static int blendHalfAB[] = new int[2];
    private static int blendHalfBC[] = new int[2];

    /** Ball colors */
    public static final int ballColors[] = {16711680, 16379392, 63744, 255, 13762793, 14408667};

    public String message = null;
    /**
     * One list node per bubbleData record. Field 7 of a record holds its index here, which is how
     * releaseStat() finds the node.
     */
    public DataNode levelSlots[] = new DataNode[175];
    /**
     * One node per curveData record, found through field 4 of the record.
     */
    public DataNode curveSlots[] = new DataNode[100];
    /**
     * One node per shapeData record, found through field 7.
     */
    public DataNode shapeSlots[] = new DataNode[50];
    public String labels[] = new String[50];
    /**
     * One node per tokenData record, found through field 5.
     */
    public DataNode tokenSlots[] = new DataNode[50];
    public char labelChars[] = new char[50];
    /**
     * Index 0 is the background, 1 bubble, 2 ball, 3 highlight, 4 shot, 5 cannon and 6 a tile
     * frame. Index 7 holds one tenth of the HUD image width.
     */
    public int[] imageWidths = new int[8];
    public int[] imageHeights = new int[8];
    public Image bubbleImages[] = new Image[16];
    public Image[] ballImages = new Image[5];
    public Image[] ballHighlights = new Image[5];
    public Image[] cannonImages = new Image[6];
    public Image[] shotImages = new Image[5];
    public Image backgroundImage;
    public Image hudImage;
    /**
     * Indexed [frame][row], as filled in loadImages().
     */
    public Image tileImages[][] = new Image[6][6];

    // Pools — allocated in allocatePools()
    public Frog spritePool[];  // pool of 150 sprites
    public Bubble effectPool[]; // pool of 10 effects
    /**
     * 175 records of 8 ints each. Field 7 holds the record's own pool index.
     */
    public int bubbleData[][];
    public int curveData[][];
    public int shapeData[][];
    public int tokenData[][];

    // List heads
    public ListNode spriteList = new ListNode();
    public ListNode effectList = new ListNode();
    public DataNode statList = new DataNode();
    public DataNode curveList = new DataNode();
    public DataNode shapeList = new DataNode();
    public DataNode tokenList = new DataNode();
    /**
     * Incremented by each acquireSprite(), so sprites receive ids 1, 2, 3 and so on after
     * allocatePools() resets it to 0.
     */
    public int spriteCounter;

    private static Random random;

    static {
        int[] paleColors = {16763080, 16777160, 13172680, 13158655, 16763135, 16777215};
        // The RNG is created lazily by random() on its first call.
        random = null;
    }

    public GameScreen2(GameMIDletZUMA midletAdapter) {
        midlet = midletAdapter;
        clipRect = new int[2][2];
        // The board gets a back-reference to this screen. clipRect stays zero until setDisplay()
        // fills it.
        board = new Level(this);
    }

    /**
     * Loads all images from GameMIDletZUMA.gameEngine into local arrays,
     * records their sizes, then allocates object pools. Called on the first
     * entry into the init state.
     */
    private void loadImages() {
        GameEngine assets = GameMIDletZUMA.gameEngine;
        backgroundImage = assets.getImage(6);
        hudImage = assets.getImage(63);
        // Bubble images come from resources 47 to 62, ball images from 32 to 36, highlights from
        // 37 to 41, shots from 42 to 46 and cannon images from 7 to 12.
        for (int i = 0; i < 16; i++) {
            bubbleImages[i] = assets.getImage(47 + i);
        }
        for (int i = 0; i < 5; i++) {
            ballImages[i] = assets.getImage(32 + i);
        }
        for (int i = 0; i < 5; i++) {
            ballHighlights[i] = assets.getImage(37 + i);
        }
        for (int i = 0; i < 5; i++) {
            shotImages[i] = assets.getImage(42 + i);
        }
        for (int i = 0; i < 6; i++) {
            cannonImages[i] = assets.getImage(7 + i);
        }
        // 6 rows (resources 26..31) x 6 frames → tileImages[6][6]
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // The first index is the frame c and the second the row r, so tileImages[c] holds
                // frame c of all six rows.
                tileImages[c][r] = assets.getImage(26 + r, c);
            }
            // The source resource for a row is freed once all six of its frames have been fetched.
            assets.freeResource(1, 26 + r);
        }
        for (int r = 0; r < 6; r++) {
            assets.freeResource(6, r);
        }
        imageWidths[0] = backgroundImage.getWidth();
        imageHeights[0] = backgroundImage.getHeight();
        // Stores one tenth of the HUD image width. For example, a 200 px wide HUD gives 20.
        imageWidths[7] = hudImage.getWidth() / 10;
        imageHeights[7] = hudImage.getHeight();
        imageWidths[1] = bubbleImages[0].getWidth();
        imageHeights[1] = bubbleImages[0].getHeight();
        imageWidths[2] = ballImages[0].getWidth();
        imageHeights[2] = ballImages[0].getHeight();
        imageWidths[3] = ballHighlights[0].getWidth();
        imageHeights[3] = ballHighlights[0].getHeight();
        imageWidths[4] = shotImages[0].getWidth();
        imageHeights[4] = shotImages[0].getHeight();
        imageWidths[5] = cannonImages[0].getWidth();
        imageHeights[5] = cannonImages[0].getHeight();
        imageWidths[6] = tileImages[0][0].getWidth();
        imageHeights[6] = tileImages[0][0].getHeight();
        // Pools are allocated and linked before board.init() and Frog.bind(this) run.
        allocatePools();
        board.init();
        // The sprite scroll step equals one tile frame, and the camera offset is half of it. A 16
        // by 16 tile gives a step of 16 and an offset of 8.
        Frog.scrollX = imageWidths[6];
        Frog.scrollY = imageHeights[6];
        Frog.cameraX = Frog.scrollX >> 1;
        Frog.cameraY = Frog.scrollY >> 1;
        Frog.bind(this);
    }

    /**
     * Set display and compute clip bounds.
     */
    public final void setDisplay(GameCanvas surface) {
        display = surface;
        clipRect[0][0] = 0;
        clipRect[0][1] = 0;
        clipRect[1][0] = GameCanvas.viewWidth;
        // The clip area is 14 pixels shorter than the view. For example, a 176 px tall view gives
        // a clip height of 162.
        clipRect[1][1] = (GameCanvas.viewHeight - 14);
    }

    /**
     * Clears the pending action, tick counter and pointer input.
     */
    public final void reset() {
        frameCount = 0;
        frameDelta = 0L;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Run one game frame and react to the level's result.
     */
    private void updateGame() {
        try {
            // The board advances in time first, and key input is applied to the updated board
            // afterwards. Both receive the same truncated frame delta.
            board.tick((int) frameDelta);
            board.handleKeyInput(pressedKeys, heldKeys, releasedKeys, (int) frameDelta);
            // Cases 1 to 4 leave pendingFlag set; processState() clears it when the dialog is
            // dismissed. Because tick() calls updateGame() only in state 2, the flag cannot fire
            // twice while a dialog shows.
            int outcome = board.pendingFlag;
            switch (outcome) {
            case 1: // level complete
            {
                int[] stats = board.stats;
                // The time bonus is added to the score before saving, so the saved score already
                // contains it. buildStatsText() subtracts the same value to show the score without
                // it.
                int timeBonus = Level.computeSpeedFactor(stats[0], board.getMaxTime());
                board.addScore(timeBonus, false);
                // If the MIDlet's save reports failure, state 7 shows the level-lost text first,
                // and processState() moves from 7 to 8 so the statistics still appear.
                if (!midlet.saveGame(true)) {
                    setState(7);
                    break;
                }
                setState(8);
                break;
            }
            case 2:
                setState(10);
                break;
            case 3:
            // Outcomes 3 and 4 end the game. Only 3 counts a cleared level and saves through the
            // MIDlet first. Both then write save data with the level state dropped and show the
            // final statistics in state 9.
            case 4:
                savedScore = board.score;
                if (outcome == 3) {
                    levelsCompleted++;
                    midlet.saveGame(false);
                }
                saveGame();
                setState(9);
                break;
            case 5:
            {
                // Outcome 5 saves and clears the flag without a state change, so play continues on
                // the next tick.
                midlet.saveGame(false);
                board.clearPendingFlag();
                return;
            }
            default:
                return;
            }
        } catch (Exception e) {
            // Any exception in a frame is printed and swallowed. The state is left unchanged and
            // the next tick tries again.
            e.printStackTrace();
        }
    }

    /**
     * Display a message screen with the given body and title.
     */
    private void showMessage(String body, boolean closeFirst, String title) {
        // The canvas is reset before the dialog is shown.
        display.reset();
        midlet.showDialogDetailed(44, body, closeFirst, title);
    }

    /**
     * Main game tick. Applies pending state changes, runs a game frame while
     * playing and leaves the init state once it has been shown.
     */
    public final void tick() {
        // A pending change is applied before the switch, so a new state's entry action runs before
        // its first frame.
        if (stateChanged) {
            applyState();
            stateChanged = false;
        }
        switch (state) {
        case 2:
            synchronized (lock) {
                updateGame();
                // Clearing these after the frame makes press and release events one-shot, while
                // held keys persist.
                pressedKeys = 0;
                releasedKeys = 0;
            }
            display.repaint();
            // serviceRepaints() blocks until the queued paint has finished, so each tick paints
            // exactly the frame it computed.
            display.serviceRepaints();
            break;
        case 12:
            // By this point applyState() has run the state 12 entry action (image loading and
            // resume). Play begins once state 2 is applied on the next tick.
            setState(2);
            return;
        default:
            break;
        }
    }

    /**
     * Ends the game and shows the menu that follows it: menu 1 for mode 1,
     * otherwise menu 29 for a high score or menu 30.
     */
    private void goToScreen(int action) {
        subMode = action;
        // The canvas thread is stopped before another screen takes over.
        display.stopThread();
        switch (subMode) {
          case 1:
            midlet.showScreen(1);
            break;
          default:
            // For any action other than 1, the level selection is reset and the saved score
            // decides between the high-score entry screen and the other end screen.
            selectedLevel = 0;
            if (midlet.isHighScore(savedScore)) {
                midlet.showScreen(29);
            } else {
                midlet.showScreen(30);
            }
            break;
        }
    }

    /**
     * Advances past the currently shown message screen.
     * Returns 24 when play resumes in a new level, -1 otherwise.
     */
    public final int processState() {
        int screenId = -1;
        switch (state) {
        case 7:
            // After a failed save, the statistics are shown next anyway.
            setState(8);
            break;
        case 8:
            showingOverlay = true;
            // fall through
        case 11:
            board.clearPendingFlag();
            setState(2);
            screenId = 24;
            break;
        case 9:
            board.clearPendingFlag();
            setState(5);
            break;
        case 10:
        {
            // Only chapters 0 to 2 have a bonus text. For example, chapterSeq 7 gives 7 / 3 = 2
            // and goes to state 11 to show bonusTexts[2], while chapterSeq 9 gives 3 and returns
            // straight to play.
            boolean hasBonusText = board.chapterSeq / 3 < 3;
            if (hasBonusText) {
                setState(11);
                break;
            }
            board.clearPendingFlag();
            setState(2);
            screenId = 24;
            break;
        }
        default:
            break;
        }
        // When no return to play is requested, the next entry action runs now, so the following
        // dialog appears without waiting for tick(). On a return to play, tick() applies state 2
        // later.
        if (screenId == -1) {
            applyState();
        }
        return screenId;
    }

    /**
     * Safe state transition. Only transitions if state actually changed.
     */
    public final void setState(int targetState) {
        // A repeat request for the same target while a change is already pending is ignored. With
        // no change pending, the same target records previousState equal to state, so applyState()
        // sees no change and does not show the dialog again.
        if (!stateChanged || targetState != state) {
            previousState = state;
            state = targetState;
            stateChanged = true;
        }
    }

    /**
     * Executes the entry action of the current state: shows message screens,
     * loads images on first init and handles a pending pause request.
     */
    private void applyState() {
        // Dialogs for states 7 to 11 are shown only when the state really differs from the
        // previous one.
        boolean changed = state != previousState;

        switch (state) {
        case 2:
            pressedKeys = 0;
            heldKeys = 0;
            releasedKeys = 0;
            // A pending exit request is consumed on entry into play and routed to the MIDlet as
            // its pause command, instead of play resuming.
            if (GameMIDletZUMA.exitRequested) {
                GameMIDletZUMA.exitRequested = false;
                midlet.commandAction(midlet.pauseCommand, display);
                return;
            }
            break;
        case 5:
            // Action 0 takes goToScreen()'s default branch, which ends the game and checks for a
            // high score.
            goToScreen(0);
            break;
        case 7:
            if (changed) {
                showMessage(StringTable.levelLostText, false, StringTable.levelLostTitle);
                return;
            }
            break;
        case 8:
            if (changed) {
                showMessage(buildStatsText(), false, StringTable.statsTitle);
                return;
            }
            break;
        case 9:
            if (changed) {
                showMessage(buildFinalText(), false, StringTable.finalTitle);
                return;
            }
            break;
        case 10:
            if (changed) {
                showMessage(buildRewardText(), false, StringTable.rewardTitle);
                return;
            }
            break;
        case 11:
            if (changed) {
                showMessage(StringTable.bonusTexts[board.chapterSeq / 3], false, StringTable.bonusTitle);
                return;
            }
            break;
        case 12:
            if (needsInit) {
                loadImages();
                needsInit = false;
            }
            // The MIDlet's resume runs on every entry into state 12, but images and pools are
            // loaded only the first time.
            midlet.resumeSavedGame();
            return;
        default:
            break;
        }
    }

    /**
     * Builds the level text: navigation arrows, level number, category and description.
     */
    public final String getLevelText() {
        String text = "";
        // An arrow is shown only where moving is possible; five spaces take its place otherwise.
        if (startChapter > 0) {
            text += "<<";
        } else {
            text += "     ";
        }
        text += StringTable.headerText + " " + (startChapter + 1);
        // The right arrow appears while startChapter is below both levelsCompleted and 11. With 4
        // levels completed, stage 3 shows it and stage 4 does not.
        if (startChapter < Math.min(levelsCompleted, 11)) {
            text += ">>";
        } else {
            text += "     ";
        }
        // Each category covers 12 / categories stages. With four categories that is 3 stages each,
        // so startChapter 7 falls in category 2.
        int cat = startChapter / (12 / StringTable.stageCategories.length);
        text += "\n\n" + StringTable.stageCategories[cat];
        text += "\n\n" + StringTable.stageDescriptions[startChapter];
        return text;
    }

    /**
     * Returns the cached curve point array for the given curve slot of the level data.
     */
    public final int[] getCurve(int slot) {
        // levelData[26 + slot] holds the curve id. The result is null until loadCurve() has filled
        // that resource's slot.
        int idx = curveResource(board.levelData[26 + slot]);
        return curvePoints[idx - 14];
    }

    /**
     * Loads curve point data from resources[5][resId].
     * <p>File format: uint16 count, then (int32 x, int32 y) pairs until the end of the stream.
     * <p>Stores point count in ballTypes[slot].
     */
    public final void loadCurve(int curveId, int slot) {
        // For example, curve id 12 maps to resource 15 + 1 = 16 and cache slot 2.
        int resId = curveResource(curveId);
        int idx = resId - 14;
        int i = 0;
        // A curve file is read only once per resource. Later calls just restore curvePointCount
        // from the cached array.
        if (curvePoints[idx] == null) {
            System.err.println("Loading curve points file: " + resId);
            DataInputStream in = (DataInputStream) GameMIDletZUMA.gameEngine.openStream(5, resId);
            try {
                curvePointCount = in.readUnsignedShort();
                System.err.println("FILE, num curve points=" + curvePointCount);
                // The header count sizes the resampled output array. The variable i counts the
                // control-point coordinates actually read.
                curvePoints[idx] = new int[curvePointCount * 2];
                // reads until the stream ends with an exception
                while (true) {
                    pointBuffer[i] = in.readInt();
                    pointBuffer[i + 1] = in.readInt();
                    i += 2;
                }
            } catch (Exception ex) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex2) {
                }
                computeCurve(curvePoints[idx], pointBuffer, i);
                GameMIDletZUMA.gameEngine.freeResource(5, resId);
            }
        } else {
            // The count is recovered from the cached array, two ints per point.
            curvePointCount = curvePoints[idx].length / 2;
        }
        // The board receives the point count for this slot, whether it was freshly loaded or taken
        // from the cache.
        board.ballTypes[slot] = curvePointCount;
    }

    /**
     * Renders the current scene. During the init state and while the overlay is
     * shown, paints the title text on black; during play delegates to the board.
     */
    public final void paint(Graphics g) {
        // While state 12 loads, only the loading text is drawn on black.
        if (state == 12) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight + 0);
            g.setColor(16711680);
            g.drawString(StringTable.loadingText, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (showingOverlay) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight + 0);
            if (previousState == 11 || previousState == 10 || repaintPending) {
                g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight + 0);
                repaintPending = false;
            }
            board.paint(g);
            Fonts.font.stringWidth(StringTable.loadingText);
            int titleH = Fonts.font.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight + 0);
            g.setColor(16711680);
            g.drawString(StringTable.loadingText, GameCanvas.viewWidth >> 1, (GameCanvas.viewHeight >> 1) - titleH / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Play, the stats dialog (8) and the final dialog (9) are drawn over the board. States 10
        // and 11 get a black screen, and any other state draws nothing.
        if (state != 2 && state != 9 && state != 8) {
            if (state == 10 || state == 11) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight + 0);
            }
        } else {
            board.paint(g);
            if (fadeOut) {
                // 0xFF raises every HUD dirty bit at once.
                board.hudDirty = 0xFF;
                fadeOut = false;
                return;
            }
        }
    }

    /**
     * Draws the level image from resources[1][12+level], loading it when
     * firstLoad is set and releasing the previously loaded one.
     */
    public final void paintLevelImage(Graphics g, int levelIndex, int x, int y) {
        if (firstLoad) {
            firstLoad = false;
            int resId = 12 + levelIndex;
            // The previous image is freed only when one is loaded and it differs from the new one.
            // For example, level index 3 maps to resource 15.
            if (loadedLevelImage > 0 && loadedLevelImage != resId) {
                GameMIDletZUMA.gameEngine.freeResource(1, loadedLevelImage);
            }
            loadedLevelImage = resId;
            System.err.println("Attempting to load level image: " + resId);
            levelImage = GameMIDletZUMA.gameEngine.getImage(resId);
        }
        g.drawImage(levelImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes the game state to record 4 of s.dat.
     */
    public final void saveGame() {
        // clearLevel is true, so only progress and lives are stored: 12 bytes with marker 41.
        writeRecord("s.dat", 4, buildSaveData(true, false));
    }

    /**
     * Serializes progress and, unless cleared, the running level's state.
     * Marker 41 means no resumable level, 42 is followed by the level state.
     */
    public final byte[] buildSaveData(boolean clearLevel, boolean levelCompleteSuccess) {
        // Layout: levelsCompleted, livesLeft, marker, then after marker 42 the score, 9 stats,
        // chapter, level, lives and a boolean. That is 12 bytes, or 65 with the level state.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bo);
        try {
            savedChapter = board.chapterSeq;
            // A successful last level counts as a new cleared level only once. With chapterSeq 4
            // and levelsCompleted 4, 5 > 4 raises it to 5; replaying an older chapter leaves it
            // unchanged.
            if (levelCompleteSuccess && board.isLastLevel() && savedChapter + 1 > levelsCompleted) {
                levelsCompleted++;
            }
            ds.writeInt(levelsCompleted);

            if (levelCompleteSuccess) {
                livesLeft = 3;
            }

            ds.writeInt(livesLeft);

            // When no lives remain, the level state is dropped even if the caller asked to keep
            // it.
            if (!levelCompleteSuccess && (livesLeft <= 0 || board.lives <= 0)) {
                clearLevel = true;
            }

            if (clearLevel) {
                ds.writeInt(41);
            } else {
                ds.writeInt(42);
                savedBoardLevel = board.level;
                savedScore = board.score;
                savedLives = board.lives;
                savedFlag = levelCompleteSuccess;
                ds.writeInt(savedScore);
                // The stats written here are board.savedStats, not the per-level board.stats.
                int[] stats = board.savedStats;
                for (int s = 0; s < 9; s++) {
                    ds.writeInt(stats[s]);
                }
                ds.writeInt(savedChapter);
                ds.writeInt(savedBoardLevel);
                ds.writeInt(savedLives);
                ds.writeBoolean(savedFlag);
            }
        } catch (IOException e) {
            // On an IOException, whatever was written so far is still returned.
            System.out.println("(getGameStatData): " + e);
        } finally {
            // Closing the DataOutputStream flushes it. ByteArrayOutputStream ignores close, so
            // toByteArray() still works afterwards.
            closeQuietly(ds);
        }
        return bo.toByteArray();
    }

    /** Closes an OutputStream without propagating close-time exceptions. */
    private static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        }
        catch (Exception err) {
        }
    }

    /** Closes an InputStream without propagating close-time exceptions. */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        }
        catch (Exception err) {
        }
    }

    /**
     * Reads data written by buildSaveData(). Restores the level state into the
     * board when restoreLevel is set. Returns true if a level state was present.
     */
    public final boolean loadSaveData(DataInputStream in, boolean restoreLevel) {
        boolean success = false;
        try {
            // Fields must be read in exactly the order buildSaveData() writes them.
            levelsCompleted = in.readInt();
            livesLeft = in.readInt();

            int marker = in.readInt();
            if (marker == 42) {
                // When restoreLevel is false, the level fields are left unread but marker 42 still
                // returns true. This lets a caller test for a resumable level without touching the
                // board.
                if (restoreLevel) {
                    savedScore = in.readInt();
                    // Stats are read straight into board.savedStats, so a truncated record can
                    // leave part of it overwritten even though false is returned.
                    int[] stats = board.savedStats;
                    for (int i = 0; i < 9; i++) {
                        stats[i] = in.readInt();
                    }
                    savedChapter = in.readInt();
                    savedBoardLevel = in.readInt();
                    savedLives = in.readInt();
                    savedFlag = in.readBoolean();
                    board.chapterSeq = savedChapter;
                    board.level = savedBoardLevel;
                    // The score is restored through addScore(), so the result depends on the
                    // board's score at this point.
                    board.addScore(savedScore, false);
                    board.lives = savedLives;
                    board.setSavedStats(stats);
                }
                success = true;
            }
        } catch (IOException e) {
            System.out.println("(setGameStatData): " + e);
            return success;
        } finally {
            // The stream is closed in every case, so callers must not read from it afterwards.
            closeQuietly(in);
        }
        return success;
    }

    /**
     * Resamples the spline given by the control points into points spaced about
     * 1024 units apart, using bisection to place each point.
     * @param output computed curve points (x, y pairs)
     * @param controlPoints control point coordinates (x, y pairs)
     * @param count number of coordinates in controlPoints
     */
    private static void computeCurve(int[] output, int[] controlPoints, int count) {
        // Positions along the curve are fixed-point values with 10 fraction bits: the high part is
        // the segment number and the low part is t in 1/1024 steps.
        int[] previous = new int[2];
        int[] current = new int[2];
        int[] delta = new int[2];
        int segments = count / 2;
        int dst = 0;
        // At least four control points are needed, because sampleCurve() reads the three points
        // before the segment being sampled.
        if (controlPoints != null && segments >= 4) {
            int start = 0xC00;
            // Sampling starts at 0xC00, which is segment 3 with t = 0. This first point only seeds
            // previous and is not written to output.
            sampleCurve(previous, count, controlPoints, 3, 0xC00 - FixedMath.floorTo1024(0xC00));
            int end;
            for (; start < segments << 10; start = end) {
                int dist = 0;
                end = start;
                // step forward until the point is at least 1024 away
                for (; dist < 1024 && end < segments << 10; dist = FixedMath.length(delta)) {
                    end += 1024;
                    if (end > segments << 10) {
                        end = segments << 10;
                    }
                    sampleCurve(current, count, controlPoints, end >> 10, end - FixedMath.floorTo1024(end));
                    FixedMath.subtract(delta, current, previous);
                }
                // If the curve ends before the chord reaches 1024, nothing more is emitted and the
                // outer loop ends.
                if (dist >= 1024) {
                    // bisect between start and end
                    int step = end - start >> 1;
                    int low = start;
                    search: while (true) {
                        // For example, with start 3072 and end 4096, step is 512: the probe 3584
                        // is sampled with step 256 and moves to 3328 or 3840 depending on the
                        // chord.
                        int probe = low + step;
                        while (true) {
                            int pos = probe;
                            if (step > 0) {
                                step >>= 1;
                                sampleCurve(current, count, controlPoints, pos >> 10, pos - FixedMath.floorTo1024(pos));
                                FixedMath.subtract(delta, current, previous);
                                int len = FixedMath.length(delta);
                                if (len <= 1024 || len - 1024 >= 256) {
                                    if (len > 1024) {
                                        probe = pos - step;
                                        continue;
                                    }
                                    low = pos;
                                    break;
                                }
                            }
                            sampleCurve(current, count, controlPoints, pos >> 10, pos - FixedMath.floorTo1024(pos));
                            output[dst << 1] = current[0];
                            output[(dst << 1) + 1] = current[1];
                            dst++;
                            previous[0] = current[0];
                            previous[1] = current[1];
                            // The next search starts from the emitted position, and previous now
                            // holds that point.
                            end = pos;
                            break search;
                        }
                    }
                }
            }
        }
    }

    private static void sampleCurve(int[] out, int count, int[] controlPoints, int segment, int t) {
        int idx = segment * 2;
        // Segments past the end return without writing, so out keeps whatever it held before.
        if (idx >= count + 2) {
            return;
        }
        // Using the four control points from idx - 6 to idx + 1, these steps build the points one
        // third (341/1024) and two thirds (682/1024) of the way along adjacent legs. Those points
        // are then blended with t and with halves (512).
        interpolate(segmentA, controlPoints[idx - 6], controlPoints[idx - 5], controlPoints[idx - 4], controlPoints[idx - 3], 682);
        segmentB[0] = controlPoints[idx - 4];
        segmentB[1] = controlPoints[idx - 3];
        interpolate(segmentC, controlPoints[idx - 4], controlPoints[idx - 3], controlPoints[idx - 2], controlPoints[idx - 1], 341);
        interpolate(segmentD, controlPoints[idx - 4], controlPoints[idx - 3], controlPoints[idx - 2], controlPoints[idx - 1], 682);
        segmentE[0] = controlPoints[idx - 2];
        segmentE[1] = controlPoints[idx - 1];
        interpolate(segmentF, controlPoints[idx - 2], controlPoints[idx - 1], controlPoints[idx], controlPoints[idx + 1], 341);
        interpolate(blendAB, segmentA[0], segmentA[1], segmentB[0], segmentB[1], t);
        interpolate(blendBC, segmentC[0], segmentC[1], segmentD[0], segmentD[1], t);
        interpolate(blendDE, segmentE[0], segmentE[1], segmentF[0], segmentF[1], t);
        interpolate(blendHalfAB, blendAB[0], blendAB[1], blendBC[0], blendBC[1], 512);
        interpolate(blendHalfBC, blendBC[0], blendBC[1], blendDE[0], blendDE[1], 512);
        interpolate(blendABC, blendHalfAB[0], blendHalfAB[1], blendBC[0], blendBC[1], t);
        interpolate(blendBCD, blendBC[0], blendBC[1], blendHalfBC[0], blendHalfBC[1], t);
        interpolate(out, blendABC[0], blendABC[1], blendBCD[0], blendBCD[1], t);
    }

    private static void interpolate(int[] out, int x0, int y0, int x1, int y1, int t) {
        // Linear interpolation with t in 1/1024 units. For 0 to 100 at t = 341, this gives 34100
        // >> 10 = 33; the arithmetic shift rounds negative results down, so -100 gives -34. t ×
        // (x1 - x0) must fit in an int.
        out[0] = x0 + (t * (x1 - x0) >> 10);
        out[1] = y0 + (t * (y1 - y0) >> 10);
    }

    /**
     * Draws a sub-region of an image, subject to a clip rectangle.
     * The clip is saved/restored to prevent bleed.
     */
    public static final void drawClipped(Graphics g, Image image, int clip[][], int screenX,
                                   int screenY, int width, int height, int srcX, int srcY) {
        // The caller's clip is saved here and restored at the end, including when the image is
        // null or nothing is drawn.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (image != null) {
            // Off-screen left or top parts are trimmed from the source. For example, screenX -5
            // with width 20 and srcX 0 becomes screenX 0, width 15 and srcX 5.
            if (screenX < 0) {
                width = width + screenX;
                srcX = srcX - screenX;
                screenX = 0;
            }
            if (screenY < 0) {
                height = height + screenY;
                srcY = srcY - screenY;
                screenY = 0;
            }
            // Limits in clip[1] are relative to the origin in clip[0].
            if (screenX + width > clip[1][0]) {
                width = clip[1][0] - screenX;
            }
            if (screenY + height > clip[1][1]) {
                height = clip[1][1] - screenY;
            }
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            // The width and height are also cut to what the source image actually contains.
            if (srcX + width > imgW) {
                width = imgW - srcX;
            }
            if (srcY + height > imgH) {
                height = imgH - srcY;
            }
            if (width > 0 && height > 0) {
                // The clip is set to the destination rectangle and the whole image is drawn offset
                // by the source position, so only the chosen region shows.
                g.setClip(clip[0][0] + screenX, clip[0][1] + screenY, width, height);
                g.drawImage(image, clip[0][0] + screenX - srcX, clip[0][1] + screenY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ========================================================================
    // HELPER METHODS
    // ========================================================================

    /**
     * Map a curve id to its resource index (starting at 14).
     */
    private static int curveResource(int curveId) {
        // The last digit sets the base and the tens add on, with an extra step past 5 and past 9.
        // For example, id 12 gives 16 and id 65 gives 18 + 6 + 1 = 25.
        int base = 13 + curveId % 10;
        int secondaryIdx = curveId / 10;
        int result = base + secondaryIdx;
        if (secondaryIdx > 5) result++;
        if (secondaryIdx > 9) result++;
        return result;
    }

    public static final int getRowIndex(int idx) {
        return 27 + idx;
    }

    public static final int getStartIndex(int idx) {
        return 40 + idx;
    }

    /**
     * Index of an entry counted from 54 across the groups of groupSizes.
     */
    public static final int getTileIndex(int rowOffset, int col) {
        // rowOffset is 1-based and so is col. For example, rowOffset 3 and col 2 give 54 + 5 + 5 +
        // 2 - 1 = 65, and rowOffset 1 gives 53 + col.
        int index = 54;
        for (int i = 0; i < rowOffset - 1; i++) {
            index += groupSizes[i];
        }
        return (index + col - 1);
    }

    /**
     * Builds the reward text shown when a chapter (every 3 levels) is finished.
     */
    private String buildRewardText() {
        String text = "";
        // Three levels make up a chapter, and the chapter indexes rewardTitles and both
        // reward-text tables.
        int chapter = board.chapterSeq / 3;

        text = text + StringTable.rewardHeader + "\n";
        text = text + StringTable.rewardTitles[chapter] + "\n\n";
        text = text + StringTable.ribbonText + "\n";
        // Once more than 13 levels are completed, the longer reward text is used.
        if (levelsCompleted > 13) {
            text = text + StringTable.longRewardTexts[chapter];
        } else {
            text = text + StringTable.shortRewardTexts[chapter];
        }
        switch (chapter) {
          // Chapter 3 also receives the final note.
          case 3:
            text = text + "\n\n" + StringTable.rewardHeader + "\n" + StringTable.finalNote;
        }
        return text;
    }

    /**
     * Builds the end-of-level statistics text from board.stats, including
     * the time bonus.
     */
    private String buildStatsText() {
        String text = "";
        int[] stats = board.stats;
        int elapsed = stats[0];
        int maxTime = board.getMaxTime();
        // This is the same bonus updateGame() added to the score, so subtracting it shows the
        // score gained before the bonus.
        int timeBonus = Level.computeSpeedFactor(elapsed, maxTime);
        text += StringTable.scoreLabel + (board.getScoreGain() - timeBonus) + "\n";
        text += StringTable.combosLabel + stats[4] + "\n";
        text += StringTable.bonusItemsLabel + stats[2] + "\n";
        text += StringTable.bonusShotsLabel + stats[3] + "\n";
        text += StringTable.bestStreakLabel + stats[7] + "\n";
        // The stored value is shown plus one.
        text += StringTable.maxComboLabel + (stats[5] + 1) + "\n\n";
        // Formatted as minutes and zero-padded seconds. For example, 125 gives "2:05".
        text += StringTable.timeLabel + (elapsed / 60) + ":" + (elapsed % 60 < 10 ? "0" : "") + (elapsed % 60) + "\n";
        text += StringTable.parTimeLabel + (maxTime / 60) + ":" + (maxTime % 60 < 10 ? "0" : "") + (maxTime % 60) + "\n";
        if (timeBonus > 0) {
            text += StringTable.timeBonusLabel + timeBonus;
        } else {
            text += StringTable.noTimeBonusLabel;
        }
        // The tip is chosen at random from the whole statTips table.
        text += "\n\n" + StringTable.statTips[random(StringTable.statTips.length)];
        return text;
    }

    /**
     * Builds the end-of-game statistics text from board.savedStats.
     */
    private String buildFinalText() {
        String text = "";
        int[] stats = board.savedStats;
        int elapsed = stats[0];
        text += StringTable.scoreLabel + board.score + "\n";
        text += StringTable.combosLabel + stats[4] + "\n";
        text += StringTable.bonusItemsLabel + stats[2] + "\n";
        text += StringTable.bonusShotsLabel + stats[3] + "\n";
        text += StringTable.bestStreakLabel + stats[7] + "\n";
        text += StringTable.maxComboLabel + (stats[5] + 1) + "\n\n";
        text += StringTable.finalTimeLabel + (elapsed / 60) + ":" + (elapsed % 60 < 10 ? "0" : "") + (elapsed % 60) + "\n\n";
        // Only the first eight finalTips can be chosen.
        text += StringTable.finalTips[random(8)];
        return text;
    }

    /**
     * Allocates all object pools and links them into their free lists.
     */
    private void allocatePools() {
        // Pool sizes match the slot arrays: 150 sprites, 10 effects, and 175, 100, 50 and 50
        // records.
        spritePool = new Frog[150];
        effectPool = new Bubble[10];
        bubbleData = new int[175][8];
        curveData = new int[100][5];
        shapeData = new int[50][8];
        tokenData = new int[50][6];
        for (int i = 0; i < 150; i++) {
            spritePool[i] = new Frog();
        }
        for (int i = 0; i < 10; i++) {
            effectPool[i] = new Bubble();
        }
        for (int i = 0; i < 175; i++) {
            levelSlots[i] = new DataNode();
        }
        for (int i = 0; i < 100; i++) {
            curveSlots[i] = new DataNode();
        }
        for (int i = 0; i < 50; i++) {
            shapeSlots[i] = new DataNode();
        }
        for (int i = 0; i < 50; i++) {
            tokenSlots[i] = new DataNode();
        }
        // initData() zeroes every pooled object and links each one into its free list before the
        // pools are used.
        initData();
        spriteCounter = 0;
    }

    public final Frog acquireSprite() {
        Frog sprite = null;
        // When the free list is empty, sprite stays null, but the counter still advances.
        ListNode node = ListNode.popFirst(spriteList);
        if (node != null) {
            sprite = node.key;
        }
        Frog.setSpriteId(sprite, ++spriteCounter);
        return sprite;
    }

    public final void releaseSprite(Frog sprite) {
        if (sprite != null) {
            // Unlinking comes first so the sprite is never in two lists. It is then reset and
            // pushed back onto the free list. A null argument is ignored.
            Frog.detachNode(sprite);
            Frog.reset(sprite);
            Frog.attach(sprite, spriteList);
        }
    }

    /**
     * Returns null when all 10 effects are in use.
     */
    public final Bubble acquireEffect() {
        Bubble effect = null;
        ListNode node = ListNode.popFirst(effectList);
        if (node != null) {
            effect = (Bubble) node.key;
        }
        return effect;
    }

    public final void releaseEffect(Bubble bubble) {
        if (bubble != null) {
            // Effects are unlinked and relinked with the same list helpers as sprites.
            Frog.detachNode(bubble);
            Bubble.resetAll(bubble);
            Frog.attach(bubble, effectList);
        }
    }

    /**
     * Returns a bubbleData record, or null when all 175 are in use.
     */
    public final int[] acquireStat() {
        int[] stat = null;
        DataNode node = DataNode.removeFirst(statList);
        if (node != null) {
            stat = node.values;
        }
        return stat;
    }

    public final void releaseStat(int[] data) {
        if (data != null) {
            // Field 7 holds the pool index, which locates the record's node. Every other field is
            // zeroed and the index is kept, so users must not overwrite field 7. For example,
            // record 12 returns through levelSlots[12].
            DataNode.unlink(levelSlots[data[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) data[i] = 0;
            }
            DataNode.insertFirst(statList, levelSlots[data[7]], data);
        }
    }

    /**
     * Returns a curveData record, or null when all 100 are in use.
     */
    public final int[] acquireCurve() {
        int[] curve = null;
        DataNode node = DataNode.removeFirst(curveList);
        if (node != null) {
            curve = node.values;
        }
        return curve;
    }

    public final void releaseCurve(int[] data) {
        if (data != null) {
            // Like releaseStat(), except the index lives in field 4 of a 5-int record.
            DataNode.unlink(curveSlots[data[4]]);
            for (int i = 0; i < 5; i++) {
                if (i != 4) data[i] = 0;
            }
            DataNode.insertFirst(curveList, curveSlots[data[4]], data);
        }
    }

    /**
     * Returns a shapeData record, or null when all 50 are in use.
     */
    public final int[] acquireShape() {
        int[] shape = null;
        DataNode node = DataNode.removeFirst(shapeList);
        if (node != null) {
            shape = node.values;
        }
        return shape;
    }

    public final void releaseShape(int[] data) {
        if (data != null) {
            // Field 7 holds the pool index for shape records.
            DataNode.unlink(shapeSlots[data[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) data[i] = 0;
            }
            DataNode.insertFirst(shapeList, shapeSlots[data[7]], data);
        }
    }

    /**
     * Returns a tokenData record, or null when all 50 are in use.
     */
    public final int[] acquireToken() {
        int[] token = null;
        DataNode node = DataNode.removeFirst(tokenList);
        if (node != null) {
            token = node.values;
        }
        return token;
    }

    public final void releaseToken(int[] data) {
        if (data != null) {
            // Field 5, the last of six, holds the pool index for token records.
            DataNode.unlink(tokenSlots[data[5]]);
            for (int i = 0; i < 6; i++) {
                if (i != 5) data[i] = 0;
            }
            DataNode.insertFirst(tokenList, tokenSlots[data[5]], data);
        }
    }

    /**
     * Resets all pool objects, stores each record's pool index in its last
     * field and links every entry into its free list.
     */
    private void initData() {
        // Sprites
        for (int i = 0; i < 150; i++) {
            Frog.reset(spritePool[i]);
        }
        // Effects
        for (int i = 0; i < 10; i++) {
            Bubble.resetAll(effectPool[i]);
        }
        // Records: zeroed, last field holds the pool index
        for (int i = 0; i < 175; i++) {
            for (int j = 0; j < 8; j++) {
                // For example, record 3 becomes {0, 0, 0, 0, 0, 0, 0, 3}.
                bubbleData[i][j] = (j != 7) ? 0 : i;
            }
        }
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 5; j++) {
                curveData[i][j] = (j != 4) ? 0 : i;
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 8; j++) {
                shapeData[i][j] = (j != 7) ? 0 : i;
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 6; j++) {
                tokenData[i][j] = (j != 5) ? 0 : i;
            }
        }
        // List heads
        ListNode.clear(spriteList);
        ListNode.clear(effectList);
        DataNode.reset(statList);
        DataNode.reset(curveList);
        DataNode.reset(shapeList);
        DataNode.reset(tokenList);
        // Populate pools with entries linked
        for (int i = 0; i < 150; i++) {
            Frog.attach(spritePool[i], spriteList);
        }
        for (int i = 0; i < 10; i++) {
            Frog.attach(effectPool[i], effectList);
        }
        for (int i = 0; i < 175; i++) {
            DataNode.insertFirst(statList, levelSlots[i], bubbleData[i]);
        }
        for (int i = 0; i < 100; i++) {
            DataNode.insertFirst(curveList, curveSlots[i], curveData[i]);
        }
        for (int i = 0; i < 50; i++) {
            DataNode.insertFirst(shapeList, shapeSlots[i], shapeData[i]);
        }
        for (int i = 0; i < 50; i++) {
            DataNode.insertFirst(tokenList, tokenSlots[i], tokenData[i]);
        }
    }

    // ============================
    // Random number utilities
    // ============================

    /**
     * Generates a non-negative pseudo-random int modulo bound.
     * Uses a cached RNG seeded from System.currentTimeMillis().
     * @param bound maximum value (exclusive)
     * @return random value in [0, bound)
     */
    public static int random(int bound) {
        // The RNG is seeded from the clock on first use. bound must be positive, or the remainder
        // throws an ArithmeticException.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Writes a byte array to the given record number in the RMS store.
     * If the store doesn't have enough records, creates new ones first.
     * Return: true on success, false on error.
     */
    public static boolean writeRecord(String name, int recNum, byte[] data) {
        boolean success = true;
        System.out.println("Writing " + data.length + " bytes to record " + recNum);
        RecordStore store = null;
        try {
            // The store is created if it does not exist.
            store = RecordStore.openRecordStore(name, true);
            byte[] padding = new byte[] { 0 };
            // RMS record ids start at 1, so one-byte placeholder records are added until recNum
            // exists. For example, an empty store with recNum 4 gets four records, and record 4 is
            // then overwritten.
            while (store.getNumRecords() < recNum) {
                store.addRecord(padding, 0, padding.length);
            }
            // On any exception the result becomes false, and the store is closed in every case.
            store.setRecord(recNum, data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("(_rmsWrite): " + ex);
            ex.printStackTrace();
            success = false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) { }
        }
        return success;
    }

    /**
     * Reads a record from the RMS store (created if missing).
     * Return: byte array, or null if the record could not be sized.
     */
    public static byte[] readRecord(String name, int recNum) {
        byte[] buf = null;
        RecordStore store = null;
        try {
            // Opening with create set means a missing store is created empty. The size lookup then
            // fails with InvalidRecordIDException and null is returned.
            store = RecordStore.openRecordStore(name, true);
            buf = new byte[store.getRecordSize(recNum)];
            byte[] record = store.getRecord(recNum);
            System.arraycopy(record, 0, buf, 0, buf.length);
            System.out.println("Read " + buf.length + " bytes from record " + recNum);
        } catch (InvalidRecordIDException ex) {
            System.out.println("No records found -- returning null");
        } catch (Exception ex) {
            System.out.println("(_rmsRead): " + ex);
            ex.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) { }
        }
        return buf;
    }

    /**
     * Deletes a record store. Catches and logs exceptions.
     */
    public static void deleteRecord(String name) {
        try {
            // A missing store or one still open raises an exception, which is only logged.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            System.out.println("(_rmsKill): " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Opens a save slot as a DataInputStream.
     * Reads the record bytes, wraps in ByteArrayInputStream + DataInputStream.
     */
    public static DataInputStream openRecordStream(String name, int recNum) {
        DataInputStream ds = null;
        // Returns null whenever readRecord() finds no data, so callers must check for null.
        byte[] data = readRecord(name, recNum);
        if (data != null) {
            ds = new DataInputStream(new ByteArrayInputStream(data));
        }
        return ds;
    }

    /**
     * Returns the available RMS storage space in bytes.
     * Opens an existing record store, queries getSizeAvailable(),
     * and closes. Return: available bytes, or -1 on error.
     */
    public static int getAvailableSize(String name) {
        int available = -1;
        try {
            // The store is not created here, so a missing store leads to the catch and -1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            available = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception ex) { }
        return available;
    }
}
