/*
 * Runs a game on a mobile phone. It reads application properties, including optional demo limits,
 * loads the text strings, builds the canvas and engine, and sends every soft-key command through a
 * state machine of numbered screens. showScreen builds a screen's content and records the screen
 * it replaced in nextScreen, which most screens use as their Back target. commandAction turns each
 * command into a target screen id and calls showScreen with it. Saved data lives in the record
 * store "s.dat": record 1 holds an init marker, 2 the high scores and player name, 3 the sound
 * flags, 4 the saved game and 5 the remaining demo activations. The calls must come in order:
 * startApp, then the engine's loadFinished(0), which creates gameState and menuScreen, then
 * startGame, because most screen and command handling uses those two objects.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ResourceHolder;
import unnamed.GameEngine;
import unnamed.MessageScreen;
import unnamed.DemoTimer;
import unnamed.SoundManager;
import unnamed.StringTable;
import unnamed.GameScreen2;

/**
 * Only one MIDlet exists, and the constructor stores it in instance so the static property and
 * sound helpers can reach it.
 */
public class GameMIDletZUMA extends MIDlet implements CommandListener {
  /**
   * Stays null until the first startApp and is cleared again by releaseResources; startApp uses
   * the null value to run its setup only once.
   */
  public static Display display;
  public static GameEngine gameEngine;
  public static SoundManager soundManager;
  /**
   * Guards initSound so that only one SoundManager is ever created.
   */
  public static boolean soundLoaded = false;
  public static GameMIDletZUMA instance;
  private ResourceHolder resourceHolder;
  public GameCanvas gameCanvas;
  public Command  mainMenuCommand;
  public Command  pauseCommand;
  public Command  selectCommand;
  public Command  backCommand;
  public Command  quitCommand;
  public Command  previousItemCommand;
  public Command  nextItemCommand;
  /**
   * Set in resolveScreenId from restoreGame(false); on the continue menu (screen 11) it decides
   * between the restart confirmation (12) and the chapter chooser (14).
   */
  private boolean hasSavedGame    = false;
  /**
   * True only after the first item is picked on screen 11; resumeSavedGame then reloads record 4
   * instead of starting a new adventure.
   */
  public boolean  continueSavedGame;
  public MessageScreen menuScreen;
  private TextField nameField;
  /**
   * Holds one flag; entry 0 is the sound on/off switch and is copied into soundManager.enabled
   * whenever it changes or the Sound screen is left with Back.
   */
  public static boolean[] sfxEnabled   = new boolean[1];
  /**
   * Filled from sfxEnabled each time the Sound screen is entered from screen 1 or 25.
   */
  public static boolean[] savedSfxEnabled = new boolean[sfxEnabled.length];
  public GameScreen2 gameState;
  /**
   * Starts at -4, before any screen has been shown; commandAction ignores every command while it
   * is -3 or -4.
   */
  public int currentScreen = -4;
  /**
   * Back target: showScreen stores the previous screen here when the id changes, and many screen
   * cases then override it with a fixed parent.
   */
  public int nextScreen;
  public String dialogText;
  public String dialogTitle;
  /**
   * Set when the pause command arrives at a moment the game cannot be paused.
   */
  public static boolean exitRequested    = false;
  private String   playerName;
  /**
   * High-score tables, indexed [table][rank], 13 tables of 5 entries each, highest score first;
   * rank 4 is the entry a new score must beat.
   */
  private String[][] highScoreNames;
  private int[][]  highScores;
  public int tickCount = 0;
  /**
   * When true, the next pauseApp leaves the music playing and clears the flag, so it applies to a
   * single pause only.
   */
  public boolean suppressPauseSound    = false;
  public static int canvasVariance    = 0;
  public static String versionString;
  public static int deviceId;
  public static boolean cheatsEnabled  = false;
  public static int placementCode      = 0;
  public static String upgradePrompt;
  public static String unavailableText;
  public static String demoInfoText;
  public static String demoTitle;
  public static String playExpiredText;
  public static String timeExpiredText;
  public static String upgradeTitle;
  public static String upgradeMenuLabel;
  private String demoUrl;
  /**
   * Number of demo activations allowed; 0 means the demo is not limited by activations.
   */
  public static int playLimit        = 0;
  /**
   * Loaded from record 5 by loadActivations, or equal to playLimit when that record cannot be
   * read; screen 53 shows it in place of %U.
   */
  public static int activationsLeft;
  /**
   * Ensures at most one activation is consumed per run, on the first confirm of screen 53.
   */
  public static boolean infoShown      = false;
  /**
   * Cleared whenever the main menu (screen 0) is shown; on the upgrade screen (55) it chooses Back
   * to 0 when set and to 1 otherwise.
   */
  public static boolean demoLockActive = false;
  /**
   * The same parsed property value is also stored in DemoTimer.limitMillis; the info text shows
   * that value divided by 1000.
   */
  public static int timeLimitSeconds   = 0;
  /**
   * Number of levels unlocked in the demo, counted from the first; 0 unlocks all, and screen 15
   * resets it to 0 when it is at least the level count of 12.
   */
  public static int gameLimit        = 0;
  // Levels finished in this run; in the demo, play ends when it reaches gameLimit.
  public static int resetCounter     = 0;
  public static String subscribeLabel;
  public static String unlimitedLabel;
  public static boolean demoEnabled;

