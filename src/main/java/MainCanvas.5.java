import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static byte mode;
	public static DataInputStream ds;
	public static int[] palette;
	public static int pngWidth;
	public static int pngHeight;
	public static int pngColorType;
	/**
	 * PNG chunk type tags; the names are ASCII, so each array holds exactly the four tag bytes.
	 */
	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static boolean thread2 = false;
	public static byte[] ioBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[10497];
	public static int[] intTable = new int[172];
	public static int originX = 0;
	public static int originY = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Proportional bold face, medium size; the field below is the large size.
	 */
	public static Font mediumFont = Font.getFont(64, 1, 0);
	public static Font font = Font.getFont(64, 1, 16);
	public static Graphics bufferGraphics = null;
	public static byte[] resourceData;
	public static short[] keyCodes;
	public static boolean[] soundFlags;
	public static Player[] players;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object eventData) {
		}
	};
	public static Sound[] sounds;
	public static String[] texts = new String[92];
	public static boolean closing;
	public static Graphics g;
	public static int tickCount;
	public static int clock;
	public static int gameClock;
	public static int frameDelta;
	public static int animationFrame;
	public static boolean loading;
	public static int[] clipRect = new int[4];
	public static boolean showHeaderText;
	public static boolean headerSuppressed;
	public static boolean needsRepaint;
	public static boolean forceRepaint;
	public static GameMidlet gm;
	public static MainCanvas gc;
	public static byte[] settings;
	public static int selectedIndex;
	public static int visibleLines;
	public static int lineCount;
	public static int maxScroll;
	public static int[] lineStarts = new int[100];
	public static String[] lines = new String[100];
	public static int textWidth;
	public static boolean commandHandled;
	public static boolean popupVisible;
	public static boolean menuVisible;
	public static int[] menuStack = new int[5];
	public static int menuDepth;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuType;
	public static int headerTextId;
	public static String statusText;
	public static int cursorY;
	public static String[] levelNames;
	public static int scrollOffset;
	public static int highlightMode;
	public static int itemCount;
	public static int selection;
	public static int levelCount;
	public static int optionCount;
	public static int posX;
	public static int posY;
	public static int speedX;
	public static int speedY;
	public static int targetX;
	public static int targetY;
	public static int timer;
	public static boolean[] itemFlags;
	public static int idleTime;
	public static byte subState;
	public static int[] starX;
	public static int[] starY;
	public static byte[] speedTable;
	public static byte screenState;
	public static ScoreEntry[] stages;
	public static int stageCount;
	public static int stageIndex;
	public static byte gameType;
	public static byte[] gameOrder;
	public static byte gameIndex;
	public static byte menuIcon;
	public static byte gameState;
	public static boolean playStarted;
	public static byte mazeRound;
	public static int stateStartTime;
	public static int extraTime;
	public static int elapsed;
	public static int holdTime;
	public static byte bestResult;
	public static int resultScore;
	public static int comboCount;
	public static String resultText;
	public static int scrollPos;
	public static byte introStep;
	public static boolean snowEnabled;
	public static boolean quitRequested;
	public static boolean continued;
	public static byte[] cachedData;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static boolean backPressed;
	public static boolean selectPressed;
	public static boolean firePressed;
	public static boolean paused;
	public static int scrollLine;
	public static byte lastCountdown;

	/**
	 * One per stage: title opens its messages and target is compared with resultScore to pick the
	 * result text.
	 */
	public static final class ScoreEntry {
		public int points;
		public int round;
		public int target;
		public int extra;
		public String details;
		public String title;
	}

	public static final void advanceTurn() {
		if (gameType == 3) {
			gameState = 10;
			return;
		}
		byte game;
		if ((game = gameOrder[gameIndex]) == 3) {
			// maze stages are played twice before the result is stored
			if (++mazeRound >= 2) {
				mazeRound = 0;
				byte result;
				if ((result = (byte) getResult(3)) != -1) {
					// A lower result is better and -1 means none is recorded yet, so the first
					// real result always replaces -1.
					if (result < bestResult || bestResult == -1) {
						bestResult = result;
					}
					if (result == 0) {
						resultScore = stages[stageIndex].target;
					}
				}
				storeStageResult(stageIndex);
				stageIndex++;
				if (stageIndex < stageCount) {
					int skip = 0;
					// In the maze branch mazeRound was just set to 0, so skip equals continued
					// here and reset is false only on the first turn after a continue.
					if (continued && mazeRound != -1) {
						skip = 1;
					}
					showStage(1 - skip != 0);
					showIntroMessage();
				} else {
					gameState = 6;
				}
			} else {
				showStage(false);
				showIntroMessage();
			}
		} else {
			byte result;
			if ((result = (byte) getResult(game)) != -1) {
				if (result < bestResult || bestResult == -1) {
					bestResult = result;
				}
				if (result == 0) {
					// Non-maze stages store the target negated, while the maze stores it as is, so
					// showScoreMessage compares against -target here and +target for the maze.
					resultScore = -stages[stageIndex].target;
				}
			}
			storeStageResult(stageIndex);
			stageIndex++;
			if (stageIndex < stageCount) {
				int skip = 0;
				if (continued && mazeRound != -1) {
					skip = 1;
				}
				showStage(1 - skip != 0);
				showIntroMessage();
			} else {
				gameState = 6;
			}
		}
		if (gameState == 6) {
			updateLevel();
			render();
			needsRepaint = true;
			clearKeys();
		}
		if (gameType == 1) {
			saveRecord("pwgcontinue", serializeState());
		}
		// Cleared last so only the first turn after resuming a saved run keeps its stage and maze
		// round.
		continued = false;
	}

	public static final void showStage(boolean reset) {
		if (gameOrder[gameIndex] != 3) {
			// mazeRound stays -1 for every non-maze game; showIntroMessage uses that to leave out
			// the round line, and picks texts[74] or texts[75] for maze rounds 0 and 1.
			mazeRound = -1;
		}
		switch (gameOrder[gameIndex]) {
		case 1:
			startGameOne();
			return;
		case 2:
			startGameTwo();
			break;
		case 3:
			startGameThree(reset);
			return;
		case 4:
			startGameFour();
			return;
		default:
			break;
		}
	}

	/**
	 * The continue record and options are saved before the result is shown.
	 */
	public static final void showScoreMessage() {
		if (gameType == 1) {
			saveRecord("pwgcontinue", serializeState());
		}
		saveOptions();
		gameState = 11;
		scrollLine = 0;
		StringBuffer sb;
		(sb = new StringBuffer(stages[stageIndex].title)).append("\n");
		sb.append(resultText);
		sb.append("\n");
		byte game;
		if ((game = gameOrder[gameIndex]) == 3) {
			if (mazeRound == 1) {
				sb.append('\u0016');
				if (stages[stageIndex].target > resultScore) {
					sb.append(texts[43]);
				} else {
					sb.append(texts[42]);
					sb.append(": ");
					sb.append(resultScore);
					sb.append(texts[66]);
				}
			}
		} else if (-stages[stageIndex].target < resultScore) {
			sb.append(texts[43]);
		} else {
			sb.append(texts[42]);
			sb.append(": ");
			sb.append(formatScore(resultScore));
		}
		// The text area is the 207 px screen less one line, 12 px and 6 px; with a 14 px font that
		// leaves 175 px.
		wrapText(0, sb.toString(), 154, 207 - getFontHeight(0) - 12 - 6, true);
	}

	public static final void showIntroMessage() {
		clearKeys();
		StringBuffer sb;
		(sb = new StringBuffer(200)).append(stages[stageIndex].title);
		if (mazeRound != -1) {
			sb.append("\n");
			sb.append(texts[74 + mazeRound]);
		}
		sb.append("\n");
		sb.append(texts[86]);
		sb.append("\n");
		scrollLine = 0;
		// Lines start at y 55, where paintScreen draws this text block, so the wrap height
		// subtracts 55.
		wrapText(0, sb.toString(), 154, 207 - getFontHeight(0) - 55, true);
		stopAllSounds();
		gameState = 2;
	}

	public static final void drawHeader() {
		// 1024 >> 8 is 4, so the header scrolls by 4 units per unit of frameDelta; the intro uses
		// 2048 >> 8, twice that.
		scrollPos -= frameDelta * 1024 >> 8;
		g.setColor(3118564);
		g.fillRect(0, 0, 176, 25);
		fillGradient(g, 0, 25, 176, 183, 16777215, 12108001, 16);
		// scrollPos * 128 >> 16 moves this layer at 1/512 of scrollPos per 94 px tile; the start
		// always lands at or left of x = 0 for either sign of scrollPos, so tiling to 176 leaves
		// no gap.
		for (int x = (scrollPos * 128 >> 16) % 94 - 94; x < 176; x += 94) {
			iterate(g, 36, x, 8, 20, 0);
		}
		// The second layer moves faster (206/65536) with 66 px tiles, which gives the parallax
		// against the layer above.
		for (int x = (scrollPos * 206 >> 16) % 66 - 33; x < 176; x += 66) {
			iterate(g, 37, x, 25, 20, 0);
		}
		if (snowEnabled) {
			drawSnow();
		}
		// highlight bar behind the selected line
		if ((!showHeaderText || !headerSuppressed && showHeaderText) && !menuVisible && !popupVisible && (menuType == 0 || menuType == 3)) {
			if (menuType == 3 && highlightMode == 2) {
				g.setColor(11669796);
			} else {
				g.setColor(6781074);
			}
			// The height is just font height + 1; the cursorY terms cancel.
			g.fillRect(0, cursorY - 1, 176, cursorY + getFontHeight(0) - cursorY + 1);
		}
		if (!headerSuppressed && showHeaderText) {
			g.setColor(0);
			drawOutlinedString(g, 0, texts[headerTextId], 88, 22, 17);
			return;
		}
		int sprite;
		if (!paused && !menuVisible && menuStack[menuDepth] == 15) {
			sprite = 56 + menuSelection + 1;
		} else if (gameState != 1 && gameState != 6 && gameState != 7) {
			if (menuStack[menuDepth] == 7) {
				sprite = 56 + menuIcon;
			} else {
				sprite = 56;
			}
		} else {
			sprite = 56 + gameOrder[gameIndex];
		}
		iterate(g, sprite, 88, 6, 17, 0);
	}

	public static final void restoreState() {
		screenState = 2;
		reloadResources();
		scrollPos = -7427351;
	}

	public static final void handle(int command) {
		if (command == 18) {
			stageCount = levelCount;
			// For gameType 3 the array is created with no entries filled in.
			stages = new ScoreEntry[levelCount];
			if (gameType != 3) {
				for (int n = 0; n < levelCount; n++) {
					stages[n] = new ScoreEntry();
					stages[n].title = levelNames[n];
					stages[n].points = 0;
					stages[n].round = 0;
					stages[n].target = 0;
					stages[n].details = "";
				}
			}
			screenState = 6;
			if (gameType == 1) {
				gameOrder = new byte[]{1, 2, 3, 4};
			}
			loadCount();
			commandHandled = true;
			return;
		}
		if (command == 15) {
			gameOrder = new byte[]{1, 2, 3, 4};
			gameType = 1;
			screenState = 5;
			showScreen(14);
			return;
		}
		if (command == 16) {
			gameType = 2;
			showScreen(15);
			return;
		}
		if (command == 17) {
			gameType = 3;
			stageCount = 1;
			stages = new ScoreEntry[1];
			stages[0] = new ScoreEntry();
			stages[0].title = "playman1";
			stages[0].round = 0;
			stages[0].points = 0;
			stages[0].target = 0;
			stages[0].details = "";
			stages[0].extra = 0;
			showScreen(15);
			return;
		}
		// commands 19 to 22 start a single game
		if (command >= 19 && command <= 22) {
			// Commands 19..22 map to games 1..4, e.g. 21 gives gameOrder {3}.
			gameOrder = new byte[]{(byte) (command - 19 + 1)};
			if (gameType == 3) {
				screenState = 6;
				commandHandled = true;
			} else {
				screenState = 5;
				showScreen(14);
			}
			return;
		}
		if (command == 11) {
			commandHandled = true;
			leaveGame();
			return;
		}
		if (command == 0) {
			gameOrder = new byte[]{1, 2, 3, 4};
			gameType = 1;
			screenState = 6;
			continued = true;
			commandHandled = true;
		}
	}

	public static final void resetMenu(int menu) {
		if (menu == 7) {
			menuIcon = 0;
			selectedIndex = -1;
			render();
		}
	}

	public static final void paintMenu(int menu) {
		if (menu == 7) {
			drawScrollMenu();
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	public static final void handleMenuKey(int keyCode, int menu) {
		if (matchesKey(keyCode, 43)) {
			openDialog(12, 1);
			return;
		}
		if (menu == 7) {
			handleMenuInput(keyCode);
		}
	}

	public static final void startIntro() {
		loadImageGroup(3);
		starX = new int[20];
		starY = new int[20];
		speedTable = new byte[20];
		for (int n = 0; n < 20; n++) {
			// Positions are stored shifted left by 8; x spans 0..263, wider than the 176 px
			// screen.
			starX[n] = nextRandom() % 264 << 8;
			starY[n] = nextRandom() % 208 << 8;
			speedTable[n] = (byte) (nextRandom() % 4);
		}
		introStep = 1;
		scrollPos = -7427351;
		snowEnabled = true;
		stateStartTime = clock;
		clearKeys();
		playSound(5, 128, 1);
	}

	public static final void drawIntro() {
		int time = clock - stateStartTime;
		int groundY = 174;
		if (introStep == 6) {
			if (time > 3000) {
				introStep = 7;
				stateStartTime = clock;
				time = 0;
			} else {
				// In step 6 the ground rises from 174 to 8 over 3 s, the value step 7 then holds.
				groundY = 174 - time * 166 / 3000;
			}
		}
		if (introStep >= 7) {
			groundY = 8;
		}
		int endColor;
		int startColor;
		if (introStep == 1) {
			endColor = 20134;
			startColor = 8004;
		} else if (introStep == 2 && time < 2000) {
			// (time << 8) / 2000 maps the 2 s fade onto a 0..255 blend factor, e.g. time 1000
			// gives 128.
			endColor = blendColor(20134, 6142207, (time << 8) / 2000);
			startColor = blendColor(8004, 94922, (time << 8) / 2000);
		} else {
			endColor = 6142207;
			startColor = 94922;
		}
		fillGradient(g, 0, 0, 176, groundY + 17, startColor, endColor, 16);
		// Steps 1, 3 and 5 are 2 s holds; time resets to 0 so the next step starts from its first
		// position in this same frame.
		if ((introStep == 1 || introStep == 3 || introStep == 5) && time >= 2000) {
			introStep++;
			stateStartTime = clock;
			time = 0;
		}
		if (introStep >= 2 && introStep <= 4) {
			int x = 88;
			int y = 37;
			if (introStep == 2) {
				if (time >= 2000) {
					introStep = 3;
					stateStartTime = clock;
					time = 0;
				} else {
					// Drops the sprite from y 208 to 37 over 2 s (208 - 171).
					y = 208 - time * 171 / 2000;
				}
			}
			if (introStep == 4) {
				if (time >= 2000) {
					introStep = 5;
					stateStartTime = clock;
					time = 0;
				} else {
					// In step 4 both sprites slide left 208 px in 2 s: this one from 88 to -120,
					// sprite 75 from 296 to 88.
					x = 88 - time * 208 / 2000;
				}
			}
			if (introStep <= 4) {
				iterate(g, 74, x, y, 17, 0);
			}
		}
		if (introStep >= 4 && introStep <= 6) {
			int x = 88;
			int y = 49;
			if (introStep == 4) {
				x = 296 - time * 208 / 2000;
			}
			if (introStep == 6) {
				if (time >= 3000) {
					introStep = 7;
					stateStartTime = clock;
					time = 0;
				} else {
					// Sprite 75 rises with the ground, 49 to -117, so it keeps its offset of 41
					// above it.
					y = 49 - time * 166 / 3000;
				}
			}
			if (introStep <= 6) {
				iterate(g, 75, x, y, 17, 0);
			}
		}
		g.setColor(16777215);
		// An 8 px white strip sits on the ground line; the gradient below fills the rest down to y
		// 208.
		g.fillRect(0, groundY + 17, 176, 8);
		fillGradient(g, 0, groundY + 17 + 8, 176, 208 - (groundY + 17 + 8), 16777215, 12108001, 16);
		if (introStep >= 4) {
			scrollPos -= frameDelta * 2048 >> 8;
		}
		for (int x = (scrollPos * 128 >> 16) % 94 - 94; x < 176; x += 94) {
			iterate(g, 36, x, groundY, 20, 0);
		}
		for (int x = (scrollPos * 206 >> 16) % 66 - 33; x < 176; x += 66) {
			iterate(g, 37, x, groundY + 17, 20, 0);
		}
		if (introStep >= 7) {
			int y = 6;
			if (introStep == 7) {
				if (time >= 1000) {
					introStep = 8;
					stateStartTime = clock;
				} else {
					// Sprite 56 drops from -37 to 6 in 1 s, then step 8 waits 3 s before ending
					// the intro.
					y = -37 + time * 43 / 1000;
				}
			} else if (introStep == 8 && time >= 3000) {
				// the intro ends with a simulated key press
				gc.keyPressed(keyCodes[4] - 50);
			}
			iterate(g, 56, 88, y, 17, 0);
		}
		drawSnow();
	}

	public static final void resetGame() {
		subState = 0;
		scrollLine = 0;
		resetInput();
		resetAnimations();
		paused = false;
		snowEnabled = false;
		cachedData = null;
		menuIcon = 0;
		// -1 means no game is chosen yet; gameOrder must not be indexed until gameIndex is
		// advanced.
		gameIndex = -1;
		stageCount = 1;
	}

	public static final void loadGameResources() {
		// Collecting before and after loading gives the image, text and sound groups the most free
		// heap.
		System.gc();
		loadImageGroup(6);
		loadTextGroup(2);
		loadSoundGroup(2);
		initStage();
		System.gc();
		quitRequested = false;
		paused = true;
		backPressed = false;
		selectPressed = false;
	}

	public static final void leaveGame() {
		reloadResources();
		quitRequested = true;
		paused = false;
	}

	public static final void pauseGame() {
		stopAllSounds();
		gameState = -1;
		updateLevel();
		releaseSoundGroup(2);
		// Sound group 0 is released only in a full run of at least three stages.
		if (gameType == 1 && stageCount >= 3) {
			releaseSoundGroup(0);
		}
		System.gc();
	}

	public static final void handleGameKey(int keyCode) {
		selectPressed = matchesKey(keyCode, 196637);
		backPressed = matchesKey(keyCode, 131104);
		firePressed = matchesKey(keyCode, 327690);
		// Back without select opens the pause menu in every state except 10, which reads keys 43
		// and 44 itself below.
		if (backPressed && !selectPressed && gameState != 10) {
			paused = true;
			openPauseMenu();
			return;
		}
		if (screenState != 9 && screenState != 10 && screenState != 8) {
			byte game = gameOrder[gameIndex];
			if (screenState == 6) {
				// scrolling of long texts
				if (lineCount > visibleLines && (gameState == 1 || gameState == 9 || gameState == 6 || gameState == 7 || gameState == 8 || screenState == 8 || screenState == 9)) {
					if (isKeyDown(131097) && scrollLine > 0) {
						scrollLine--;
					}
					if (isKeyDown(131099) && scrollLine < maxScroll) {
						scrollLine++;
					}
				}
				if (gameState == 9 || gameState == 1) {
					if (selectPressed) {
						stopAllSounds();
						// the instructions of a game are shown once
						if (gameState == 1 && (gameType == 3 || settings[3 + game - 1] == 0)) {
							wrapText(0, texts[56 + game - 1], 154, 207 - getFontHeight(0) - 12 - 55, true);
							scrollLine = 0;
							gameState = 9;
							settings[3] = 1;
						} else {
							showIntroMessage();
							// When resuming a saved run the stage index is kept; otherwise the run
							// starts at stage 0.
							if (!continued) {
								stageIndex = 0;
							}
						}
					}
					return;
				}
				// Fire leaves the intro message for the countdown, timed on gameClock not clock.
				if (gameState == 2 && firePressed) {
					gameState = 3;
					playStarted = false;
					stateStartTime = gameClock;
					return;
				}
				if (gameState == 4 && !backPressed) {
					switch (game) {
					case 1:
						keyGameOne(keyCode);
						break;
					case 3:
						keyGameThree(keyCode);
						break;
					default:
						break;
					}
					return;
				}
				if (gameState == 11 && firePressed) {
					advanceTurn();
					return;
				}
				if (gameType == 3 && (gameState == 4 || gameState == 11)) {
					if (matchesKey(keyCode, 44)) {
						int skip = 0;
						if (continued && mazeRound != -1) {
							skip = 1;
						}
						showStage(1 - skip != 0);
						showIntroMessage();
					} else if (matchesKey(keyCode, 43)) {
						quitRequested = true;
						return;
					}
					return;
				}
				if (gameState == 10) {
					if (matchesKey(keyCode, 44)) {
						int skip = 0;
						if (continued && mazeRound != -1) {
							skip = 1;
						}
						showStage(1 - skip != 0);
						showIntroMessage();
					} else if (matchesKey(keyCode, 43)) {
						quitRequested = true;
					}
					return;
				}
				if ((selectPressed || !backPressed) && (gameState == 6 || gameState == 8 || gameState == 7)) {
					handleMenuInput(keyCode);
					return;
				}
				if (backPressed) {
					paused = true;
					openPauseMenu();
				}
			}
			return;
		}
		if (!selectPressed && backPressed) {
			paused = true;
			openPauseMenu();
			return;
		}
		if (screenState == 10 && firePressed) {
			screenState = 8;
			gameState = 0;
			render();
			return;
		}
		handleMenuInput(keyCode);
	}

	public static final boolean updateFrame() {
		paused = false;
		if (forceRepaint) {
			needsRepaint = true;
		}
		// Returning false here or below tells the caller this screen has finished.
		if (quitRequested) {
			if (gameType == 1) {
				reloadResources();
			}
			idleTime = 0;
			return false;
		}
		if (loading) {
			return true;
		}
		if (screenState != 8 && screenState != 10 && screenState != 9 && gameState != 7) {
			if (screenState == 6) {
				// Play counts as started once elapsed passes 1000 while in state 4; until then
				// paintScreen keeps showing the last countdown text.
				if (gameState == 4 && !playStarted && elapsed > 1000) {
					playStarted = true;
				}
				switch (gameOrder[gameIndex]) {
				case 1:
					updateGameOne();
					break;
				case 2:
					updateGameTwo();
					break;
				case 3:
					updateGameThree();
					break;
				case 4:
					updateGameFour();
					break;
				default:
					break;
				}
				if (screenState != 8 && screenState != 9 && gameState != 6 && gameState != 8) {
					needsRepaint = true;
				}
				return true;
			}
			return false;
		}
		needsRepaint = true;
		return true;
	}

	public static final void paintScreen() {
		leftSoftKey = -1;
		rightSoftKey = -1;
		if (screenState == 10) {
			drawLevelIntro();
			drawSoftKeys(leftSoftKey, rightSoftKey);
			return;
		}
		if (screenState != 8 && screenState != 9) {
			byte game = gameOrder[gameIndex];
			if (gameState != 1 && gameState != 9) {
				if (gameState >= 2 && gameState <= 5 || gameState == 10 || gameState == 11) {
					switch (game) {
					case 1:
						paintGameOne();
						break;
					case 2:
						paintGameTwo();
						break;
					case 3:
						paintGameThree();
						break;
					case 4:
						paintGameFour();
						break;
					default:
						break;
					}
					if (gameState != 2 && gameState != 11) {
						// countdown before the game starts
						if (gameState == 3 || gameState == 4 && !playStarted) {
							int countdown;
							if (gameState == 4 && !playStarted) {
								countdown = 2;
							} else {
								// Whole seconds since state 3 began choose texts[77 + countdown];
								// before play starts in state 4 it is held at 2.
								countdown = (gameClock - stateStartTime) / 1000;
							}
							// lastCountdown makes each tick sound play once rather than every
							// frame: sound 10 for 0 and 1, sound 11 from 2 on.
							if (countdown != lastCountdown) {
								if (countdown < 2) {
									playSound(10, 128, 1);
								} else {
									playSound(11, 128, 1);
								}
								lastCountdown = (byte) countdown;
							}
							drawDialog(texts[77 + countdown], null, 16777215, 14966, 14966);
						}
					} else {
						// The box grows with the wrapped text: lineCount lines plus 6 px.
						drawBorderedRect(g, 2, 3, 171, getFontHeight(0) * lineCount + 6, 16777215, 14966, 2);
						g.setColor(14966);
						drawTextBlock(g, 0, 11, 6, 0);
						leftSoftKey = 45;
					}
					if (gameType == 3) {
						leftSoftKey = 88;
					}
					if (gameType == 3 && gameState == 10) {
						drawDialog(texts[85], null, 16777215, 14966, 14966);
						leftSoftKey = 21;
						rightSoftKey = 22;
					}
				} else if (gameState == 6) {
					drawScrollMenu();
					leftSoftKey = 45;
					rightSoftKey = -1;
				} else if (gameState == 8 || gameState == 7) {
					drawScrollMenu();
				}
			} else {
				drawHeader();
				g.setColor(6781074);
				drawTextBlock(g, 0, 11, 55, scrollLine);
				boolean canScrollUp = false;
				if (scrollLine > 0) {
					canScrollUp = true;
				}
				boolean canScrollDown = false;
				if (scrollLine < maxScroll) {
					canScrollDown = true;
				}
				drawScrollArrows(canScrollUp, canScrollDown);
				leftSoftKey = 45;
				rightSoftKey = 40;
			}
			drawSoftKeys(leftSoftKey, rightSoftKey);
			return;
		}
		drawScrollMenu();
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}
}
