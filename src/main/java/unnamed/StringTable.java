/*
 * All texts of the game, read from /lang.dat by loadStrings. The file is UTF-8 text with one string
 * a line, in the order of the fields below. An array is a line holding its length followed by one
 * line per item. A backslash followed by n inside a line stands for a line break. playItems,
 * pauseItems and toggleMenuTitle are not in the file: they are made from the labels, so the menu
 * handlers that compare a selected item with a label always find it.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Every field is static and stays null until loadStrings has run, so screens must not read them
 * before the strings are loaded.
 */
public final class StringTable {
	public static String mainMenuLabel;
	public static String pauseLabel;
	public static String selectLabel;
	public static String backLabel;
	public static String quitLabel;

	public static String playTitle;
	public static String playLabel;
	public static String continueLabel;
	public static String levelLabel;
	public static String settingsLabel;
	public static String soundLabel;
	public static String helpLabel;
	public static String aboutLabel;

	public static String pauseTitle;
	public static String resumeLabel;
	public static String menuLabel;
	public static String guideTitle;
	public static String guideText;

	public static String mainMenuTitle;
	public static String[] mainMenuItems;
	public static String[] continueItems;
	public static String[] soundOnLabels;
	public static String[] soundOffLabels;

	public static String helpText;
	public static String aboutText;
	public static String confirmTitle;
	public static String restartText;
	public static String lastLifeText;

	public static String levelTitle;
	public static String[] levelNames;
	public static String difficultyTitle;
	public static String[] difficultyNames;

	public static String unavailableTitle;
	public static String limitTitle;
	public static String limitText;
	public static String upgradeNeededTitle;
	public static String upgradeNeededText;
	public static String[] upgradeItems;

	public static String nameEntryTitle;
	public static String nameEntryHint;
	public static String errorTitle;
	public static String noMemoryText;
	public static String loadFailedText;
	public static String genericErrorText;
	public static String waitText;
	public static String loadingText;

	public static String chapterLabel;
	public static String levelWord;
	public static String levelPrefix;
	public static String levelCaption;
	public static String noLivesText;
	public static String oneLifeText;
	public static String livesSuffix;

	public static String headerText;
	public static String[] stageCategories;
	public static String[] stageDescriptions;

	public static String statsTitle;
	public static String scoreLabel;
	public static String combosLabel;
	public static String bonusItemsLabel;
	public static String bonusShotsLabel;
	public static String bestStreakLabel;
	public static String maxComboLabel;
	public static String timeLabel;
	public static String parTimeLabel;
	public static String timeBonusLabel;
	public static String noTimeBonusLabel;
	public static String[] statTips;

	public static String finalTitle;
	public static String finalTimeLabel;
	public static String[] finalTips;
	public static String levelLostTitle;
	public static String levelLostText;

	public static String rewardTitle;
	public static String rewardHeader;
	public static String[] rewardTitles;
	public static String ribbonText;
	public static String[] shortRewardTexts;
	public static String[] longRewardTexts;
	public static String finalNote;
	public static String bonusTitle;
	public static String[] bonusTexts;

	public static String comboText;
	public static String bonusText;
	public static String doubleBonusText;
	public static String tripleBonusText;
	public static String streakText;
	public static String slowText;
	public static String reverseText;
	public static String accuracyText;
	public static String bonusPrefix;

	public static String leftSoftKeyLabel;
	public static String rightSoftKeyLabel;
	public static String selectTitle;

	/** Sound index to sound file id ("/<id>.wav"); -1 means the sound is silent. */
	public static int[] soundIds;

	/**
	 * These three are filled at the end of loadStrings from labels that were already read. Each
	 * entry is the same String object as its label, so the menu handlers' comparisons always
	 * match.
	 */
	public static String[] playItems;
	public static String[] pauseItems;
	public static String toggleMenuTitle;

	/**
	 * lines holds the split file and line is the index of the next unread entry. Both are only
	 * meaningful inside loadStrings, which clears lines when it finishes.
	 */
	private static Vector lines;
	private static int line;

	/**
	 * The assignments below consume lines strictly in file order, so adding, removing or moving a
	 * field shifts every later one. A file with too few lines makes elementAt throw, and a count
	 * line that is not a number makes parseInt throw.
	 */
	public static void loadStrings(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// Reads in 1 KB chunks until read returns 0 or -1, collecting the whole file before
		// decoding it.
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		// The file is decoded in one piece so that a multi-byte UTF-8 character can never be cut
		// in two at a buffer boundary.
		String text = new String(bytes.toByteArray(), "UTF-8");
		lines = new Vector();
		line = 0;
		int start = 0;
		// Splits on '\n'. For "A\nB\n", start moves 0 → 2 → 4, which ends the loop and gives
		// exactly "A" and "B" with no empty trailing entry. An empty line in the middle still
		// becomes an empty string and uses up one field.
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String s = text.substring(start, end);
			// Drops the '\r' left by CRLF line endings, so files saved with either ending load
			// alike.
			if (s.endsWith("\r")) {
				s = s.substring(0, s.length() - 1);
			}
			// The token is the two characters backslash and n, which are turned into a real line
			// break here, before any field is read.
			lines.addElement(replaceToken(s, "\\n", "\n"));
			start = end + 1;
		}