  /**
   * Stores instance first, because readProperty and readPropertyOrDefault read properties through
   * it. The demo strings and limits are read only when the demo flag is "true".
   */
  public GameMIDletZUMA() {
    instance = this;
    String txt;
    if ((txt = readProperty("Glu-Canvas-Variance")) != null) {
      // Integer.parseInt throws NumberFormatException on a non-numeric value, and that ends
      // construction of the MIDlet.
      canvasVariance = Integer.parseInt(txt.trim());
    }
    demoEnabled = parseFlag(readPropertyOrDefault("Glu-Demo-Enabled", "false"));
    if (demoEnabled) {
      demoUrl = readPropertyOrDefault("Glu-Demo-URL", "http://store.example");
      upgradeTitle = readPropertyOrDefault("Glu-Demo-Text", "Zuma demo expired! Buy Now?");
      upgradeMenuLabel = readPropertyOrDefault("Glu-Demo-Menu", "Upgrade");
      demoTitle = upgradeMenuLabel;
      // Play, time and game limits default to 0, which turns each limit off; a non-numeric value
      // throws here as well.
      playLimit = Integer.parseInt(readPropertyOrDefault("Glu-Demo-Play-Limit", "0"));
      DemoTimer.limitMillis = timeLimitSeconds = Integer.parseInt(readPropertyOrDefault("Glu-Demo-Time-Limit", "0"));
      gameLimit = Integer.parseInt(readPropertyOrDefault("Glu-Demo-Game-Limit", "0"));
      demoInfoText = readPropertyOrDefault("Glu-Demo-Info-Text", "Welcome to the Zuma demo.");
      if (playLimit != 0) {
        // The %U in this sentence stays in demoInfoText and is replaced with activationsLeft only
        // when screen 53 is built.
        demoInfoText = demoInfoText + " " + readPropertyOrDefault("Glu-Demo-Info-Activations", "You have %U activations of this demo remaining.");
      }
      if (timeLimitSeconds != 0) {
        String tmpStr = " " + readPropertyOrDefault("Glu-Demo-Info-Time", "You may play this game for %U seconds.");
        txt = tmpStr;
        // The time token is filled in now, with limitMillis / 1000; a value of 60000 gives "60",
        // and a value under 1000 gives "0".
        txt = StringTable.replaceToken(txt, "%U", "" + (DemoTimer.limitMillis / 1000));
        demoInfoText = demoInfoText + txt;
      }
      demoInfoText = demoInfoText + " " + readPropertyOrDefault("Glu-Demo-Info-Prompt", "Would you like to continue?");
      playExpiredText = readPropertyOrDefault("Glu-Demo-Play-Exp", "There are no activations remaining; to continue playing you must upgrade. Would you like to upgrade now?");
      timeExpiredText = readPropertyOrDefault("Glu-Demo-Time-Exp-Prompt", "Did you enjoy this game? Upgrade to the full version!");
      readPropertyOrDefault("Glu-Demo-Time-Expired-URL-Text", "To continue playing please visit %0s in the browser on your handset.");
      upgradePrompt = readPropertyOrDefault("Glu-Demo-Upgrade-Prompt", "Would you like to upgrade to the full version?");
      readPropertyOrDefault("Glu-Demo-Upgrade-URL-Text", "Please visit %U in the browser on your handset to upgrade to the full version.");
      unavailableText = readPropertyOrDefault("Glu-Demo-Unavailable-Text", "Sorry! This feature is not available in the demo. Purchase the full version to enjoy this feature.");
      unlimitedLabel = readPropertyOrDefault("Glu-AP-Unlimited", "Unlimited");
      subscribeLabel = readPropertyOrDefault("Glu-AP-Subscribe", "Subscribe");
      readPropertyOrDefault("Glu-AP-URL", "http://billing-stage.example/fe?");
    }
  }

  /**
   * Labels come from StringTable, so startApp calls this only after lang.dat is loaded. The
   * previous/next commands have empty labels; commandAction only compares the command objects by
   * identity.
   */
  public final void createCommands() {
    mainMenuCommand    = new Command(StringTable.mainMenuLabel, Command.CANCEL, 2);
    pauseCommand       = new Command(StringTable.pauseLabel, Command.EXIT, 1);
    selectCommand    = new Command(StringTable.selectLabel, Command.OK, 1);
    backCommand      = new Command(StringTable.backLabel, Command.BACK, 2);
    quitCommand     = new Command(StringTable.quitLabel, Command.BACK, 2);
    previousItemCommand = new Command("", Command.SCREEN, 1);
    nextItemCommand   = new Command("", Command.SCREEN, 2);
  }

