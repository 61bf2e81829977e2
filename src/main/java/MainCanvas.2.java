import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas
                              implements Runnable {
    public static byte mode;
    public static boolean initialized;
    public static DataInputStream resourceStream;
    public static int[] offsets;
    public static int pendingCount;
    public static int frameLimit;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] buffer2 = new byte[10497];
    public static Image[] images = new Image[172];
    public static int pendingLoads;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 176;
    public static int clipHeight = 208;
    public static Font smallBoldFont;
    public static Font largeFont;
    public static Font font;
    public static Font smallFont;
    public static int outlineColor;
    public static int cachedFontIndex = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static byte[] fileData;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean[] flags;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static int currentMusic;
    public static Sound[] sounds;
    public static int currentSound;
    public static boolean soundReady = false;
    public static String[] labels;
    public static int[] keyQueue;
    public static boolean[] unlocked;
    public static boolean[] itemFlags;
    public static int keyQueueSize;
    public static boolean inputChanged;
    public static Graphics currentGraphics;
    public static boolean repaintPending;
    public static boolean paintDone;
    public static int frameCount;
    public static int clock;
    public static int clock2;
    public static int speed;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean exitRequested;
    public static int cursor;
    public static int previousGameTime;
    public static int timingSamples;
    public static int averageFrameTime;
    public static int startTime2;
    public static int[] frameTimes = new int[4];
    public static boolean gameStarted;
    public static boolean gameOver;
    public static boolean suspendRequested;
    public static boolean drawReady;
    public static boolean ready;
    public static GameApp helper;
    public static Thread gameThread;
    public static MainCanvas instance;
    public static byte[] saveData;
    public static int[] levelData;
    public static int selectedIndex;
    public static int[] cachedValues;
    public static String[] levelNames;
    public static int lastAction;
    public static int textX;
    public static int textY;
    public static String pendingText;
    public static int cursor2;
    public static int menuPhase;
    public static int pendingScreen;
    public static int menuCursor;
    public static int selectedIndex2;
    public static int nameCount;
    public static int animationStep;
    public static int lastTick;
    public static boolean[] keyHeld;
    public static int[] pixelData;
    public static int activeLevels;
    public static int auxState;
    public static int auxTimer;
    public static int auxCount;

    public static final void setClipArea(Graphics graphics, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        screenWidth = w;
        clipHeight = h;
        applyClip(graphics);
    }

    public static final void applyClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, screenWidth, clipHeight);
    }

    /**
     * The rectangle is clamped to the clip area last set by setClipArea.
     */
    public static final void intersectClip(Graphics graphics, int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;
        if (x < clipX) x = clipX;
        if (y < clipY) y = clipY;
        if (right > screenWidth + clipX)
            right = screenWidth + clipX;
        if (bottom > clipHeight + clipY)
            bottom = clipHeight + clipY;
        graphics.setClip(x, y, right - x, bottom - y);
    }

    /**
     * The column at x2 is not filled, so equal ends draw nothing.
     */
    public static final void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Vertices are first sorted by y with three compare-and-swaps, so y1 <= y2 <= y3. The upper
     * half runs from y1 to y2 and the lower half from y2 to y3, and row y3 itself is never filled.
     */
    public static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int t1 = y2; y2 = y1; y1 = t1;
            int t2 = x2; x2 = x1; x1 = t2;
        }
        if (y3 < y2) {
            int t1 = y3; y3 = y2; y2 = t1;
            int t2 = x3; x3 = x2; x2 = t2;
        }
        if (y2 < y1) {
            int t1 = y2; y2 = y1; y1 = t1;
            int t2 = x2; x2 = x1; x1 = t2;
        }
        // A triangle lying wholly above row 0 or below row 208 is skipped before any division is
        // done.
        if (y3 < 0 || y1 > 208) return;
        int span12 = y2 - y1;
        int span13 = y3 - y1;
        int span23 = y3 - y2;
        int step12 = 0;
        int step13 = 0;
        int step23 = 0;
        // edge slopes in 8-bit fixed point
        if (span12 != 0) step12 = (x2 - x1 << 8) / span12;
        // Slopes are in 8.8 fixed point. For example, x3 - x1 = 10 over 4 rows gives 640, so two
        // rows down the accumulator is 1280 and the x offset is 1280 >> 8 = 5.
        if (span13 != 0) step13 = (x3 - x1 << 8) / span13;
        if (span23 != 0) step23 = (x3 - x2 << 8) / span23;
        int leftAcc = 0;
        int rightAcc = 0;
        for (int row = y1; row < y2; row++) {
            drawHorizontalLine(graphics, x1 + (leftAcc >> 8), row, x1 + (rightAcc >> 8));
            leftAcc += step12;
            rightAcc += step13;
        }
        // rightAcc carries over from the upper loop, so the long edge from vertex 1 to vertex 3
        // stays continuous across both halves.
        int lowerAcc = 0;
        for (int row = y2; row < y3; row++) {
            drawHorizontalLine(graphics, x2 + (lowerAcc >> 8), row, x1 + (rightAcc >> 8));
            lowerAcc += step23;
            rightAcc += step13;
        }
    }

    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Bit 1024 draws four one-pixel offset copies in outlineColor. The original color is then
     * restored for the text on top.
     */
    public static final void drawOutlinedString(Graphics graphics, int fontFlags, String text, int x, int y, int anchor) {
        setFont(graphics, fontFlags & 127);
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((fontFlags & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * fontFlags must select 0, 1, 2 or 16. Any other value has no font.
     */
    public static final int measureString(int fontFlags, String text) {
        Font font;
        return (font = getFont(fontFlags)).stringWidth(text);
    }

    // low 7 bits of the flags select the font
    public static final Font getFont(int fontFlags) {
        int index;
        switch (index = fontFlags & 127) {
            case 0:
                return smallBoldFont;
            case 1:
                return largeFont;
            case 2:
                return font;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    /**
     * Setting the font is skipped when the same Graphics already got this index during the current
     * frame.
     */
    public static final void setFont(Graphics targetGraphics, int fontFlags) {
        int index = fontFlags & 127;
        if (cachedGraphics == targetGraphics &&
            cachedFontFrame == frameCount &&
            cachedFontIndex == index)
            return;
        cachedGraphics = targetGraphics;
        cachedFontFrame = frameCount;
        cachedFontIndex = index;
        targetGraphics.setFont(getFont(index));
    }

    /**
     * Returns -1 for an index that has no font.
     */
    public static final int getFontHeight(int fontFlags) {
        int index;
        switch (index = fontFlags & 127) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return largeFont.getHeight();
            case 2:
                return font.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Resource "i" holds 22 sound-type bytes, 460 shorts and 202 ints in that order. On an
     * IOException the remaining tables stay unset.
     */
    public static final void loadTables() {
        try {
            openResource("i", 0L);
            fileData = new byte[22];
            readStreamBytes(0, 22, fileData);
            shortTable = new short[460];
            for (int i = 0; i < 460; i++) shortTable[i] = resourceStream.readShort();
            intTable = new int[202];
            for (int i = 0; i < 202; i++) intTable[i] = resourceStream.readInt();
            closeStream();
        } catch (IOException e) {}
    }

    public static final void updateMusicVolume(int volume) {
        if (currentMusic != -1)
            setPlayerVolume(volume, shortTable[227 + currentMusic]);
    }

    public static final void setPlayerVolume(int volume, int index) {
        if (players == null || players[index] == null)
            return;
        // Volume runs from 0 to 64 and maps to the 0..100 range of VolumeControl. 64 gives 100, 32
        // gives 50, and the result is clamped.
        int level;
        if ((level = ((volume * 100) >> 6) * 256 >> 8) > 100)
            level = 100;
        else if (level < 0)
            level = 0;
        try {
            volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
            volumeControl.setLevel(level);
        } catch (Exception e) {}
    }

    public static final void initAudio() {
        flags = new boolean[3];
        players = new Player[5];
        currentMusic = -1;
        sounds = new Sound[13];
        currentSound = -1;
        for (int i = 0; i < 3; i++)
            flags[i] = false;
        soundReady = true;
    }

    /**
     * The group is flagged before loading, so a group that fails part-way is never retried. Its
     * sounds are read one after another from the first one's offset, so they must be stored
     * consecutively.
     */
    public static final void loadSoundGroup(int group) {
        if (!soundReady) initAudio();
        if (flags[group] == true) return;
        flags[group] = true;
        short first = shortTable[224 + group];
        short count = shortTable[221 + group];
        openResource("s", (long) intTable[158 + first]);
        for (int i = first; i < first + count; i++) {
            // This keeps timing and the loading display moving between sounds.
            renderFrame(3, i);
            byte type = fileData[i];
            int length = intTable[180 + i];
            short slot = shortTable[227 + i];
            byte[] data = new byte[length];
            try {
                readStreamBytes(0, length, data);
                int playable = 0;
                String mime = null;
                switch (type) {
                    case 1:
                        mime = "audio/midi";
                        playable = 1;
                        break;
                    case 2:
                        sounds[slot] = new Sound(data, 1);
                        break;
                    case 3:
                        mime = "audio/x-wav";
                        playable = 1;
                        break;
                    case 4:
                        mime = "audio/amr";
                        playable = 1;
                        break;
                }
                if (playable != 0) {
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), mime);
                    // Players are prefetched here so that starting one later costs less.
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
                continue;
            }
        }
    }

    public static final void releaseSoundGroup(int group) {
        if (!soundReady) return;
        stopSoundGroup(group);
    }

    public static final void playSound(int sound, int unused, int loops) {
        // saveData[0] == 0 means sound is off. loadOptions defaults it to 1.
        if (saveData[0] == 0) return;
        stopAllSounds();
        byte type = fileData[sound];
        short slot = shortTable[227 + sound];
        if (type == 1 || type == 4 || type == 3) {
            if (currentMusic != -1) stopSound(currentMusic);
            try {
                setPlayerVolume(saveData[1], slot);
                if (loops != 1) {
                    // A loop count of 0 means forever, which MMAPI expresses as -1. A count of 1
                    // keeps the player's default.
                    if (loops == 0) loops = -1;
                    players[slot].setLoopCount(loops);
                }
                // Rewinding makes a replayed player start from the beginning.
                players[slot].setMediaTime(0L);
                players[slot].start();
            } catch (Exception ex) {}
            currentMusic = sound;
        }
        if (type == 2) {
            if (currentSound != -1) stopSound(currentSound);
            try {
                sounds[slot].play(loops);
            } catch (Exception ex) {}
            currentSound = sound;
        }
    }

    /**
     * Only the sound recorded as current is stopped, so stopping anything else does nothing.
     */
    public static final void stopSound(int sound) {
        short slot = shortTable[227 + sound];
        byte type;
        if ((type = fileData[sound]) == 1 || type == 4 || type == 3) {
            if (sound == currentMusic) {
                currentMusic = -1;
                try {
                    players[slot].stop();
                } catch (Exception ex) {}
            }
        }
        if (type == 2 && sound == currentSound) {
            currentSound = -1;
            try {
                sounds[slot].stop();
            } catch (Exception ex) {}
        }
    }

    public static final void stopSoundGroup(int group) {
        if (flags[group]) {
            short first = shortTable[224 + group];
            short count = shortTable[221 + group];
            for (int i = first; i < first + count; i++)
                stopSound(i);
        }
    }

    public static final void stopAllSounds() {
        for (int i = 0; i < 3; i++)
            stopSoundGroup(i);
    }

    /**
     * Section index covers labels shortTable[44 + index] up to shortTable[45 + index]. It counts
     * as loaded once its first label is non-null.
     */
    public static final void loadStrings(int index) {
        if (labels[shortTable[44 + index]] != null) return;
        try {
            openResource("l", (long) intTable[index]);
            for (int i = shortTable[44 + index]; i < shortTable[44 + (index + 1)]; i++)
                labels[i] = resourceStream.readUTF();
            closeStream();
        } catch (Exception ex) {}
    }

    public static final String replacePlaceholder(String text, String value, int number) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1)
            return text;
        String result;
        // Only the first occurrence is replaced, and exactly two characters are removed, so
        // numbers must be single digits. "Hi %1" with "Bo" gives "Hi Bo".
        return result = new StringBuffer().append(text.substring(0, indexOf)).append(value).append(text.substring(indexOf + 2, text.length())).toString();
    }

    /**
     * values[0] fills %1. Later passes also see text inserted by earlier ones.
     */
    public static final String replacePlaceholders(String text, String[] values) {
        for (int i = 0; i < values.length; i++)
            text = replacePlaceholder(text, values[i], i + 1);
        return text;
    }

    public static final void clearKeyQueue() {
        keyQueueSize = 0;
        for (int i = 0; i < 110; i++)
            unlocked[i] = false;
    }

    // key codes are shifted by 50 so that codes from -50 to 59 index the key tables
    public final void keyPressed(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 50 >= 110) tooHigh = 1;
        int tooLow = 0;
        if (keyCode < -50) tooLow = 1;
        if ((tooHigh | tooLow) != 0)
            return;
        inputChanged = true;
        if (keyQueueSize >= 19)
            clearKeyQueue();
        keyCode += 50;
        // itemFlags records press (true) or release (false) alongside each queued key, so the
        // order of events within a frame is kept.
        keyQueue[keyQueueSize] = keyCode;
        itemFlags[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 50 >= 110) tooHigh = 1;
        int tooLow = 0;
        if (keyCode < -50) tooLow = 1;
        if ((tooHigh | tooLow) != 0)
            return;
        inputChanged = true;
        if (keyQueueSize >= 19)
            clearKeyQueue();
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        itemFlags[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Presses mark the key held and are dispatched at once, so a press and release inside one
     * frame is still handled. A release only clears the held mark.
     */
    public final void processKeys() {
        for (int i = 0; i < keyQueueSize; i++) {
            int key = keyQueue[i];
            if (itemFlags[i]) {
                unlocked[key] = true;
                if (gameOver == false) handleInput2(key);
                else handleInput(key);
            } else if (unlocked[key]) unlocked[key] = false;
        }
        keyQueueSize = 0;
    }

    // values of 65536 and above pack a count (high 16 bits) and a table offset (low 16 bits)
    public static final boolean IsKeyDown(int key) {
        if (key < 65536) return unlocked[key];
        for (int i = 0; i < key >> 16; i++)
            if (unlocked[shortTable[(key & 0xffff) + i]]) return true;
        return false;
    }

    public static final boolean matchesKey(int key, int code) {
        if (code < 65536) {
            boolean matches = false;
            if (key == code) matches = true;
            return matches;
        }
        for (int i = 0; i < code >> 16; i++)
            if (shortTable[(code & 0xffff) + i] == key) return true;
        return false;
    }

    /**
     * Keys are already shifted by 50, so 98 is MIDP KEY_NUM0 (48). Key 103 gives 5.
     */
    public static final int keyToDigit(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9)
            return digit;
        return -1;
    }

    /**
     * paint ignores calls unless repaintPending is set. serviceRepaints blocks until the requested
     * paint has run.
     */
    public final void flushDisplay() {
        paintDone = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        if (!repaintPending) return;
        repaintPending = false;
        currentGraphics = graphics;
        if (suspendRequested) drawLoading();
        else if (gameOver == false) paintMenu();
        else paintScreen();
        paintDone = true;
    }

    /**
     * This does nothing while a paint is still outstanding. Otherwise it draws the loading screen
     * and spins until that paint completes.
     */
    public static final void pauseGame() {
        if (!paintDone) return;
        drawReady = false;
        suspendRequested = true;
        instance.flushDisplay();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        suspendRequested = false;
        ready = true;
    }

    public static final void resetTiming() {
        frameCount = 0;
        cursor = 0;
        previousGameTime = 0;
        timingSamples = 0;
        startTime2 = (int) System.currentTimeMillis();
        speed = 0;
        clock2 = 0;
        clock = 0;
        exitRequested = false;
        for (int i = 0; i < 4; i++)
            frameTimes[i] = 0;
        blinkState = true;
        lastBlinkTime = 0;
    }

    /**
     * cursor is the elapsed milliseconds since startTime2. clock is a smoothed copy of it that
     * advances by the average frame time.
     */
    public static final void updateTiming() {
        frameCount++;
        previousGameTime = clock;
        cursor = (int) System.currentTimeMillis() - startTime2;
        int drift;
        // resynchronise when the measured time jumps by more than a second
        if ((drift = cursor - previousGameTime) < -1000 || drift > 1000) {
            startTime2 += drift;
            cursor = (int) System.currentTimeMillis() - startTime2;
        }
        for (int i = 0; i < 3; i++)
            frameTimes[i] = frameTimes[i + 1];
        frameTimes[3] = cursor;
        if (timingSamples < 4) timingSamples++;
        // frameTimes keeps the last four timestamps. With samples at 100, 140, 180 and 220 this
        // gives (220 - 100) / 4 = 30. On the first call it is 0.
        averageFrameTime = (cursor - frameTimes[4 - timingSamples]) / timingSamples;
        clock += averageFrameTime;
        // This closes a quarter of the gap to real time each frame. For example, clock 200 and
        // cursor 220 give 205.
        clock += cursor - clock >> 2;
        // speed is how far clock moved this frame, and only in play does clock2 accumulate it.
        speed = clock - previousGameTime;
        if (gameOver == true && exitRequested == false)
            clock2 += speed;
        if (clock - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = clock;
        }
    }

    public static final void initGame() {
        if (initialized) return;
        loadOptions();
        loadStrings(1);
        initialized = true;
        loadSprite(1);
        loadSoundGroup(1);
        resetMenuState();
        clearGameState();
    }

    public final void run() {
        initialized = false;
        selectedIndex = -1;
        paintDone = true;
        loadTables();
        initGame();
        gameStarted = false;
        gameOver = false;
        suspendRequested = false;
        drawReady = false;
        ready = true;
        updateScreen();
        clearKeyQueue();
        // gameThread is rechecked after each step so that stopGame ends the loop promptly.
        while (gameThread != null) {
            updateTiming();
            processKeys();
            if (gameThread == null) return;
            // When gameOver is true the game is being played. updateFrame returning false leads
            // back to the menu.
            if (gameOver == true) {
                if (updateFrame() == false) {
                    if (gameThread == null) return;
                    pauseGame2();
                    resetTiming();
                    gameStarted = false;
                    gameOver = false;
                    ready = true;
                    drawReady = false;
                    updateScreen();
                    clearKeyQueue();
                }
            } else if (updateScroll() == false) {
                if (gameThread == null) return;
                drawReady = false;
                ready = true;
                gameOver = true;
                if (!gameStarted) {
                    clearStrings();
                    resetTiming();
                    gameStarted = true;
                    reloadResources();
                } else if (pendingText != null) {
                    wrapText(lastAction, pendingText, textX, textY, false);
                }
                clearKeyQueue();
            }
            if (gameThread == null) return;
            if (drawReady) {
                instance.flushDisplay();
                // The wait repeats whenever input arrived during the last yield, not only until
                // the paint is done.
                do {
                    inputChanged = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintDone || inputChanged);
                drawReady = false;
            } else {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Losing the display while playing drops back to the menu.
     */
    public final void hideNotify() {
        ready = true;
        if (gameOver == true) returnToMenu();
    }

    /**
     * Keys held before the interruption are forgotten, and a redraw is requested.
     */
    public final void showNotify() {
        clearKeyQueue();
        ready = true;
        drawReady = true;
    }

    public static final void stopGame() {
        // gameThread is cleared first so the run loop stops before sounds are stopped and options
        // written.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void updateScene() {
        helper.quit();
    }

    public static final void returnToMenu() {
        gameOver = false;
        ready = true;
        updateScreen();
    }

    /**
     * Before initGame finishes this does nothing.
     */
    public static final void renderFrame(int step, int index) {
        if (!initialized) return;
        updateTiming();
        updateShake(step, index);
        ready = true;
    }

    /**
     * A missing record or one that is not 17 bytes is replaced by defaults, with sound on and the
     * rest zero.
     */
    public static final void loadOptions() {
        saveData = readRecord("ropt");
        if (saveData == null || saveData.length != 17) {
            saveData = new byte[17];
            for (int i = 0; i < 17; i++) saveData[i] = 0;
            saveData[0] = 1;
            saveData[1] = 0;
        }
        // saveData[1] moves into mode and is then zeroed, so saveOptions stores 0 there unless it
        // is set again.
        mode = saveData[1];
        saveData[1] = 0;
    }

    public static final void saveOptions() {
        writeRecord("ropt", saveData);
    }

    static {
        // These are MIDP constants: face 64 is proportional and style 1 is bold. Size 8 is small,
        // 0 is medium and 16 is large.
        smallBoldFont = Font.getFont(64, 1, 8);
        largeFont = Font.getFont(64, 1, 0);
        font = Font.getFont(64, 1, 16);
        smallFont = Font.getFont(0, 0, 8);
        // player events are ignored
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String eventType, Object eventData) {}
        };
        labels = new String[92];
        keyQueue = new int[20];
        // 110 entries match the shifted key range from -50 to 59.
        unlocked = new boolean[110];
        itemFlags = new boolean[20];
        keyQueueSize = 0;
        repaintPending = false;
        cachedValues = new int[100];
        levelNames = new String[100];
    }
}
