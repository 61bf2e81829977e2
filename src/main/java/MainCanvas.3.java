import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static final int DEFAULT_MUSIC_VOLUME = 64;

    public static byte mode;
    public static boolean active;
    public static DataInputStream dataInput;
    public static int position;
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static boolean enabled = false;
	public static byte[]              buffer         = new byte[4096];
	public static byte[]              buffer2        = new byte[10497];
	public static int[]               charOffsets    = new int[172];
	public static byte[]              scratchBuffer  = new byte[buffer2.length];

	public static Font font = Font.getFont(
		Font.FACE_PROPORTIONAL,
		Font.STYLE_BOLD,
		Font.SIZE_LARGE
	);

    public static short[] shortTable;
    public static int[] intTable;
    public static int count;
	public static String labels[] = new String[92];
	public static boolean unlocked[] = new boolean[110];
	public static boolean itemFlags[] = new boolean[20];
    public static boolean pending;
    public static Graphics currentGraphics;
    public static int clock;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean gameStarted;
    public static boolean drawReady;
    public static Thread gameThread;
    public static MainCanvas instance;
    public static byte[] saveData;
    public static int[] levelData;
    public static String[] names;
    public static int selectedIndex;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] cachedValues = new int[100];
    public static String[] levelNames = new String[100];
    public static String[] lineValues = new String[100];
    public static int[] lineContinuation = new int[100];
    public static int lineHeight;
    public static int lastAction;
    public static int textX;
    public static int textY;
    public static String pendingText;
    public static boolean exiting;
    public static boolean loading;
    public static boolean dialogOpen;
    public static boolean titleMusicPlayed;
    public static boolean menuBuilt;
    public static int activeItem;
    public static String dialogText;
    public static int[] menuIndices = new int[5];
    public static int[] menuOrder = new int[8];
    public static int menuDepth;
    public static int focusedItem; // focused menu item
    public static int score; // number of items in the current menu
    public static int menuPhase;
    public static int scrollOffset;
    public static String message;
    public static int pendingScreen;
    public static int menuCursor;
    public static int listCursor;
    public static int visibleRows;
    public static int cursorY;
    public static String[] playerNames;
    public static int selectedIndex2;
    public static int nameEditMode;
    public static int anchor;
    public static int cameraY3;
    public static byte typeIndex;
    public static int listScroll;
    public static int maxVisible;
    public static int nameCount;
    public static int listSize;
    public static int dialogCursor;
    public static int timer;
    public static int step;
    public static int[] values;
    public static int state;
    public static int nextState;

	/**
	 * Inserts a score into the level's top-ten table and returns its slot, or -1 when it does not
	 * place. levelData holds five columns of 10 (score, rank, dateStamp, seconds, playerId) and
	 * names holds two (date, name), so every shift must move all seven columns together.
	 */
	public static final int insertScore(int levelIndex, String date, int newScore, int dateStamp, int playerId, String name) {
		int pos, i, k;
		int savedPos;
		int sessSecs;

		if(selectedIndex != levelIndex || levelData == null) {
			loadScores(levelIndex);
		}

		savedPos = -1;
		// The comparison is strict, so a tie goes below the entries that already hold that score.
		for(i = 0; i < 10; i++) {
			if(newScore > levelData[i]) {
				// Anonymous scores (playerId 0) always push the table down, so slot 9 falls off.
				if(playerId == 0) {
					// slide everything down by 1.
					for(pos = 8; pos >= i; pos--) {
						levelData[pos + 1 + 10 * 0] = levelData[pos + 10 * 0];
						levelData[pos + 1 + 10 * 1] = levelData[pos + 10 * 1];
						levelData[pos + 1 + 10 * 2] = levelData[pos + 10 * 2];
						levelData[pos + 1 + 10 * 3] = levelData[pos + 10 * 3];
						levelData[pos + 1 + 10 * 4] = levelData[pos + 10 * 4];

						names[pos + 1 + 10 * 0] = names[pos + 10 * 0];
						names[pos + 1 + 10 * 1] = names[pos + 10 * 1];
					}
				} else {
					pos = -1;
					// The search does not stop at a match, so the last matching slot wins. This
					// keeps a registered player to at most one entry.
					for(int j = 0; j < 10; j++) {
						if(levelData[j + 10 * 4] == playerId) {
							pos = j;
						}
					}

					if(pos == -1) {
						for(pos = 8; pos >= i; pos--) {
							levelData[pos + 1 + 10 * 0] = levelData[pos + 10 * 0];
							levelData[pos + 1 + 10 * 1] = levelData[pos + 10 * 1];
							levelData[pos + 1 + 10 * 2] = levelData[pos + 10 * 2];
							levelData[pos + 1 + 10 * 3] = levelData[pos + 10 * 3];
							levelData[pos + 1 + 10 * 4] = levelData[pos + 10 * 4];

							names[pos + 1 + 10 * 0] = names[pos + 10 * 0];
							names[pos + 1 + 10 * 1] = names[pos + 10 * 1];
						}
					} else {
						// The player's existing entry ranks at or above the new slot, so the table
						// is left unchanged and -1 is returned.
						if(pos < i) {
							break;
						}

						// Shifts only slots i to pos-1, overwriting the player's old entry at pos
						// instead of dropping slot 9.
						for(pos = pos - 1; pos >= i; pos--) {
							levelData[pos + 1 + 10 * 0] = levelData[pos + 10 * 0];
							levelData[pos + 1 + 10 * 1] = levelData[pos + 10 * 1];
							levelData[pos + 1 + 10 * 2] = levelData[pos + 10 * 2];
							levelData[pos + 1 + 10 * 3] = levelData[pos + 10 * 3];
							levelData[pos + 1 + 10 * 4] = levelData[pos + 10 * 4];

							names[pos + 1 + 10 * 0] = names[pos + 10 * 0];
							names[pos + 1 + 10 * 1] = names[pos + 10 * 1];
						}
					}
				}
					// store new string and value.
					if(date == null) {
						Calendar calendar = Calendar.getInstance();

						calendar.setTime(new Date());
						pos = calendar.get(Calendar.YEAR) - 2000; // turn into range 0 to 99 inclusive.

						// For example, 5 March 2007 gives "5/3/07". Only the year is zero-padded.
						date = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/')
								.append(calendar.get(Calendar.MONTH) + 1).append('/')
								.append((pos < 10) ? ("0" + pos) : ("" + pos)).toString();
					}

					levelData[i] = newScore;
					// This is a placeholder only; the rank pass below rewrites every rank.
					levelData[i + 10] = i;
					levelData[i + 20] = dateStamp;
					// Seconds since the epoch, cut to int.
					sessSecs = (int)(System.currentTimeMillis() / 1000L);
					levelData[i + 30] = sessSecs;
					levelData[i + 40] = playerId;

					names[i] = date;
					names[i + 10] = ((name == null) ? ("") : (name));
					savedPos = i;
					break;
			}
		}

		if(savedPos < 0) {
			return -1;
		}

		// update ranks; equal scores of registered players share a rank
		i = 1;
		pos = -1;

		for(k = 0; k < 10; k++) {
			// For example, scores 500, 500, 400 where the second entry is registered give ranks 1,
			// 1, 3. If the second entry is anonymous they give 1, 2, 3. The first row always gets
			// rank 1.
			if(levelData[k] == pos && levelData[k + 40] != 0) {
				levelData[k + 10] = i;
			} else {
				levelData[k + 10] = k + 1;
				i = k + 1;
				pos = levelData[k];
			}
		}

		saveScores();

		return savedPos;
	}

	/**
	 * Loads the table for a level from record "420" plus the index into the shared arrays, reusing
	 * them. Returns false only when no record exists, after defaults have been filled in and
	 * saved.
	 */
	public static final boolean loadScores(int levelIndex) {
		byte[] bytes;
		int i;

		if(levelData == null) {
			levelData = new int[50];
			names = new String[2 * 10];
		}

		selectedIndex = levelIndex;

		if((bytes = readRecord("420" + selectedIndex)) != null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));

				// The read order must match saveScores: 50 ints, then 20 UTF strings.
				for(i = 0; i < levelData.length; i++) {
					levelData[i] = stream.readInt();
				}

				for(i = 0; i < names.length; i++) {
					names[i] = stream.readUTF();
				}

				return true;
			} catch(Exception e) { }
			return true;
		}

		initScores(levelIndex);
		return false;
	}

	public static final boolean saveScores() {
		int i;
		ByteArrayOutputStream byteArrayOutputStream;

		// A negative selectedIndex means no table is loaded.
		if(selectedIndex < 0) {
			return false;
		}

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dataoutputstream = new DataOutputStream(byteArrayOutputStream);

			for(i = 0; i < levelData.length; i++) {
				dataoutputstream.writeInt(levelData[i]);
			}

			for(i = 0; i < names.length; i++) {
				dataoutputstream.writeUTF(names[i]);
			}
		} catch(Exception e) {
			return false;
		}

		return writeRecord("420" + selectedIndex, byteArrayOutputStream.toByteArray());
	}

	public static final void resetAllScores() {
		int savedIndex;
		int i;

		// initScores changes selectedIndex, so it is restored after levels 0 to 4 are reset.
		savedIndex = selectedIndex;

		for(i = 0; i < 5; i++) {
			initScores(i);
		}

		selectedIndex = savedIndex;
	}

	public static final void initScores(int levelIndex) {
		int i;

		if(levelData == null)  {
			levelData = new int[50];
			names = new String[2 * 10];
		}

		selectedIndex = levelIndex;

		for(i = 0; i < 10; i++) {
			levelData[i + 10] = i + 1;
			levelData[i] = getThreshold(levelIndex, i);
			levelData[i + 20] = getScoreStep(levelIndex, i);
			names[i] = getCredit(levelIndex, i);
			// playerId 0 marks default entries as anonymous, so they never share a rank.
			levelData[i + 40] = 0;
			levelData[i + 30] = (int)(System.currentTimeMillis() / 1000L);
			names[i + 10] = "";
		}

		saveScores();
	}

	public static final void clearScores() {
		// Null arrays make the next insertScore reload from storage.
		levelData = null;
		names = null;
	}

	/**
	 * Builds text for wrapText. Each entry is \24, rank, a space, the date column, \25, score.
	 * Because \25 directly follows style 20, each entry becomes a pair line: rank and name on the
	 * left, score on the right.
	 */
	public static final String serializeScores(int levelIndex) {
		StringBuffer stringbuffer;
		int scrollOffset;

		if(selectedIndex != levelIndex) {
			loadScores(levelIndex);
		}

		stringbuffer = new StringBuffer();
		for(scrollOffset = 0; scrollOffset < 10; scrollOffset++) {
			stringbuffer.append('\24');
			stringbuffer.append(levelData[scrollOffset + 10]);
			stringbuffer.append(' ');
			stringbuffer.append(names[scrollOffset]);
			stringbuffer.append('\25');
			stringbuffer.append(levelData[scrollOffset]);
		}
		return stringbuffer.toString();
	}

	/* Wraps text into the global 'levelNames' array of strings. */
	public static final void wrapText(int fontIndex, String text, int width, int height, boolean paged) {
		int prevChar = 17;
		boolean longLine = false;
		int lineStart = -1;
		int i = 0;
		int lineEnd = -1;
		int delimiter = -1;

		// Keeps the arguments so the same text can be wrapped again later.
		if(paged) {
			lastAction = fontIndex;
			pendingText = text;
			textX = width;
			textY = height;
		}

		for(int k = 0; k < 100; k++) {
			levelNames[k] = null;
			lineValues[k] = null;
		}

		System.gc();

		// Stores the width; drawLines uses it as the offset for centred lines and right-aligned
		// lines.
		lineHeight = width;
		// Forces at least one line per page, even when height is less than one font line.
		linesPerPage = height / getFontHeight(fontIndex);

		if(linesPerPage < 1) {
			linesPerPage = 1;
		}

		lineCount = 0;

		boolean hasDelimiter = false;
		String suffix = null;
		int delimiterIndex = -1;

		for(int k = 0; k < 100; k++) {
			lineContinuation[k] = -1;
		}

		int section = 0;
		int markedLines = 0;
		int markerLine = -1;

		while(i < text.length()) {
			char ch = text.charAt(i);
			boolean flush = false;
			boolean truncate = false;
			int nextPos = i;
			int nextStyle = -1;

			if(ch == '\n') {
				flush = true;

				if(markerLine != -1 && markedLines != 0) {
					markedLines--;

					while(markedLines > 0) {
						lineContinuation[markerLine + (markedLines - 1)] = section;
						markedLines--;
					}
				}

				markedLines = 0;
				markerLine = -1;
			} else if(ch == '\024') {
				flush = true;
				nextStyle = 20;
			} else if(ch == '\026') {
				flush = true;
				nextStyle = 17;
			} else if(ch == '\025') {
				if(prevChar == 20) {
					hasDelimiter = true;
					suffix = text.substring(lineStart + 1, i);
					delimiterIndex = i;
					ch = ' ';
				} else {
					flush = true;
					nextStyle = 24;
				}
			} else {
				longLine = true;
			}

			if(longLine == false && nextStyle != -1) {
				// a style marker before any text only switches the style
				prevChar = nextStyle;
				flush = false;
				nextStyle = -1;
				lineStart++;
			} else if(!flush && measureString(fontIndex, text.substring(lineStart + 1, i)) >= width) {
				flush = true;

				if(hasDelimiter) {
					hasDelimiter = false;
					nextPos = delimiterIndex;
					nextStyle = 24;
				} else {
					if(lineEnd != -1) {
						// wrap after last space.
						nextPos = lineEnd;
					} else {
						// With no space on the line, the break falls before the current character.
						nextPos = i - 1;
						truncate = true;
					}
				}
			}

			if(ch == ' ') {
				lineEnd = i;
			}

			if(!flush && i == text.length() - 1) {
				flush = true;
				nextPos = text.length();
			}

			if(flush) {
				if(hasDelimiter) {
					levelNames[lineCount] = suffix;
					lineValues[lineCount] = text.substring(delimiterIndex + 1, nextPos);
					// -65535 marks a label/value pair line for drawLines.
					cachedValues[lineCount] = -65535;
					hasDelimiter = false;
				} else {
					levelNames[lineCount] = text.substring(lineStart + 1, nextPos);
					cachedValues[lineCount] = prevChar;
				}

				// Lines run from lineStart+1, so breaking at a space drops that space. When
				// truncating, stepping back one keeps the character at nextPos for the next line.
				i = lineStart = nextPos;
				if(truncate) {
					lineStart--;
				}

				// \30 removes itself and opens a new section. The next line overwrites this index,
				// and later lines up to the next \n are tagged with the section in
				// lineContinuation.
				if((delimiter = levelNames[lineCount].indexOf('\30')) != -1) {
					section++;
					levelNames[lineCount] = new StringBuffer().append(levelNames[lineCount].substring(0, delimiter))
							.append(levelNames[lineCount].substring(delimiter + 1)).toString();

					markerLine = lineCount;
					// ensure index "stays" in same place
					lineCount--;
				}

				lineCount++;
				lineEnd = -1;
				longLine = false;

				if(nextStyle != -1) {
					prevChar = nextStyle;
				}

				markedLines++;
			}

			i++;
		}

		pageCount = 0;
		// This is ceiling division: 23 lines at 10 per page give 3 pages.
		while(pageCount * linesPerPage < lineCount) {
			pageCount++;
		}

		// Negative when all lines fit; scrolling clamps it to 0 afterwards.
		maxScroll = lineCount - linesPerPage;

		System.gc();
	}

	/* Draws the wrapped text lines. */
	public static final void drawLines(Graphics graphics, int fontIndex, int x, int y, int startLine) {
		int i = 0;

		int rightX = x;
		int barY = y;
		int labelX;

		for(int j = startLine; j < startLine + linesPerPage && j < lineCount; j++) {
			// Skips indices outside the 100-line arrays, for example when startLine is negative.
			if(j >= 0 && j < 100) {
				int alignStatus = cachedValues[j];
				i = 0;
				rightX = x;

				if(alignStatus == -65535) {
					i = 1;
					alignStatus = 20;
				}

				// With width 154: style 17 has bit 1 and is drawn at x+77, style 24 has bit 8 and
				// is drawn at x+154, and style 20 is drawn at x. Bit 8 overrides bit 1.
				if((alignStatus & 1) != 0) {
					rightX = x + (lineHeight >> 1);
				}

				if((alignStatus & 8) != 0) {
					rightX = x + lineHeight;
				}

				labelX = getFontHeight(fontIndex);

				if(lineContinuation[j] != -1) {
					drawHorizontalLine(graphics, lineContinuation[j], barY, labelX);
				}

				drawOutlinedString(graphics, fontIndex, levelNames[j], rightX, barY, alignStatus);

				// The value is right-anchored at the far edge while the label stays left-anchored.
				if(i != 0) {
					drawOutlinedString(graphics, fontIndex, lineValues[j], rightX + lineHeight, barY, 24);
				}

				barY += getFontHeight(fontIndex);
			}
		}
	}

	/* Resets menu state and marks the loading state. */
	public static final void resetMenuState() {
		loading = true;
		titleMusicPlayed = false;
		menuBuilt = false;
		pendingScreen = -1;
		menuCursor = -1;
		cursorY = -1;
		dialogOpen = false;
	}

	/* Advances to next menu/gameplay step. */
	public static final void updateScreen() {
		if(loading) {
			loadSprite(3);
			loadStrings(3);
			saveData[0] = 0;
			tryOpenDialog(9);
			return;
		}

		// Rows left after one font line plus 12 and 55. With a font height of 16 this is
		// (207-16-12-55)/16 = 7. tryOpenDialog wraps to the same height.
		visibleRows = (207 - getFontHeight(0) - 12 - 55)
				/ getFontHeight(0);

		exiting = false;
		clearMenuStack();

		if(gameStarted) {
			if(menuCursor != -1) {
				pushMenu(menuCursor);
				menuCursor = -1;
			} else {
				pushMenu(2);
			}
			return;
		}

		loadStrings(0);

		if(menuBuilt == false) {
			resetState();
			menuBuilt = true;
		}

		pushMenu(0);

		if(pendingScreen != -1) {
			pushMenu(pendingScreen);
			pendingScreen = -1;
		}
	}

	/* Clears the message and dialog strings. */
	public static final void clearStrings() {
		message = null;
		dialogText = null;
	}

	/* Keeps the focused item within the visible rows. */
	public static final boolean updateScroll() {
		if(loading) {
			if(!(titleMusicPlayed || dialogOpen)) {
				startNewGame();
				titleMusicPlayed = true;
			}

			drawReady = true;
			return true;
		}

		if(exiting) {
			return false;
		}

		// Keeps focusedItem within scrollOffset to scrollOffset+visibleRows-1.
		while(scrollOffset > focusedItem) {
			scrollOffset--;
		}

		while(scrollOffset + visibleRows <= focusedItem) {
			scrollOffset++;
		}

		drawReady = true;

		return true;
	}

	/* Opens the confirmation dialog of an item that needs one and returns false; otherwise returns true. */
	public static final boolean tryOpenDialog(int itemIndex) {
		short kind;

		kind = shortTable[(itemIndex * 4 + 1) + 348];

		if(dialogOpen || kind != 1) {
			return true;
		}

		dialogOpen = true;
		activeItem = itemIndex;

		dialogText = replacePlaceholder(labels[23],
				labels[shortTable[348 + (itemIndex * 4 + 3)]], 1);

		wrapText(0, dialogText, 154, 207 - getFontHeight(0)
				- 12 - 55, false);

		dialogCursor = 0;

		return false;
	}

	public static final void activateItem(int item, int action) {
		short kind = shortTable[348 + (item * 4)];
		short value = shortTable[348 + (item * 4 + 1)];

		if(kind == 1 && action == 1) {
			pushMenu(value);
		} else if(kind == 4 && action == 1) {
			// Flips between 0 and 1. Turning option 0 off also stops all sounds.
			saveData[value] = (byte)(1 - saveData[value]);
			saveOptions();

			if(value == 0) {
				stopAllSounds();
			}
		} else if(kind == 5) {
			if(action == 1) {
				adjustVolume(value, 100);
			}
			if(action == 2) {
				adjustVolume(value, 1);
			}
			if(action == 3) {
				adjustVolume(value, -1);
			}
			if(value == 0 && saveData[value] == 0) {
				stopAllSounds();
			}

			saveOptions();
		}

		if(kind == 2 && action == 1) {
			if(tryOpenDialog(item)) {
				handleCommand(item);
			}
		} else if(kind == 3 && action == 1) {
			if(tryOpenDialog(item)) {
				onMenuCommand(item);
			}
		}
	}

	/* Dispatches menu/dialog commands. */
	public static final void handleCommand(int command) {
		if(command == 10) {
			exiting = true;
		}
		if(command == 5) {
			updateScene();
		}
		if(command == 12) {
			popMenu();
		}
		if(command == 13) {
			// dialogOpen must stay true during this call, so that tryOpenDialog lets the item
			// through instead of reopening the dialog.
			activateItem(activeItem, 1);
			dialogOpen = false;
		}
		if(command == 14) {
			dialogOpen = false;
		}
		if(command == 7) {
			resetAllScores();
		}
		if(command == 9) {
			saveData[1] = mode;
			if(saveData[1] == 0) {
				// A mode of 0 falls back to DEFAULT_MUSIC_VOLUME.
				saveData[1] = (byte)DEFAULT_MUSIC_VOLUME;
			}
			saveData[0] = 1;
			updateMusicVolume(saveData[1]);
		}
	}

	/* Handles keypad navigation and input. */
	public static final void handleInput2(int i) {
		// Entry 10 equals the length of mappings (51), so charStarts[k+1]-charStarts[k] is the
		// character count for key k: key 0 has 2, key 1 has 15, key 2 has 4 ('a', 'b', 'c', '2').
		byte bytes[] = new byte[11];
		bytes[0] = 0;
		bytes[1] = 2;
		bytes[2] = 17;
		bytes[3] = 21;
		bytes[4] = 25;
		bytes[5] = 29;
		bytes[6] = 33;
		bytes[7] = 37;
		bytes[8] = 42;
		bytes[9] = 46;
		bytes[10] = 51;

		// first index into 'mappings' for each digit key
		byte charStarts[] = bytes;
		char mappings[] = { ' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_',
				'+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j',
				'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7',
				't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'
		};

		if(dialogOpen) {
			if(matchesKey(i, 262148)) {
				activateItem(13, 1);
			}
			if(matchesKey(i, 43)) {
				activateItem(14, 1);
			}
			if(matchesKey(i, 131072)) {
				dialogCursor--;
				if(dialogCursor < 0) {
					dialogCursor = 0;
				}
			}
			if(matchesKey(i, 131074)) {
				dialogCursor++;
				// Paging stops at the last page of the wrapped dialog text.
				if(dialogCursor >= (pageCount - 1)) {
					dialogCursor = pageCount - 1;
				}
			}

			return;
		}

		if(loading) {
			if(matchesKey(i, 327690)) {
				loading = false;
				updateScreen();
			}
			return;
		}

		switch(menuPhase) {
			case 3: // name entry.
				if(nameEditMode == 1) {
					if(matchesKey(i, 43)) {
						activateItem(12, 1);
						return;
					}

					// selectedIndex2 of -2 is the confirm row, -1 is the row that sets how many
					// names there are (1 to listSize), and 0 or more is a name. Moving wraps
					// through -2, -1, 0 up to nameCount-1.
					if(!matchesKey(i, 131072) && (selectedIndex2 == -1 || !matchesKey(i, 131089))) {
						if(!(matchesKey(i, 131074) || selectedIndex2 != -1 && matchesKey(i, 131087))) {
							if(selectedIndex2 != -1) {
								if(matchesKey(i, 262148))
								{
									if(selectedIndex2 == -2) {
										ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
										DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
										try {
											// Record layout is a count byte, then the names. Empty
											// names are saved as "playman" plus a number counted
											// from 1.
											dataoutputstream.writeByte(nameCount);
											for(int idx = 0; idx < nameCount; idx++) {
												String s = playerNames[idx];
												if(("").equals(s)) {
													s = "playman" + (idx + 1);
												}
												dataoutputstream.writeUTF(s);
											}
										} catch(Exception exception) {
										}
										writeRecord("mrgdefnames", bytearrayoutputstream.toByteArray());
										activateItem(menuOrder[0], 1);
										return;
									}

									if(selectedIndex2 >= 0) {
										// Default names are cleared on edit so typing starts
										// fresh.
										if(playerNames[selectedIndex2].startsWith("playman")) {
											playerNames[selectedIndex2] = "";
										}

										nameEditMode = 2;
										typeIndex = 0;
									}
								}
							} else {
								if(matchesKey(i, 131089)) {
									if(--nameCount == 0) {
										nameCount = listSize;
									}
									blinkState = true;
								} else if(matchesKey(i, 131087) || matchesKey(i, 262148)) {
									if(++nameCount > listSize) {
										nameCount = 1;
									}
									blinkState = true;
								}
							}
						} else {
							if(++selectedIndex2 > nameCount - 1) {
								selectedIndex2 = -2;
							}

							int scroll;
							// Uses max(0, selectedIndex2 - maxVisible + 1) to keep the row on
							// screen. For example, row 6 with 5 visible rows scrolls by 2.
							if(selectedIndex2 - maxVisible + 1 < 0) {
								scroll = 0;
							} else {
								scroll = selectedIndex2 - maxVisible + 1;
							}
							listScroll = scroll;
							blinkState = true;
						}
					} else {
						if(--selectedIndex2 < -2) {
							selectedIndex2 = nameCount - 1;
						}

						int scroll;
						if(selectedIndex2 - maxVisible + 1 < 0) {
							scroll = 0;
						} else {
							scroll = selectedIndex2 - maxVisible + 1;
						}
						listScroll = scroll;
						blinkState = true;
					}

					return;
				}

				int k = keyToDigit(i);
				if(k != -1) {
					String s1 = playerNames[selectedIndex2];
					// Pressing the same key again within 1000 clock ticks replaces the last
					// character with the next one in that key's cycle.
					if(anchor == k && clock - cameraY3 < 1000) {
						// same key pressed again quickly: cycle through its characters
						typeIndex++;
						if(typeIndex == charStarts[k + 1] - charStarts[k]) {
							typeIndex = 0;
						}

						if(s1.length() > 0) {
							s1 = s1.substring(0, s1.length() - 1);
						}

						s1 = (new StringBuffer()).append(s1).append(mappings[charStarts[k] + typeIndex]).toString();
						playerNames[selectedIndex2] = s1;
					} else if(anchor != k || clock - cameraY3 >= 1000) {
						typeIndex = 0;
						// Names hold at most 8 characters; a new character at the limit replaces
						// the last one.
						if(s1.length() == 8) {
							s1 = s1.substring(0, s1.length() - 1);
						}

						s1 = (new StringBuffer()).append(s1).append(mappings[charStarts[k] + typeIndex]).toString();
						playerNames[selectedIndex2] = s1;
					}
					cameraY3 = clock;
					anchor = k;
					return;
				}

				if(matchesKey(i, 262148)) {
					// An empty name becomes the default before edit mode is left.
					if(playerNames[selectedIndex2].length() == 0) {
						playerNames[selectedIndex2] = "playman" + (selectedIndex2 + 1);
					}
					nameEditMode = 1;
					blinkState = true;
					return;
				}

				if(matchesKey(i, 131091)) {
					if(playerNames[selectedIndex2].length() > 0) {
						playerNames[selectedIndex2] = playerNames[selectedIndex2].substring(0, playerNames[selectedIndex2].length() - 1);
						typeIndex = 0;
						blinkState = true;
					}
					cameraY3 = clock;
					anchor = -1;
				}

				return;
			case 1: // text scroll.
				if(matchesKey(i, 131074)) {
					listCursor++;
				}
				if(matchesKey(i, 131072)) {
					listCursor--;
				}

				// maxScroll is applied first and then 0, so a negative maxScroll ends at 0.
				if(listCursor > maxScroll) {
					listCursor = maxScroll;
				}

				if(listCursor < 0) {
					listCursor = 0;
				}

				break;
			case 2:
				handleKeyAction(i, menuIndices[menuDepth]);

				if(matchesKey(i, 131072) || matchesKey(i, 131074)) {
					blinkState = true;
					lastBlinkTime = clock;
				}

				return;

			case 0: // menu navigation.
				int j = 0;

				if(matchesKey(i, 131072)) {
					j = -1;
				}
				if(matchesKey(i, 131074)) {
					j = 1;
				}

				// move until an item with a zero flag is reached
				while(j != 0) {
					blinkState = true;
					lastBlinkTime = clock;
					focusedItem += j;

					if(focusedItem < 0) {
						focusedItem = score - 1;
					}
					if(focusedItem >= score) {
						focusedItem = 0;
					}

					short nextKind;
					if((nextKind = shortTable[(menuOrder[focusedItem] *  4 + 2) + 348]) == 0) {
						j = 0;
					}
				}

				int item = menuOrder[focusedItem];
				if(!matchesKey(i, 262148) && !matchesKey(i, 131087) && !matchesKey(i, 131089)) {
					break;
				}
				int opt;
				opt = 1;
				if(!matchesKey(i, 262148)) {
					if(matchesKey(i, 131087)) {
						opt = 2;
					} else if(matchesKey(i, 131089)) {
						opt = 3;
					}
				}
				activateItem(item, opt);
				break;

			default:
				break;
		}

		// Only phases other than 2 and 3 reach this point. At the top level this activates item 10
		// when a game is running, else item 5; deeper menus activate item 12.
		if(matchesKey(i, 43)) {
			if(menuDepth == 0) {
				if(gameStarted) {
					activateItem(10, 1);
				} else {
					activateItem(5, 1);
				}
				return;
			}
			activateItem(12, 1);
		}
	}
}