		mainMenuLabel = next();
		pauseLabel = next();
		selectLabel = next();
		backLabel = next();
		quitLabel = next();

		playTitle = next();
		playLabel = next();
		continueLabel = next();
		levelLabel = next();
		settingsLabel = next();
		soundLabel = next();
		helpLabel = next();
		aboutLabel = next();

		pauseTitle = next();
		resumeLabel = next();
		menuLabel = next();
		guideTitle = next();
		guideText = next();

		mainMenuTitle = next();
		mainMenuItems = nextArray();
		continueItems = nextArray();
		soundOnLabels = nextArray();
		soundOffLabels = nextArray();

		helpText = next();
		aboutText = next();
		confirmTitle = next();
		restartText = next();
		lastLifeText = next();

		levelTitle = next();
		levelNames = nextArray();
		difficultyTitle = next();
		difficultyNames = nextArray();

		unavailableTitle = next();
		limitTitle = next();
		limitText = next();
		upgradeNeededTitle = next();
		upgradeNeededText = next();
		upgradeItems = nextArray();

		nameEntryTitle = next();
		nameEntryHint = next();
		errorTitle = next();
		noMemoryText = next();
		loadFailedText = next();
		genericErrorText = next();
		waitText = next();
		loadingText = next();

		chapterLabel = next();
		levelWord = next();
		levelPrefix = next();
		levelCaption = next();
		noLivesText = next();
		oneLifeText = next();
		livesSuffix = next();

		headerText = next();
		stageCategories = nextArray();
		stageDescriptions = nextArray();

		statsTitle = next();
		scoreLabel = next();
		combosLabel = next();
		bonusItemsLabel = next();
		bonusShotsLabel = next();
		bestStreakLabel = next();
		maxComboLabel = next();
		timeLabel = next();
		parTimeLabel = next();
		timeBonusLabel = next();
		noTimeBonusLabel = next();
		statTips = nextArray();

		finalTitle = next();
		finalTimeLabel = next();
		finalTips = nextArray();
		levelLostTitle = next();
		levelLostText = next();

		rewardTitle = next();
		rewardHeader = next();
		rewardTitles = nextArray();
		ribbonText = next();
		shortRewardTexts = nextArray();
		longRewardTexts = nextArray();
		finalNote = next();
		bonusTitle = next();
		bonusTexts = nextArray();

		comboText = next();
		bonusText = next();
		doubleBonusText = next();
		tripleBonusText = next();
		streakText = next();
		slowText = next();
		reverseText = next();
		accuracyText = next();
		bonusPrefix = next();

		leftSoftKeyLabel = next();
		rightSoftKeyLabel = next();
		selectTitle = next();

		// Sound ids are stored as text lines; trim allows surrounding spaces. A -1 entry parses to
		// the silent marker.
		String[] ids = nextArray();
		soundIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			soundIds[i] = Integer.parseInt(ids[i].trim());
		}

		// The upgrade label is deliberately last. When it is null, copying items.length - 1
		// entries drops only that slot, so playItems never holds a null.
		// GameMIDletZUMA.upgradeMenuLabel is read at this moment, so it has to be set before
		// loadStrings is called.
		String[] items = { playLabel, continueLabel, levelLabel, settingsLabel, soundLabel, helpLabel, aboutLabel, mainMenuLabel, GameMIDletZUMA.upgradeMenuLabel };
		// The demo's upgrade entry (screen 55) is listed only when the demo has set its label.
		playItems = new String[GameMIDletZUMA.upgradeMenuLabel != null ? items.length : items.length - 1];
		System.arraycopy(items, 0, playItems, 0, playItems.length);
		// The pause menu order here is the order in which the entries are shown.
		pauseItems = new String[] { resumeLabel, soundLabel, guideTitle, menuLabel };
		toggleMenuTitle = soundLabel;
		// Releases the split lines once every field has its value; calling next after this point
		// would fail on the null vector.
		lines = null;
	}

	/**
	 * Returns the current line and advances the shared cursor by one.
	 */
	private static String next() {
		return (String) lines.elementAt(line++);
	}

	/**
	 * The first line gives the item count and the following lines are the items. For "2", "Easy",
	 * "Hard" the result is {"Easy", "Hard"} and the cursor moves on by three. A count of 0 yields
	 * an empty array and uses up only the count line.
	 */
	private static String[] nextArray() {
		String[] items = new String[Integer.parseInt(next().trim())];
		for (int i = 0; i < items.length; i++) {
			items[i] = next();
		}
		return items;
	}

	/**
	 * Replaces every occurrence of token in text with value.
	 */
	public static String replaceToken(String text, String token, String value) {
		// After each replacement the search restarts just past the inserted value, so a value that
		// contains the token is not scanned again. For example, with "a" + backslash-n + "b", i is
		// 1, the text becomes "a\nb", and searching again from index 2 finds nothing.
		int i = text.indexOf(token);
		while (i != -1) {
			text = text.substring(0, i) + value + text.substring(i + token.length());
			i = text.indexOf(token, i + value.length());
		}
		return text;
	}
}
