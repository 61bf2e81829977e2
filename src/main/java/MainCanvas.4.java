import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static byte mode;
    public static boolean initialized;
    public static DataInputStream resourceStream;

    /**
     * PNG chunk type names as bytes.
     */
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();

    public static short[][] frameTable;
    public static byte[] buffer2 = new byte[10497];
    public static int[] charOffsets = new int[172];

    public static int score2;
    public static int screenWidth = 176;

    // Font objects
    public static Font largeFont = Font.getFont(64, 1, 0);
    /**
     * Font constants: face 64 is proportional, style 1 is bold; size 0 is medium, 16 large and 8
     * small.
     */
    public static Font font = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int cachedFontIndex = -1;
    public static byte[] fileData;
    public static short[] shortTable;

    public static boolean[] flags;
    public static VolumeControl volumeControl;
    public static Player[] players;

    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };

    public static Sound[] sounds;
    public static String[] labels = new String[92];
    public static boolean[] unlocked = new boolean[110];
    public static boolean[] itemFlags = new boolean[20];

    public static Graphics currentGraphics;
    public static int frameCount;
    public static int clock;
    public static int clock2;
    public static int speed;
    public static boolean blinkState;
    public static int cursor;

    public static boolean gameStarted;
    public static boolean drawReady;
    public static GameMidlet helper;
    public static Thread gameThread;

    public static MainCanvas instance;
    public static byte[] saveData;

    public static int[] levelData;
    public static String[] names;
    public static int linesPerPage;
    public static int lineCount;
    public static int lineHeight;
    public static int lastAction;

    public static String dialogText;
    public static int menuDepth;
    public static int layoutParam;
    public static int cursorY;

    public static String[] playerNames;
    public static int selectedIndex2;
    public static int dialogChoice;

    public static short[] sinTable; // Sine table for animations
    public static int animationStep;
    public static int goalIndex;
    public static byte animFrame;

    public static int[] starX;
    public static int[] pixelData;
    public static byte[] speedTable;

    public static byte screenState;

    public static ScoreEntry[] records;
    public static ScoreEntry[] sortedRecords;
    public static int activeLevels;
    public static int levelIndex;
    public static byte gameMode;
    public static byte[] levelOrder;

    public static byte levelIndex2;
    public static byte hintLevel;
    public static String message2;
    public static byte messageIndex;

    public static byte gameState;

    public static String timeText;
    public static byte difficulty;
    public static int startTime;
    public static int baseTime;
    public static int elapsed;

    public static byte bestResult;
    public static byte bestRank;

    public static int combo;
    public static int loadCount;

    public static boolean quitRequested;
    public static boolean finished;

    // Save data cache
    public static byte[] cachedRecord;

    public static int highlightRow;
    public static int rightKeyAction;
    public static int scrollOffset2;

    public static final void drawLoading() {
        fillGradient(currentGraphics, 0, 0, 176, 208, 16777215, 12108001, 16);
        currentGraphics.setColor(16777215);
        String text = labels[44] + "";

        // One dot per animation frame.
        for (int i = 0; i < animFrame; ++i) {
            text = text + '.';
        }

        // Anchor 20 is TOP | LEFT, placing the text on the bottom line of the 208-pixel screen.
        drawOutlinedString(currentGraphics, 1024, text, 5, 207 - getFontHeight(0), 20);
    }

    public static final void drawSnow() {
        currentGraphics.setColor(15658734);

        for (int i = 0; i < 20; ++i) {
            // Positions are 8.8 fixed point, so >> 8 gives pixels; shift binds looser than +, so a
            // flake moves left by speed * (speedTable + 1) * 4 sub-pixels per call.
            starX[i] -= speed * (1 + speedTable[i] << 2);
            // Falling speed grows as the flake nears the left edge: at x = 16 the drift term adds
            // (176 - 16) >> 4 = 10 sub-pixels.
            pixelData[i] += speed * speedTable[i] + (176 - (starX[i] >> 8) >> 4);
            // Respawn once a flake is past x = -44 or below y = 208 (both values shifted by 8),
            // putting it back at x = 176 with a new row and speed 0 to 3.
            if (starX[i] < -11264 || pixelData[i] >= 53248) {
                starX[i] = 45056;
                pixelData[i] = nextRandom() % 208 << 8;
                speedTable[i] = (byte) (nextRandom() % 4);
            }

            // Adds a sideways wobble from the sine table, phase-shifted by 16 degrees per flake; a
            // table value of 32767 moves the flake about 5 pixels.
            drawFrame(currentGraphics, 64 + speedTable[i], (starX[i] >> 8) + (sinTable[((clock >> 2) + (i << 4)) % 360] * 5 >> 15), pixelData[i] >> 8, 20, 0);
        }

    }

    public static final ScoreEntry[] buildSortedRecords(int category) {
        // Works on copies so the sort and later edits in drawMenu leave records and its order
        // unchanged.
        ScoreEntry[] sorted = new ScoreEntry[activeLevels];

        for (int i = 0; i < activeLevels; ++i) {
            sorted[i] = new ScoreEntry();
            sorted[i].name = records[i].name;
            sorted[i].points = records[i].points;
            sorted[i].bonus = records[i].bonus;
            sorted[i].score = records[i].score;
            sorted[i].distance = records[i].distance;
            sorted[i].distanceText = records[i].distanceText;
        }

        for (int i = 0; i < activeLevels; ++i) {
            for (int k = 0; k < activeLevels - 1; ++k) {
                int first;
                int second;
                // Sorts by points for the overall table (category 0, or state 8 in either field)
                // and by the level score otherwise.
                if (category != 0 && gameState != 8 && screenState != 8) {
                    first = sorted[k].score;
                    second = sorted[k + 1].score;
                } else {
                    first = sorted[k].points;
                    second = sorted[k + 1].points;
                }

                // Only a strict < swaps, so entries with equal values keep their record order;
                // activeLevels passes always finish the bubble sort in descending order.
                if (first < second) {
                    ScoreEntry swap = sorted[k];
                    sorted[k] = sorted[k + 1];
                    sorted[k + 1] = swap;
                }
            }
        }

        return sorted;
    }

    public static final void formatElapsedTime() {
        StringBuffer text = new StringBuffer(8);
        elapsed = clock2 - baseTime;
        int seconds = elapsed / 1000;
        int hundredths = elapsed % 1000 / 10;
        // Times of a minute or more show whole minutes, e.g. 75230 ms gives "1:15.23"; shorter
        // ones are padded to "00:09.05".
        if (seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        } else {
            text.append("00:");
        }

        if (seconds < 10) {
            text.append("0");
        }

        text.append(seconds);
        text.append(".");
        if (hundredths < 10) {
            text.append("0");
        }

        text.append(hundredths);
        timeText = text.toString();
    }

    public static final void drawDialog(String text, String subText, int backColor, int frameColor, int textColor) {
        int top;
        // Shift binds looser than -, so this is (104 - 3 * height) / 2, kept at least half a line
        // below the top.
        if ((top = 104 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            top = getFontHeight(0) >> 1;
        }

        int width = measureString(0, text);
        int lineOffset = 0;
        if (subText != null) {
            // A second line grows the box by one line height and splits the two lines around the
            // middle.
            lineOffset = getFontHeight(0) >> 1;
            int subWidth;
            if ((subWidth = measureString(0, subText)) > width) {
                width = subWidth;
            }
        }

        // The box is centred on x = 88 with 11 pixels of padding on each side.
        drawBorderedRect(currentGraphics, 88 - (width >> 1) - 11, top - lineOffset, width + 22, 12 + getFontHeight(0) + (lineOffset << 1), backColor, frameColor, 2);
        currentGraphics.setColor(textColor);
        drawOutlinedString(currentGraphics, 0, text, 88, top + 6 - lineOffset, 17);
        if (lineOffset != 0) {
            drawOutlinedString(currentGraphics, 0, subText, 88, top + 6 + lineOffset, 17);
        }

    }

    public static final void drawTextField(String text, int progress) {
        int fieldWidth;
        int boxWidth = (fieldWidth = measureText(text) + 8) + 16 + 3;
        // The box is right-aligned to end at x = 174.
        int boxX = 174 - boxWidth;
        currentGraphics.setColor(6844560);
        currentGraphics.fillRect(boxX, 3, boxWidth, 16);
        drawFrame(currentGraphics, 128, boxX + 1, 4, 20, 0);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(boxX + 16 + 2, 4, fieldWidth, 14);

        String padded;
        for (padded = timeText; padded.length() < text.length(); padded = "*" + padded) {
        }

        drawText(currentGraphics, timeText, boxX + 16 + 2 + 4, 7, 20);
        if (progress >= 0) {
            // Progress runs from 0 to 256; 256 fills the bar, and a negative value hides it.
            if (progress > 256) {
                progress = 256;
            }

            currentGraphics.setColor(6844560);
            // The bar takes the space left of the box.
            currentGraphics.drawRect(2, 3, boxWidth = boxX - 5, 15);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(3, 4, boxWidth - 1, 14);
            currentGraphics.setColor(13171712);
            currentGraphics.fillRect(4, 5, progress * (boxWidth - 3) >> 8, 12);
        }

    }

    public static final byte[] serializeRecords() {
        byte[] result = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(activeLevels);
            out.writeByte(levelIndex2);
            out.writeByte(levelIndex);
            out.writeByte(difficulty);

            for (int i = 0; i < activeLevels; ++i) {
                ScoreEntry entry = records[i];
                out.writeUTF(entry.name);
                out.writeInt(entry.points);
                out.writeInt(entry.bonus);
                out.writeInt(entry.score);
                out.writeInt(entry.distance);
                out.writeUTF(entry.distanceText);
            }

            result = bytes.toByteArray();
        } catch (Exception e) {
        }

        return result;
    }

    public static final void loadRecords() {
        // Without a saved record nothing is changed and any earlier records stay in use.
        cachedRecord = readRecord("pwgcontinue");
        if (cachedRecord == null) {
            return;
        }

        shortTable[350] = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(cachedRecord);
        DataInputStream data = new DataInputStream(input);

        try {
            // Bytes are read signed, matching writeByte; a levelIndex2 of -1 survives the round
            // trip.
            activeLevels = data.readByte();
            levelIndex2 = data.readByte();
            levelIndex = data.readByte();
            difficulty = data.readByte();
            records = new ScoreEntry[activeLevels];

            for (int i = 0; i < activeLevels; ++i) {
                records[i] = new ScoreEntry();
                records[i].name = data.readUTF();
                records[i].points = data.readInt();
                records[i].bonus = data.readInt();
                records[i].score = data.readInt();
                records[i].distance = data.readInt();
                records[i].distanceText = data.readUTF();
            }
        } catch (Exception e) {
        }

    }

    public static final void deleteSavedRecords() {
        if (cachedRecord != null) {
            // Only acts when a saved game was loaded, and then also clears the continue state.
            shortTable[350] = 2;
            deleteRecord("pwgcontinue");
            cachedRecord = null;
            finished = false;
        }

    }

    public static final int recordValue(int category) {
        int score = records[levelIndex].score;
        int bonus = records[levelIndex].bonus;
        int distance = records[levelIndex].distance;
        if (category == 3) {
            // Category 3 packs the distance into the upper 16 bits of the bonus, e.g. distance 3
            // with bonus 100 gives 196708; formatResult reads it back with >> 16.
            bonus += distance << 16;
        }

        return insertScore(category, records[levelIndex].name, score, bonus, 0, null);
    }

    /**
     * Unlike formatElapsedTime, no minute field is added under a minute: 9050 gives "09.05".
     */
    public static final String formatTime(int millis) {
        int seconds = millis / 1000;
        int hundredths = millis % 1000 / 10;
        StringBuffer text = new StringBuffer(8);
        if (seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        }

        if (seconds < 10) {
            text.append("0");
        }

        text.append(seconds);
        text.append(".");
        if (hundredths < 10) {
            text.append("0");
        }

        text.append(hundredths);
        return text.toString();
    }

    public static final String formatResult(int category, int row) {
        int value = levelData[row];

        // Categories 1, 2 and 4 are negated times and are turned positive before formatting;
        // category 0 is a plain number, and any other category also shows the distance from the
        // upper half of the packed value.
        return category != 1 && category != 4 && category != 2 ? (category == 0 ? value + "" : replacePlaceholders(labels[68], new String[]{value + "", formatDistance(levelData[row + 20] >> 16)})) : formatTime(-value);
    }

    public static final void drawMenu() {
        ScoreEntry[] sorted = null;
        if (gameStarted && gameState == 6) {
            stopAllSounds();
            playSound(8, 128, 1);
        }

        if (gameState != 6 && gameState != 8) {
            if (screenState == 8) {
                hintLevel = 0;
            }
        } else {
            hintLevel = levelOrder[levelIndex2];
        }

        if (gameState == 6 || gameState == 8 || screenState == 8) {
            sorted = buildSortedRecords(hintLevel);
        } else {
            loadScores(hintLevel);
        }

        StringBuffer text;
        (text = new StringBuffer(200)).append(screenState == 8 ? labels[72] : (gameState == 8 ? labels[84] : (gameState == 6 ? labels[49 + hintLevel] : labels[49 + hintLevel])));
        text.append("\n\n");
        // During play the table lists the players in this game; the saved high score table and
        // screenState 9 show 10 rows.
        int rowCount = gameStarted && gameState != 7 && screenState != 9 ? activeLevels : 10;
        int rowValue = 0;

        for (int row = 0; row < rowCount; ++row) {
            int rank;
            String rowName;
            String resultText;
            if (gameState != 6 && gameState != 8 && screenState != 8) {
                rowValue = levelData[row];
                rowName = names[row];
                rank = levelData[row + 10];
                resultText = formatResult(hintLevel, row);
            } else {
                rowName = sorted[row].name;
                rank = row + 1;
                if (gameState != 8 && screenState != 8) {
                    if (hintLevel == 1 || hintLevel == 2 || hintLevel == 4) {
                        sorted[row].score = -sorted[row].score;
                    }

                    resultText = sorted[row].distanceText;
                } else {
                    rowValue = sorted[row].points;
                    resultText = rowValue + "";
                }
            }

            if (gameStarted) {
                for (int i = 0; i < records.length; ++i) {
                    if (rowName.equals(records[i].name) && (gameState == 7 && rowValue == records[i].score || screenState == 9 && rowValue == records[i].points)) {
                        // Marks rows that belong to a player of this game with a matching score or
                        // points value.
                        text.append('\u0018');
                    }
                }
            }

            String format;
            String[] values;
            if (gameState == 6) {
                if (levelOrder[levelIndex2] == 3) {
                    sorted[row].distanceText = formatDistance(sorted[row].distance);
                }

                format = labels[70];
                // Ranks below 10 get a leading space so the columns line up.
                values = new String[]{rank < 10 ? " " + rank : rank + "", rowName, sorted[row].distanceText, sorted[row].bonus + ""};
            } else {
                format = labels[69];
                values = new String[]{rank < 10 ? " " + rank : rank + "", rowName, resultText};
            }

            text.append(replacePlaceholders(format, values));
        }

        wrapText(0, text.toString(), 154, 207 - getFontHeight(0) - 12 - 55, true);
        // The text was rewrapped, so an old scroll position could point past its end.
        scrollOffset2 = 0;
    }

    public static final void drawScrollMenu() {
        drawHeader();
        highlightRow = gameState == 7 || gameState == 6 || gameState == 8 || screenState == 8 || screenState == 9 ? 45 : -1;
        // Before play the left and right arrows also appear, for switching categories.
        rightKeyAction = !gameStarted ? 25 : 40;
        currentGraphics.setColor(6781074);
        drawLines(currentGraphics, 0, 11, 55, scrollOffset2);
        // Arrows only appear when the text does not fit on one page.
        if (lineCount > linesPerPage) {
            boolean canScrollUp = false;
            boolean canScrollDown = false;
            if (scrollOffset2 > 0) {
                canScrollUp = true;
            }

            if (scrollOffset2 < lineCount - linesPerPage) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);
        }

        if (!gameStarted) {
            drawFrame(currentGraphics, 41, 22, 24, 6, 0);
            drawFrame(currentGraphics, 41, 154, 24, 10, 4);
        }

    }

    public static final void handleKey(int key) {
        if (matchesKey(key, 196637)) {
            if (gameState == 6) {
                if (bestResult != -1) {
                    // This equals the current level type.
                    hintLevel = (byte) (1 + levelOrder[levelIndex2] - 1);
                    loadScores(hintLevel);
                    drawReady = true;
                    gameState = 7;
                    scrollOffset2 = 0;
                    drawMenu();
                } else if (gameMode == 2) {
                    nextLevel();
                } else {
                    gameState = 8;
                    drawMenu();
                    scrollOffset2 = 0;
                    drawReady = true;
                }
            } else if (gameState == 7) {
                clearScores();
                hintLevel = 0;
                // After the last level the standings are skipped, since nextLevel then ends the
                // game.
                if (levelIndex2 == levelOrder.length - 1) {
                    nextLevel();
                } else {
                    gameState = 8;
                    drawMenu();
                    scrollOffset2 = 0;
                    drawReady = true;
                }
            } else if (gameState == 8) {
                nextLevel();
            } else if (screenState == 10) {
                screenState = 8;
                drawMenu();
                scrollOffset2 = 0;
            } else if (screenState == 8 || screenState == 9) {
                // The second table is only shown when a player reached a rank; otherwise this key
                // leaves the screen.
                if (screenState != 8 || bestRank == -1) {
                    stopAllSounds();
                    System.gc();
                    screenState = 3;
                    quitRequested = true;
                    System.gc();
                    return;
                }

                screenState = 9;
                hintLevel = 0;
                drawMenu();
                scrollOffset2 = 0;
            }

            return;
        }

        if (!gameStarted) {
            if (matchesKey(key, 131095)) {
                // Categories wrap around within 0 to 4.
                if (--hintLevel < 0) {
                    hintLevel = 4;
                }

                scrollOffset2 = 0;
                drawMenu();
                blinkState = true;
            }

            if (matchesKey(key, 131093)) {
                if (++hintLevel > 4) {
                    hintLevel = 0;
                }

                scrollOffset2 = 0;
                drawMenu();
                blinkState = true;
            }
        }

        if (lineCount > linesPerPage) {
            // Scrolling stays within 0 to lineCount - linesPerPage.
            if (matchesKey(key, 131097) && scrollOffset2 > 0) {
                --scrollOffset2;
                drawReady = true;
            }

            if (matchesKey(key, 131099) && scrollOffset2 < lineCount - linesPerPage) {
                ++scrollOffset2;
                drawReady = true;
            }
        }

    }

    public static final int getThreshold(int category, int i) {
        // Time categories 1, 2 and 4 hold negated milliseconds, so a larger value is still better
        // and the same descending sort works; category 1 at i = 0 is -58000, shown as "58.00".
        return category == 0 ? 940 - i * 37 :
                (category == 1 ? -(58000 + i * 1198) :
                (category == 3 ? 240 - i * 5 :
                (category == 4 ? -(52500 + i * 718) :
                -(47500 + i * 1573))));
    }

    public static final int getScoreStep(int category, int i) {
        // Category 3 returns its step in the upper 16 bits, the same packing as distance in
        // recordValue; shift binds looser than -, so i = 0 gives 11200 << 16. Category 0 has no
        // step and gets -1.
        return category == 1 ? (95000 + -(58000 + i * 1198)) / 148 :
                (category == 3 ? 11200 - i * 250 << 16 :
                (category == 4 ? (65000 + -(52500 + i * 718)) / 50 :
                (category == 2 ? (75000 + -(47500 + i * 1573)) / 110 : -1)));
    }

    public static final String getCredit(int category, int rank) {
        // The same title is returned for every category and rank.
        return "Ace";
    }

    public static final void drawLevelIntro() {
        drawHeader();
        if (message2 == null) {
            String[] values = new String[]{messageIndex + 1 + "", sortedRecords[messageIndex].name + "", sortedRecords[messageIndex].points + ""};
            message2 = replacePlaceholders(labels[39], values);
            wrapText(0, message2, 117, 207 - getFontHeight(0) - 12 - 55, true);
            scrollOffset2 = 0;
            startTime = clock;
            gameState = 101;
        }

        int progress = clock - startTime;
        int boxX = 5;
        // Phase 101 slides the panel in over 1000 ms from x = 176 to x = 5; at 500 ms it is at 176
        // - 85 = 91.
        if (gameState == 101) {
            if (progress >= 1000) {
                progress = 1000;
                gameState = 102;
                startTime = clock;
            }

            boxX = 176 - progress * 171 / 1000;
        } else if (gameState == 102 && progress >= 3000) {
            gameState = 103;
            startTime = clock;
        } else if (gameState == 103) {
            if (progress >= 1000) {
                progress = 1000;
                gameState = 101;
                startTime = clock;
                message2 = null;
                // After the entry at index 0 the sequence ends and the overall table takes over.
                if (--messageIndex < 0) {
                    sortedRecords = null;
                    screenState = 8;
                    drawMenu();
                    return;
                }
            }

            // Phase 103 slides it off to the left, from x = 5 to x = -176.
            boxX = 5 - progress * 181 / 1000;
        }

        drawBorderedRect(currentGraphics, boxX, 49, 166, 207 - getFontHeight(0) - 12 - 55 + 12, 16777215, 14966, 2);
        int textY = 55;
        if (lineCount < linesPerPage) {
            // Fewer lines than a page are centred vertically in the text area.
            textY = 55 + (207 - getFontHeight(0) - 12 - 55 - lineCount * getFontHeight(0) >> 1);
        }

        drawLines(currentGraphics, 0, boxX + 58, textY, 0);
        if (gameState >= 102) {
            setClipArea(currentGraphics, 5, 49, 88, 207 - getFontHeight(0) - 12 - 55 + 10);
            int drop = clock - startTime;
            // The drop lasts 1500 ms and stays at its end position while the panel leaves.
            if (gameState == 103 || drop >= 1500) {
                drop = 1500;
            }

            int dropY = -6 + drop * (207 - getFontHeight(0) - 12 - 55 + 6) / 1500;
            drawFrame(currentGraphics, 153 - messageIndex, boxX + 29, dropY, 17, 0);
            if (dropY > 49) {
                int stripeX = boxX + 29 - 12;
                currentGraphics.setColor(21144);
                currentGraphics.fillRect(stripeX, 49, 24, dropY - 49);
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(stripeX + 8, 49, 8, dropY - 49);
                setClipArea(currentGraphics, 0, 0, 176, 208);
            }
        }

    }

    public static final void nextLevel() {
        timeText = "00:00.00";
        bestResult = -1;
        ++levelIndex2;
        // Running past the last level ends the game instead of starting one.
        if (levelIndex2 >= levelOrder.length) {
            finishGame();
        } else {
            byte i;
            // Results are cleared for a fresh level, but a continued game that stopped part way
            // through a level (levelIndex below activeLevels) keeps them.
            if (!finished) {
                for (i = 0; i < activeLevels; ++i) {
                    records[i].bonus = 0;
                    records[i].score = 0;
                    records[i].distanceText = "";
                }
            } else if (levelIndex == activeLevels) {
                for (i = 0; i < activeLevels; ++i) {
                    records[i].bonus = 0;
                    records[i].score = 0;
                    records[i].distanceText = "";
                }
            }

            levelIndex = 0;
            showLevelIntro();
            startLevel();
            System.gc();
            clearKeyQueue();
            // Saved after the level is set up, so the record holds the new level position with
            // levelIndex 0.
            if (gameMode == 1) {
                writeRecord("pwgcontinue", serializeRecords());
            }
        }
    }

    public static final void startLevel() {
        switch (levelOrder[levelIndex2]) {
            case 1:
                loadSpriteData();
                break;
            case 2:
                initialize();
                break;
            case 3:
                loadBeatData();
                break;
            case 4:
                initTrack();
                break;
            default:
                break;
        }

        int resumed = 0;
        if (finished && difficulty != -1) {
            resumed = 1;
        }

        // (1 - resumed) != 0 is true only when this is not a resumed game with a set difficulty.
        showStage(1 - resumed != 0);
    }

    public static final void updateLevel() {
        // Guards against a finished game or no level order.
        if (levelOrder != null && levelIndex2 < levelOrder.length) {
            byte levelType = levelOrder[levelIndex2];
            System.gc();
            switch (levelType) {
                case 1:
                    releaseTables2();
                    break;
                case 2:
                    releaseArrays();
                    break;
                case 3:
                    releaseBeatData();
                    break;
                case 4:
                    releaseTables();
                    break;
                default:
                    break;
            }

            System.gc();
        }
    }

    public static final void resumeGame() {
        loadScores(0);
        bestRank = -1;
        clearScores();
        if (finished) {
            if (levelIndex >= activeLevels) {
                nextLevel();
            }

            showLevelIntro();
            startLevel();
            System.gc();
            clearKeyQueue();
        } else {
            deleteSavedRecords();
            // -1 so that nextLevel's increment starts at the first level.
            levelIndex2 = -1;
            nextLevel();
        }

    }

    public static final void finishGame() {
        System.gc();
        deleteRecord("pwgcontinue");
        shortTable[350] = 2;
        if (gameMode == 1) {
            byte rank;
            for (int i = 0; i < activeLevels; ++i) {
                // Keeps the lowest rank any player reached in the overall table; -1 counts as no
                // rank yet.
                if ((rank = (byte) insertScore(0, records[i].name, records[i].points, 0, 0, null)) < bestRank || bestRank == -1) {
                    bestRank = rank;
                }
            }

            gameState = 0;
            // With three or more players the podium sequence runs first, counting messageIndex
            // down from 2 so third place is shown first.
            if (activeLevels >= 3) {
                sortedRecords = buildSortedRecords(0);
                startTime = clock2;
                screenState = 10;
                loadSprite(8);
                loadSoundGroup(0);
                message2 = null;
                messageIndex = 2;
                playSound(0, 128, 1);
            } else {
                screenState = 8;
            }

            drawMenu();
        } else {
            quitRequested = true;
        }

        drawReady = true;
    }

    // Entry of the records table
    public static final class ScoreEntry {
        public String name;
        public int points;
        public int bonus;
        public int score;
        public int distance;
        public String distanceText;
    }
}