  /**
   * On MIDP, platformRequest returns true when the MIDlet must exit before the request can be
   * handled, which is why notifyDestroyed follows. Any exception is dropped and the current screen
   * stays.
   */
  private void openDemoUrl() {
    try {
      if (platformRequest(demoUrl)) {
        notifyDestroyed();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the property trimmed, or null when it is absent; it needs instance to be set.
   */
  public static final String readProperty(String key) {
    String value;
    return (value = instance.getAppProperty(key)) != null ? value.trim() : null;
  }

  /**
   * Only the exact lowercase string "true" counts as true; "TRUE", "yes" or null give false.
   */
  public static final boolean parseFlag(String value) {
    if (value == null) {
      return false;
    } else if (value.equals("true")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * A property that is present is trimmed, while the default is returned unchanged.
   */
  public static final String readPropertyOrDefault(String key, String defaultValue) {
    String value;
    return (value = instance.getAppProperty(key)) != null ? value.trim() : defaultValue;
  }

  /**
   * Must run after gameEngine exists, because the SoundManager is built with it; later calls do
   * nothing.
   */
  public static final void initSound() {
    if (!soundLoaded) {
      soundLoaded = true;
      soundManager = new SoundManager(instance, gameEngine);
    }
  }

  /**
   * The display check makes setup run only on the first start, so a resume after pauseApp returns
   * at once. Strings are loaded before createCommands and the arrays are allocated before
   * loadOrInitSave fills them; loadHighScores then overwrites them from record 2. A missing or
   * broken lang.dat is ignored.
   */
  public final void startApp() {
    if (display == null) {
      display    = Display.getDisplay(this);
      this.readDeviceSettings();
      try {
        InputStream input = getClass().getResourceAsStream("/lang.dat");
        DataInputStream stream;
        StringTable.loadStrings(stream = new DataInputStream(input));
        stream.close();
      } catch (Exception e) {
      }
      this.createCommands();
      resourceHolder = null;
      gameCanvas = new GameCanvas(this);
      gameEngine = new GameEngine(this, resourceHolder, gameCanvas);
      // 13 tables of 5 ranks; table 0 is the adventure and tables 1 to 12 are the single levels.
      highScoreNames = new String[13][5];
      highScores    = new int[13][5];
      loadOrInitSave();
      loadHighScores();
      gameEngine.start();
    }
  }

  /**
   * Clears all key state so a key held while the app was interrupted is not seen as still down.
   */
  public final void pauseApp() {
    if (gameState != null) {
      gameState.pressedKeys = gameState.heldKeys = gameState.releasedKeys = 0;
    }
    // Does nothing more when the canvas is already paused, so a second pauseApp does not stop the
    // music or show the pause menu again.
    if (gameCanvas != null && !GameCanvas.paused) {
      if (soundManager != null) {
        if (suppressPauseSound) {
          suppressPauseSound = false;
        } else {
          soundManager.stopMusic();
        }
      }
      // Mode 2 is set by screen 24 while a game runs; in that mode the canvas is reset and the
      // pause menu (25) is shown. Mode 1 returns without doing so.
      if (gameCanvas.mode == 1) {
        return;
      }
      if (gameCanvas.mode == 2) {
        gameCanvas.reset();
        showScreen(25);
      }
    }
  }

  /**
   * Clearing instance afterwards means the static helpers that read properties through it can no
   * longer be used.
   */
  public final void destroyApp(boolean unconditional) {
    releaseResources();
    this.notifyDestroyed();
    instance = null;
  }

  /**
   * Stops the canvas thread before dropping the canvas. Because display becomes null, a later
   * startApp would build everything again.
   */
  public final void releaseResources() {
    if (resourceHolder != null) {
      resourceHolder = null;
    }
    if (gameCanvas != null) {
      gameCanvas.stopThread();
      gameCanvas = null;
    }
    display = null;
  }

  /**
   * Turns the label picked on screen 1 into a target screen, and -1 when no label matches, which
   * showScreen treats as its default case. The Play, Continue and Level labels also reset
   * gameState for the kind of game they start.
   */
  private int resolveScreenId(String label) {
    int screen = -1;
    if (label.equals(StringTable.playLabel)) {
      if (demoEnabled) {
        screen = 17;
      } else {
        // Adventure setup: no level selection, not hard mode, empty board, table 0. Probing the
        // save with restoreGame(false) decides between the continue menu (11) and the chapter
        // chooser (14).
        continueSavedGame      = false;
        gameState.selectionMode = false;
        gameState.hardMode   = false;
        gameState.board.clear();
        gameState.progress = gameState.row = 0;
        hasSavedGame   = restoreGame(false);
        if (hasSavedGame) {
          screen = 11;
        } else {
          // The starting chapter is capped at 11: with 5 levels completed it starts at chapter 5,
          // and with 20 completed at chapter 11.
          gameState.startChapter = Math.min(gameState.levelsCompleted, 11);
          screen = 14;
        }
      }
    } else if (label.equals(StringTable.continueLabel)) {
      continueSavedGame      = false;
      // This option selects a level in hard mode. In the demo it leads to the level list (15) when
      // there are no limits, to the info screen (53) when only time is limited or activations
      // remain, and to the expired screen (54) when none remain.
      gameState.selectionMode  = true;
      gameState.board.clear();
      gameState.hardMode   = true;
      if (demoEnabled) {
        if (playLimit == 0 && timeLimitSeconds == 0) {
          screen = 15;
        } else if (playLimit == 0) {
          screen = 53;
        } else if (activationsLeft > 0) {
          screen = 53;
        } else {
          screen = 54;
        }
      } else {
        screen = 15;
      }
    } else if (label.equals(StringTable.levelLabel)) {
      if (demoEnabled) {
        // The demo shows the feature-unavailable screen (17) instead of the level list.
        screen = 17;
      } else {
        continueSavedGame      = false;
        gameState.selectionMode  = true;
        gameState.board.clear();
        gameState.hardMode   = false;
        screen = 15;
      }
    } else if (label.equals(StringTable.aboutLabel)) {
      screen = 9;
    } else if (label.equals(StringTable.settingsLabel)) {
      // The score screen opens on the table of the game just played; previous/next on screen 30
      // then page through savedRow.
      gameState.savedRow = gameState.row;
      screen = 30;
    } else if (label.equals(StringTable.helpLabel)) {
      screen = 6;
    } else if (label.equals(StringTable.soundLabel)) {
      screen = 4;
    } else if (label.equals(upgradeMenuLabel)) {
      screen = 55;
    } else if (label.equals(StringTable.mainMenuLabel)) {
      screen = 0;
    }
    return screen;
  }

  /**
   * dialogText is the body shown by screens 34, 35 and 44.
   */
  public final void showDialog(int screen, String text) {
    dialogText = text;
    showScreen(screen);
  }

  /**
   * Sets both the body and the title for screen 44.
   */
  public final void showDialogDetailed(int screen, String text, boolean closeFirst, String title) {
    dialogText  = text;
    dialogTitle = title;
    showScreen(screen);
  }

  /**
   * Works in two stages. First a switch over the screen id fills local variables: list items or
   * message text, title, size, and which commands to offer. Then the content is shown, either on
   * menuScreen as a list or a message, or, when a screen has no content, by only updating the
   * commands of a custom displayable such as the game canvas. By default a screen offers Back, is
   * full size and switches the display.
   */
  public final void showScreen(int screen) {
    Displayable target = null;
    Displayable customScreen = null;
    String[] items = null;
    String text = null;
    String title = null;
    boolean formShown = false;
    boolean switchDisplay = true;
    boolean fullSize = true;
    boolean anchorLeft = true;
    boolean[] enabledItems = null;
    boolean withMainMenu = false;
    boolean withPause = false;
    boolean withSelect = false;
    boolean withBack = true;
    boolean withQuit = false;
    // Showing the same screen again, for example after a toggle on screen 4, keeps the Back target
    // it already had.
    if (screen != currentScreen) {
      nextScreen = currentScreen;
    }
    // menuScreen must exist here, so this can run only after loadFinished(0) has created it.
    menuScreen.clearCommands();
    switch(screen) {
      case -3:
        text = StringTable.waitText;
        break;
      case 0:
        if (demoEnabled) {
          demoLockActive = false;
          // Coming from the upgrade screen, Back on the main menu leads to screen 1.
          if (currentScreen == 55) {
            nextScreen = 1;
          }
        }
        items    = StringTable.mainMenuItems;
        title  = StringTable.mainMenuTitle;
        withSelect  = true;
        // When shown from the pause menu (25), it is not shown full size.
        fullSize = currentScreen != 25;
        break;
      case 1:
        title = StringTable.playTitle;
        items    = StringTable.playItems;
        if (demoEnabled) {
          // The demo disables items 1 and 3 of the play menu and leaves item 0, item 2 and every
          // item from 4 on enabled.
          enabledItems = new boolean[items.length];
          enabledItems[0] = true;
          enabledItems[2] = true;
          for(int index = 4; index < items.length; ++index) {
            enabledItems[index] = true;
          }
        }
        withMainMenu       = true;
        withSelect       = true;
        withBack       = false;
        break;
      case 4:
        title = StringTable.soundLabel;
        // A snapshot of the flags is taken only when entering from the play menu or the pause
        // menu.
        if (currentScreen == 1 || currentScreen == 25) {
          for(int index = 0; index < sfxEnabled.length; ++index) {
            savedSfxEnabled[index] = sfxEnabled[index];
          }
        }
        // While the game is paused the list is drawn smaller. The display is not switched here, so
        // the list shows only on whatever display is already current.
        if (gameCanvas.isPaused()) {
          fullSize = false;
        }
        switchDisplay = false;
        items    = new String[sfxEnabled.length];
        for(int index = 0; index < items.length; ++index) {
          // Each item reads, for example, "< On >"; the arrows match the previous/next commands,
          // which both toggle the flag.
          items[index] = "< " + (sfxEnabled[index] ? StringTable.soundOnLabels[index] : StringTable.soundOffLabels[index]) + " >";
        }
        withSelect       = true;
        withBack       = true;
        break;
      case 6:
        text    = StringTable.helpText;
        title  = StringTable.helpLabel;
        nextScreen = 1;
        withSelect  = true;
        withBack = false;
        break;
      case 9:
        text    = StringTable.aboutText;
        title  = StringTable.aboutLabel;
        nextScreen = 1;
        withSelect  = true;
        withBack = false;
        break;
      case 11:
        items    = StringTable.continueItems;
        title  = StringTable.playLabel;
        nextScreen = 1;
        withSelect  = true;
        withPause  = false;
        break;
      case 12:
        text    = StringTable.restartText;
        title  = StringTable.confirmTitle;
        nextScreen = 11;
        withSelect  = true;
        withPause  = false;
        break;
      case 13:
        text    = StringTable.lastLifeText;
        title  = StringTable.confirmTitle;
        nextScreen = 11;
        withSelect  = true;
        withPause  = false;
        break;
      case 14:
        title = StringTable.playLabel;
        // The text shows the start chapter, which previous/next move within 0 to
        // min(levelsCompleted, 11).
        text = gameState.getLevelText();
        anchorLeft = false;
        nextScreen = 1;
        withSelect = true;
        break;
      case 15:
        title       = StringTable.levelTitle;
        items          = new String[12];
        // Copies every level name except the last into the first entries of the 12 items.
        for(int index = 0; index < StringTable.levelNames.length - 1; ++index) {
          items[index] = StringTable.levelNames[index];
        }
        if (demoEnabled) {
          enabledItems = new boolean[items.length];
          int unlockedCount = items.length;
          // This changes the static gameLimit itself: a limit of 12 or more becomes 0 and all
          // levels are unlocked, while a limit of 3 unlocks items 0 to 2.
          if (gameLimit >= unlockedCount) {
            gameLimit = 0;
          } else if (gameLimit > 0) {
            unlockedCount = gameLimit;
          }
          for(int index = 0; index < unlockedCount; ++index) {
            enabledItems[index] = true;
          }
        }
        nextScreen = 1;
        withSelect       = true;
        break;
      case 16:
        title      = StringTable.difficultyTitle;
        items        = StringTable.difficultyNames;
        // In the demo with a game limit, only the first difficulty stays enabled.
        if (demoEnabled && gameLimit > 0) {
          enabledItems = new boolean[items.length];
          enabledItems[0] = true;
        }
        nextScreen = 15;
        withSelect       = true;
        break;
      case 17:
        text = unavailableText;
        title = StringTable.unavailableTitle;
        nextScreen = 1;
        break;
      case 18:
        text    = StringTable.limitText;
        title  = StringTable.limitTitle;
        nextScreen = 15;
        break;
      case 19:
        text    = StringTable.upgradeNeededText;
        title  = StringTable.upgradeNeededTitle;
        nextScreen = 16;
        break;
      case 20:
        text = timeExpiredText;
        title = upgradeTitle;
        withSelect = true;
        withBack = false;
        // On this screen the main-menu command exits the app (see commandAction).
        withMainMenu = true;
        break;
      case 22:
        title = StringTable.guideTitle;
        text    = StringTable.guideText;
        // When opened from the pause menu, the guide is drawn smaller over the game without
        // switching the display, and confirming it returns to the pause menu.
        if (nextScreen == 25) {
          fullSize = false;
          switchDisplay = false;
          withSelect       = true;
          withBack = false;
        } else {
          withSelect       = true;
          withBack = true;
        }
        break;
      case 24:
        // Resuming a paused canvas and starting a new game both end with the canvas as the custom
        // screen, whose commands the common tail below updates.
        if (gameCanvas.isPaused()) {
          // On resume, the pause command is offered only in phase 2 while input is not locked.
          if (gameState.state == 2 && !gameState.showingOverlay) {
            withPause = true;
          }
          gameCanvas.resume();
        } else {
          // A new game puts gameState into state 12, shows the canvas through setDisplay, sets
          // canvas mode 2 (which pauseApp checks) and starts the game thread.
          gameState.setState(12);
          setDisplay(gameCanvas, screen);
          switchDisplay    = false;
          gameCanvas.mode = 2;
          gameCanvas.startThread();
        }
        customScreen         = gameCanvas;
        // hudDirty is set to 255, as on the other paths that return to the game.
        gameState.board.hudDirty = 255;
        withBack   = false;
        break;
      case 25:
        items    = StringTable.pauseItems;
        title  = StringTable.pauseTitle;
        nextScreen = 24;
        withSelect  = true;
        // The display switches to the pause menu only when the game screen was current.
        if (currentScreen != 24) {
          switchDisplay = false;
        }
        fullSize = false;
        break;
      case 29: {
        Form form = new Form(StringTable.nameEntryTitle);
        // Max size 3 limits the name to three characters; the field starts with the last name
        // entered.
        nameField = new TextField("", playerName, 3, TextField.ANY);
        form.append(nameField);
        form.append(StringTable.nameEntryHint);
        form.addCommand(selectCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        // The form carries only the select command and its own listener, so the common command
        // handling below is skipped.
        formShown = true;
        break;
      }
      case 30:
        // Table 0 is the adventure and table n the chosen level n; left and right page through them.
        title = StringTable.settingsLabel;
        // For example, table 2 shows "< " + levelNames[1] + " >" followed by five lines such as
        // "1. XXX  0".
        text  = "< " + (gameState.savedRow == 0 ? StringTable.playLabel : StringTable.levelNames[gameState.savedRow - 1]) + " >";
        for(int rank = 0; rank < 5; ++rank) {
          text += "\n" + (rank + 1) + ". " + highScoreNames[gameState.savedRow][rank] + "  " + highScores[gameState.savedRow][rank];
        }
        nextScreen = 1;
        break;
      case 34:
        title  = StringTable.errorTitle;
        nextScreen = 1;
        text    = dialogText;
        break;
      case 35:
        text    = dialogText;
        title  = StringTable.errorTitle;
        withBack  = false;
        withMainMenu = true;
        break;
      case 44:
        text    = dialogText;
        title  = dialogTitle;
        withSelect  = true;
        withBack  = false;
        // The quit command is offered only while gameState is in state 11.
        if (gameState.state == 11) {
          withQuit = true;
        }
        fullSize = false;
        break;
      case 46:
        items  = StringTable.mainMenuItems;
        title = StringTable.mainMenuTitle;
        withSelect = true;
        fullSize = currentScreen != 44;
        // Puts gameState into state 11 and makes Back return to screen 44.
        gameState.setState(11);
        nextScreen = 44;
        break;
      case 53:
        // For example, with 2 activations left, every %U in the info text becomes "2".
        text = StringTable.replaceToken(demoInfoText, "%U", "" + activationsLeft);
        title = demoTitle;
        withSelect = true;
        nextScreen = 1;
        break;
      case 54:
        text = playExpiredText;
        title = upgradeTitle;
        nextScreen = 1;
        withSelect = true;
        break;
      case 55:
        text = upgradePrompt;
        title = upgradeMenuLabel;
        withSelect = true;
        if (demoLockActive) {
          nextScreen = 0;
        } else {
          nextScreen = 1;
        }
        break;
      case 56:
        items = StringTable.upgradeItems;
        title = upgradeMenuLabel;
        withSelect = true;
        break;
      default:
        break;
    }
    // A name-entry form (screen 29) has already been shown and set its own listener.
    if (!formShown) {
      if (items == null && text == null) {
        // Screens without menu content reuse the custom displayable and only update its commands.
        if (customScreen != null) {
          target = customScreen;
          if (withSelect) {
            target.addCommand(selectCommand);
          } else {
            target.removeCommand(selectCommand);
          }
          if (withBack) {
            target.addCommand(backCommand);
          } else {
            target.removeCommand(backCommand);
          }
          if (withQuit) {
            target.addCommand(quitCommand);
          } else {
            target.removeCommand(quitCommand);
          }
          if (withPause) {
            target.addCommand(pauseCommand);
          } else {
            target.removeCommand(pauseCommand);
          }
          if (withMainMenu) {
            target.addCommand(mainMenuCommand);
          } else {
            target.removeCommand(mainMenuCommand);
          }
        }
      } else {
        menuScreen.anchorLeft = anchorLeft;
        if (items != null) {
          menuScreen.showList(title, items, enabledItems, false);
        } else {
          menuScreen.showMessage(title, text);
        }
        // The size is set only when the screen id changes or the game is in state 11, so
        // re-showing the same screen keeps its size.
        if (screen != currentScreen || gameState.state == 11) {
          menuScreen.setFullSize(fullSize);
        }
        // Only one left soft key is shown, chosen in the order Back, quit, pause, then main menu.
        Command leftCommand = withBack ? backCommand : (withQuit ? quitCommand : (withPause ? pauseCommand : (withMainMenu ? mainMenuCommand : null)));
        menuScreen.setCommands(leftCommand, withSelect ? selectCommand : null);
        target = menuScreen;
      }
      // Screens that chose not to switch the display still get their listener and commands set.
      if (switchDisplay) {
        setDisplay(target, screen);
      }
      target.setCommandListener(this);
    }
    // Recorded after the switch, so a later showScreen can compare its target with this screen.
    currentScreen = screen;
  }

  /**
   * Sets currentScreen itself because screen 24 calls this in the middle of showScreen. setCurrent
   * is called only when the target is not already current.
   */
  private void setDisplay(Displayable target, int screen) {
    currentScreen = screen;
    if (display.getCurrent() != target) {
      display.setCurrent(target);
    }
    if (target == menuScreen) {
      // Forces the menu to paint at once instead of waiting for the next repaint.
      menuScreen.serviceRepaints();
    }
    if (gameState != null) {
      gameState.repaintPending = true;
    }
  }

  /**
   * Ignores commands while the wait screen (-3) or the initial state (-4) is current. It reads the
   * selected index and label from a List or MessageScreen; other sources give -1 and null.
   * Handling runs in three steps: confirm per screen, then previous/next, then Back, pause, quit
   * and main menu. The confirm step may set command to backCommand to reuse the Back path. Any
   * exception is dropped and the current screen stays.
   */
  public final void commandAction(Command command, Displayable source) {
    boolean skipShow = false;
    int target = currentScreen;
    if (currentScreen != -3 && currentScreen != -4) {
      try {
        int selected;
        if (source instanceof List) {
          selected = ((List)source).getSelectedIndex();
        } else if (source instanceof MessageScreen) {
          selected = ((MessageScreen)source).getSelectedLineIndex();
        } else {
          selected = -1;
        }
        String label;
        if (source instanceof List) {
          label = ((List)source).getString(selected);
        } else if (source instanceof MessageScreen) {
          label = ((MessageScreen)source).getSelectedText();
        } else {
          label = null;
        }
        if (command == selectCommand || command == List.SELECT_COMMAND) {
          switch(currentScreen) {
            case 0:
              // Item 0 opens the demo link in the demo and acts as Back otherwise. Any other item
              // exits the app when the Back target is screen 1, and otherwise stops the game
              // thread and returns to screen 1.
              if (selected == 0) {
                if (demoEnabled) {
                  skipShow = true;
                  openDemoUrl();
                  break;
                } else {
                  command = backCommand;
                }
              } else if (nextScreen == 1) {
                destroyApp(true);
                skipShow = true;
              } else {
                gameCanvas.stopThread();
                target = 1;
              }
              break;
            case 1:
              target = resolveScreenId(label);
              break;
            case 4:
              // From the pause menu the sound screen returns to it. Otherwise selectCommand goes
              // to screen 1, and any other command, such as List.SELECT_COMMAND, shows screen 4
              // again.
              if (nextScreen == 25) {
                target = nextScreen;
              } else {
                target = 1;
                if (command != selectCommand) {
                  target = 4;
                }
              }
              break;
            case 6:
              target = 1;
              break;
            case 9:
              target = 1;
              break;
            case 11:
              if (selected == 0) {
                continueSavedGame = true;
                restoreGame(true);
                // With one life or fewer left, the last-life warning is shown instead of the
                // quick guide.
                if (gameState.livesLeft <= 1) {
                  target = 13;
                } else {
                  target = 22;
                }
              } else {
                continueSavedGame = false;
                if (hasSavedGame) {
                  target = 12;
                } else {
                  gameState.startChapter = Math.min(gameState.levelsCompleted, 11);
                  target = 14;
                }
              }
              break;
            case 12:
              // Restarting resets lives to 3 and overwrites the saved game before the chapter
              // chooser opens.
              gameState.livesLeft = 3;
              saveGame(false);
              gameState.saveGame();
              gameState.startChapter = Math.min(gameState.levelsCompleted, 11);
              target = 14;
              break;
            case 13:
            case 14:
              target = 22;
              break;
            case 15:
              if (demoEnabled) {
                // For example, with gameLimit 3, picking index 2 continues to difficulty (16) and
                // picking index 3 shows the limit screen (18).
                if (selected < gameLimit || gameLimit == 0) {
                  gameState.levelIndex = selected;
                  target = 16;
                } else {
                  target = 18;
                }
              } else {
                gameState.levelIndex = selected;
                target = 16;
              }
              break;
            case 16:
              if (demoEnabled) {
                if (selected == 0 || gameLimit == 0) {
                  gameState.selectedRow = selected;
                  // row is levelIndex + 1 because table 0 belongs to the adventure; level 0 uses
                  // table 1.
                  gameState.row      = gameState.levelIndex + 1;
                  target       = 22;
                } else {
                  target = 19;
                }
              } else {
                gameState.selectedRow = selected;
                gameState.row      = gameState.levelIndex + 1;
                target       = 22;
              }
              break;
            case 20:
              target = 0;
              break;
            case 22:
              // Opened from the pause menu, the guide returns there; otherwise the music stops and
              // the game screen (24) starts.
              if (nextScreen == 25) {
                target = nextScreen;
              } else {
                soundManager.stopMusic();
                target = 24;
              }
              break;
            case 44:
              // processState decides the next screen. Only the game (24) or pause (25) screens are
              // shown from here.
              target = gameState.processState();
              if (target != 24 && target != 25) {
                skipShow = true;
              }
              break;
            case 25:
              // Items are matched by label; Resume goes through the Back path to nextScreen, which
              // screen 25 sets to 24.
              if (label.equals(StringTable.resumeLabel)) {
                command = backCommand;
              } else if (label.equals(StringTable.soundLabel)) {
                target = 4;
              } else if (label.equals(StringTable.menuLabel)) {
                target = 0;
              } else if (label.equals(StringTable.guideTitle)) {
                target = 22;
              }
              break;
            case 26:
              skipShow = true;
              openDemoUrl();
              break;
            case 29: {
              // The entered name takes the first place whose score it beats, and the entries below
              // it move down one place.
              int[] scores = highScores[gameState.row];
              String[] names = highScoreNames[gameState.row];
              playerName = nameField.getString();
              for(int rank = 0; rank < 5; ++rank) {
                if (gameState.savedScore > scores[rank]) {
                  for(int below = 4; below > rank; --below) {
                    scores[below] = scores[below - 1];
                    names[below]  = names[below - 1];
                  }
                  scores[rank] = gameState.savedScore;
                  names[rank]  = playerName;
                  break;
                }
              }
              saveHighScores();
              // After saving, the score screen opens on the table just updated.
              gameState.savedRow = gameState.row;
              target = 30;
              break;
            }
            case 30:
            case 56:
              break;
            case 46:
              // The first item returns through Back; any other item clears the board's pending
              // flag, stops the game thread and opens screen 1.
              if (selected == 0) {
                command = backCommand;
              } else {
                gameState.board.clearPendingFlag();
                gameCanvas.stopThread();
                target = 1;
              }
              break;
            case 53:
              // consumeActivation writes the lowered count to record 5, but activationsLeft in
              // memory keeps its value for this run.
              if (demoEnabled && !infoShown) {
                consumeActivation();
                infoShown = true;
              }
              target = 15;
              break;
            case 54:
              target = 0;
              break;
            case 55:
              skipShow = true;
              openDemoUrl();
              break;
            default:
              skipShow = true;
              break;
          }
        } else if (command == previousItemCommand) {
          switch(currentScreen) {
            case 4:
              toggleOption(selected);
              break;
            case 14:
              if (gameState.startChapter > 0) {
                gameState.startChapter--;
              }
              break;
            case 30:
              // Table indexes stay within 0 to 12 for the 13 tables.
              if (gameState.savedRow > 0) {
                gameState.savedRow--;
              }
              break;
            default:
              skipShow = true;
              break;
          }
        } else if (command == nextItemCommand) {
          switch(currentScreen) {
            case 4:
              toggleOption(selected);
              break;
            case 14:
              // startChapter stays within 0..min(levelsCompleted, 11).
              if (gameState.startChapter < Math.min(gameState.levelsCompleted, 11)) {
                gameState.startChapter++;
              }
              break;
            case 30:
              if (gameState.savedRow < 12) {
                gameState.savedRow++;
              }
              break;
            default:
              skipShow = true;
              break;
          }
        }
        // Back returns to the recorded parent screen; leaving the sound screen applies flag 0 to
        // the sound manager and stores the flags.
        if (command == backCommand) {
          target = nextScreen;
          switch(currentScreen) {
            case 4:
              soundManager.enabled = sfxEnabled[0];
              saveSoundOptions();
            default:
          }
        } else if (command == pauseCommand) {
          // Pausing is allowed only outside state 12, with no overlay showing and no pending board
          // flag. Otherwise exitRequested is set and the screen does not change.
          if (gameState.state != 12 && !gameState.showingOverlay && gameState.board.pendingFlag == 0) {
            soundManager.stopMusic();
            gameCanvas.reset();
            gameState.board.hudDirty = 255;
            target       = 25;
          } else {
            exitRequested = true;
            skipShow = true;
          }
        } else if (command == quitCommand) {
          target = nextScreen;
          switch(currentScreen) {
            case 44:
              // Quitting from the dialog while the game is in state 11 opens screen 46; in every
              // other case quit acts like Back.
              if (gameState.state == 11) {
                target = 46;
              }
            default:
          }
        } else if (command == mainMenuCommand) {
          // From the fatal error (35) or the expired-time screen (20) the main-menu command exits
          // the app instead of showing the menu.
          if (currentScreen != 35 && currentScreen != 20) {
            target = 0;
          } else {
            skipShow = true;
            destroyApp(true);
          }
        }
        if (!skipShow) {
          showScreen(target);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Prepares the board for the chosen kind of game and restarts the canvas. Selection mode loads
   * the chosen level at savedLevel = selectedRow * 7, so difficulty 2 starts at 14. A new
   * adventure starts at startChapter, level 0. Exceptions are dropped.
   */
  public final void resumeSavedGame() {
    try {
      gameState.board.transition.reset();
      gameState.board.overlay.reset();
      gameState.board.hardMode = gameState.hardMode;
      if (gameState.selectionMode) {
        gameState.board.selectLevel(gameState.levelIndex);
        gameState.board.savedLevel = gameState.selectedRow * 7;
      } else if (!continueSavedGame) {
        gameState.board.savedChapter = gameState.startChapter;
        gameState.board.savedLevel  = 0;
      }
      gameState.board.startLevel(true, false);
      if (!gameState.selectionMode) {
        // Continuing reloads the save, starts its level and costs one life, which is stored at
        // once: 3 lives saved become 2. When lives reach 0, gameState.saveGame is also called.
        if (continueSavedGame) {
          restoreGame(true);
          gameState.board.startLevel(false, !gameState.savedFlag);
          --gameState.livesLeft;
          saveGame(false);
          if (gameState.livesLeft <= 0) {
            gameState.saveGame();
          }
        } else {
          // A new adventure starts with 3 lives and overwrites record 4.
          gameState.livesLeft = 3;
          saveGame(false);
          gameState.saveGame();
        }
      }
      gameState.board.hudDirty = 255;
      gameCanvas.restartGame();
      // The pause command is added back because the game canvas carries it while playing.
      gameCanvas.addCommand(pauseCommand);
    } catch (Exception e) {
    }
  }

  /** Whether the score enters the high-score table of the game just played (gameState.row). */
  public final boolean isHighScore(int score) {
    // Compares with rank 4, the lowest kept score, and strictly: with a lowest score of 100, a
    // score of 100 gives false.
    return score > highScores[gameState.row][4];
  }

  /**
   * Called with false, it only copies flag 0 into the sound manager.
   */
  public final void toggleSound(boolean toggle) {
    if (toggle) {
      sfxEnabled[0] = !sfxEnabled[0];
    }
    soundManager.enabled = sfxEnabled[0];
  }

  /**
   * A missing or unreadable record 5 gives the full playLimit again.
   */
  public static final void loadActivations() {
    try {
      DataInputStream stream;
      if ((stream = GameScreen2.openRecordStream("s.dat", 5)) != null) {
        activationsLeft = stream.readInt();
        stream.close();
      } else {
        activationsLeft = playLimit;
      }
    } catch (Exception e) {
      activationsLeft = playLimit;
    }
  }

  /**
   * Writes only record 5; a count already at 0 is stored as 0.
   */
  public static final void consumeActivation() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output;
      // Stores the remaining activation count reduced by one, never below zero.
      (output = new DataOutputStream(bytes)).writeInt(activationsLeft <= 0 ? 0 : activationsLeft - 1);
      byte[] data = bytes.toByteArray();
      output.close();
      GameScreen2.writeRecord("s.dat", 5, data);
    } catch (Exception e) {
    }
  }

  /**
   * Returns loadSaveData's result; resolveScreenId uses it with resume false to learn whether a
   * saved game exists.
   */
  private boolean restoreGame(boolean resume) {
    return gameState.loadSaveData(GameScreen2.openRecordStream("s.dat", 4), resume);
  }

  /**
   * Overwrites record 4 with the data gameState builds.
   */
  public final boolean saveGame(boolean resume) {
    return GameScreen2.writeRecord("s.dat", 4, gameState.buildSaveData(false, resume));
  }

  /**
   * Indexes beyond the flag array are not toggled. Turning sound on plays sound 32, and turning it
   * off stops the music. Every toggle is stored at once.
   */
  private void toggleOption(int option) {
    if (option < sfxEnabled.length) {
      sfxEnabled[option] = !sfxEnabled[option];
    }
    if (option == 0) {
      toggleSound(false);
      if (sfxEnabled[0]) {
        playSound(32);
      } else {
        soundManager.stopMusic();
      }
    }
    saveSoundOptions();
  }

  /**
   * Called with the result of loading. Code 0 creates gameState and menuScreen, links them to the
   * canvas, and loads the sound flags before initSound so the manager starts with the stored
   * setting. Every other code replaces message with a localized error and shows screen 35, whose
   * main-menu command exits.
   */
  public final void loadFinished(int code, String message) {
    switch(code) {
      case 0:
        gameEngine.freeResource(1, 1);
        gameState    = new GameScreen2(this);
        menuScreen = new MessageScreen(this);
        gameCanvas.startGame(gameState, this, menuScreen);
        gameState.setDisplay(gameCanvas);
        loadSoundOptions();
        if (demoEnabled) {
          loadActivations();
        }
        initSound();
        soundManager.enabled = sfxEnabled[0];
        gameCanvas.splashImage = gameEngine.getImage(3);
        // Shows image 3 as the splash while loading step 1 runs, with 3000 as its second argument.
        gameCanvas.startLoading(1, 3000);
        break;
      case 1:
        message = StringTable.noMemoryText;
        showDialog(35, message);
        break;
      case 3:
        message = StringTable.loadFailedText;
        showDialog(35, message);
        break;
      case 4:
        message = StringTable.loadFailedText;
        showDialog(35, message);
        break;
      default:
        message = StringTable.genericErrorText;
        showDialog(35, message);
    }
  }

  /**
   * Releases the splash image, gives the menu its background image and opens the main play menu
   * (1).
   */
  public final void startGame() {
    gameEngine.freeResource(1, 3);
    gameCanvas.splashImage = null;
    menuScreen.backgroundImage = gameEngine.getImage(2);
    showScreen(1);
  }

  public static final void playSound(int soundIndex) {
    // An id of -1 in soundIds means the index has no sound; negative indices and a missing sound
    // manager also play nothing.
    if (StringTable.soundIds[soundIndex] == -1) {
      return;
    }

    if (soundIndex >= StringTable.soundIds.length) {
      return;
    }

    if (soundIndex >= 0 && soundManager != null) {
      soundManager.play(soundIndex);
    }
  }

  /**
   * Starts from device id 168 and uses the property only when it parses to a positive number. The
   * version falls back to "1.0.0", cheats need the exact value "true", and a non-numeric number
   * property throws.
   */
  public final void readDeviceSettings() {
    deviceId = 168;
    String value;
    int parsed;
    if ((value = readProperty("SWP-Device-Id")) != null && (parsed = Integer.parseInt(value)) > 0) {
      deviceId = parsed;
    }
    String server;
    if ((server = readProperty("SWP-Server")) != null) {
      server.regionMatches(true, 0, "stage", 0, 5);
    }
    if ((value = readProperty("SWP-Carrier-Id")) != null) {
      Integer.parseInt(value);
    }

    value = readProperty("MIDlet-Version");
    if (value != null) {
      value = value.trim();
    }
    if (value != null) {
      versionString = value;
    } else {
      versionString = "1.0.0";
    }

    cheatsEnabled = false;
    if ((value = readProperty("ENABLE-CHEATS")) != null && value.equals("true")) {
      cheatsEnabled = true;
    }

    if ((value = readProperty("JAD_SK_PLACEMENT")) != null) {
      placementCode = Integer.parseInt(value);
    }
  }

  /**
   * A store without the four-byte marker in record 1 is deleted and rebuilt with default scores
   * ("XXX", 0), an empty player name, the current sound flags and an 80-byte zeroed saved game.
   * The marker is written last, so a rebuild that fails part way is redone on the next start.
   */
  private boolean loadOrInitSave() {
    byte[] marker;
    boolean initialized = false;
    // A first record of four 1-bytes marks an already initialized store.
    if ((marker = GameScreen2.readRecord("s.dat", 1)) != null && marker.length == 4 && marker[0] == 1 && marker[1] == 1 && marker[2] == 1 && marker[3] == 1) {
      initialized = true;
    } else {
      int emptyScore = 0;
      GameScreen2.deleteRecord("s.dat");
      for(int level = 0; level < 13; ++level) {
        for(int rank = 0; rank < 5; ++rank) {
          highScoreNames[level][rank] = new String("XXX");
          highScores[level][rank]     = emptyScore;
        }
      }
      playerName    = "";
      // && stops at the first failed write, and the marker is then not written.
      boolean written = saveHighScores() && saveSoundOptions() && GameScreen2.writeRecord("s.dat", 4, new byte[16 * 5]);
      if (written) {
        marker = new byte[4];
        marker[3] = 1;
        marker[2] = 1;
        marker[1] = 1;
        marker[0] = 1;
        if (GameScreen2.writeRecord("s.dat", 1, marker)) {
          initialized = true;
        }
      }
    }
    // Reports false when fewer than 1280 * 4 = 5120 bytes remain free in the store, even if the
    // data is valid.
    if (initialized && GameScreen2.getAvailableSize("s.dat") < 1280 * 4) {
      initialized = false;
    }
    return initialized;
  }

  /**
   * Reads in the same order saveHighScores writes: 65 name/score pairs, table by table, then the
   * player name. A missing record or a short read throws, which is dropped, and any entries not
   * yet read keep their earlier values.
   */
  private void loadHighScores() {
    try {
      DataInputStream stream = GameScreen2.openRecordStream("s.dat", 2);
      for(int level = 0; level < 13; ++level) {
        for(int rank = 0; rank < 5; ++rank) {
          highScoreNames[level][rank] = new String(stream.readUTF());
          highScores[level][rank]    = stream.readInt();
        }
      }
      playerName = stream.readUTF();
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Writes every table as UTF name and int score pairs, then the player name, into record 2, and
   * returns whether the write succeeded.
   */
  private boolean saveHighScores() {
    boolean saved = false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output =  new DataOutputStream(bytes);
    try {
      for(int level = 0; level < 13; ++level) {
        for(int rank = 0; rank < 5; ++rank) {
          output.writeUTF(highScoreNames[level][rank]);
          output.writeInt(highScores[level][rank]);
        }
      }
      output.writeUTF(playerName);
      byte[] data = bytes.toByteArray();
      output.close();
      saved = GameScreen2.writeRecord("s.dat", 2, data);
    } catch (Exception e) {
    }
    return saved;
  }

  /**
   * Stores one boolean per flag in record 3 and returns false on any failure.
   */
  public final boolean saveSoundOptions() {
    boolean saved = false;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      for(int index = 0; index < sfxEnabled.length; ++index) {
        output.writeBoolean(sfxEnabled[index]);
      }
      byte[] data = bytes.toByteArray();
      output.close();
      saved = GameScreen2.writeRecord("s.dat", 3, data);
    } catch (Exception e) {
    }
    return saved;
  }

  /**
   * Without record 3 the flags keep their current values, which are false for a new array.
   */
  private void loadSoundOptions() {
    try {
      DataInputStream stream;
      if ((stream = GameScreen2.openRecordStream("s.dat", 3)) != null) {
        for(int index = 0; index < sfxEnabled.length; ++index) {
          sfxEnabled[index] = stream.readBoolean();
        }
        stream.close();
      }
    } catch (Exception e) {
    }
  }
  
}
