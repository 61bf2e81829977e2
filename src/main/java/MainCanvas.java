/*
 * Runs a four-event sports game on a full-screen canvas with its own thread. run() loads packed
 * tables, options and assets, then each frame calls updateTiming, processKeys and either the menu
 * path (updateScroll, handleMenuInput, paintMenu) or the game path (updateFrame, handleGameKey,
 * paintScreen), and waits for paint to draw the result. Sprites are rebuilt from compact pixel
 * data into PNG bytes by decodePng, and options, top-ten tables and a continue record live in
 * record stores. Almost all state is static, shared by the game thread and the paint and key
 * callbacks, and reused by the four events with different meanings.
 */
import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {


    // ===================== 静态字段 =====================
    public static byte savedVolume;
    /**
     * Set once by initGame; loadingTick does nothing until it is true, so the very first load runs
     * without loading-screen repaints.
     */
    public static boolean initialized;
    /**
     * The single open resource stream; openResource closes any previous one first, so only one
     * resource can be read at a time.
     */
    public static DataInputStream resourceStream;

    // PNG/CRC 相关
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written; writeChunk starts it at -1 and stores it inverted,
     * as PNG chunk CRCs require.
     */
    public static int crc;
    /**
     * Write position in pngBuffer while decodePng assembles a PNG, which always starts at index 0.
     */
    public static int pngOutPos;
    /**
     * Length of the last PNG assembled, handed to createImage.
     */
    public static int pngLength;

    // PNG 块类型
    public static final byte[] ihdrType = "IHDR".getBytes();
    /**
     * Each tag is written in front of its chunk's data and is included in that chunk's CRC.
     */
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();

    // 调色板
    public static short[][] paletteTable;
    /**
     * Guards loadPalettes; each palette in paletteTable is an array of RGB565 colours whose slot 0
     * is never read from the resource and stays 0.
     */
    public static boolean palettesLoaded = false;

    // 缓冲区
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * pngBuffer holds a sprite's packed source near its end and the PNG being built from index 0,
     * so one buffer serves both; chunkBuffer is scratch for one chunk's data, and the block caps
     * in decodePng keep each IDAT payload within its 4096 bytes.
     */
    public static byte[] pngBuffer = new byte[10497];
    /**
     * Frame slots: shortTable[67 + sprite] gives a sprite's base slot, and its transformed copies
     * follow in the next slots.
     */
    public static Image[] frameImages = new Image[172];
    /**
     * frameFlags[s] holds the transform mode of the image in slot s + 1, and 15 after a sprite's
     * last transformed image; findFrameIndex walks these.
     */
    public static int[] frameFlags = new int[172];

    /**
     * Untouched copy of the current sprite's packed data, so every transform starts from the
     * original header and pixels.
     */
    public static byte[] tileBuffer = new byte[10497];
    /**
     * Where the packed data sits in pngBuffer; tileSize is its header length and tileWidth and
     * tileHeight the pixel size read from that header.
     */
    public static int tileOffset;
    public static int tileSize;
    public static int tileWidth;
    public static int tileHeight;

    /**
     * Current clip rectangle; it starts as the whole 176 × 208 screen, and applyClip puts it back
     * after a temporary clip.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;

    // 字体
    // These are MIDP constants: face 64 is proportional and style 1 is bold. Size 8 is small, 0 is
    // medium and 16 is large.
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Colour of the four offset copies drawOutlinedString draws under outlined text.
     */
    public static int outlineColor;
    /**
     * Key of the font cache in setFont: the font index and frame number last applied, together
     * with graphics below.
     */
    public static int cachedFontIndex = -1;
    public static int cachedFontFrame = -1;
    public static Graphics graphics = null;

    /**
     * Per sound id: 1, 3 and 4 are built as Players from MIDI, WAV and AMR data, 2 as a Sound
     * object.
     */
    public static byte[] soundTypes;
    /**
     * Table read from resource "i". Ranges from 44 give label blocks, 49 and 58 sprite groups, 67
     * frame slots, 221 to 227 sound groups and slots, 249 and 332 menu definitions, 348 the item
     * table of four shorts per item, and the low entries the key code lists that packed key sets
     * point into.
     */
    public static short[] shortTable;
    /**
     * Integer table from resource "i": intTable[n] is the offset of label block n in "l",
     * intTable[4 + sprite] a sprite's packed size, and the entries from 158 and 180 sound offsets
     * and lengths in "s".
     */
    public static int[] intTable;
    /**
     * Which of the three sound groups have been read; loadSoundGroup skips a group already marked.
     */
    public static boolean[] soundGroupLoaded;

    // 音频
    public static VolumeControl volumeControl;
    /**
     * Five Player slots, and below thirteen Sound slots, both indexed by shortTable[227 + sound].
     */
    public static Player[] players;
    // player events are ignored
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String string, Object object) {
        }
    };
    /**
     * Sound id of the Player last started, -1 when none; currentSound does the same for Sound
     * objects.
     */
    public static int currentMusic;
    public static Sound[] sounds;
    public static int currentSound;
    /**
     * Set by initAudio, which loadSoundGroup runs on first use.
     */
    public static boolean soundReady = false;

    /**
     * Label strings, filled a block at a time by loadStrings; null marks a block not yet loaded.
     */
    public static String[] labels = new String[92];

    /**
     * Key events waiting for processKeys: shifted key codes, each with a press or release flag in
     * keyQueuePressed.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code, covering raw codes -50 to 59.
     */
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    /**
     * Set by the key callbacks; run's wait after each paint ends only once a whole yield passes
     * with no new key event.
     */
    public static boolean inputChanged;

    /**
     * The Graphics passed to paint; all draw helpers use it, so they only work inside paint.
     */
    public static Graphics currentGraphics;
    /**
     * paint draws only when flushDisplay has set this, so repaints the system asks for on its own
     * draw nothing.
     */
    public static boolean repaintPending = false;
    /**
     * False from flushDisplay until paint finishes; the game thread waits on it.
     */
    public static boolean paintDone;

    /**
     * Frames counted by updateTiming; setFont uses it to drop its cache every frame.
     */
    public static int frameCount;
    /**
     * Smoothed millisecond clock; clock2 below advances only while a game runs and no exit is
     * pending, so event timers stop while the pause menu is shown.
     */
    public static int clock;
    public static int clock2;
    /**
     * Milliseconds clock advanced during the last frame; motion code multiplies by it.
     */
    public static int speed;
    /**
     * Toggled every 300 ms of clock by updateTiming; input code forces it on so a cursor is
     * visible right after it moves.
     */
    public static boolean blinkState;
    public static int lastBlinkTime;

    /**
     * While set, updateFrame returns at once and clock2 stops; resetTiming clears it.
     */
    public static boolean exitRequested;

    public static int realTime;

    /**
     * clock before this frame's update; speed is clock minus this.
     */
    public static int previousGameTime;
    public static int timingSamples;
    public static int averageFrameTime;
    public static int timingStart;
    /**
     * The last four realTime stamps, newest at index 3.
     */
    public static int[] frameTimes = new int[4];

    /**
     * Set once game resources are loaded and kept through pauses; inGame below chooses the game
     * path over the menu path each frame.
     */
    public static boolean gameStarted;
    public static boolean inGame;
    /**
     * When set, paint draws the loading screen instead of the menu or game.
     */
    public static boolean paintLoading;
    /**
     * Set by update code when a new frame should be drawn; run clears it after painting.
     */
    public static boolean drawReady;
    /**
     * Set at many transitions; updateFrame sets drawReady whenever it is set.
     */
    public static boolean ready;

    public static GameMidlet midlet;

    /**
     * The game thread; run loops while it is non-null, so stopGame ends the loop by clearing it.
     */
    public static Thread gameThread;
    /**
     * The one canvas, used by static code to repaint and to feed a key press.
     */
    public static MainCanvas instance;

    /**
     * The 17 option bytes kept in store "ropt": [0] sound on, [1] volume 0 to 64, [3] to [6]
     * whether events 1 to 4 have shown their instructions, [7] to [10] event 4 split records and
     * [11] to [16] event 2 split records, each record a seconds byte then a hundredths byte.
     */
    public static byte[] saveData;
    /**
     * Loaded top-ten table; null until loadScores or initScores allocates it, and cleared again by
     * clearScores.
     */
    public static int[] scoreTable;

    public static String[] names;
    /**
     * Level whose table scoreTable holds, or -1 when none is loaded and saveScores must not write.
     */
    public static int scoreTableIndex;
    /**
     * Results of the last wrapText: lines per page, then total lines, pages, and the highest start
     * line that still fills a page.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;

    /**
     * Per wrapped line: its anchor style, its text, the right-hand value of a label/value line,
     * and its section or -1.
     */
    public static int[] lineStyles = new int[100];
    public static String[] wrappedLines = new String[100];
    public static String[] lineValues = new String[100];
    public static int[] lineSections = new int[100];

    /**
     * Width given to wrapText, used by drawLines to centre or right-align.
     */
    public static int lineWidth;
    /**
     * Arguments of the last paged wrapText, so run can wrap that text again after the menus have
     * overwritten the line arrays.
     */
    public static int pendingFont;
    public static int pendingWidth;
    public static int pendingHeight;
    public static String pendingText;

    /**
     * Makes updateScroll return false, which sends run from the menus into the game.
     */
    public static boolean leaveMenus;
    /**
     * True while the title animation runs; the key set 327690 leaves it.
     */
    public static boolean inIntro;
    /**
     * A confirmation dialog is shown; dialogItem is the item waiting for it and dialogText its
     * text.
     */
    public static boolean dialogOpen;
    public static boolean titleMusicPlayed;
    public static boolean menuBuilt;
    public static int dialogItem;
    public static String dialogText;
    /**
     * Menu stack: menuIndices holds menu ids by depth and savedCursor the selection to restore
     * when popping back to each depth.
     */
    public static int[] menuIndices = new int[5];
    public static int[] savedCursor = new int[5];
    /**
     * Item ids shown in the current menu, in display order.
     */
    public static int[] menuOrder = new int[8];
    public static int menuDepth;

    /**
     * Selected index into menuOrder; menuItemCount is the number of items shown.
     */
    public static int menuSelection;
    public static int menuItemCount;

    /**
     * Kind of the current menu from its definition: 0 item list, 1 scrolling text, 2 custom
     * screen, 3 name entry.
     */
    public static int menuPhase;

    /**
     * Label drawn in the header while the pause menu is shown.
     */
    public static int headerTextId;
    /**
     * First menu row shown; updateScroll moves it to keep menuSelection in view.
     */
    public static int scrollOffset;

    public static String message;

    /**
     * Menu pushed above the main menu the next time it is built, -1 for none.
     */
    public static int pendingScreen;

    /**
     * Menu to reopen when the pause menu is built, -1 for the default menu 2.
     */
    public static int menuCursor;
    /**
     * First text line shown on a scrolling text menu.
     */
    public static int listCursor;
    public static int visibleRows;
    /**
     * Top of the highlight bar drawn by drawHeader, -1 when none.
     */
    public static int cursorY;

    /**
     * Up to ten names edited on the name-entry menu and loaded from store "mrgdefnames".
     */
    public static String[] playerNames;
    /**
     * Selected name-entry row (-2 and -1 are the two fixed rows); nameEditMode is 1 while choosing
     * rows and 2 while typing a name.
     */
    public static int nameRow;
    public static int nameEditMode;

    /**
     * Digit and clock time of the last key typed, so a quick repeat of the same digit cycles its
     * characters instead of adding one.
     */
    public static int lastDigitKey;
    public static int lastDigitTime;

    /**
     * Position within the current digit's list of characters.
     */
    public static byte charIndex;

    /**
     * First name row shown; below, the name rows that fit, the names in use and the most names
     * allowed.
     */
    public static int listScroll;
    public static int maxVisible;
    public static int nameCount;
    public static int listSize;
    /**
     * Page shown in the confirmation dialog.
     */
    public static int dialogCursor;

    /**
     * Built once by initSinTable; the index is a whole number of degrees, 0 to 359.
     */
    public static short[] sinTable;

    /**
     * Created on first use by nextRandom.
     */
    public static Random random;
    /**
     * The fields from here to loadingDots serve all four events, each giving them its own meaning;
     * loadEventN allocates the arrays and releaseEventN drops them.
     */
    public static int rotation;
    public static int animationStep;
    public static int lastTick;
    public static int goalIndex;
    public static int altitude;
    public static int heightY;
    public static int lateralPos;
    public static int distanceMeters;
    public static int trackScale;
    public static int bestDistance;
    public static int heightOffset;
    public static int cameraDepth;
    public static int trackIndex;
    public static int cameraOffsetY;
    public static int curveOffset;
    public static int verticalOffset;
    public static int sledX;
    public static int sledY;
    public static int overlayState;
    public static int lastBeepTime;
    public static byte wrongKeys;
    public static byte nextButton;
    public static byte stopIndex;
    public static byte inputState;
    public static boolean inAir;
    public static boolean alert;
    public static boolean running;
    public static byte[] beatTypes;
    public static byte[] beatStatus;
    public static byte[] arrowLines;
    public static byte[] arrowOffsets;
    public static byte[] shadowOffsets;
    public static byte[] targetStates;
    public static byte[] targetDigits;
    public static short[] sprites;
    public static short[] angles;
    public static int[] markerPos;
    public static int[] beatX;
    public static int[] roadOffsets;
    public static boolean[] gatePassed;
    public static String hintText;
    public static String messageSub;
    public static String splitText;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVX;
    public static int[] particleVY;
    public static int[] particleStart;
    public static int lastDotsTime;
    public static byte loadingDots;

    /**
     * Snow flake positions in 8-bit fixed point and each flake's layer 0 to 3, which picks its
     * sprite and fall speed.
     */
    public static int[] snowX;
    public static int[] snowY;
    public static byte[] speedTable;

    /**
     * Screen of a running game: 6 while events are played, 8 overall standings, 9 overall top ten,
     * 10 podium, 3 once quitting.
     */
    public static byte screenState;

    /**
     * One entry per player in entry order; sortedRecords is the ordered copy the podium walks.
     */
    public static ScoreEntry[] records;
    public static ScoreEntry[] sortedRecords;

    /**
     * Players in this game and the one whose turn it is.
     */
    public static int playerCount;
    public static int playerIndex;

    /**
     * 1 plays all four events and keeps a continue record; 2 and 3 play one chosen event, 3 with a
     * single preset player and a retry prompt after each turn.
     */
    public static byte gameMode;

    /**
     * Event numbers 1 to 4 in play order; levelOrderIndex is the current one, -1 before the first.
     */
    public static byte[] levelOrder;
    public static byte levelOrderIndex;
    /**
     * Table shown by buildScoreTable: 0 overall points, 1 to 4 an event.
     */
    public static byte scoreCategory;
    /**
     * Podium caption being shown, null to build the next one; podiumPlace is the place 0 to 2 it
     * belongs to.
     */
    public static String podiumText;
    public static byte podiumPlace;

    /**
     * Turn state: 1 event intro, 9 instructions, 2 player intro, 3 countdown, 4 playing, 11 result
     * message, 6 event results, 7 event top ten, 8 standings, 10 retry prompt, and 101 to 103 the
     * podium slide.
     */
    public static byte gameState;
    /**
     * Step within the current event; each event numbers its own steps.
     */
    public static byte phase;

    /**
     * Set once play has started; until then paintScreen keeps showing the last countdown message.
     */
    public static boolean playStarted;
    /**
     * Text in the timer field, built by formatElapsedTime or by the event code.
     */
    public static String timeText;
    /**
     * Round 0 or 1 of event 3; -1 in the other events.
     */
    public static byte jumpRound;
    /**
     * clock2 when the current timed step began; baseTime is clock2 at the start of the run, moved
     * back for penalties.
     */
    public static int startTime;
    public static int baseTime;
    /**
     * Points the current player earns from the last run.
     */
    public static int bonus;
    public static int elapsed;
    public static int fallStartSpeed;
    public static int trackScroll;
    /**
     * Best top-ten slot reached in this event, or -1.
     */
    public static byte bestEventRank;
    /**
     * Target shown on the result message: a time in ms for timed events, points for event 3.
     */
    public static int recordToBeat;
    /**
     * Best overall top-ten slot reached by finishGame, or -1.
     */
    public static byte bestRank;
    /**
     * Event 3 body angle in degrees shifted left by 13, with its rate and the rate's drift below.
     */
    public static int bodyAngle;
    public static int angleSpeed;
    public static int angleDrift;
    /**
     * clock2 of the last button press in event 1.
     */
    public static int pressTime;
    /**
     * Result text placed under the player name on the result message.
     */
    public static String eventResultText;
    public static int trackPos;
    public static int jumperY;
    /**
     * Event 3 accumulator of milliseconds not yet simulated in 20 ms steps.
     */
    public static int timeBank;
    /**
     * Scroll of the header backdrop, kept between screens.
     */
    public static int backgroundScroll;
    /**
     * Step of the title animation, 1 to 8.
     */
    public static byte introPhase;
    /**
     * Draw falling snow behind the header.
     */
    public static boolean snowEnabled;
    /**
     * Makes updateFrame return false, leaving the game for the menus.
     */
    public static boolean quitRequested;
    /**
     * The game was continued from store "pwgcontinue"; advanceTurn clears it after the first turn.
     */
    public static boolean resumedSave;
    /**
     * Raw bytes of the continue record, null when there is none.
     */
    public static byte[] cachedRecord;

    /**
     * Label indices for the two soft keys, -1 for none.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Key flags from the last handleGameKey call.
     */
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean firePressed;
    /**
     * Set while the pause menu is up; loadGameResources sets it and updateFrame clears it.
     */
    public static boolean paused;
    /**
     * First line shown of the wrapped text on game screens.
     */
    public static int scrollLine;
    /**
     * Countdown step last announced by a sound, so each step plays once.
     */
    public static byte lastCountdown;

    /**
     * Returns record 1 of the named store, or null when the store is missing or reading fails; it
     * never creates the store and closes it in every case.
     */
    public static final byte[] readRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // false here makes a missing store throw instead of being created.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Keeps data as the store's only record: the first write adds record 1 and later writes
     * overwrite it. Returns false if any step throws, a null data array included.
     */
    public static final boolean writeRecord(String recordStoreName, byte[] data) {
        RecordStore rs = null;
        boolean success = true;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // Copies the bytes into a fresh array before storing them.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            data = bos.toByteArray();
            // Record 1 is the first id a new store hands out, so addRecord here and setRecord(1)
            // later refer to the same record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Removes the whole store; a missing store is ignored.
     */
    public static final void deleteRecord(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }

    public static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    /**
     * Opens the resource "/" + name from the application's jar and skips skipBytes, drawing a
     * loading tick first. skip may skip fewer bytes than asked, so it loops. On failure
     * resourceStream stays null, since closeStream already cleared it, and the caller's next read
     * throws.
     */
    public static final void openResource(String resourceName, long skipBytes) {
        try {
            loadingTick(4, (int) skipBytes);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString()));
            while (skipBytes > 0L) {
                skipBytes -= stream.skip(skipBytes);
            }
            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    /**
     * read can return fewer bytes than asked, so this loops until count bytes are in buffer from
     * offset.
     */
    public static final void readStreamBytes(int offset, int count, byte[] buffer) throws IOException {
        while (count > 0) {
            int bytesRead = resourceStream.read(buffer, offset, count);
            offset += bytesRead;
            count -= bytesRead;
        }
    }

    /**
     * Reads byteCount bytes from resource "b" + blockIndex starting at byte blockSize, reusing
     * buffer when it is big enough. For example loadBlockBytes(3, 11, 40, null) gives bytes 11 to
     * 50 of "b3". On a read error the partly filled buffer is returned.
     */
    public static final byte[] loadBlockBytes(int blockIndex, int blockSize, int byteCount, byte[] buffer) {
        if (buffer == null || buffer.length < byteCount) {
            buffer = new byte[byteCount];
        }
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), blockSize);
            readStreamBytes(0, byteCount, buffer);
            closeStream();
            return buffer;
        } catch (IOException ex) {
            return buffer;
        }
    }

    /**
     * Like loadBlockBytes, but intCount is a byte count read as big-endian ints, so
     * loadBlockInts(2, 77, 52, null) gives 13 ints from byte 77 of "b2".
     */
    public static final int[] loadBlockInts(int blockIndex, int blockSize, int intCount, int[] buffer) {
        if (buffer == null || buffer.length < intCount >> 2) {
            buffer = new int[intCount >> 2];
        }
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), blockSize);
            for (int i = 0; i < intCount >> 2; i++) {
                buffer[i] = resourceStream.readInt();
            }
            closeStream();
            return buffer;
        } catch (IOException ex) {
            return buffer;
        }
    }

    /**
     * Offset to subtract from x for a Graphics anchor: HCENTER (1) takes half the width, RIGHT (8)
     * all of it, anything else 0.
     */
    public static final int anchorX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * Same for y: VCENTER (2) takes half the height, BOTTOM (32) all of it.
     */
    public static final int anchorY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * Builds the 256-entry table of the reflected CRC-32 with polynomial 0xEDB88320, the checksum
     * PNG chunks carry.
     */
    public static final void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds the first length bytes of data into crc a byte at a time; the & 0xFF removes the sign
     * of negative bytes.
     */
    public static final void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
    }

    /**
     * Writes value big-endian into chunkBuffer at offset.
     */
    public static final void writeChunkInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        chunkBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Appends the first length bytes of data to pngBuffer at pngOutPos.
     */
    public static final void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngOutPos++] = data[i];
        }
    }

    /**
     * Appends value big-endian to pngBuffer.
     */
    public static final void appendInt(int value) {
        pngBuffer[pngOutPos++] = (byte) (value >>> 24);
        pngBuffer[pngOutPos++] = (byte) (value >>> 16);
        pngBuffer[pngOutPos++] = (byte) (value >>> 8);
        pngBuffer[pngOutPos++] = (byte) value;
    }

    /**
     * Writes one PNG chunk from chunkBuffer: length, type, data, then the CRC of type and data.
     */
    public static final void writeChunk(byte[] chunkType, int dataLength) {
        crc = -1;
        appendInt(dataLength);
        appendBytes(chunkType, 4);
        appendBytes(chunkBuffer, dataLength);
        updateCrc(chunkType, 4);
        updateCrc(chunkBuffer, dataLength);
        appendInt(crc ^ -1);
    }

    // Builds a complete PNG file in pngBuffer from the compact image data at srcPos,
    // storing the pixel data as uncompressed deflate blocks; returns the position after it.
    public static final int decodePng(int srcPos) throws Exception {
        pngOutPos = 0;
        // The fixed eight-byte PNG signature.
        byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(pngSignature, 8);
        // The packed record starts with width and height as unsigned big-endian shorts, then a
        // palette byte: 255 means RGBA pixels, any other value picks a palette.
        int width = readUnsignedShort(srcPos);
        srcPos += 2;
        int height = readUnsignedShort(srcPos);
        srcPos += 2;
        int paletteIndex = pngBuffer[srcPos++];
        if (paletteIndex < 0) {
            paletteIndex += 256;
        }
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        // Bit depth 8, colour type 6 (RGBA) or 3 (indexed), then compression, filter and interlace
        // all 0.
        chunkBuffer[8] = 8;
        if (paletteIndex == 255) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (paletteIndex != 255) {
            // Expands RGB565 to 8 bits per channel by repeating the top bits: a 5-bit red of 31
            // gives 248 + 7 = 255, one of 16 gives 128 + 4 = 132.
            int j = 1;
            while (j < paletteTable[paletteIndex].length) {
                short color = paletteTable[paletteIndex][j];
                int r5 = color >> 11 & 0x1F;
                chunkBuffer[j * 3] = (byte) ((r5 << 3) + (r5 >> 2));
                int g6 = color >> 5 & 0x3F;
                chunkBuffer[j * 3 + 1] = (byte) ((g6 << 2) + (g6 >> 4));
                int b5 = color & 0x1F;
                chunkBuffer[j * 3 + 2] = (byte) ((b5 << 3) + (b5 >> 2));
                j++;
            }
            writeChunk(plteType, paletteTable[paletteIndex].length * 3 + 3);
            // The one tRNS byte is chunkBuffer[0], which writeChunkInt left 0 since width fits in
            // 16 bits, so palette index 0 is fully transparent.
            writeChunk(trnsTag, 1);
        }
        // tileSize becomes the 5-byte header length (two shorts and the palette byte), since
        // srcPos started at tileOffset. copyTileRows and copyTileTransposed write pixels after it.
        tileSize = srcPos - tileOffset;
        // The zlib header goes out as its own IDAT chunk; PNG readers join all IDAT data into one
        // stream, so the stored blocks and checksum can follow in later chunks.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Each row starts with filter byte 0 (no filter), written where rowPos % bytesPerLine is 0
        // without taking a source byte. For width 3 and height 2 that is 8 positions: 0 p p p 0 p
        // p p.
        int bytesPerLine = width + 1;
        int totalBytes = bytesPerLine * height;
        int remaining = totalBytes;
        int rowPos = 0;
        // Adler-32 sums over every uncompressed byte, filter bytes included, kept reduced mod
        // 65521.
        int adler1 = 1;
        int adler2 = 0;
        do {
            // In RGBA mode each pixel position becomes four bytes, so 1015 positions give at most
            // 4060 bytes, which with the 5-byte block header fits chunkBuffer; indexed mode writes
            // one byte per position, up to 4087.
            int blockSize = remaining;
            if (paletteIndex == 255) {
                if (blockSize > 1015) {
                    blockSize = 1015;
                }
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (paletteIndex == 255) {
                int bufOffset = 0;
                for (int k = 0; k < blockSize; k++) {
                    int value = 0;
                    if (rowPos % bytesPerLine != 0) {
                        // Source pixels are stored b, g, r, a and written r, g, b, a; the alpha
                        // goes out through value below.
                        int b = pngBuffer[srcPos++];
                        int g = pngBuffer[srcPos++];
                        int r = pngBuffer[srcPos++];
                        int a = pngBuffer[srcPos++];
                        if (a < 0) a += 256;
                        if (r < 0) r += 256;
                        if (g < 0) g += 256;
                        if (b < 0) b += 256;
                        chunkBuffer[bufOffset + 5] = (byte) r;
                        adler1 += r;
                        adler2 += adler1;
                        adler1 %= 65521;
                        adler2 %= 65521;
                        bufOffset++;
                        chunkBuffer[bufOffset + 5] = (byte) g;
                        adler1 += g;
                        adler2 += adler1;
                        adler1 %= 65521;
                        adler2 %= 65521;
                        bufOffset++;
                        chunkBuffer[bufOffset + 5] = (byte) b;
                        adler1 += b;
                        adler2 += adler1;
                        adler1 %= 65521;
                        adler2 %= 65521;
                        bufOffset++;
                        value = a;
                    }
                    rowPos++;
                    chunkBuffer[bufOffset + 5] = (byte) value;
                    if (value < 0) value += 256;
                    adler1 += value;
                    adler2 += adler1;
                    adler1 %= 65521;
                    adler2 %= 65521;
                    bufOffset++;
                }
                // The stored block's length is the bytes actually written, not the positions
                // counted.
                blockSize = bufOffset;
            } else {
                for (int k = 0; k < blockSize; k++) {
                    int value = 0;
                    if (rowPos % bytesPerLine != 0) {
                        value = pngBuffer[srcPos++];
                    }
                    rowPos++;
                    chunkBuffer[k + 5] = (byte) value;
                    if (value < 0) value += 256;
                    adler1 += value;
                    adler2 += adler1;
                    adler1 %= 65521;
                    adler2 %= 65521;
                }
            }
            // First block header byte: BFINAL 1 on the last block, block type 00 (stored) either
            // way.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN little-endian then NLEN, its one's complement; (char) -1 is 65535, so LEN 4087
            // (0x0FF7) gives NLEN 0xF008.
            chunkBuffer[1] = (byte) (blockSize & 0xFF);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xFF);
            chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xFF);
            chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xFF);
            writeChunk(idatTag, 5 + blockSize);
        } while (remaining > 0);
        // The Adler-32 value, big-endian in its own IDAT chunk, ends the zlib stream before IEND.
        int adlerChecksum = (adler2 << 16) + adler1;
        writeChunkInt(0, adlerChecksum);
        writeChunk(idatTag, 4);
        writeChunk(chunkTypeIend, 0);
        pngLength = pngOutPos;
        // Returns where the packed pixels end, which decodeSprite uses to find the transform list.
        return srcPos;
    }

    /**
     * Reads an unsigned big-endian short from pngBuffer, so bytes 0x01 0x2C give 300.
     */
    public static final int readUnsignedShort(int offset) {
        int hi = pngBuffer[offset];
        int lo = pngBuffer[offset + 1];
        if (hi < 0) hi += 256;
        if (lo < 0) lo += 256;
        return (hi << 8) + lo;
    }

    /**
     * Reads resource "p" once: a count byte, then per palette a colour-count byte and that many
     * colours minus one as shorts into slots 1 onward. A failure leaves palettesLoaded false, so
     * the next call tries again.
     */
    public static final void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount = resourceStream.readByte();
            if (paletteCount < 0) {
                paletteCount += 256;
            }
            paletteTable = new short[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                int colorCount = resourceStream.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                paletteTable[i] = new short[colorCount];
                for (int j = 1; j < colorCount; j++) {
                    paletteTable[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception ex) {
        }
    }

    public static final Image createImage(byte[] imageData, int offset, int length) {
        return Image.createImage(imageData, offset, length);
    }

    /**
     * Writes the tileWidth × tileHeight pixel bytes from tileBuffer into pngBuffer after the
     * header, one byte per pixel. A horizontal flip writes each row backwards from its last byte,
     * and skip of 2 × width moves from one byte before a row to the end of the next; a vertical
     * flip starts on the last row and skip of -2 × width climbs a row. Both flips write the whole
     * image backwards, a half turn.
     */
    public static final void copyTileRows(boolean flipH, boolean flipV) {
        int direction = 1;
        int skip = 0;
        int dstOffset = tileOffset + tileSize;
        int srcOffset = tileSize;
        if (flipH) {
            direction = -1;
            dstOffset += tileWidth - 1;
            if (!flipV) {
                skip = tileWidth * 2;
            }
        }
        if (flipV) {
            dstOffset += tileWidth * (tileHeight - 1);
            if (!flipH) {
                skip = -tileWidth * 2;
            }
        }
        for (int row = 0; row < tileHeight; row++) {
            for (int col = 0; col < tileWidth; col++) {
                pngBuffer[dstOffset] = tileBuffer[srcOffset];
                dstOffset += direction;
                srcOffset++;
            }
            dstOffset += skip;
        }
    }

    // Swaps the stored width and height and writes the pixels transposed.
    public static final void copyTileTransposed(boolean flipH, boolean flipV) {
        pngBuffer[tileOffset] = tileBuffer[2];
        pngBuffer[tileOffset + 1] = tileBuffer[3];
        pngBuffer[tileOffset + 2] = tileBuffer[0];
        pngBuffer[tileOffset + 3] = tileBuffer[1];
        // The output is tileHeight wide, so stepping by tileHeight moves down one output row and
        // source row r fills output column r. With width 3 and height 2, row 0 lands at 0, 2 and
        // 4, then skip -5 brings 6 back to 1 for row 1.
        int direction = tileHeight;
        int skip = -tileWidth * tileHeight + 1;
        int dstOffset = tileOffset + tileSize;
        int srcOffset = tileSize;
        // The flip variants start from another corner and step the other way; both flips start at
        // the last byte and walk backwards.
        if (flipH && flipV) {
            direction = -tileHeight;
            skip = tileHeight * tileWidth - 1;
            dstOffset += tileWidth * tileHeight - 1;
        } else if (flipH) {
            skip = -tileHeight * tileWidth - 1;
            dstOffset += tileHeight - 1;
        } else if (flipV) {
            skip = tileHeight * tileWidth + 1;
            direction = -tileHeight;
            dstOffset += tileHeight * (tileWidth - 1);
        }
        for (int row = 0; row < tileHeight; row++) {
            for (int col = 0; col < tileWidth; col++) {
                pngBuffer[dstOffset] = tileBuffer[srcOffset];
                dstOffset += direction;
                srcOffset++;
            }
            dstOffset += skip;
        }
    }

    /**
     * Puts the untransformed header back, undoing any width and height swap left by an earlier
     * transpose, rewrites the pixels for mode and rebuilds the PNG. Modes 2, 4 and 5 flip, 1, 3, 6
     * and 7 transpose with or without flips, and any other value leaves the pixel area as it is.
     */
    public static final void applyTransform(int mode) throws Exception {
        for (int i = 0; i < tileSize; i++) {
            pngBuffer[i + tileOffset] = tileBuffer[i];
        }
        switch (mode) {
        case 1:
            copyTileTransposed(true, false);
            break;
        case 2:
            copyTileRows(true, true);
            break;
        case 3:
            copyTileTransposed(false, true);
            break;
        case 4:
            copyTileRows(true, false);
            break;
        case 5:
            copyTileRows(false, true);
            break;
        case 6:
            copyTileTransposed(false, false);
            break;
        case 7:
            copyTileTransposed(true, true);
            break;
        }
        decodePng(tileOffset);
    }

    /**
     * Records where the packed data starts, reads its width and height, and keeps a copy of length
     * bytes in tileBuffer.
     */
    public static final void setBuffer(int srcOffset, int length) {
        tileOffset = srcOffset;
        tileWidth = readUnsignedShort(srcOffset);
        tileHeight = readUnsignedShort(srcOffset + 2);
        for (int i = 0; i < length; i++) {
            tileBuffer[i] = pngBuffer[i + srcOffset];
        }
    }

    // A frame flag of 15 marks the end of a sprite's transformed frames.
    public static final int findFrameIndex(int spriteIndex, int frameIndex) {
        // Frame 0 is the sprite's base slot. Otherwise the flags are walked from there and the
        // slot after the matching flag is returned, or the slot flagged 15 if none matches. With
        // transforms {4, 2} from slot 10 (flags 4, 2, 15), frame 2 gives slot 12.
        int index = shortTable[67 + spriteIndex];
        if (frameIndex != 0) {
            while (true) {
                int flags = frameFlags[index];
                if (flags == 15) {
                    break;
                }
                index++;
                if (flags == frameIndex) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Size of the sprite's base frame; transposed frames have width and height swapped but are not
     * measured here.
     */
    public static final int getSpriteHeight(int spriteIndex) {
        int frameIdx = findFrameIndex(spriteIndex, 0);
        return frameImages[frameIdx].getHeight();
    }

    public static final int getSpriteWidth(int spriteIndex) {
        int frameIdx = findFrameIndex(spriteIndex, 0);
        return frameImages[frameIdx].getWidth();
    }

    /**
     * Loads every sprite of a group from resource "g" + group unless its first sprite already has
     * a base image. The group's sprites are numbered consecutively from shortTable[58 + group],
     * shortTable[49 + group] of them, stored back to back in the resource.
     */
    public static final void loadSprite(int group) {
        short imageCount = shortTable[49 + group];
        int baseFrameIdx = shortTable[58 + group];
        loadPalettes();
        int checkFrame = findFrameIndex(baseFrameIdx, 0);
        if (frameImages[checkFrame] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            int i = 0;
            while (i < imageCount) {
                loadingTick(2, baseFrameIdx);
                decodeSprite(baseFrameIdx);
                i++;
                baseFrameIdx++;
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the sprite's packed bytes, intTable[4 + sprite] of them, into the end of pngBuffer
     * with one byte to spare and builds its base image. The low four bits of the next byte count
     * the transform modes that follow, and each mode yields one more image in the next slot. Any
     * exception ends the sprite quietly.
     */
    public static final void decodeSprite(int spriteIndex) {
        try {
            int dataSize = intTable[4 + spriteIndex];
            int pngStart = 10497 - dataSize - 1;
            readStreamBytes(pngStart, dataSize, pngBuffer);
            setBuffer(pngStart, dataSize);
            int srcOffset = decodePng(pngStart);
            frameImages[shortTable[67 + spriteIndex]] = createImage(pngBuffer, 0, pngLength);
            int transformCount;
            if ((transformCount = pngBuffer[srcOffset++] & 0xF) > 0) {
                int[] transforms = new int[transformCount];
                for (int i = 0; i < transformCount; i++) {
                    transforms[i] = pngBuffer[srcOffset++];
                }
                for (int i = 0; i < transformCount; i++) {
                    applyTransform(transforms[i]);
                    frameImages[shortTable[67 + spriteIndex] + i + 1] = createImage(pngBuffer, 0, pngLength);
                    frameFlags[shortTable[67 + spriteIndex] + i] = transforms[i];
                }
                // 15 ends the walk that findFrameIndex makes.
                frameFlags[shortTable[67 + spriteIndex] + transformCount] = 15;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws frame 0 of a sprite inside a width × height window placed by anchor, clipped to that
     * window within the current clip; offsetX and offsetY shift the frame inside it. drawEvent3
     * uses it as a meter whose width (trackScale - 784) × 67 / 2976 grows from 0 to 67 pixels.
     */
    public static final void drawSpriteAt(Graphics g, int spriteIndex, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        int drawX = x - anchorX(anchor, width);
        int drawY = y - anchorY(anchor, height);
        // The 176 × 208 bounds are fixed here, independent of clipWidth and clipHeight.
        if (drawX >= 176 || drawY >= 208 || drawX + width < 0 || drawY + height < 0) {
            return;
        }
        intersectClip(g, drawX, drawY, width, height);
        drawFrame(g, spriteIndex, drawX - offsetX, drawY - offsetY, 0, 0);
        applyClip(g);
    }

    /**
     * Draws a sprite frame, where frameNumber is a transform mode (0 the base image); the anchor
     * is worked out from the base size, then the image is drawn by its top-left corner.
     */
    public static final void drawFrame(Graphics g, int spriteIndex, int x, int y, int anchor, int frameNumber) {
        int w = getSpriteWidth(spriteIndex);
        int h = getSpriteHeight(spriteIndex);
        int drawX = x - anchorX(anchor, w);
        int drawY = y - anchorY(anchor, h);
        int frameIdx = findFrameIndex(spriteIndex, frameNumber);
        g.drawImage(frameImages[frameIdx], drawX, drawY, 0);
    }

    /**
     * Stores the rectangle as the current clip and applies it; later applyClip calls bring it
     * back.
     */
    public static final void setClipArea(Graphics graphics, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip(graphics);
    }

    public static final void applyClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clips to the intersection of the given rectangle with the stored clip, leaving the stored
     * one unchanged.
     */
    public static final void intersectClip(Graphics graphics, int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;
        if (x < clipX) x = clipX;
        if (y < clipY) y = clipY;
        if (right > clipWidth + clipX)
            right = clipWidth + clipX;
        if (bottom > clipHeight + clipY)
            bottom = clipHeight + clipY;
        graphics.setClip(x, y, right - x, bottom - y);
    }

    /**
     * Fills a one-pixel-tall run from the smaller x up to, but not including, the larger.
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
     * Fills a triangle by scanlines. Vertices are sorted by y; rows y1 to y2 run between edge 1-2
     * and the long edge 1-3, rows y2 to y3 between edge 2-3 and the same long edge, whose
     * accumulator carries on. Slopes are x steps per row times 256, so x from 0 to 10 over 5 rows
     * is 512, two pixels a row. Row y3 itself is not filled.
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
        // Nothing to draw when the triangle lies wholly above the screen or starts below its 208
        // rows.
        if (y3 < 0 || y1 > 208) return;
        int span12 = y2 - y1;
        int span13 = y3 - y1;
        int span23 = y3 - y2;
        int step12 = 0;
        int step13 = 0;
        int step23 = 0;
        // edge slopes in 8-bit fixed point
        if (span12 != 0) step12 = (x2 - x1 << 8) / span12;
        if (span13 != 0) step13 = (x3 - x1 << 8) / span13;
        if (span23 != 0) step23 = (x3 - x2 << 8) / span23;
        int leftAcc = 0;
        int rightAcc = 0;
        for (int row = y1; row < y2; row++) {
            drawHorizontalLine(graphics, x1 + (leftAcc >> 8), row, x1 + (rightAcc >> 8));
            leftAcc += step12;
            rightAcc += step13;
        }
        int lowerAcc = 0;
        for (int row = y2; row < y3; row++) {
            drawHorizontalLine(graphics, x2 + (lowerAcc >> 8), row, x1 + (rightAcc >> 8));
            lowerAcc += step23;
            rightAcc += step13;
        }
    }

    /**
     * Outlines a triangle with three lines.
     */
    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Draws text in the current colour; with bit 1024 in fontFlags it first draws it in
     * outlineColor one pixel left, up, right and down, leaving an outline. The low seven bits pick
     * the font.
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
     * Pixel width of text in the font fontFlags picks.
     */
    public static final int measureString(int fontFlags, String text) {
        return getFont(fontFlags).stringWidth(text);
    }

    // low 7 bits of the flags select the font
    public static final Font getFont(int fontFlags) {
        // 0 small bold, 1 medium bold, 2 large bold, 16 small plain; any other index gives null.
        switch (fontFlags & 127) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    /**
     * Sets the font only when the target Graphics, frame or font index differ from the last call,
     * saving repeated setFont calls within a frame.
     */
    public static final void setFont(Graphics targetGraphics, int fontFlags) {
        int index = fontFlags & 127;
        if (graphics == targetGraphics &&
            cachedFontFrame == frameCount &&
            cachedFontIndex == index)
            return;
        graphics = targetGraphics;
        cachedFontFrame = frameCount;
        cachedFontIndex = index;
        targetGraphics.setFont(getFont(index));
    }

    /**
     * Height of the font fontFlags picks, or -1 for an unknown index.
     */
    public static final int getFontHeight(int fontFlags) {
        switch (fontFlags & 127) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Reads resource "i" in order: 22 sound type bytes, 460 shorts into shortTable and 202 ints
     * into intTable. Nearly everything else indexes these tables, so run calls this first.
     */
    public static final void loadTables() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[22];
            readStreamBytes(0, 22, soundTypes);
            shortTable = new short[460];
            for (int i = 0; i < 460; i++) shortTable[i] = resourceStream.readShort();
            intTable = new int[202];
            for (int i = 0; i < 202; i++) intTable[i] = resourceStream.readInt();
            closeStream();
        } catch (IOException e) {}
    }

    /**
     * Applies a volume to the Player of the music playing, if any.
     */
    public static final void updateMusicVolume(int volume) {
        if (currentMusic != -1)
            setPlayerVolume(volume, shortTable[227 + currentMusic]);
    }

    /**
     * Scales volume 0 to 64 to the 0 to 100 level of VolumeControl by × 100 >> 6, so 64 gives 100
     * and 32 gives 50, then clamps to that range.
     */
    public static final void setPlayerVolume(int volume, int index) {
        if (players == null || players[index] == null)
            return;
        int level;
        if ((level = (volume * 100) >> 6) > 100)
            level = 100;
        else if (level < 0)
            level = 0;
        try {
            volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
            volumeControl.setLevel(level);
        } catch (Exception e) {}
    }

    /**
     * Sets up empty slots for five Players and thirteen Sounds and marks no group loaded.
     */
    public static final void initAudio() {
        soundGroupLoaded = new boolean[3];
        players = new Player[5];
        currentMusic = -1;
        sounds = new Sound[13];
        currentSound = -1;
        for (int i = 0; i < 3; i++)
            soundGroupLoaded[i] = false;
        soundReady = true;
    }

    /**
     * Reads a sound group from resource "s": the group's sounds lie back to back from intTable[158
     * + first], each intTable[180 + i] bytes long. The group is marked loaded before reading, so a
     * failed read is not retried. A sound that throws is skipped and the loop goes on.
     */
    public static final void loadSoundGroup(int group) {
        if (!soundReady) initAudio();
        if (soundGroupLoaded[group] == true) return;
        soundGroupLoaded[group] = true;
        short first = shortTable[224 + group];
        short count = shortTable[221 + group];
        openResource("s", intTable[158 + first]);
        for (int i = first; i < first + count; i++) {
            loadingTick(3, i);
            byte type = soundTypes[i];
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
                    // Players are created from the bytes and prefetched here, so starting one
                    // later does not wait for loading.
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), mime);
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
                continue;
            }
        }
    }

    /**
     * Stops the group's sounds; the data stays loaded.
     */
    public static final void releaseSoundGroup(int group) {
        if (!soundReady) return;
        stopSoundGroup(group);
    }

    /**
     * Plays a sound only when saveData[0] is not 0, stopping every other sound first. loops of 1
     * plays once, 0 loops forever (count -1 for a Player), other counts are passed on; the second
     * parameter is not read.
     */
    public static final void playSound(int sound, int unused, int loops) {
        if (saveData[0] == 0) return;
        stopAllSounds();
        byte type = soundTypes[sound];
        short slot = shortTable[227 + sound];
        if (type == 1 || type == 4 || type == 3) {
            if (currentMusic != -1) stopSound(currentMusic);
            try {
                setPlayerVolume(saveData[1], slot);
                if (loops != 1) {
                    if (loops == 0) loops = -1;
                    players[slot].setLoopCount(loops);
                }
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
     * Stops a sound only when it is the one current for its kind, clearing that marker.
     */
    public static final void stopSound(int sound) {
        short slot = shortTable[227 + sound];
        byte type;
        if ((type = soundTypes[sound]) == 1 || type == 4 || type == 3) {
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
        if (soundGroupLoaded[group]) {
            short first = shortTable[224 + group];
            short count = shortTable[221 + group];
            for (int i = first; i < first + count; i++)
                stopSound(i);
        }
    }

    /**
     * Stops the sounds of all three groups.
     */
    public static final void stopAllSounds() {
        for (int i = 0; i < 3; i++)
            stopSoundGroup(i);
    }

    /**
     * Loads label block index: labels shortTable[44 + index] up to shortTable[45 + index], read as
     * UTF strings from resource "l" at intTable[index]. A block whose first label is already set
     * is skipped.
     */
    public static final void loadStrings(int index) {
        if (labels[shortTable[44 + index]] != null) return;
        try {
            openResource("l", intTable[index]);
            for (int i = shortTable[44 + index]; i < shortTable[44 + (index + 1)]; i++)
                labels[i] = resourceStream.readUTF();
            closeStream();
        } catch (Exception ex) {}
    }

    /**
     * Replaces the first "%" followed by number with value. It removes exactly two characters, so
     * number must be a single digit: ("Split %1", "2", 1) gives "Split 2". Text without the marker
     * is returned unchanged.
     */
    public static final String replacePlaceholder(String text, String value, int number) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1)
            return text;
        return new StringBuffer().append(text.substring(0, indexOf)).append(value).append(text.substring(indexOf + 2, text.length())).toString();
    }

    /**
     * Fills %1, %2 and so on from values in order.
     */
    public static final String replacePlaceholders(String text, String[] values) {
        for (int i = 0; i < values.length; i++)
            text = replacePlaceholder(text, values[i], i + 1);
        return text;
    }

    /**
     * Drops queued events and marks every key released.
     */
    public static final void clearKeyQueue() {
        keyQueueSize = 0;
        for (int i = 0; i < 110; i++)
            keysDown[i] = false;
    }

    // key codes are shifted by 50 so that codes from -50 to 59 index the key tables
    public final void keyPressed(int keyCode) {
        // Codes outside -50 to 59 are ignored.
        if (keyCode + 50 >= 110 || keyCode < -50)
            return;
        inputChanged = true;
        // A full queue (19 entries) is emptied, releases included, before this event is added, so
        // index 20 is never reached.
        if (keyQueueSize >= 19)
            clearKeyQueue();
        keyCode += 50;
        // keyQueuePressed records press (true) or release (false) alongside each queued key, so the
        // order of events within a frame is kept.
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    /**
     * Queues a release the same way keyPressed queues a press.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50)
            return;
        inputChanged = true;
        if (keyQueueSize >= 19)
            clearKeyQueue();
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Replays the queued events on the game thread in arrival order: a press marks the key held
     * and goes to the menu or game handler, a release only clears it. A key pressed and released
     * within one frame is still handled once.
     */
    public final void processKeys() {
        for (int i = 0; i < keyQueueSize; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keysDown[key] = true;
                if (inGame == false) handleMenuInput(key);
                else handleGameKey(key);
            } else if (keysDown[key]) keysDown[key] = false;
        }
        keyQueueSize = 0;
    }

    // values of 65536 and above pack a count (high 16 bits) and a table offset (low 16 bits)
    public static final boolean isKeyDown(int key) {
        // For example 131097 is count 2 and offset 25, so it tests the keys listed at
        // shortTable[25] and [26].
        if (key < 65536) return keysDown[key];
        for (int i = 0; i < key >> 16; i++)
            if (keysDown[shortTable[(key & 0xffff) + i]]) return true;
        return false;
    }

    /**
     * Tests key against code the same way: a plain code must equal key, a packed one lists
     * alternatives in shortTable.
     */
    public static final boolean matchesKey(int key, int code) {
        if (code < 65536) {
            return key == code;
        }
        for (int i = 0; i < code >> 16; i++)
            if (shortTable[(code & 0xffff) + i] == key) return true;
        return false;
    }

    /**
     * Shifted codes 98 to 107 are key codes 48 to 57, the Canvas KEY_NUM0 to KEY_NUM9, so this
     * returns 0 to 9 or -1.
     */
    public static final int keyToDigit(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9)
            return digit;
        return -1;
    }

    /**
     * Asks for a repaint and waits for it: repaintPending lets paint draw, and serviceRepaints
     * returns once pending repaints are done. paintDone turns true when paint finishes.
     */
    public final void flushDisplay() {
        paintDone = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only frames asked for by flushDisplay; the loading screen takes priority, then the
     * menu or game screen chosen by inGame.
     */
    public final void paint(Graphics graphics) {
        if (!repaintPending) return;
        repaintPending = false;
        currentGraphics = graphics;
        if (paintLoading) drawLoading();
        else if (inGame == false) paintMenu();
        else paintScreen();
        paintDone = true;
    }

    /**
     * Repaints the loading screen from the game thread in the middle of a load and yields until
     * paint has drawn it; it does nothing while an earlier paint is unfinished.
     */
    public static final void paintLoadingScreen() {
        if (!paintDone) return;
        drawReady = false;
        paintLoading = true;
        instance.flushDisplay();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        paintLoading = false;
        ready = true;
    }

    /**
     * Restarts both clocks and the frame-time window from the current time, before a game starts
     * and after one ends.
     */
    public static final void resetTiming() {
        frameCount = 0;
        realTime = 0;
        previousGameTime = 0;
        timingSamples = 0;
        timingStart = (int) System.currentTimeMillis();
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
     * realTime is the elapsed milliseconds since timingStart. clock is a smoothed copy of it that
     * advances by the average frame time.
     */
    public static final void updateTiming() {
        frameCount++;
        // Keeps last frame's clock so speed can be measured below.
        previousGameTime = clock;
        realTime = (int) System.currentTimeMillis() - timingStart;
        int drift;
        // resynchronise when the measured time jumps by more than a second
        if ((drift = realTime - previousGameTime) < -1000 || drift > 1000) {
            timingStart += drift;
            realTime = (int) System.currentTimeMillis() - timingStart;
            // the timestamps before the jump belong to the old start, so the average starts again
            timingSamples = 0;
        }
        // Shifts the window of the last four stamps and adds this one.
        for (int i = 0; i < 3; i++)
            frameTimes[i] = frameTimes[i + 1];
        frameTimes[3] = realTime;
        if (timingSamples < 4) timingSamples++;
        // The average is the time since the oldest kept stamp over the sample count: stamps 100,
        // 140, 180 and 220 give (220 - 100) / 4 = 30.
        averageFrameTime = (realTime - frameTimes[4 - timingSamples]) / timingSamples;
        clock += averageFrameTime;
        // This closes a quarter of the gap to real time each frame. For example, clock 200 and
        // realTime 220 give 205.
        clock += realTime - clock >> 2;
        // What clock moved this frame; every motion update multiplies by it.
        speed = clock - previousGameTime;
        if (inGame == true && exitRequested == false)
            clock2 += speed;
        // blinkState toggles each time clock passes lastBlinkTime by 300 ms.
        if (clock - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = clock;
        }
    }

    /**
     * Runs once: loads options, the first label block, sprite group 1 and sound group 1, then
     * resets the menu and game state.
     */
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

    /**
     * Thread body. It loads the tables, builds the first screen, then each pass updates timing,
     * handles keys, updates the menu or game, and paints when drawReady is set. gameThread is
     * checked after each step so stopGame ends it quickly.
     */
    public final void run() {
        initialized = false;
        scoreTableIndex = -1;
        paintDone = true;
        loadTables();
        initGame();
        gameStarted = false;
        inGame = false;
        paintLoading = false;
        drawReady = false;
        ready = true;
        updateScreen();
        clearKeyQueue();
        while (gameThread != null) {
            updateTiming();
            processKeys();
            if (gameThread == null) return;
            // When inGame is true the game is being played. updateFrame returning false leads
            // back to the menu.
            if (inGame == true) {
                if (updateFrame() == false) {
                    if (gameThread == null) return;
                    // Leaving the game frees its resources and rebuilds the menus with gameStarted
                    // cleared.
                    releaseGameResources();
                    resetTiming();
                    gameStarted = false;
                    inGame = false;
                    ready = true;
                    drawReady = false;
                    updateScreen();
                    clearKeyQueue();
                }
            } else if (updateScroll() == false) {
                if (gameThread == null) return;
                drawReady = false;
                ready = true;
                inGame = true;
                // The first entry loads the game; coming back from the pause menu only rewraps
                // pendingText, since the menus overwrote the wrapped-line arrays.
                if (!gameStarted) {
                    clearStrings();
                    resetTiming();
                    gameStarted = true;
                    loadGameResources();
                } else if (pendingText != null) {
                    wrapText(pendingFont, pendingText, pendingWidth, pendingHeight, false);
                }
                clearKeyQueue();
            }
            if (gameThread == null) return;
            // Waits until paint has run and a whole yield passes with no new key event.
            if (drawReady) {
                instance.flushDisplay();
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
     * Hiding the canvas during play opens the pause menu.
     */
    public final void hideNotify() {
        ready = true;
        if (inGame == true) returnToMenu();
    }

    /**
     * When shown again a full frame is drawn and stale keys are dropped.
     */
    public final void showNotify() {
        clearKeyQueue();
        ready = true;
        drawReady = true;
    }

    /**
     * Ends the game thread, stops sound and writes the options.
     */
    public static final void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void quitApp() {
        midlet.quit();
    }

    /**
     * The pause menu is built before inGame is cleared. hideNotify calls this from the host's
     * thread, and a game thread that saw inGame cleared first would still find the menus left and
     * go straight back into the game.
     */
    public static final void returnToMenu() {
        ready = true;
        updateScreen();
        inGame = false;
    }

    /**
     * Progress hook during loading; only after initGame has run does it advance the clock and
     * possibly repaint the loading screen. step and index are passed on but not used there.
     */
    public static final void loadingTick(int step, int index) {
        if (!initialized) return;
        updateTiming();
        advanceLoadingDots(step, index);
        ready = true;
    }

    /**
     * Reads the 17 option bytes from store "ropt"; a missing or wrong-sized record is replaced by
     * defaults with sound on and volume 0.
     */
    public static final void loadOptions() {
        saveData = readRecord("ropt");
        if (saveData == null || saveData.length != 17) {
            saveData = new byte[17];
            for (int i = 0; i < 17; i++) saveData[i] = 0;
            saveData[0] = 1;
            saveData[1] = 0;
        }
        // saveData[1] moves into savedVolume and is then zeroed, so saveOptions stores 0 there
        // unless it is set again.
        savedVolume = saveData[1];
        saveData[1] = 0;
    }

    /**
     * Writes saveData to "ropt".
     */
    public static final void saveOptions() {
        writeRecord("ropt", saveData);
    }

    /**
     * Full scale of the 0 to 64 volume, which setPlayerVolume turns into level 100.
     */
    public static final int DEFAULT_MUSIC_VOLUME = 64;

	/**
	 * Inserts a score into the level's top-ten table and returns its slot, or -1 when it does not
	 * place. scoreTable holds five columns of 10 (score, rank, dateStamp, seconds, playerId) and
	 * names holds two (date, name), so every shift must move all seven columns together.
	 */
	public static final int insertScore(int levelIndex, String date, int newScore, int dateStamp, int playerId, String name) {
		int pos, i, k;
		int savedPos;
		int sessSecs;

		// Loads the table when another level, or none, is in memory.
		if(scoreTableIndex != levelIndex || scoreTable == null) {
			loadScores(levelIndex);
		}

		savedPos = -1;
		// Takes the first row whose score the new score strictly beats, so a tie ends up below the
		// existing row.
		for(i = 0; i < 10; i++) {
			if(newScore > scoreTable[i]) {
				// playerId 0 always inserts a new row; the shift pushes row 9 off the bottom.
				if(playerId == 0) {
					// slide everything down by 1.
					for(pos = 8; pos >= i; pos--) {
						scoreTable[pos + 1 + 10 * 0] = scoreTable[pos + 10 * 0];
						scoreTable[pos + 1 + 10 * 1] = scoreTable[pos + 10 * 1];
						scoreTable[pos + 1 + 10 * 2] = scoreTable[pos + 10 * 2];
						scoreTable[pos + 1 + 10 * 3] = scoreTable[pos + 10 * 3];
						scoreTable[pos + 1 + 10 * 4] = scoreTable[pos + 10 * 4];

						names[pos + 1 + 10 * 0] = names[pos + 10 * 0];
						names[pos + 1 + 10 * 1] = names[pos + 10 * 1];
					}
				} else {
					// A non-zero playerId keeps one row per player: its old row is found, and if
					// it lies at or below i the rows between shift down over it; if it lies above
					// i the old, better row stays and nothing is stored.
					pos = -1;
					for(int j = 0; j < 10; j++) {
						if(scoreTable[j + 10 * 4] == playerId) {
							pos = j;
						}
					}

					if(pos == -1) {
						for(pos = 8; pos >= i; pos--) {
							scoreTable[pos + 1 + 10 * 0] = scoreTable[pos + 10 * 0];
							scoreTable[pos + 1 + 10 * 1] = scoreTable[pos + 10 * 1];
							scoreTable[pos + 1 + 10 * 2] = scoreTable[pos + 10 * 2];
							scoreTable[pos + 1 + 10 * 3] = scoreTable[pos + 10 * 3];
							scoreTable[pos + 1 + 10 * 4] = scoreTable[pos + 10 * 4];

							names[pos + 1 + 10 * 0] = names[pos + 10 * 0];
							names[pos + 1 + 10 * 1] = names[pos + 10 * 1];
						}
					} else {
						if(pos < i) {
							break;
						}

						for(pos = pos - 1; pos >= i; pos--) {
							scoreTable[pos + 1 + 10 * 0] = scoreTable[pos + 10 * 0];
							scoreTable[pos + 1 + 10 * 1] = scoreTable[pos + 10 * 1];
							scoreTable[pos + 1 + 10 * 2] = scoreTable[pos + 10 * 2];
							scoreTable[pos + 1 + 10 * 3] = scoreTable[pos + 10 * 3];
							scoreTable[pos + 1 + 10 * 4] = scoreTable[pos + 10 * 4];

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

						date = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/')
								.append(calendar.get(Calendar.MONTH) + 1).append('/')
								.append((pos < 10) ? ("0" + pos) : ("" + pos)).toString();
					}

					scoreTable[i] = newScore;
					// Rank set only for the moment; the loop below works out every rank again.
					scoreTable[i + 10] = i;
					scoreTable[i + 20] = dateStamp;
					sessSecs = (int)(System.currentTimeMillis() / 1000L);
					// Seconds since the epoch go in the fourth column.
					scoreTable[i + 30] = sessSecs;
					scoreTable[i + 40] = playerId;

					// recordResult passes the player's name as date, so it is that name that lands
					// in this first string column; only a null date gets the built
					// day/month/two-digit-year stamp.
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

		// A registered player's row equal in score to the row above takes that row's rank; every
		// other row ranks as its position plus one, so two 900s from playerId 0 rank 1 and 2.
		for(k = 0; k < 10; k++) {
			if(scoreTable[k] == pos && scoreTable[k + 40] != 0) {
				scoreTable[k + 10] = i;
			} else {
				scoreTable[k + 10] = k + 1;
				i = k + 1;
				pos = scoreTable[k];
			}
		}

		saveScores();

		return savedPos;
	}

	/**
	 * Makes scoreTable hold level levelIndex from store "420" + level: 50 ints, then 20 UTF
	 * strings. Returns true when the record exists, even if reading stops partway; with no record
	 * it stores the defaults through initScores and returns false.
	 */
	public static final boolean loadScores(int levelIndex) {
		byte[] bytes;
		int i;

		if(scoreTable == null) {
			scoreTable = new int[50];
			names = new String[2 * 10];
		}

		scoreTableIndex = levelIndex;

		if((bytes = readRecord("420" + scoreTableIndex)) != null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));

				for(i = 0; i < scoreTable.length; i++) {
					scoreTable[i] = stream.readInt();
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

	/**
	 * Writes the loaded table back as 50 ints and 20 strings; returns false when no table is
	 * loaded or writing fails.
	 */
	public static final boolean saveScores() {
		int i;
		ByteArrayOutputStream byteArrayOutputStream;

		// A negative scoreTableIndex means no table is loaded.
		if(scoreTableIndex < 0) {
			return false;
		}

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dataoutputstream = new DataOutputStream(byteArrayOutputStream);

			for(i = 0; i < scoreTable.length; i++) {
				dataoutputstream.writeInt(scoreTable[i]);
			}

			for(i = 0; i < names.length; i++) {
				dataoutputstream.writeUTF(names[i]);
			}
		} catch(Exception e) {
			return false;
		}

		return writeRecord("420" + scoreTableIndex, byteArrayOutputStream.toByteArray());
	}

	/**
	 * Overwrites the stored tables of levels 0 to 4 with their defaults.
	 */
	public static final void resetAllScores() {
		int savedIndex;
		int i;

		// initScores changes scoreTableIndex, so it is restored after levels 0 to 4 are reset. The
		// arrays then hold level 4's table, so they are cleared for the next reader to reload.
		savedIndex = scoreTableIndex;

		for(i = 0; i < 5; i++) {
			initScores(i);
		}

		scoreTableIndex = savedIndex;
		clearScores();
	}

	/**
	 * Fills every row of a level with its default score, step and name, no player and the current
	 * time, then stores it.
	 */
	public static final void initScores(int levelIndex) {
		int i;

		if(scoreTable == null)  {
			scoreTable = new int[50];
			names = new String[2 * 10];
		}

		scoreTableIndex = levelIndex;

		for(i = 0; i < 10; i++) {
			scoreTable[i + 10] = i + 1;
			scoreTable[i] = getDefaultScore(levelIndex, i);
			scoreTable[i + 20] = getScoreStep(levelIndex, i);
			names[i] = getDefaultName(levelIndex, i);
			scoreTable[i + 40] = 0;
			scoreTable[i + 30] = (int)(System.currentTimeMillis() / 1000L);
			names[i + 10] = "";
		}

		saveScores();
	}

	/**
	 * Also used after reading another level's table so that stale rows are never shown.
	 */
	public static final void clearScores() {
		// Null arrays make the next insertScore or serializeScores reload from storage.
		scoreTable = null;
		names = null;
	}

	/**
	 * Builds the menu text for a level's table, one line per row: \24 opens a left-aligned line
	 * with rank and name, and \25 splits off the score, which wrapText turns into a right-aligned
	 * value.
	 */
	public static final String serializeScores(int levelIndex) {
		StringBuffer stringbuffer;
		int row;

		if(scoreTableIndex != levelIndex || scoreTable == null) {
			loadScores(levelIndex);
		}

		stringbuffer = new StringBuffer();
		for(row = 0; row < 10; row++) {
			stringbuffer.append('\24');
			stringbuffer.append(scoreTable[row + 10]);
			stringbuffer.append(' ');
			stringbuffer.append(names[row]);
			stringbuffer.append('\25');
			stringbuffer.append(scoreTable[row]);
		}
		return stringbuffer.toString();
	}

	/* Wraps text into the global 'wrappedLines' array of strings. */
	public static final void wrapText(int fontIndex, String text, int width, int height, boolean paged) {
		// Splits text into lines no wider than width. \n ends a line, \24 starts a left-aligned
		// one (anchor 20), \26 a centred one (17), \25 on a left-aligned line splits it into label
		// and right-aligned value and elsewhere starts a right-aligned line (24), and \30 opens a
		// section. Lines wrap at the last space; a run with no space is cut. Lines start centred.
		int style = 17;
		boolean hasText = false;
		// lineStart is the index just before the current line's first character.
		int lineStart = -1;
		int i = 0;
		int lastSpace = -1;
		int sectionMark = -1;

		if(paged) {
			pendingFont = fontIndex;
			pendingText = text;
			pendingWidth = width;
			pendingHeight = height;
		}

		for(int k = 0; k < 100; k++) {
			wrappedLines[k] = null;
			lineValues[k] = null;
		}

		System.gc();

		lineWidth = width;
		// For example a text area of 117 pixels with a 13-pixel font holds 9 lines.
		linesPerPage = height / getFontHeight(fontIndex);

		if(linesPerPage < 1) {
			linesPerPage = 1;
		}

		lineCount = 0;

		boolean hasDelimiter = false;
		String pairLabel = null;
		int delimiterIndex = -1;

		for(int k = 0; k < 100; k++) {
			lineSections[k] = -1;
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

				// At the end of a paragraph, the lines written after a \30 marker get its section
				// number in lineSections.
				if(markerLine != -1 && markedLines != 0) {
					markedLines--;

					while(markedLines > 0) {
						lineSections[markerLine + (markedLines - 1)] = section;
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
				if(style == 20) {
					hasDelimiter = true;
					// The label is the line so far; the value starts after the \25, which is then
					// treated as a space.
					pairLabel = text.substring(lineStart + 1, i);
					delimiterIndex = i;
					ch = ' ';
				} else {
					flush = true;
					nextStyle = 24;
				}
			} else {
				hasText = true;
			}

			if(hasText == false && nextStyle != -1) {
				// a style marker before any text only switches the style
				style = nextStyle;
				flush = false;
				nextStyle = -1;
				lineStart++;
			} else if(!flush && measureString(fontIndex, text.substring(lineStart + 1, i)) >= width) {
				// The line up to but not including the current character no longer fits.
				flush = true;

				// A label/value line that grows too wide ends at its \25, and the value moves to
				// the next line as a right-aligned line.
				if(hasDelimiter) {
					hasDelimiter = false;
					nextPos = delimiterIndex;
					nextStyle = 24;
				} else {
					if(lastSpace != -1) {
						// wrap after last space.
						nextPos = lastSpace;
					} else {
						// No space on the line: it is cut one character early and that character
						// starts the next line, the truncate step below moving lineStart back to
						// keep it.
						nextPos = i - 1;
						truncate = true;
					}
				}
			}

			if(ch == ' ') {
				lastSpace = i;
			}

			// The last character ends the final line with the rest of the text.
			if(!flush && i == text.length() - 1) {
				flush = true;
				nextPos = text.length();
			}

			if(flush) {
				if(hasDelimiter) {
					wrappedLines[lineCount] = pairLabel;
					lineValues[lineCount] = text.substring(delimiterIndex + 1, nextPos);
					// -65535 tells drawLines this is a label/value line: label left-aligned, value
					// at the right edge.
					lineStyles[lineCount] = -65535;
					hasDelimiter = false;
				} else {
					wrappedLines[lineCount] = text.substring(lineStart + 1, nextPos);
					lineStyles[lineCount] = style;
				}

				// Scanning resumes after nextPos, so after a space wrap the space itself is
				// dropped.
				i = lineStart = nextPos;
				if(truncate) {
					lineStart--;
				}

				// \30 removes itself and opens a new section. The next line overwrites this index,
				// and later lines up to the next \n are tagged with the section in
				// lineSections.
				if((sectionMark = wrappedLines[lineCount].indexOf('\30')) != -1) {
					section++;
					wrappedLines[lineCount] = new StringBuffer().append(wrappedLines[lineCount].substring(0, sectionMark))
							.append(wrappedLines[lineCount].substring(sectionMark + 1)).toString();

					markerLine = lineCount;
					// ensure index "stays" in same place
					lineCount--;
				}

				lineCount++;
				lastSpace = -1;
				hasText = false;

				if(nextStyle != -1) {
					style = nextStyle;
				}

				markedLines++;
			}

			i++;
		}

		// Pages are counted up until they cover every line: 10 lines at 4 per page give 3.
		pageCount = 0;
		while(pageCount * linesPerPage < lineCount) {
			pageCount++;
		}

		// Negative when everything fits on one page; the scrolling code clamps against it.
		maxScroll = lineCount - linesPerPage;

		System.gc();
	}

	/* Draws the wrapped text lines. */
	public static final void drawLines(Graphics graphics, int fontIndex, int x, int y, int startLine) {
		// Draws up to linesPerPage wrapped lines from startLine down from y, one font height
		// apart. Style bit 1 centres within lineWidth and bit 8 right-aligns; a label/value line
		// also draws its value right-aligned at x + lineWidth. Indices outside 0 to 99 are
		// skipped.
		int pair = 0;

		int lineX = x;
		int lineY = y;
		int fontHeight;

		for(int j = startLine; j < startLine + linesPerPage && j < lineCount; j++) {
			if(j >= 0 && j < 100) {
				int style = lineStyles[j];
				pair = 0;
				lineX = x;

				if(style == -65535) {
					pair = 1;
					style = 20;
				}

				if((style & 1) != 0) {
					lineX = x + (lineWidth >> 1);
				}

				if((style & 8) != 0) {
					lineX = x + lineWidth;
				}

				fontHeight = getFontHeight(fontIndex);

				if(lineSections[j] != -1) {
					drawHorizontalLine(graphics, lineSections[j], lineY, fontHeight);
				}

				drawOutlinedString(graphics, fontIndex, wrappedLines[j], lineX, lineY, style);

				if(pair != 0) {
					drawOutlinedString(graphics, fontIndex, lineValues[j], lineX + lineWidth, lineY, 24);
				}

				lineY += getFontHeight(fontIndex);
			}
		}
	}

	/* Resets menu state and marks the loading state. */
	public static final void resetMenuState() {
		// Returns the menus to the title animation with nothing built yet.
		inIntro = true;
		titleMusicPlayed = false;
		menuBuilt = false;
		pendingScreen = -1;
		menuCursor = -1;
		cursorY = -1;
		dialogOpen = false;
	}

	/* Advances to next menu/gameplay step. */
	public static final void updateScreen() {
		// Builds the menu stack for the current situation: the title shows item 9's confirmation
		// with sound off; during a game it opens the pause menu; otherwise the main menu, with
		// pendingScreen on top.
		if(inIntro) {
			loadSprite(3);
			loadStrings(3);
			saveData[0] = 0;
			// Sound stays off until item 9 is answered; handleCommand(9) is what turns it on with
			// the saved volume.
			tryOpenDialog(9);
			return;
		}

		// Rows fit between y 55 and the area above the soft keys; with a 13-pixel font that is
		// (207 - 13 - 12 - 55) / 13 = 9. The same height recurs wherever text fills the main area.
		visibleRows = (207 - getFontHeight(0) - 12 - 55)
				/ getFontHeight(0);

		leaveMenus = false;
		clearMenuStack();

		// In a game the pause menu opens at the remembered menu or menu 2.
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
			// restoreState runs only for the first main menu, which also reads the continue
			// record.
			restoreState();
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
		if(inIntro) {
			if(!(titleMusicPlayed || dialogOpen)) {
				startIntro();
				titleMusicPlayed = true;
			}

			drawReady = true;
			return true;
		}

		if(leaveMenus) {
			return false;
		}

		// Keeps menuSelection within scrollOffset to scrollOffset+visibleRows-1.
		while(scrollOffset > menuSelection) {
			scrollOffset--;
		}

		while(scrollOffset + visibleRows <= menuSelection) {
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
		dialogItem = itemIndex;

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
				handlePlayCommand(item);
			}
		}
	}

	/* Dispatches menu/dialog commands. */
	public static final void handleCommand(int command) {
		if(command == 10) {
			leaveMenus = true;
		}
		if(command == 5) {
			quitApp();
		}
		if(command == 12) {
			popMenu();
		}
		if(command == 13) {
			activateItem(dialogItem, 1);
			dialogOpen = false;
		}
		if(command == 14) {
			dialogOpen = false;
		}
		if(command == 7) {
			resetAllScores();
		}
		if(command == 9) {
			saveData[1] = savedVolume;
			if(saveData[1] == 0) {
				// A savedVolume of 0 falls back to DEFAULT_MUSIC_VOLUME.
				saveData[1] = DEFAULT_MUSIC_VOLUME;
			}
			saveData[0] = 1;
			updateMusicVolume(saveData[1]);
		}
	}

	/* Handles keypad navigation and input. */
	public static final void handleMenuInput(int key) {
		// first index into 'mappings' for each digit key. Entry 10 equals the length of mappings
		// (51), so charStarts[k+1]-charStarts[k] is the character count for key k: key 0 has 2,
		// key 1 has 15, key 2 has 4 ('a', 'b', 'c', '2').
		byte charStarts[] = new byte[11];
		charStarts[0] = 0;
		charStarts[1] = 2;
		charStarts[2] = 17;
		charStarts[3] = 21;
		charStarts[4] = 25;
		charStarts[5] = 29;
		charStarts[6] = 33;
		charStarts[7] = 37;
		charStarts[8] = 42;
		charStarts[9] = 46;
		charStarts[10] = 51;

		char mappings[] = { ' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_',
				'+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j',
				'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7',
				't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'
		};

		if(dialogOpen) {
			if(matchesKey(key, 262148)) {
				activateItem(13, 1);
			}
			if(matchesKey(key, 43)) {
				activateItem(14, 1);
			}
			if(matchesKey(key, 131072)) {
				dialogCursor--;
				if(dialogCursor < 0) {
					dialogCursor = 0;
				}
			}
			if(matchesKey(key, 131074)) {
				dialogCursor++;
				if(dialogCursor >= (pageCount - 1)) {
					dialogCursor = pageCount - 1;
				}
			}

			return;
		}

		if(inIntro) {
			if(matchesKey(key, 327690)) {
				inIntro = false;
				updateScreen();
			}
			return;
		}

		switch(menuPhase) {
			case 3: // name entry.
				if(nameEditMode == 1) {
					if(matchesKey(key, 43)) {
						activateItem(12, 1);
						return;
					}

					// nameRow of -2 is the confirm row, -1 is the row that sets how many
					// names there are (1 to listSize), and 0 or more is a name. Moving wraps
					// through -2, -1, 0 up to nameCount-1.
					if(!matchesKey(key, 131072) && (nameRow == -1 || !matchesKey(key, 131089))) {
						if(!(matchesKey(key, 131074) || nameRow != -1 && matchesKey(key, 131087))) {
							if(nameRow != -1) {
								if(matchesKey(key, 262148))
								{
									if(nameRow == -2) {
										ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
										DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
										try {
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

									if(nameRow >= 0) {
										if(playerNames[nameRow].startsWith("playman")) {
											playerNames[nameRow] = "";
										}

										nameEditMode = 2;
										charIndex = 0;
									}
								}
							} else {
								if(matchesKey(key, 131089)) {
									if(--nameCount == 0) {
										nameCount = listSize;
									}
									blinkState = true;
								} else if(matchesKey(key, 131087) || matchesKey(key, 262148)) {
									if(++nameCount > listSize) {
										nameCount = 1;
									}
									blinkState = true;
								}
							}
						} else {
							if(++nameRow > nameCount - 1) {
								nameRow = -2;
							}

							int scroll;
							// Uses max(0, nameRow - maxVisible + 1) to keep the row on
							// screen. For example, row 6 with 5 visible rows scrolls by 2.
							if(nameRow - maxVisible + 1 < 0) {
								scroll = 0;
							} else {
								scroll = nameRow - maxVisible + 1;
							}
							listScroll = scroll;
							blinkState = true;
						}
					} else {
						if(--nameRow < -2) {
							nameRow = nameCount - 1;
						}

						int scroll;
						if(nameRow - maxVisible + 1 < 0) {
							scroll = 0;
						} else {
							scroll = nameRow - maxVisible + 1;
						}
						listScroll = scroll;
						blinkState = true;
					}

					return;
				}

				int digit = keyToDigit(key);
				if(digit != -1) {
					String name = playerNames[nameRow];
					if(lastDigitKey == digit && clock - lastDigitTime < 1000) {
						// same key pressed again quickly: cycle through its characters
						charIndex++;
						if(charIndex == charStarts[digit + 1] - charStarts[digit]) {
							charIndex = 0;
						}

						if(name.length() > 0) {
							name = name.substring(0, name.length() - 1);
						}

						name = (new StringBuffer()).append(name).append(mappings[charStarts[digit] + charIndex]).toString();
						playerNames[nameRow] = name;
					} else if(lastDigitKey != digit || clock - lastDigitTime >= 1000) {
						charIndex = 0;
						if(name.length() == 8) {
							name = name.substring(0, name.length() - 1);
						}

						name = (new StringBuffer()).append(name).append(mappings[charStarts[digit] + charIndex]).toString();
						playerNames[nameRow] = name;
					}
					lastDigitTime = clock;
					lastDigitKey = digit;
					return;
				}

				if(matchesKey(key, 262148)) {
					if(playerNames[nameRow].length() == 0) {
						playerNames[nameRow] = "playman" + (nameRow + 1);
					}
					nameEditMode = 1;
					blinkState = true;
					return;
				}

				if(matchesKey(key, 131091)) {
					if(playerNames[nameRow].length() > 0) {
						playerNames[nameRow] = playerNames[nameRow].substring(0, playerNames[nameRow].length() - 1);
						charIndex = 0;
						blinkState = true;
					}
					lastDigitTime = clock;
					lastDigitKey = -1;
				}

				return;
			case 1: // text scroll.
				if(matchesKey(key, 131074)) {
					listCursor++;
				}
				if(matchesKey(key, 131072)) {
					listCursor--;
				}

				if(listCursor > maxScroll) {
					listCursor = maxScroll;
				}

				if(listCursor < 0) {
					listCursor = 0;
				}

				break;
			case 2:
				handleMenuKey(key, menuIndices[menuDepth]);

				if(matchesKey(key, 131072) || matchesKey(key, 131074)) {
					blinkState = true;
					lastBlinkTime = clock;
				}

				return;

			case 0: // menu navigation.
				int j = 0;

				if(matchesKey(key, 131072)) {
					j = -1;
				}
				if(matchesKey(key, 131074)) {
					j = 1;
				}

				// move until an item with a zero flag is reached
				while(j != 0) {
					blinkState = true;
					lastBlinkTime = clock;
					menuSelection += j;

					if(menuSelection < 0) {
						menuSelection = menuItemCount - 1;
					}
					if(menuSelection >= menuItemCount) {
						menuSelection = 0;
					}

					if(shortTable[(menuOrder[menuSelection] *  4 + 2) + 348] == 0) {
						j = 0;
					}
				}

				int item = menuOrder[menuSelection];
				if(!matchesKey(key, 262148) && !matchesKey(key, 131087) && !matchesKey(key, 131089)) {
					break;
				}
				int action;
				action = 1;
				if(!matchesKey(key, 262148)) {
					if(matchesKey(key, 131087)) {
						action = 2;
					} else if(matchesKey(key, 131089)) {
						action = 3;
					}
				}
				activateItem(item, action);
				break;

			default:
				break;
		}

		if(matchesKey(key, 43)) {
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

    public static final void drawLoading() {
        fillGradient(currentGraphics, 0, 0, 176, 208, 16777215, 12108001, 16);
        currentGraphics.setColor(16777215);
        String text = labels[44];

        for (int i = 0; i < loadingDots; ++i) {
            text = text + '.';
        }

        drawOutlinedString(currentGraphics, 1024, text, 5, 207 - getFontHeight(0), 20);
    }

    public static final void drawSnow() {
        currentGraphics.setColor(15658734);

        for (int i = 0; i < 20; ++i) {
            snowX[i] -= speed * (1 + speedTable[i] << 2);
            snowY[i] += speed * speedTable[i] + (176 - (snowX[i] >> 8) >> 4);
            if (snowX[i] < -11264 || snowY[i] >= 53248) {
                snowX[i] = 45056;
                snowY[i] = nextRandom() % 208 << 8;
                speedTable[i] = (byte) (nextRandom() % 4);
            }

            drawFrame(currentGraphics, 64 + speedTable[i], (snowX[i] >> 8) + (sinTable[((clock >> 2) + (i << 4)) % 360] * 5 >> 15), snowY[i] >> 8, 20, 0);
        }

    }

    public static final ScoreEntry[] buildSortedRecords(int category) {
        // Works on copies so the sort and later edits in buildScoreTable leave records and its
        // order unchanged.
        ScoreEntry[] sorted = new ScoreEntry[playerCount];

        for (int i = 0; i < playerCount; ++i) {
            sorted[i] = new ScoreEntry();
            sorted[i].name = records[i].name;
            sorted[i].points = records[i].points;
            sorted[i].bonus = records[i].bonus;
            sorted[i].score = records[i].score;
            sorted[i].distance = records[i].distance;
            sorted[i].distanceText = records[i].distanceText;
        }

        for (int i = 0; i < playerCount; ++i) {
            for (int k = 0; k < playerCount - 1; ++k) {
                int first;
                int second;
                if (category != 0 && gameState != 8 && screenState != 8) {
                    first = sorted[k].score;
                    second = sorted[k + 1].score;
                } else {
                    first = sorted[k].points;
                    second = sorted[k + 1].points;
                }

                // Only a strict < swaps, so entries with equal values keep their record order;
                // playerCount passes always finish the bubble sort in descending order.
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
        if ((top = 104 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            top = getFontHeight(0) >> 1;
        }

        int width = measureString(0, text);
        int lineOffset = 0;
        if (subText != null) {
            lineOffset = getFontHeight(0) >> 1;
            int subWidth;
            if ((subWidth = measureString(0, subText)) > width) {
                width = subWidth;
            }
        }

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
        int boxX = 174 - boxWidth;
        currentGraphics.setColor(6844560);
        currentGraphics.fillRect(boxX, 3, boxWidth, 16);
        drawFrame(currentGraphics, 128, boxX + 1, 4, 20, 0);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(boxX + 16 + 2, 4, fieldWidth, 14);

        String padded;
        for (padded = timeText; padded.length() < text.length(); padded = "*" + padded) {
        }

        drawText(currentGraphics, padded, boxX + 16 + 2 + 4, 7, 20);
        if (progress >= 0) {
            if (progress > 256) {
                progress = 256;
            }

            currentGraphics.setColor(6844560);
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
            (out = new DataOutputStream(bytes)).writeByte(playerCount);
            out.writeByte(levelOrderIndex);
            out.writeByte(playerIndex);
            out.writeByte(jumpRound);

            for (int i = 0; i < playerCount; ++i) {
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
        cachedRecord = readRecord("pwgcontinue");
        if (cachedRecord == null) {
            return;
        }

        shortTable[350] = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(cachedRecord);
        DataInputStream data = new DataInputStream(input);

        try {
            // Bytes are read signed, matching writeByte; a levelOrderIndex of -1 survives the round
            // trip.
            playerCount = data.readByte();
            levelOrderIndex = data.readByte();
            playerIndex = data.readByte();
            jumpRound = data.readByte();
            records = new ScoreEntry[playerCount];

            for (int i = 0; i < playerCount; ++i) {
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
            shortTable[350] = 2;
            deleteRecord("pwgcontinue");
            cachedRecord = null;
            resumedSave = false;
        }

    }

    public static final int recordResult(int category) {
        int score = records[playerIndex].score;
        int bonus = records[playerIndex].bonus;
        int distance = records[playerIndex].distance;
        if (category == 3) {
            bonus += distance << 16;
        }

        return insertScore(category, records[playerIndex].name, score, bonus, 0, null);
    }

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
        int value = scoreTable[row];

        return category != 1 && category != 4 && category != 2 ? (category == 0 ? value + "" : replacePlaceholders(labels[68], new String[]{value + "", formatDistance(scoreTable[row + 20] >> 16)})) : formatTime(-value);
    }

    public static final void buildScoreTable() {
        ScoreEntry[] sorted = null;
        if (gameStarted && gameState == 6) {
            stopAllSounds();
            playSound(8, 128, 1);
        }

        if (gameState != 6 && gameState != 8) {
            if (screenState == 8) {
                scoreCategory = 0;
            }
        } else {
            scoreCategory = levelOrder[levelOrderIndex];
        }

        if (gameState == 6 || gameState == 8 || screenState == 8) {
            sorted = buildSortedRecords(scoreCategory);
        } else {
            loadScores(scoreCategory);
        }

        StringBuffer text;
        (text = new StringBuffer(200)).append(screenState == 8 ? labels[72] : (gameState == 8 ? labels[84] : (gameState == 6 ? labels[49 + scoreCategory] : labels[49 + scoreCategory])));
        text.append("\n\n");
        int rowCount = gameStarted && gameState != 7 && screenState != 9 ? playerCount : 10;
        int rowValue = 0;

        for (int row = 0; row < rowCount; ++row) {
            int rank;
            String rowName;
            String resultText;
            if (gameState != 6 && gameState != 8 && screenState != 8) {
                rowValue = scoreTable[row];
                rowName = names[row];
                rank = scoreTable[row + 10];
                resultText = formatResult(scoreCategory, row);
            } else {
                rowName = sorted[row].name;
                rank = row + 1;
                if (gameState != 8 && screenState != 8) {
                    if (scoreCategory == 1 || scoreCategory == 2 || scoreCategory == 4) {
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
                        text.append('\u0018');
                    }
                }
            }

            String format;
            String[] values;
            if (gameState == 6) {
                if (levelOrder[levelOrderIndex] == 3) {
                    sorted[row].distanceText = formatDistance(sorted[row].distance);
                }

                format = labels[70];
                values = new String[]{rank < 10 ? " " + rank : rank + "", rowName, sorted[row].distanceText, sorted[row].bonus + ""};
            } else {
                format = labels[69];
                values = new String[]{rank < 10 ? " " + rank : rank + "", rowName, resultText};
            }

            text.append(replacePlaceholders(format, values));
        }

        wrapText(0, text.toString(), 154, 207 - getFontHeight(0) - 12 - 55, true);
        scrollLine = 0;
    }

    public static final void drawScoreTable() {
        drawHeader();
        leftSoftKey = gameState == 7 || gameState == 6 || gameState == 8 || screenState == 8 || screenState == 9 ? 45 : -1;
        rightSoftKey = !gameStarted ? 25 : 40;
        currentGraphics.setColor(6781074);
        drawLines(currentGraphics, 0, 11, 55, scrollLine);
        if (lineCount > linesPerPage) {
            drawScrollArrows(scrollLine > 0, scrollLine < lineCount - linesPerPage);
        }

        if (!gameStarted) {
            drawFrame(currentGraphics, 41, 22, 24, 6, 0);
            drawFrame(currentGraphics, 41, 154, 24, 10, 4);
        }

    }

    public static final void handleScoreKey(int key) {
        if (matchesKey(key, 196637)) {
            if (gameState == 6) {
                if (bestEventRank != -1) {
                    scoreCategory = levelOrder[levelOrderIndex];
                    loadScores(scoreCategory);
                    drawReady = true;
                    gameState = 7;
                    scrollLine = 0;
                    buildScoreTable();
                } else if (gameMode == 2) {
                    nextLevel();
                } else {
                    gameState = 8;
                    buildScoreTable();
                    scrollLine = 0;
                    drawReady = true;
                }
            } else if (gameState == 7) {
                clearScores();
                scoreCategory = 0;
                if (levelOrderIndex == levelOrder.length - 1) {
                    nextLevel();
                } else {
                    gameState = 8;
                    buildScoreTable();
                    scrollLine = 0;
                    drawReady = true;
                }
            } else if (gameState == 8) {
                nextLevel();
            } else if (screenState == 10) {
                screenState = 8;
                buildScoreTable();
                scrollLine = 0;
            } else if (screenState == 8 || screenState == 9) {
                if (screenState != 8 || bestRank == -1) {
                    stopAllSounds();
                    System.gc();
                    screenState = 3;
                    quitRequested = true;
                    System.gc();
                    return;
                }

                screenState = 9;
                scoreCategory = 0;
                buildScoreTable();
                scrollLine = 0;
            }

            return;
        }

        if (!gameStarted) {
            if (matchesKey(key, 131095)) {
                if (--scoreCategory < 0) {
                    scoreCategory = 4;
                }

                scrollLine = 0;
                buildScoreTable();
                blinkState = true;
            }

            if (matchesKey(key, 131093)) {
                if (++scoreCategory > 4) {
                    scoreCategory = 0;
                }

                scrollLine = 0;
                buildScoreTable();
                blinkState = true;
            }
        }

        if (lineCount > linesPerPage) {
            if (matchesKey(key, 131097) && scrollLine > 0) {
                --scrollLine;
                drawReady = true;
            }

            if (matchesKey(key, 131099) && scrollLine < lineCount - linesPerPage) {
                ++scrollLine;
                drawReady = true;
            }
        }

    }

    public static final int getDefaultScore(int category, int i) {
        return category == 0 ? 940 - i * 37 :
                (category == 1 ? -(58000 + i * 1198) :
                (category == 3 ? 240 - i * 5 :
                (category == 4 ? -(52500 + i * 718) :
                -(47500 + i * 1573))));
    }

    public static final int getScoreStep(int category, int i) {
        // Category 3 returns its step in the upper 16 bits, the same packing as distance in
        // recordResult; shift binds looser than -, so i = 0 gives 11200 << 16. Category 0 has no
        // step and gets -1.
        return category == 1 ? (95000 + -(58000 + i * 1198)) / 148 :
                (category == 3 ? 11200 - i * 250 << 16 :
                (category == 4 ? (65000 + -(52500 + i * 718)) / 50 :
                (category == 2 ? (75000 + -(47500 + i * 1573)) / 110 : -1)));
    }

    public static final String getDefaultName(int category, int rank) {
        return "Ace";
    }

    public static final void drawPodium() {
        drawHeader();
        if (podiumText == null) {
            String[] values = new String[]{podiumPlace + 1 + "", sortedRecords[podiumPlace].name, sortedRecords[podiumPlace].points + ""};
            podiumText = replacePlaceholders(labels[39], values);
            wrapText(0, podiumText, 117, 207 - getFontHeight(0) - 12 - 55, true);
            scrollLine = 0;
            startTime = clock;
            gameState = 101;
        }

        int progress = clock - startTime;
        int boxX = 5;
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
                podiumText = null;
                if (--podiumPlace < 0) {
                    sortedRecords = null;
                    screenState = 8;
                    buildScoreTable();
                    return;
                }
            }

            boxX = 5 - progress * 181 / 1000;
        }

        drawBorderedRect(currentGraphics, boxX, 49, 166, 207 - getFontHeight(0) - 12 - 55 + 12, 16777215, 14966, 2);
        int textY = 55;
        if (lineCount < linesPerPage) {
            textY = 55 + (207 - getFontHeight(0) - 12 - 55 - lineCount * getFontHeight(0) >> 1);
        }

        drawLines(currentGraphics, 0, boxX + 58, textY, 0);
        if (gameState >= 102) {
            setClipArea(currentGraphics, 5, 49, 88, 207 - getFontHeight(0) - 12 - 55 + 10);
            int drop = clock - startTime;
            if (gameState == 103 || drop >= 1500) {
                drop = 1500;
            }

            int dropY = -6 + drop * (207 - getFontHeight(0) - 12 - 55 + 6) / 1500;
            drawFrame(currentGraphics, 153 - podiumPlace, boxX + 29, dropY, 17, 0);
            if (dropY > 49) {
                int stripeX = boxX + 29 - 12;
                currentGraphics.setColor(21144);
                currentGraphics.fillRect(stripeX, 49, 24, dropY - 49);
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(stripeX + 8, 49, 8, dropY - 49);
            }
            setClipArea(currentGraphics, 0, 0, 176, 208);
        }

    }

    public static final void nextLevel() {
        timeText = "00:00.00";
        bestEventRank = -1;
        ++levelOrderIndex;
        if (levelOrderIndex >= levelOrder.length) {
            finishGame();
        } else {
            byte i;
            // Results are cleared for a fresh level, but a continued game that stopped part way
            // through a level (playerIndex below playerCount) keeps them.
            if (!resumedSave) {
                for (i = 0; i < playerCount; ++i) {
                    records[i].bonus = 0;
                    records[i].score = 0;
                    records[i].distanceText = "";
                }
            } else if (playerIndex == playerCount) {
                for (i = 0; i < playerCount; ++i) {
                    records[i].bonus = 0;
                    records[i].score = 0;
                    records[i].distanceText = "";
                }
            }

            playerIndex = 0;
            showLevelIntro();
            startLevel();
            System.gc();
            clearKeyQueue();
            // Saved after the level is set up, so the record holds the new level position with
            // playerIndex 0.
            if (gameMode == 1) {
                writeRecord("pwgcontinue", serializeRecords());
            }
        }
    }

    public static final void startLevel() {
        switch (levelOrder[levelOrderIndex]) {
            case 1:
                loadEvent1();
                break;
            case 2:
                loadEvent2();
                break;
            case 3:
                loadEvent3();
                break;
            case 4:
                loadEvent4();
                break;
            default:
                break;
        }

        // The stage is reset unless this is a resumed game with a set jumpRound.
        showStage(!(resumedSave && jumpRound != -1));
    }

    public static final void releaseLevel() {
        if (levelOrder != null && levelOrderIndex < levelOrder.length) {
            byte levelType = levelOrder[levelOrderIndex];
            System.gc();
            switch (levelType) {
                case 1:
                    releaseEvent1();
                    break;
                case 2:
                    releaseEvent2();
                    break;
                case 3:
                    releaseEvent3();
                    break;
                case 4:
                    releaseEvent4();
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
        if (resumedSave) {
            // A save taken after an event's last turn goes on with the next event, which
            // nextLevel sets up itself.
            if (playerIndex >= playerCount) {
                nextLevel();
            } else {
                showLevelIntro();
                startLevel();
                System.gc();
                clearKeyQueue();
            }
        } else {
            deleteSavedRecords();
            levelOrderIndex = -1;
            nextLevel();
        }

    }

    public static final void finishGame() {
        System.gc();
        deleteRecord("pwgcontinue");
        shortTable[350] = 2;
        // A continued run ends here too, so the next game does not resume it.
        resumedSave = false;
        if (gameMode == 1) {
            byte rank;
            for (int i = 0; i < playerCount; ++i) {
                if ((rank = (byte) insertScore(0, records[i].name, records[i].points, 0, 0, null)) != -1 && (rank < bestRank || bestRank == -1)) {
                    bestRank = rank;
                }
            }

            gameState = 0;
            // With three or more players the podium sequence runs first, counting podiumPlace
            // down from 2 so third place is shown first.
            if (playerCount >= 3) {
                sortedRecords = buildSortedRecords(0);
                startTime = clock2;
                screenState = 10;
                loadSprite(8);
                loadSoundGroup(0);
                podiumText = null;
                podiumPlace = 2;
                playSound(0, 128, 1);
            } else {
                screenState = 8;
            }

            buildScoreTable();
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

	public static final void advanceTurn() {
		if (gameMode == 3) {
			gameState = 10;
			return;
		}
		byte game;
		if ((game = levelOrder[levelOrderIndex]) == 3) {
			// jump stages are played twice before the result is stored
			if (++jumpRound >= 2) {
				jumpRound = 0;
				byte result;
				if ((result = (byte) recordResult(3)) != -1) {
					if (result < bestEventRank || bestEventRank == -1) {
						bestEventRank = result;
					}
					if (result == 0) {
						recordToBeat = records[playerIndex].score;
					}
				}
				addBonus(playerIndex);
				playerIndex++;
				if (playerIndex < playerCount) {
					// In the jump branch jumpRound was just set to 0, so reset is false only on the
					// first turn after a continue.
					showStage(!(resumedSave && jumpRound != -1));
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
			if ((result = (byte) recordResult(game)) != -1) {
				if (result < bestEventRank || bestEventRank == -1) {
					bestEventRank = result;
				}
				if (result == 0) {
					// Non-jump stages store the target negated, while the jump stores it as is, so
					// showScoreMessage compares against -target here and +target for the jump.
					recordToBeat = -records[playerIndex].score;
				}
			}
			addBonus(playerIndex);
			playerIndex++;
			if (playerIndex < playerCount) {
				showStage(!(resumedSave && jumpRound != -1));
				showIntroMessage();
			} else {
				gameState = 6;
			}
		}
		if (gameState == 6) {
			releaseLevel();
			buildScoreTable();
			drawReady = true;
			clearKeyQueue();
		}
		if (gameMode == 1) {
			writeRecord("pwgcontinue", serializeRecords());
		}
		// Cleared last so only the first turn after resuming a saved run keeps its stage and jump
		// round.
		resumedSave = false;
	}

	public static final void showStage(boolean reset) {
		if (levelOrder[levelOrderIndex] != 3) {
			// jumpRound stays -1 for every non-jump game; showIntroMessage uses that to leave out
			// the round line, and picks labels[74] or labels[75] for jump rounds 0 and 1.
			jumpRound = -1;
		}
		switch (levelOrder[levelOrderIndex]) {
		case 1:
			startEvent1();
			return;
		case 2:
			startEvent2();
			break;
		case 3:
			startEvent3(reset);
			return;
		case 4:
			startEvent4();
			return;
		default:
			break;
		}
	}

	public static final void showScoreMessage() {
		if (gameMode == 1) {
			writeRecord("pwgcontinue", serializeRecords());
		}
		saveOptions();
		gameState = 11;
		scrollLine = 0;
		StringBuffer sb;
		(sb = new StringBuffer(records[playerIndex].name)).append("\n");
		sb.append(eventResultText);
		sb.append("\n");
		byte game;
		if ((game = levelOrder[levelOrderIndex]) == 3) {
			if (jumpRound == 1) {
				sb.append('\u0016');
				if (records[playerIndex].score > recordToBeat) {
					sb.append(labels[43]);
				} else {
					sb.append(labels[42]);
					sb.append(": ");
					sb.append(recordToBeat);
					sb.append(labels[66]);
				}
			}
		} else if (-records[playerIndex].score < recordToBeat) {
			sb.append(labels[43]);
		} else {
			sb.append(labels[42]);
			sb.append(": ");
			sb.append(formatTime(recordToBeat));
		}
		wrapText(0, sb.toString(), 154, 207 - getFontHeight(0) - 12 - 6, true);
	}

	public static final void showIntroMessage() {
		clearKeyQueue();
		StringBuffer sb;
		(sb = new StringBuffer(200)).append(records[playerIndex].name);
		if (jumpRound != -1) {
			sb.append("\n");
			sb.append(labels[74 + jumpRound]);
		}
		sb.append("\n");
		sb.append(labels[86]);
		sb.append("\n");
		scrollLine = 0;
		wrapText(0, sb.toString(), 154, 207 - getFontHeight(0) - 55, true);
		stopAllSounds();
		gameState = 2;
	}

	public static final void drawHeader() {
		// 1024 >> 8 is 4, so the header scrolls by 4 units per unit of speed; the intro uses
		// 2048 >> 8, twice that.
		backgroundScroll -= speed * 1024 >> 8;
		currentGraphics.setColor(3118564);
		currentGraphics.fillRect(0, 0, 176, 25);
		fillGradient(currentGraphics, 0, 25, 176, 183, 16777215, 12108001, 16);
		// backgroundScroll * 128 >> 16 moves this layer at 1/512 of backgroundScroll per 94 px
		// tile; the start always lands at or left of x = 0 for either sign of backgroundScroll, so
		// tiling to 176 leaves no gap.
		for (int x = (backgroundScroll * 128 >> 16) % 94 - 94; x < 176; x += 94) {
			drawFrame(currentGraphics, 36, x, 8, 20, 0);
		}
		for (int x = (backgroundScroll * 206 >> 16) % 66 - 33; x < 176; x += 66) {
			drawFrame(currentGraphics, 37, x, 25, 20, 0);
		}
		if (snowEnabled) {
			drawSnow();
		}
		// highlight bar behind the selected line
		if ((!gameStarted || !inGame && gameStarted) && !dialogOpen && !inIntro && (menuPhase == 0 || menuPhase == 3)) {
			if (menuPhase == 3 && nameEditMode == 2) {
				currentGraphics.setColor(11669796);
			} else {
				currentGraphics.setColor(6781074);
			}
			currentGraphics.fillRect(0, cursorY - 1, 176, cursorY + getFontHeight(0) - cursorY + 1);
		}
		if (!inGame && gameStarted) {
			currentGraphics.setColor(0);
			drawOutlinedString(currentGraphics, 0, labels[headerTextId], 88, 22, 17);
			return;
		}
		int sprite;
		if (!paused && !dialogOpen && menuIndices[menuDepth] == 15) {
			sprite = 56 + menuSelection + 1;
		} else if (gameState != 1 && gameState != 6 && gameState != 7) {
			if (menuIndices[menuDepth] == 7) {
				sprite = 56 + scoreCategory;
			} else {
				sprite = 56;
			}
		} else {
			sprite = 56 + levelOrder[levelOrderIndex];
		}
		drawFrame(currentGraphics, sprite, 88, 6, 17, 0);
	}

	public static final void restoreState() {
		screenState = 2;
		loadRecords();
		backgroundScroll = -7427351;
	}

	public static final void handlePlayCommand(int command) {
		if (command == 18) {
			playerCount = nameCount;
			// For gameMode 3 the array is created with no entries filled in.
			records = new ScoreEntry[nameCount];
			if (gameMode != 3) {
				for (int n = 0; n < nameCount; n++) {
					records[n] = new ScoreEntry();
					records[n].name = playerNames[n];
					records[n].points = 0;
					records[n].bonus = 0;
					records[n].score = 0;
					records[n].distanceText = "";
				}
			}
			screenState = 6;
			if (gameMode == 1) {
				levelOrder = new byte[]{1, 2, 3, 4};
			}
			deleteSavedRecords();
			leaveMenus = true;
			return;
		}
		if (command == 15) {
			levelOrder = new byte[]{1, 2, 3, 4};
			gameMode = 1;
			screenState = 5;
			pushMenu(14);
			return;
		}
		if (command == 16) {
			gameMode = 2;
			pushMenu(15);
			return;
		}
		if (command == 17) {
			gameMode = 3;
			playerCount = 1;
			records = new ScoreEntry[1];
			records[0] = new ScoreEntry();
			records[0].name = "playman1";
			records[0].bonus = 0;
			records[0].points = 0;
			records[0].score = 0;
			records[0].distanceText = "";
			records[0].distance = 0;
			pushMenu(15);
			return;
		}
		// commands 19 to 22 start a single game
		if (command >= 19 && command <= 22) {
			// Commands 19..22 map to games 1..4, e.g. 21 gives levelOrder {3}.
			levelOrder = new byte[]{(byte) (command - 19 + 1)};
			if (gameMode == 3) {
				screenState = 6;
				leaveMenus = true;
			} else {
				screenState = 5;
				pushMenu(14);
			}
			return;
		}
		if (command == 11) {
			leaveMenus = true;
			leaveGame();
			return;
		}
		if (command == 0) {
			levelOrder = new byte[]{1, 2, 3, 4};
			gameMode = 1;
			screenState = 6;
			resumedSave = true;
			leaveMenus = true;
		}
	}

	public static final void resetMenu(int menu) {
		if (menu == 7) {
			scoreCategory = 0;
			scoreTableIndex = -1;
			buildScoreTable();
		}
	}

	public static final void paintMenu(int menu) {
		if (menu == 7) {
			drawScoreTable();
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	public static final void handleMenuKey(int keyCode, int menu) {
		if (matchesKey(keyCode, 43)) {
			activateItem(12, 1);
			return;
		}
		if (menu == 7) {
			handleScoreKey(keyCode);
		}
	}

	public static final void startIntro() {
		loadSprite(3);
		snowX = new int[20];
		snowY = new int[20];
		speedTable = new byte[20];
		for (int n = 0; n < 20; n++) {
			snowX[n] = nextRandom() % 264 << 8;
			snowY[n] = nextRandom() % 208 << 8;
			speedTable[n] = (byte) (nextRandom() % 4);
		}
		introPhase = 1;
		backgroundScroll = -7427351;
		snowEnabled = true;
		startTime = clock;
		clearKeyQueue();
		playSound(5, 128, 1);
	}

	public static final void drawIntro() {
		int time = clock - startTime;
		int groundY = 174;
		if (introPhase == 6) {
			if (time > 3000) {
				introPhase = 7;
				startTime = clock;
				time = 0;
			} else {
				groundY = 174 - time * 166 / 3000;
			}
		}
		if (introPhase >= 7) {
			groundY = 8;
		}
		int endColor;
		int startColor;
		if (introPhase == 1) {
			endColor = 20134;
			startColor = 8004;
		} else if (introPhase == 2 && time < 2000) {
			endColor = blendColor(20134, 6142207, (time << 8) / 2000);
			startColor = blendColor(8004, 94922, (time << 8) / 2000);
		} else {
			endColor = 6142207;
			startColor = 94922;
		}
		fillGradient(currentGraphics, 0, 0, 176, groundY + 17, startColor, endColor, 16);
		if ((introPhase == 1 || introPhase == 3 || introPhase == 5) && time >= 2000) {
			introPhase++;
			startTime = clock;
			time = 0;
		}
		if (introPhase >= 2 && introPhase <= 4) {
			int x = 88;
			int y = 37;
			if (introPhase == 2) {
				if (time >= 2000) {
					introPhase = 3;
					startTime = clock;
					time = 0;
				} else {
					y = 208 - time * 171 / 2000;
				}
			}
			if (introPhase == 4) {
				if (time >= 2000) {
					introPhase = 5;
					startTime = clock;
					time = 0;
				} else {
					x = 88 - time * 208 / 2000;
				}
			}
			if (introPhase <= 4) {
				drawFrame(currentGraphics, 74, x, y, 17, 0);
			}
		}
		if (introPhase >= 4 && introPhase <= 6) {
			int x = 88;
			int y = 49;
			if (introPhase == 4) {
				x = 296 - time * 208 / 2000;
			}
			if (introPhase == 6) {
				if (time >= 3000) {
					introPhase = 7;
					startTime = clock;
					time = 0;
				} else {
					y = 49 - time * 166 / 3000;
				}
			}
			if (introPhase <= 6) {
				drawFrame(currentGraphics, 75, x, y, 17, 0);
			}
		}
		currentGraphics.setColor(16777215);
		currentGraphics.fillRect(0, groundY + 17, 176, 8);
		fillGradient(currentGraphics, 0, groundY + 17 + 8, 176, 208 - (groundY + 17 + 8), 16777215, 12108001, 16);
		if (introPhase >= 4) {
			backgroundScroll -= speed * 2048 >> 8;
		}
		for (int x = (backgroundScroll * 128 >> 16) % 94 - 94; x < 176; x += 94) {
			drawFrame(currentGraphics, 36, x, groundY, 20, 0);
		}
		for (int x = (backgroundScroll * 206 >> 16) % 66 - 33; x < 176; x += 66) {
			drawFrame(currentGraphics, 37, x, groundY + 17, 20, 0);
		}
		if (introPhase >= 7) {
			int y = 6;
			if (introPhase == 7) {
				if (time >= 1000) {
					introPhase = 8;
					startTime = clock;
				} else {
					y = -37 + time * 43 / 1000;
				}
			} else if (introPhase == 8 && time >= 3000) {
				// the intro ends with a simulated key press
				instance.keyPressed(shortTable[4] - 50);
			}
			drawFrame(currentGraphics, 56, 88, y, 17, 0);
		}
		drawSnow();
	}

	public static final void clearGameState() {
		loadingDots = 0;
		scrollLine = 0;
		initSinTable();
		initParticles();
		paused = false;
		snowEnabled = false;
		cachedRecord = null;
		scoreCategory = 0;
		// -1 means no game is chosen yet; levelOrder must not be indexed until levelOrderIndex is
		// advanced.
		levelOrderIndex = -1;
		playerCount = 1;
	}

	public static final void loadGameResources() {
		System.gc();
		loadSprite(6);
		loadStrings(2);
		loadSoundGroup(2);
		resumeGame();
		System.gc();
		quitRequested = false;
		paused = true;
		backPressed = false;
		selectPressed = false;
	}

	public static final void leaveGame() {
		loadRecords();
		quitRequested = true;
		paused = false;
	}

	public static final void releaseGameResources() {
		stopAllSounds();
		gameState = -1;
		releaseLevel();
		releaseSoundGroup(2);
		if (gameMode == 1 && playerCount >= 3) {
			releaseSoundGroup(0);
		}
		System.gc();
	}

	public static final void handleGameKey(int keyCode) {
		selectPressed = matchesKey(keyCode, 196637);
		backPressed = matchesKey(keyCode, 131104);
		firePressed = matchesKey(keyCode, 327690);
		if (backPressed && !selectPressed && gameState != 10) {
			paused = true;
			returnToMenu();
			return;
		}
		if (screenState != 9 && screenState != 10 && screenState != 8) {
			byte game = levelOrder[levelOrderIndex];
			if (screenState == 6) {
				// scrolling of long texts
				if (lineCount > linesPerPage && (gameState == 1 || gameState == 9 || gameState == 6 || gameState == 7 || gameState == 8 || screenState == 8 || screenState == 9)) {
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
						if (gameState == 1 && (gameMode == 3 || saveData[3 + game - 1] == 0)) {
							wrapText(0, labels[56 + game - 1], 154, 207 - getFontHeight(0) - 12 - 55, true);
							scrollLine = 0;
							gameState = 9;
							saveData[3 + game - 1] = 1;
						} else {
							showIntroMessage();
							if (!resumedSave) {
								playerIndex = 0;
							}
						}
					}
					return;
				}
				// Fire leaves the intro message for the countdown, timed on clock2 not clock.
				if (gameState == 2 && firePressed) {
					gameState = 3;
					playStarted = false;
					startTime = clock2;
					return;
				}
				if (gameState == 4 && !backPressed) {
					switch (game) {
					case 1:
						handleEvent1Key(keyCode);
						break;
					case 3:
						handleEvent3Key(keyCode);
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
				if (gameMode == 3 && (gameState == 4 || gameState == 11)) {
					if (matchesKey(keyCode, 44)) {
						showStage(!(resumedSave && jumpRound != -1));
						showIntroMessage();
					} else if (matchesKey(keyCode, 43)) {
						quitRequested = true;
						return;
					}
					return;
				}
				if (gameState == 10) {
					if (matchesKey(keyCode, 44)) {
						showStage(!(resumedSave && jumpRound != -1));
						showIntroMessage();
					} else if (matchesKey(keyCode, 43)) {
						quitRequested = true;
					}
					return;
				}
				if ((selectPressed || !backPressed) && (gameState == 6 || gameState == 8 || gameState == 7)) {
					handleScoreKey(keyCode);
					return;
				}
				if (backPressed) {
					paused = true;
					returnToMenu();
				}
			}
			return;
		}
		if (!selectPressed && backPressed) {
			paused = true;
			returnToMenu();
			return;
		}
		if (screenState == 10 && firePressed) {
			screenState = 8;
			gameState = 0;
			buildScoreTable();
			return;
		}
		handleScoreKey(keyCode);
	}

	public static final boolean updateFrame() {
		paused = false;
		if (ready) {
			drawReady = true;
		}
		if (quitRequested) {
			if (gameMode == 1) {
				loadRecords();
			}
			lastDotsTime = 0;
			return false;
		}
		if (exitRequested) {
			return true;
		}
		if (screenState != 8 && screenState != 10 && screenState != 9 && gameState != 7) {
			if (screenState == 6) {
				if (gameState == 4 && !playStarted && elapsed > 1000) {
					playStarted = true;
				}
				switch (levelOrder[levelOrderIndex]) {
				case 1:
					updateEvent1();
					break;
				case 2:
					updateEvent2();
					break;
				case 3:
					updateEvent3();
					break;
				case 4:
					updateEvent4();
					break;
				default:
					break;
				}
				if (screenState != 8 && screenState != 9 && gameState != 6 && gameState != 8) {
					drawReady = true;
				}
				return true;
			}
			return false;
		}
		drawReady = true;
		return true;
	}

	public static final void paintScreen() {
		leftSoftKey = -1;
		rightSoftKey = -1;
		if (screenState == 10) {
			drawPodium();
			drawSoftKeys(leftSoftKey, rightSoftKey);
			return;
		}
		if (screenState != 8 && screenState != 9) {
			byte game = levelOrder[levelOrderIndex];
			if (gameState != 1 && gameState != 9) {
				if (gameState >= 2 && gameState <= 5 || gameState == 10 || gameState == 11) {
					switch (game) {
					case 1:
						drawEvent1();
						break;
					case 2:
						drawEvent2();
						break;
					case 3:
						drawEvent3();
						break;
					case 4:
						drawEvent4();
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
								// Whole seconds since state 3 began choose labels[77 + countdown];
								// before play starts in state 4 it is held at 2.
								countdown = (clock2 - startTime) / 1000;
							}
							if (countdown != lastCountdown) {
								if (countdown < 2) {
									playSound(10, 128, 1);
								} else {
									playSound(11, 128, 1);
								}
								lastCountdown = (byte) countdown;
							}
							drawDialog(labels[77 + countdown], null, 16777215, 14966, 14966);
						}
					} else {
						drawBorderedRect(currentGraphics, 2, 3, 171, getFontHeight(0) * lineCount + 6, 16777215, 14966, 2);
						currentGraphics.setColor(14966);
						drawLines(currentGraphics, 0, 11, 6, 0);
						leftSoftKey = 45;
					}
					if (gameMode == 3) {
						leftSoftKey = 88;
					}
					if (gameMode == 3 && gameState == 10) {
						drawDialog(labels[85], null, 16777215, 14966, 14966);
						leftSoftKey = 21;
						rightSoftKey = 22;
					}
				} else if (gameState == 6) {
					drawScoreTable();
					leftSoftKey = 45;
					rightSoftKey = -1;
				} else if (gameState == 8 || gameState == 7) {
					drawScoreTable();
				}
			} else {
				drawHeader();
				currentGraphics.setColor(6781074);
				drawLines(currentGraphics, 0, 11, 55, scrollLine);
				drawScrollArrows(scrollLine > 0, scrollLine < maxScroll);
				leftSoftKey = 45;
				rightSoftKey = 40;
			}
			drawSoftKeys(leftSoftKey, rightSoftKey);
			return;
		}
		drawScoreTable();
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

    public static final void showLevelIntro() {
        gameState = 1;
        lastCountdown = -1;
        // levelOrder holds 1-based numbers, and level is the 0-based level.
        int level = levelOrder[levelOrderIndex] - 1;

        loadScores(1 + level);

        recordToBeat = scoreTable[0];

        String s;
        String t;
        if (level + 1 == 3) {
            s = new StringBuffer().append(scoreTable[0]).toString();
            // Level 3 shows a distance from the top 16 bits of scoreTable[20]. The others show a
            // time stored negated in scoreTable[0].
            t = new StringBuffer().append(formatDistance(scoreTable[20] >> 16)).toString();
        } else {
            s = new StringBuffer().append(scoreTable[20]).toString();
            t = new StringBuffer().append(formatTime(-scoreTable[0])).toString();
            recordToBeat = -recordToBeat;
        }

        String[] args = { labels[50 + level], labels[60 + level], names[0], s, t };
        String composed = replacePlaceholders(labels[71], args);
        wrapText(0, composed, 154, 207 - getFontHeight(0) - 12 - 55, true);

        scrollLine = 0;
        clearKeyQueue();
        startTime = clock2;
        drawReady = true;
        playSound(7, 128, 1);
    }

    public static final void setResult(int originIdx, int skipCount, int distance, String distanceText) {
        records[playerIndex].score = originIdx;
        records[playerIndex].bonus = skipCount;
        records[playerIndex].distanceText = distanceText;
        records[playerIndex].distance = distance;
    }

    public static final void addBonus(int index) {
        // Advances the record by its step, which startEvent3 clears and updateEvent1 sets to the
        // bonus.
        records[index].points += records[index].bonus;
    }

    /**
     * Fills the {@code (0, y, 176, height)} region with white while
     * {@link #blinkState} is set.
     */
    public static final void fillBackground(Graphics g, int unused, int y, int height) {
        if (blinkState) {
            // Save current colour, set white, fill the band, restore.
            int currentColour = g.getColor();
            g.setColor(16777215);
            g.fillRect(0, y, 176, height);
            g.setColor(currentColour);
        }
    }

    /**
     * Allocates the beat-track tables and loads the runner geometry from block 3.
     */
    public static final void loadEvent1() {
        loadSprite(0);
        baseTime = clock2;

        targetStates = new byte[5];
        targetDigits = new byte[5];
        roadOffsets = new int[5];
        angles = new short[5];
        beatTypes = new byte[48];
        beatStatus = new byte[48];
        markerPos = new int[18];
        sprites = new short[18];

        arrowLines = loadBlockBytes(3, 11, 40, null);
        arrowOffsets = loadBlockBytes(3, 6, 5, null);
        shadowOffsets = loadBlockBytes(3, 51, 10, null);
    }

    /**
     * Releases the tables allocated by {@link #loadEvent1()}.
     */
    public static final void releaseEvent1() {
        markerPos = null;
        sprites = null;
        targetStates = null;
        targetDigits = null;
        roadOffsets = null;
        beatTypes = null;
        beatStatus = null;
        arrowLines = null;
        arrowOffsets = null;
        shadowOffsets = null;
        angles = null;
    }

    /**
     * Resets the per-run beat-track state, places the background sprites
     * and randomizes the button row.
     */
    public static final void startEvent1() {
        rotation = -17;
        pressTime = 0;
        fallStartSpeed = 0;
        phase = 1;
        trackScroll = 0;
        timeText = "00:00.00";

        // Background sprites: 11 of type 125, 5 of type 126, 2 of type 127.
        for (int i = 0; i < 18; i++) {
            int n;
            if (i < 11) {
                sprites[i] = 125;
                n = i;
            } else if (i < 16) {
                sprites[i] = 126;
                n = i - 11;
            } else {
                sprites[i] = 127;
                n = i - 5 - 11;
            }
            int w = getSpriteWidth(sprites[i]);
            markerPos[i] = -(w >> 1) + n * (w << 1) << 8;
        }

        // 48 buttons of random type (left/right), all open.
        for (int i = 0; i < 48; i++) {
            beatTypes[i] = (byte) (nextRandom() % 2);
            beatStatus[i] = 0;
        }

        nextButton = 0;
        stopIndex = 0;
        inputState = 0;

        inAir = false;
        alert = false;
    }

    /**
     * Per-tick beat-track update: phase timing, scrolling, key-stop
     * entry, finish detection and background sprite movement.
     */
    public static final void updateEvent1() {
        // Start running 2s after the intro.
        if (gameState == 3 && clock2 - startTime > 2000) {
            gameState = 4;
            baseTime = clock2;
            phase = 2;
        }
        if (gameState != 4) {
            return;
        }

        if (phase < 6) {
            formatElapsedTime();
        }

        int tick = clock2 - lastTick;

        // Key panel sliding in.
        if (phase == 3) {
            if (tick >= 1000) {
                tick = 1000;
                rotation = 60;
                phase = 4;
                animationStep = 0;
            }
            rotation = -17 + tick * 77 / 1000;
        }

        // Key panel sliding out.
        if (phase == 5) {
            if (tick >= 1000) {
                tick = 1000;
                rotation = -17;
                phase = 2;
            }
            rotation = 60 - tick * 77 / 1000;
        }

        // Slowing down after the finish line, then showing the result.
        if (phase == 6) {
            if (tick >= 2000) {
                fallStartSpeed = 0;
                phase = 7;

                int rem;
                if ((rem = 95000 - elapsed) <= 0) {
                    bonus = 0;
                } else {
                    bonus = rem / 148;
                }

                eventResultText = timeText;
                // The time is stored negated, matching the -scoreTable[0] read in showLevelIntro.
                // Under a minute, "MM:" is dropped, so "00:45.12" becomes "45.12".
                setResult(-elapsed, bonus, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);

                showScoreMessage();
            } else {
                fallStartSpeed = goalIndex - tick * goalIndex / 2000;
            }
        }

        if (phase <= 3 || phase == 5 || phase == 6) {
            // A button that scrolled past unhit slows the runner down.
            if (phase > 1 && phase < 6
                    && nextButton < 48
                    && 44 + (trackScroll + nextButton * 126 * 256 >> 8) < 11) {
                if (beatStatus[nextButton] == 0) {
                    fallStartSpeed -= 1024;
                    if (fallStartSpeed < 2048) {
                        fallStartSpeed = 2048;
                    }
                }
                nextButton++;
            }

            trackScroll -= speed * fallStartSpeed >> 7;

            // Arms the next stop halfway between stops. From stopIndex 0 it trips at -768 px and
            // raises stopIndex to 1, and the stop at -1536 px then catches it. handleEvent1Key
            // clears alert after the panel so the next half-way point can arm again.
            if (!alert && trackScroll >> 8 < -(stopIndex * 1536 + 768)) {
                alert = true;
                stopIndex++;
            }

            // Reached a key stop: enter the key panel phase.
            if (phase != 3
                    && alert
                    && stopIndex <= 3
                    && trackScroll >> 8 <= -stopIndex * 1536) {
                phase = 3;
                trackScroll = -stopIndex * 1536 << 8;
                fallStartSpeed = 0;
                wrongKeys = 0;
                for (int i = 0; i < 5; i++) {
                    targetStates[i] = 0;
                    targetDigits[i] = (byte) (nextRandom() % 9);
                }
                lastTick = clock2;
            }

            // Finish line reached.
            if (phase < 6 && trackScroll >> 8 <= -6144) {
                playSound(6, 128, 1);
                phase = 6;
                lastTick = clock2;
                goalIndex = fallStartSpeed;
            }

            // Parallax background sprites; wrap to the right edge when off screen.
            for (int i = 0; i < 18; i++) {
                markerPos[i] -= speed * fallStartSpeed * ((sprites[i] - 125) * 59 + 128) >> 16;
                if (markerPos[i] >> 8 < -getSpriteWidth(sprites[i])) {
                    markerPos[i] = 176 + nextRandom() % (getSpriteWidth(sprites[i]) >> 1) << 8;
                }
            }
        }
    }

    /**
     * Renders one frame of the beat track.
     */
    public static final void drawEvent1() {
        int gateVisible = 0;
        int gateTopY = -1;
        int gateMidY = -1;
        int gateTipY = -1;
        int gateBottomY = -1;
        int gateX = -1;

        // Runner frames of the hit and miss animations.
        byte[] successFrames = {1, 2, 3, 4, 3, 0};
        byte[] missFrames = {4};

        fillGradient(currentGraphics, 0, 0, 176, 60, 94922, 6142207, 16);
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 60, 176, 148);

        // Scrolling backdrop.
        for (int x = (trackScroll * 32 >> 16) % 94 - 94; x < 176; x += 94) {
            drawFrame(currentGraphics, 36, x, 60, 36, 0);
        }

        for (int i = 0; i < 18; i++) {
            drawFrame(currentGraphics, sprites[i], markerPos[i] >> 8, 60, 20, 0);
        }

        // Ground tiles; tiles around the key stops are left out.
        int scroll;
        // This equals trackScroll >> 8. Ground tiles are 96 px wide, so stop s (at 1536 * s px)
        // falls on tile 16 * s. Tiles 16s-1 to 16s+2 are skipped there.
        int tile = -(scroll = trackScroll * 256 >> 16) / 96;
        int x = scroll % 96 - 96;
        while (x < 176) {
            int drawTile = 1;
            for (int stop = 1; stop <= 3; stop++) {
                if (tile >= 16 * stop - 1 && tile <= 16 * stop + 2) {
                    drawTile = 0;
                }
            }
            if (drawTile != 0) {
                int flash = 0;
                if (clock2 % 1000 < 500) {
                    flash = 1;
                }
                drawFrame(currentGraphics, 39 + flash, x, 104, 36, 0);
                drawFrame(currentGraphics, 39 + (1 - flash), x + 96, 104, 40, 0);
                drawFrame(currentGraphics, 38, x, 104, 20, 0);
            }
            x += 96;
            tile++;
        }

        currentGraphics.setColor(12964591);
        currentGraphics.fillRect(0, 140, 176, 1);
        currentGraphics.fillRect(0, 144, 176, 1);
        currentGraphics.setColor(10860247);
        currentGraphics.fillRect(0, 141, 176, 1);
        currentGraphics.fillRect(0, 145, 176, 1);

        // Button tops and their perspective lines.
        int firstBeat;
        for (int i = firstBeat = (-trackScroll >> 8) / 126; i < 48
                && (x = 44 + (trackScroll + i * 126 * 256 >> 8)) <= 176; i++) {
            drawFrame(currentGraphics, 31 + beatTypes[i], x, 135, 33, 0);
            currentGraphics.setColor(10860247);
            currentGraphics.drawLine(x, 135, x + (x - 88 >> 2), 163);
        }

        // Start and finish flag poles.
        int startX = 44 + (trackScroll >> 8);
        int finishX = 6144 + (trackScroll >> 8);
        if (startX >= 0 && startX < 176 || finishX >= 0 && finishX < 176) {
            gateVisible = 1;
            if (startX >= 0 && startX < 176) {
                x = startX;
            }
            if (finishX >= 0 && finishX < 176) {
                x = finishX;
            }
            gateX = x;
            gateTopY = 63;
            gateMidY = 81;
            gateTipY = 54;
            gateBottomY = 90;
            currentGraphics.setColor(4540760);
            currentGraphics.fillRect(x - 1, 63, 2, 61);
        }

        if (stopIndex > 0 && stopIndex <= 3) {
            int markX = 88 + (trackScroll + stopIndex * 1536 * 256 >> 8);
            drawFrame(currentGraphics, 28, markX, 104, 33, 0);
        }

        // Key panel.
        if (phase >= 3 && phase <= 5) {
            int keyX = 29;
            int keyY = rotation;
            drawBorderedRect(currentGraphics, 29, keyY - 17, 118, 34, 16777215, 8684676, 1);
            keyX += 8;
            for (int k = 0; k < 5; k++) {
                drawFrame(currentGraphics, 18, keyX, keyY, 6, 0);
                if (phase == 4 && targetStates[k] == 0) {
                    drawFrame(currentGraphics, 8 + targetDigits[k], keyX + 8, keyY, 3, 0);
                } else if (targetStates[k] == 2) {
                    drawFrame(currentGraphics, 17, keyX + 8 + (sinTable[(angles[k] + 90) % 360] * 12 >> 14),
                            keyY + (sinTable[angles[k]] * 12 >> 14), 3, 0);
                }
                int frame = 20;
                int since = clock2 - roadOffsets[k];
                if (targetStates[k] == 1) {
                    if (since >= 1000) {
                        since = 1000;
                        frame += 2;
                    } else {
                        frame = 20 + since * 3 / 1000;
                    }
                    drawFrame(currentGraphics, 19, keyX + 8, keyY, 3, 0);
                }
                drawFrame(currentGraphics, frame, keyX, keyY + 17, 36, 0);
                // Sparks around a correctly pressed key.
                if (targetStates[k] == 1 && since < 500) {
                    keyX += 8;
                    int innerRadius = 8 + since * 26 / 500;
                    int outerRadius = 8 + since * 43 / 500;
                    for (int angle = 0; angle < 360; angle += 72) {
                        int spark;
                        if (since > 166 && since < 333) {
                            spark = 26;
                        } else {
                            spark = 25;
                        }
                        drawFrame(currentGraphics, spark, keyX + (sinTable[(angle + 90) % 360] * innerRadius >> 14),
                                keyY + (sinTable[angle] * innerRadius >> 14), 3, 0);
                        drawFrame(currentGraphics, 27, keyX + (sinTable[(angle + 90) % 360] * outerRadius >> 14),
                                keyY + (sinTable[angle] * outerRadius >> 14), 3, 0);
                    }
                    keyX -= 8;
                }
                keyX += 21;
            }
        }

        // Runner.
        if (phase != 3 && phase != 4) {
            byte frame = 0;
            if (gameState == 3 && clock2 - startTime >= 2000) {
                frame = 1;
            }
            int offset = 0;
            int since = clock2 - pressTime;
            if (inputState == 1) {
                if (since >= 1000) {
                    inputState = 0;
                } else {
                    frame = successFrames[since * 6 / 1000];
                    offset = sinTable[since * 180 / 1000] * 11 >> 14;
                }
            } else if (inputState == 2) {
                if (since >= 1000) {
                    inputState = 0;
                } else {
                    frame = missFrames[since / 1000];
                }
            }
            offset += 11;
            drawFrame(currentGraphics, 6, offset + shadowOffsets[(frame << 1) + 1], 142, 40, 0);
            drawFrame(currentGraphics, 6, offset + shadowOffsets[frame << 1], 146, 40, 0);
            currentGraphics.setColor(0);
            currentGraphics.drawLine(offset + arrowLines[frame << 3], 145 - arrowLines[(frame << 3) + 1],
                    offset + arrowLines[(frame << 3) + 2], 145 - arrowLines[(frame << 3) + 3]);
            drawFrame(currentGraphics, frame, offset + arrowOffsets[frame], 145, 36, 0);
            currentGraphics.drawLine(offset + arrowLines[(frame << 3) + 4], 145 - arrowLines[(frame << 3) + 5],
                    offset + arrowLines[(frame << 3) + 6], 145 - arrowLines[(frame << 3) + 7]);
        } else {
            drawFrame(currentGraphics, 6, 60, 142, 40, 0);
            drawFrame(currentGraphics, 6, 59, 146, 40, 0);
            drawFrame(currentGraphics, phase == 3 ? 0 : 5, 11, 147, 36, 0);
            if (animationStep > 0 && inAir) {
                drawFrame(currentGraphics, 7, 38, 95, 20, 0);
                inAir = false;
            }
        }

        // Flag cloth, drawn in perspective.
        if (gateVisible != 0) {
            currentGraphics.setColor(4540760);
            currentGraphics.fillRect(gateX + (gateX - 88 >> 2) - 1, gateTipY, 3, 163 - gateTipY);
            currentGraphics.setColor(13369344);
            fillTriangle(currentGraphics, gateX, gateTopY, gateX, gateMidY, gateX + (gateX - 88 >> 2), gateTipY);
            fillTriangle(currentGraphics, gateX, gateMidY, gateX + (gateX - 88 >> 2), gateTipY,
                    gateX + (gateX - 88 >> 2), gateBottomY);
        }

        // Button faces.
        int buttonX;
        for (int i = firstBeat; i < 48 && (buttonX = 44 + (trackScroll + i * 126 * 256 >> 8)) <= 176; i++) {
            int style = 33;
            if (beatStatus[i] == 0) {
                if (i == 0 && gameState >= 3 && blinkState) {
                    style = 34 + beatTypes[i];
                } else {
                    style = 29 + beatTypes[i];
                }
            } else if (beatStatus[i] == 1) {
                style = 34 + beatTypes[i];
            }
            drawFrame(currentGraphics, style, buttonX + (buttonX - 88 >> 2), 164, 33, 0);
        }

        drawTextField("00:00.00", -1);
        if (phase == 5 && wrongKeys > 0) {
            String em = replacePlaceholder(labels[87],
                    new StringBuffer().append(wrongKeys * 5000 / 1000).toString(), 1);
            drawDialog(em, null, 0, 16711680, 16711680);
        }
    }

    /**
     * Handles a key press during the beat track: button hits while running,
     * digit keys while the key panel is shown.
     */
    public static final void handleEvent1Key(int keyCode) {
        boolean leftPressed = matchesKey(keyCode, 131095);
        boolean rightPressed = matchesKey(keyCode, 131093);
        if (nextButton >= 48) {
            return;
        }
        if ((phase == 2 || phase == 5) && (leftPressed || rightPressed) && beatStatus[nextButton] == 0) {
            playStarted = true;
            boolean miss = false;
            if (leftPressed && beatTypes[nextButton] == 0 || rightPressed && beatTypes[nextButton] == 1) {
                int hitX = 66;
                if (inputState == 1) {
                    hitX = 66 + (sinTable[(clock2 - pressTime) * 180 / 1000] * 11 >> 14);
                }
                int distance = 44 + (trackScroll + nextButton * 126 * 256 >> 8) - hitX;
                if (nextButton != 0 && (distance < -27 || distance > 9)) {
                    miss = true;
                } else {
                    playSound(12, 128, 1);
                    if (fallStartSpeed == 0) {
                        fallStartSpeed = 2048;
                    } else {
                        fallStartSpeed += 384;
                    }
                    if (fallStartSpeed > 5888) {
                        fallStartSpeed = 5888;
                    }
                    beatStatus[nextButton] = 1;
                }
            } else {
                miss = true;
            }

            if (miss) {
                fallStartSpeed -= 1024;
                if (fallStartSpeed < 2048) {
                    fallStartSpeed = 2048;
                }
                playSound(13, 128, 1);
                beatStatus[nextButton] = 2;
                fallStartSpeed -= 1024;
                if (fallStartSpeed < 2048) {
                    fallStartSpeed = 2048;
                }
                inputState = 2;
            } else {
                inputState = 1;
            }

            pressTime = clock2;
        }

        if (phase != 4) {
            return;
        }

        int pressedDigit;
        // targetDigits holds nextRandom() % 9 and is compared with the digit minus one. Any key
        // keyToDigit maps to -1 counts as wrong.
        if ((pressedDigit = keyToDigit(keyCode)) != -1 && targetDigits[animationStep] == pressedDigit - 1) {
            playSound(17, 128, 1);
            targetStates[animationStep] = 1;
        } else {
            targetStates[animationStep] = 2;
            angles[animationStep] = (short) (nextRandom() % 360);
            playSound(18, 128, 1);
            // wrongKeys counts wrong keys here. Its value drives the time penalty and the label
            // 87 message.
            wrongKeys++;
        }

        roadOffsets[animationStep] = clock2;
        inAir = true;

        if (++animationStep == 5) {
            if (wrongKeys == 0) {
                playSound(19, 128, 1);
            }
            // Each wrong key costs five seconds.
            baseTime -= wrongKeys * 5000;

            phase = 5;
            fallStartSpeed = 2560;
            alert = false;
            lastTick = clock2;
            clearKeyQueue();
        }
    }

    /**
     * Loads the track tables from block 2 and builds the start offset of
     * each track piece.
     */
    public static final void loadEvent3() {
        loadSprite(4);

        beatTypes = loadBlockBytes(2, 0, 77, null);
        markerPos = loadBlockInts(2, 77, 52, null);
        beatStatus = loadBlockBytes(2, 129, 18, null);
        arrowLines = loadBlockBytes(2, 147, 18, null);
        arrowOffsets = new byte[5];

        beatX = new int[beatTypes.length];
        goalIndex = 0;

        int x = 0;
        for (int i = 0; i < beatTypes.length; i++) {
            if (beatTypes[i] == 6) {
                goalIndex = i;
            }
            beatX[i] = x;
            x += markerPos[beatTypes[i]];
        }
    }

    /**
     * Releases the tables loaded by {@link #loadEvent3()}.
     */
    public static final void releaseEvent3() {
        beatTypes = null;
        markerPos = null;
        beatX = null;
        beatStatus = null;
        arrowLines = null;
        arrowOffsets = null;
    }

    /**
     * Initializes the run state before playing.
     * @param newGame whether the current record is reset as well
     */
    public static final void startEvent3(boolean newGame) {
        if (newGame && (!resumedSave || ((playerIndex == 0) && (jumpRound == -1)))) {
            jumpRound = 0;
            records[playerIndex].bonus = 0;
            records[playerIndex].score = 0;
            bestDistance = 0;
        }

        running = true;

        heightY = 0;
        trackScale = 784;
        timeBank = 0;

        rotation = 0;
        animationStep = 0;

        trackPos = 8192;
        jumperY = beatX[1];
        lastTick = 1;

        lateralPos = 0;
        distanceMeters = 0;

        altitude = beatX[goalIndex + 1];

        phase = 1;
        inAir = false;
        alert = false;

        bodyAngle = markerPos[0] * 45;
        angleSpeed = 0;
        angleDrift = 0;

        timeText = "00.00m";

        fallStartSpeed = 2048;
        baseTime = clock2;
    }

	public static final void startEvent4()
	{
		timeText = "00:00.00";
		rotation = animationStep = goalIndex = lastTick = altitude = heightY = curveOffset = verticalOffset = 0;
		heightOffset = 30;
		cameraDepth = 2000;
		// Same curve the countdown uses, so the first frame after a reset matches its start: 2000
		// gives 32 + 61 = 93, heightOffset 30 gives trackIndex -21.
		cameraDepth = 32 + ( cameraDepth * cameraDepth >> 16 );
		trackIndex = -heightOffset * 176 >> 8;
		cameraOffsetY = -cameraDepth * 208 * 3 >> 9;
		lateralPos = distanceMeters = trackScale = bestDistance = 0;
		hintText = messageSub = null;
		overlayState = lastBeepTime = 0;
	}

	public static final void updateEvent4()
	{
		if( gameState == 3 )
		{
			if( clock2 - startTime > 2000 )
			{
				gameState = 4;
				baseTime = clock2;
			} else
			{
				// Camera swoops in during the countdown
				heightOffset = clock2 - startTime - 2000;
				// Squared distance from the countdown's end, so the drop slows to zero at 2000 ms.
				// At the start, 2000² >> 17 = 30, the value startEvent4() sets.
				heightOffset = heightOffset * heightOffset >> 17;
				cameraDepth = 2000 - ( clock2 - startTime );
				cameraDepth = 32 + ( cameraDepth * cameraDepth >> 16 );
				trackIndex = -heightOffset * 176 >> 8;
				cameraOffsetY = -cameraDepth * 208 * 3 >> 9;
			}
		}

		if( gameState != 4 )
			return;

		formatElapsedTime();

		if( elapsed >= 1000 )
			playStarted = true;

		updateEvent4Physics();

		int offset = rotation - 7168 - 512;
		int index = offset / 1024;
		int prevIndex = index - 1;
		if( index < 0 )
			index = 0;
		if( prevIndex < 0 )
			prevIndex = 0;
		if( index >= 256 )
			index = 255;
		if( prevIndex >= 256 )
			prevIndex = 255;

		int p1 = offset % 1024;
		int p2 = 1024 - p1;

		curveOffset = markerPos[prevIndex] * p2 + markerPos[index] * p1 >> 10;
		verticalOffset = beatX[prevIndex] * p2 + beatX[index] * p1 >> 10;

		index += 5;
		prevIndex += 5;
		if( index >= 256 )
			index = 255;
		if( prevIndex >= 256 )
			prevIndex = 255;

		int widthMix = roadOffsets[prevIndex] * p2 + roadOffsets[index] * p1;
		altitude = -( widthMix * ( animationStep >> 7 ) >> 18 );

		if( lastTick <= 900 && lastTick >= -900 )
		{
			inAir = false;

			int deltaAltitude = altitude - lastTick;

			// Play audio if car slides too much
			if( abs( deltaAltitude ) > 256 && clock - lastBeepTime > 1000 )
			{
				lastBeepTime = clock;
				playSound( 16, 128, 1 );
			}

			final int deltaAltitude4 = -deltaAltitude * ( nextRandom() % 400 );
			final int dx2 = animationStep * ( nextRandom() % 400 ) >> 9;

			spawnParticles( speed * abs( deltaAltitude ) >> 13, sledX + ( deltaAltitude4 >> 11 ), sledY + ( dx2 >> 11 ), deltaAltitude4, dx2 );
		} else
		{
			if( !inAir )
			{
				playSound( 15, 128, 1 );
				lastBeepTime = clock + 1000;
			}
			inAir = true;

			lastTick = lastTick < 0 ? -900 : 900;

			final int dx1 = lastTick * ( nextRandom() % 4000 );
			final int dy1 = nextRandom() % 40000 - 30000;
			spawnParticles( 10, sledX, sledY, dx1, dy1 );
		}

		int s = 1;
		if( lastTick < 0 )
			s = -1;
		lateralPos = 1024 - abs( lastTick );
		if( lateralPos < 0 )
			lateralPos = 0;
		lateralPos = 1048576 - lateralPos * lateralPos >> 14;
		lateralPos *= s;
		distanceMeters = lastTick >> 4;
		distanceMeters = distanceMeters * distanceMeters * 3 >> 6;

		s = 1;
		if( altitude < 0 )
			s = -1;
		trackScale = 1024 - abs( altitude );
		if( trackScale < 0 )
			trackScale = 0;
		trackScale = 1048576 - trackScale * trackScale >> 14;
		trackScale *= s;
		bestDistance = altitude >> 4;
		bestDistance = bestDistance * bestDistance * 3 >> 6;

		int timex = 32 - ( animationStep >> 10 );
		if( timex < 0 )
			timex = 0;

		heightOffset = heightOffset - ( ( lateralPos >> 1 ) - ( widthMix >> 12 ) ) >> 1;
		cameraDepth = cameraDepth + ( ( distanceMeters >> 1 ) + timex ) >> 1;
		trackIndex = trackIndex * 7 - ( heightOffset * 176 >> 8 ) >> 3;
		cameraOffsetY = cameraOffsetY * 7 - ( cameraDepth * 208 >> 8 ) >> 3;

		if( offset > 198656 )
		{
			int bonus1 = 65000 - elapsed;

			if( bonus1 <= 0 )
				bonus = 0;
			else
				bonus = bonus1 / 50;

			eventResultText = timeText;

			final String timeStr = ( elapsed < 60000 ) ? timeText.substring( 3, timeText.length() ) : timeText;

			setResult( -elapsed, bonus, 0, timeStr );

			playSound( 6, 128, 1 );
			showScoreMessage();
		}

		else if( index % 64 >= 7 && index % 64 <= 12 && hintText == null )
		{
			final int splitNumber = index >> 6;
			if( splitNumber > 0 && splitNumber < 3 )
			{
				playSound( 14, 128, 1 );
				overlayState = 1;

				hintText = replacePlaceholder( labels[89], new StringBuffer().append( splitNumber ).toString(), 1 );
				messageSub = timeText;
				final int time = elapsed;
				// resolve the diff between current time and saved record
				int deltaTime = saveData[7 + ( ( splitNumber - 1 ) << 1 )] * 1000 + saveData[7 + ( ( ( splitNumber - 1 ) << 1 ) + 1 )] * 10 - time;

				if( deltaTime > 0 )
				{
					final byte saveSeconds = ( byte )( time / 1000 );
					final byte saveHundredths = ( byte )( time / 10 % 100 );

					saveData[7 + ( splitNumber - 1 ) * 2] = saveSeconds;
					saveData[7 + ( ( splitNumber - 1 ) * 2 + 1 )] = saveHundredths;
					splitText = "- ";

				} else
				{
					deltaTime = -deltaTime;
					splitText = "+ ";
				}

				final byte seconds = ( byte )( deltaTime / 1000 );
				final byte hundredths = ( byte )( deltaTime / 10 % 100 );

				if( seconds < 10 )
					splitText += "0";
				splitText += seconds + ":";
				if( hundredths < 10 )
					splitText += "0";
				splitText += hundredths;

				playSound( 14, 128, 1 );

			}
		} else if( overlayState == 1 && index % 64 > 12 && index % 64 <= 17 )
		{
			if( gameMode == 1 && playerCount > 1 )
			{
				overlayState = 3;
				hintText = messageSub = null;
			}

			else
			{
				hintText = splitText;
				messageSub = null;
				overlayState = 2;
			}
		} else if( overlayState == 2 && index % 64 > 15 )
		{
			overlayState = 3;
			hintText = messageSub = null;
		}
	}

	public static final void updateEvent4Physics()
	{
		heightY += speed;

		int body_dx = 0;
		if( isKeyDown( 131095 ) )
			body_dx -= 20;
		if( isKeyDown( 131093 ) )
			body_dx += 20;
		// Fixed steps of 20 time units
		while( heightY > 0 )
		{
			int pull = ( altitude * 12 >> 3 ) - lastTick;
			goalIndex += body_dx + ( pull >> 4 );
			goalIndex = goalIndex * 990 >> 10;
			lastTick += goalIndex >> 4;
			int slip = altitude - lastTick;
			int slip2 = slip * slip >> 12;
			int f = 4080 - ( slip2 + ( slip2 * slip2 >> 12 ) );
			if( inAir )
				f = f * 7 >> 3;
			if( f < 128 )
				f = 128;
			animationStep += 400;
			animationStep = animationStep * f >> 12;
			rotation += animationStep >> 10;
			heightY -= 20;
		}
	}

	public static final void drawEvent4()
	{
		final int[] roadsideFrames = { 125, 72, 126, 73, 127 };

		// Slices run far to near. depth starts about 10000 and drops 1024 per slice until it reaches
		// 100 or less, so roughly ten slices are drawn.
		int depth = 10000 + -( rotation % 1024 ) + 1024;
		int x3 = rotation / 1024;
		int drawn = 0;
		int c1 = 104 + cameraOffsetY;
		int c2 = 104 + cameraOffsetY;
		int c3 = 104 + cameraOffsetY;
		int str1 = 88 + trackIndex;
		int str2 = 88 + trackIndex;
		int str3 = 0;
		int prevMult = 0;

		// first 8 are off-road shades, last 8 are road shades
		final int[] roadColors = { 15594486, 14149614, 12376292, 10866387, 16054777, 15792376, 15005430, 14153205, 14015454, 10202034,
				8428712, 6918818, 14212059, 11844796, 11516345, 10205625 };

		final int y1base = 65 + ( cameraDepth * 208 >> 12 ) + cameraOffsetY;
		final int h2 = ( -heightOffset * 176 >> 9 ) + ( curveOffset * 176 >> 9 ) - ( trackIndex << 2 );
		do
		{
			depth -= 1024;
			int scale = 0;
			int lightness_index = ( x3 + 100 ) % 2;
			int t2 = x3;
			if( x3 < 0 )
				t2 = 0;
			if( t2 >= 256 )
				t2 = 255;

			int cx = markerPos[t2] - curveOffset;
			int cy = beatX[t2] - verticalOffset;

			int dist = 10000 - depth + 256 >> 4;
			int r_mult = dist * 24 >> 12;
			if( r_mult < 0 )
				r_mult = 0;
			if( r_mult >= 4 )
				r_mult = 3;
			int leftBank = roadOffsets[t2] * 208 >> 10;
			int rightBank = -( roadOffsets[t2] * 208 >> 10 );
			if( leftBank < 0 )
				leftBank = 0;
			if( rightBank < 0 )
				rightBank = 0;

			int x2a, x2b, x2f, s2, r2, rot;
			if( depth > 100 )
			{
				// Perspective scale falls with depth: depth 1000 gives 31489 * 101 >> 3 = 397548.
				// Screen offsets are this times the world offset >> 19.
				scale = 31489974 / depth * 101 >> 3;

				x2a = 104 + cameraOffsetY + ( scale * ( cy + cameraDepth - leftBank ) >> 19 );
				x2b = 104 + cameraOffsetY + ( scale * ( cy + cameraDepth - rightBank ) >> 19 );
				x2f = 104 + cameraOffsetY + ( scale * ( cy + cameraDepth + 110 ) >> 19 );

				s2 = 88 + trackIndex + ( scale * ( cx + heightOffset - 100 ) >> 19 );
				r2 = 88 + trackIndex + ( scale * ( cx + heightOffset + 100 ) >> 19 );
				rot = 88 + trackIndex + ( scale * ( cx + heightOffset ) >> 19 );

			} else
			{
				x2a = 208;
				x2b = 208;
				x2f = 208;
				s2 = 0;
				r2 = 176;
				rot = 88;
			}

			int colorIndex = 4 * lightness_index + r_mult;
			final int dark = roadColors[colorIndex + 8];
			final int offRoad = roadColors[colorIndex];

			if( drawn == 0 )
			{
				// Sky, horizon and backdrop
				fillGradient( currentGraphics, 0, 0, 176, y1base, 94922, 6142207, 16 );
				currentGraphics.setColor( 16777215 );
				int top = x2a;
				if( x2b > top )
					top = x2b;
				if( top > 0 )
					currentGraphics.fillRect( 0, y1base, 176, top - y1base );
				currentGraphics.fillRect( s2, top, r2 - s2, x2f - top );
				for( int x = -( ( h2 + 6553600 >> 3 ) % 94 ); x < 176; x += 94 )
					drawFrame( currentGraphics, 36, x, y1base, 36, 0 );
				for( int x = -( ( h2 * 10 + 6553600 >> 6 ) % 66 ); x < 176; x += 66 )
					drawFrame( currentGraphics, 37, x, y1base, 20, 0 );
				drawFrame( currentGraphics, 68, -20 - ( h2 >> 3 ), y1base - 52, 3, 0 );
			}

			else
			{
				if( x3 % 64 == 0 )
				{
					// Checkpoint banner across the road
					int bannerTop = 104 + cameraOffsetY + ( scale * ( cy + cameraDepth - leftBank - 150 ) >> 19 );
					int bannerBottom = 104 + cameraOffsetY + ( scale * ( cy + cameraDepth - leftBank - 90 ) >> 19 );
					int bannerHeight = bannerBottom - bannerTop;

					int alp = 0;
					int col = depth >> 5;
					if( col > 256 )
						col = 256;
					if( col < 0 )
						col = 0;
					if( x3 < 136 )
						alp = 255;
					int color = blendColor( alp, 16777215, col );
					currentGraphics.setColor( color );
					currentGraphics.fillRect( s2, bannerTop, r2 - s2, bannerHeight );
					if( x3 >= 136 )
					{
						int barW = bannerHeight >> 5;
						if( barW < 1 )
							barW = 1;
						int r3 = s2 + barW;
						int r4 = r2 - barW;
						int[] hay = { bannerTop + barW, bannerTop + ( bannerHeight >> 1 ), bannerBottom - barW };
						int rax = r3;
						currentGraphics.setColor( 16777215 );
						for( int i1 = 0; i1 < 8; i1++ )
						{
							int nax = ( i1 + 1 ) * r4 + ( 7 - i1 ) * r3 >> 3;
							int k5 = i1 % 2;
							currentGraphics.fillRect( rax, hay[k5], nax - rax, hay[k5 + 1] - hay[k5] );
							rax = nax;
						}
					} else
					{
						color = blendColor( 153, 16777215, col );
					}

					currentGraphics.setColor( color );
					int barW = bannerHeight >> 3;
					if( barW < 1 )
						barW = 1;
					currentGraphics.fillRect( s2 - barW, bannerTop, barW, x2a - bannerTop );
					currentGraphics.fillRect( r2, bannerTop, barW, x2b - bannerTop );
				}

				if( depth > 1500 )
				{
					// Roadside sprites, picked by the room left on screen
					int vtx2 = 104 + cameraOffsetY + ( prevMult * ( cy + cameraDepth - leftBank - 120 ) >> 19 );
					int vtx3 = 104 + cameraOffsetY + ( prevMult * ( cy + cameraDepth - rightBank - 120 ) >> 19 );
					int vd1 = c1 - vtx2;
					int vd2 = c2 - vtx3;

					int v1 = 4;
					int v2 = 4;
					for( int k5 = 3; k5 >= 0; k5-- )
					{
						int k3 = getSpriteHeight( roadsideFrames[k5] );
						if( k3 > vd1 )
							v1 = k5;
						if( k3 > vd2 )
							v2 = k5;
					}

					final int trees1 = abs( markerPos[t2] * t2 + t2 ) % 7;
					final int rock_h = trees1 * trees1 * 10 + trees1 * 40 + 300;

					final int trees2 = abs( beatX[t2] * t2 + t2 ) % 13;
					final int rock_h2 = trees2 * trees2 * 8 + trees2 * 30 + 300;

					int r1b = 88 + trackIndex + ( scale * ( cx + heightOffset - rock_h ) >> 19 );
					int r2b = 88 + trackIndex + ( scale * ( cx + heightOffset + rock_h2 ) >> 19 );

					setClipArea( currentGraphics, 0, 0, 176, x2a );
					drawFrame( currentGraphics, roadsideFrames[v1], r1b, vtx2, 17, 0 );

					setClipArea( currentGraphics, 0, 0, 176, x2b );
					drawFrame( currentGraphics, roadsideFrames[v2], r2b, vtx3, 17, 0 );

					setClipArea( currentGraphics, 0, 0, 176, 208 );
				}

				currentGraphics.setColor( dark );
				int k13 = s2;

				if( s2 < 0 )
					k13 = 0;

				int x1f = str1 - k13;

				if( x1f > 0 )
					currentGraphics.fillRect( k13, c1, x1f, c3 - c1 );

				currentGraphics.setColor( offRoad );

				int k15 = c1;

				if( c1 < 0 )
					k15 = 0;

				int hLeft = x2a - k15;

				if( str1 < s2 )
					k13 = str1;

				if( hLeft > 0 && k13 > 0 )
					currentGraphics.fillRect( 0, k15, k13, hLeft );

				int rightStart = str2;
				if( str2 > 175 )
					rightStart = 175;

				x1f = r2 - rightStart;
				if( x1f > 0 )
					currentGraphics.fillRect( rightStart, c2, x1f, c3 - c2 );

				int rightEdge = r2;
				if( str2 > r2 )
					rightEdge = str2;

				int k3 = 176 - rightEdge;
				int rightTop = c2;

				if( c2 < 0 )
					rightTop = 0;

				int hRight = x2b - rightTop;
				if( hRight > 0 && k3 > 0 )
					currentGraphics.fillRect( rightEdge, rightTop, k3, hRight );

				x1f = x2f - c3;
				if( x1f > 0 )
				{
					currentGraphics.setColor( dark );
					currentGraphics.fillRect( s2, c3, str3 - s2, x1f );

					currentGraphics.setColor( offRoad );
					currentGraphics.fillRect( str3, c3, r2 - str3, x1f );

					if( str3 != rot && drawn > 2 && str3 != 0 && depth > 200 )
					{
						currentGraphics.setColor( dark );
						if( rot < str3 )
							currentGraphics.setColor( offRoad );

						fillTriangle( currentGraphics, str3, x2f, rot, x2f, str3, c3 );
					}
				}

				// Rumble strips
				setClipArea( currentGraphics, str1, c1, str3 - str1, c3 - c1 );
				drawFrame( currentGraphics, 134 + colorIndex + 8, str1, c3, 36, 0 );

				setClipArea( currentGraphics, str3, c2, str2 - str3, c3 - c2 );
				drawFrame( currentGraphics, 134 + colorIndex, str2, c3, 40, 0 );

				setClipArea( currentGraphics, 0, 0, 176, 208 );

				if( depth > 10 && scale != 0 )
				{
					currentGraphics.setColor( offRoad );
					if( x2a < c1 )
						currentGraphics.setColor( dark );
					if( str1 < s2 )
						fillTriangle( currentGraphics, str1, x2a, s2, x2a, str1, c1 );
					else
						fillTriangle( currentGraphics, s2, c1, str1, c1, s2, x2a );

					currentGraphics.setColor( offRoad );
					if( x2b < c2 )
					{
						currentGraphics.setColor( offRoad );
						fillTriangle( currentGraphics, r2, c2, str2, c2, r2, x2b );
					} else if( str2 > r2 )
					{
						fillTriangle( currentGraphics, str2, x2b, r2, x2b, str2, c2 );
					}
				}
			}
			prevMult = scale;
			c1 = x2a;
			c2 = x2b;
			c3 = x2f;
			str1 = s2;
			str2 = r2;
			str3 = rot;
			x3--;
			drawn++;

		} while( depth > 100 );

		int angle = lastTick + 63 >> 7;
		int flip = 0;
		if( inAir )
			angle >>= 2;
		if( angle > 0 )
			flip = 4;
		else
			angle = -angle;
		if( angle > 4 )
		{
			if( flip == 0 )
				flip = 1;
			else
				flip = 6;
			angle = 0;
		}

		final int mult = 49693;

		// Draw mark for car approx. position
		final int lc = 88 + trackIndex + ( mult * ( heightOffset + trackScale ) >> 16 );
		final int by = 104 + cameraOffsetY + ( mult * ( cameraDepth - bestDistance + 110 ) >> 16 );

		sledX = 88 + trackIndex + ( mult * ( heightOffset + lateralPos ) >> 16 );
		sledY = 104 + cameraOffsetY + ( mult * ( cameraDepth - distanceMeters + 110 ) >> 16 );

		drawFrame( currentGraphics, 129 + angle, sledX, sledY, 3, flip );

		final int alt_dx = abs( altitude - lastTick );

		int cl = 16711680;

		if( alt_dx <= 256 )
			cl = blendColor( 65280, 16776960, alt_dx );
		else if( alt_dx <= 512 )
			cl = blendColor( 16776960, 16711680, alt_dx - 256 );

		currentGraphics.setColor( cl );
		final int bannerHeight = 9;
		currentGraphics.fillRect( lc - 5 + 1, by - 5 + 1, bannerHeight, bannerHeight );
		drawFrame( currentGraphics, 150, lc, by, 3, 0 );

		updateParticles();

		drawSparkle( currentGraphics, -20 - ( h2 >> 3 ), y1base - 52 );

		if( alt_dx > 256 )
		{
			currentGraphics.setColor( 13369344 );

			// Top
			currentGraphics.fillRect( 0, 0, 176, 5 );

			// Bottom
			currentGraphics.fillRect( 0, 203, 176, 5 );

			// Left
			currentGraphics.fillRect( 0, 5, 5, 198 );

			// Right
			currentGraphics.fillRect( 171, 5, 5, 198 );
		}

		drawTextField( "00:00.00", animationStep * 5 >> 11 );

		if( hintText != null )
			drawDialog( hintText, messageSub, 0, 6844560, 13171712 );
	}

	public static final void loadEvent2()
	{
		loadSprite( 5 );
		loadSprite( 2 );

		// default records
		if( saveData[0x0b] == 0 )
		{
			saveData[0x0b] = 15;
			saveData[0x0c] = 50;
			saveData[0x0d] = 25;
			saveData[0x0e] = 80;
			saveData[0x0f] = 37;
			saveData[0x10] = 70;
		}

		roadOffsets = new int[64];
		markerPos = new int[32];
		beatX = new int[64];
		gatePassed = new boolean[32];
		beatTypes = loadBlockBytes( 1, 0, 32, null );
	}

	public static final void startEvent2()
	{
		timeText = "00:00.00";
		lateralPos = 0;
		heightY = 226;
		int pctx = 0;
		for( int i = 0; i < 32; i++ )
		{
			if( i % 8 == 0 )
				pctx = nextRandom() % 2 * 2 - 1;
			markerPos[i] = beatTypes[i] * pctx * 8;
			gatePassed[i] = false;
		}
		for( int i = 0; i < 64; i++ )
		{
			int t = ( i + 4 ) % 9 - 4;
			if( t < 0 )
				t = -t;
			beatX[i] = ( t - 2 ) * 2048;
			roadOffsets[i] = nextRandom() % 4096 + 2048;
		}
		animationStep = 16384;
		lastTick = goalIndex = heightOffset = cameraDepth = altitude = 0;
		trackScale = 2;
		bestDistance = 0;
		inAir = false;
		hintText = messageSub = null;
		trackIndex = distanceMeters = 0;
		rotation = 104 - ( beatX[0] * 208 >> 15 );
	}

	/**
	 * Arrays are dropped here; loadEvent2() must run again before the next startEvent2().
	 */
	public static final void releaseEvent2()
	{
		roadOffsets = null;
		markerPos = null;
		beatX = null;
		gatePassed = null;
		beatTypes = null;
	}

public static final void updateEvent2Physics() {
    cameraDepth += speed;
    int steer = 0;
    if (isKeyDown(131093)) {
        steer += 32;
    }

    if (isKeyDown(131095)) {
        steer -= 32;
    }

    int targetPose = 2 + (steer >> 4);
    if (trackScale != targetPose
            && (steer != 0 && bestDistance + 50 < clock2
            || steer == 0 && bestDistance + 300 < clock2)) {
        int step = -1;
        if (targetPose > trackScale) {
            step = 1;
        }

        trackScale += step;
        bestDistance = clock2;
    }

    if (gameState == 11) {
        trackScale = 0;
    }

    // fixed 20 ms simulation steps
    while (cameraDepth > 0) {
        goalIndex += steer * lastTick >> 16;
        goalIndex = goalIndex * 990 >> 10;
        int friction = 4080 - abs(goalIndex * goalIndex * goalIndex >> 21);
        if (inAir) {
            friction = friction * 31 >> 5;
        }

        if (friction < 128) {
            friction = 128;
        }

        if (gameState == 11) {
            if ((lastTick -= 512) < 0) {
                lastTick = 0;
            }

            if (nextRandom() % 1000 > 1000 - (lastTick >> 7)) {
                spawnParticles(1, 88, heightY - 13, nextRandom() % 40000,
                        nextRandom() % 40000 - 30000);
            }
        } else {
            lastTick += 350;
        }

        lastTick = lastTick * friction >> 12;
        animationStep += lastTick >> 10;
        cameraDepth -= 20;
        if (inAir) {
            spawnParticles(2, 88, heightY - 26, nextRandom() % 80000
                    - 40000, nextRandom() % 80000 - 40000);
        } else if (nextRandom() % 1000 > 1000 - (goalIndex * goalIndex >> 9)) {
            spawnParticles(1, 88, heightY - 13, -goalIndex << 8, nextRandom() % 40000
                    - 20000);
        }
    }
}

public static final void updateEvent2() {
    if (gameState == 3 && clock2 - startTime > 2000) {
        gameState = 4;
        baseTime = clock2;
    }

    if (gameState == 4) {
        formatElapsedTime();
        if (elapsed >= 1000) {
            playStarted = true;
        }

        updateEvent2Physics();
        int row = animationStep / 2048 - 8;
        int fraction = animationStep % 2048;
        int nextRow = row + 1;
        if (row < 0) {
            row = 0;
        }

        if (row >= 64) {
            row = 63;
        }

        if (nextRow < 0) {
            nextRow = 0;
        }

        if (nextRow >= 64) {
            nextRow = 63;
        }

        // interpolate the horizon between the two nearest track rows
        rotation = ((104 - (beatX[row] * 208 >> 15)) * (2048 - fraction) + (104 - (beatX[nextRow]
                * 208 >> 15))
                * fraction)
                >> 11;
        lateralPos += goalIndex * speed >> 1;
        altitude = -goalIndex * 176 >> 12;
        inAir = false;
        if (lateralPos < -400000) {
            lateralPos = -400000;
            inAir = true;
        }

        if (lateralPos > 400000) {
            lateralPos = 400000;
            inAir = true;
        }

        int gateIndex;
        // Subtracting 16384, which is 8 rows of 2048, lines gateIndex up with the row the player
        // is drawn on (rowCount 8 in drawEvent2); the extra 400 judges a row slightly after its
        // start. Rows 17, 33 and 49 are checkpoints 1 to 3.
        if ((gateIndex = (animationStep - 16784) / 2048) > 16 && gateIndex < 60
                && gateIndex % 16 == 1 && hintText == null) {
            // split time checkpoint
            int checkpoint = gateIndex >> 4;
            alert = false;
            hintText = replacePlaceholder(labels[89], (new StringBuffer()).append(checkpoint).toString(),
                    1);
            messageSub = timeText;
            trackIndex = 1;
            int currentTime = elapsed;
            int difference;
            if ((difference = saveData[11 + (checkpoint - 1 << 1)] * 1000
                    + saveData[11 + ((checkpoint - 1 << 1) + 1)] * 10 - currentTime)
                    > 0) {
                byte recordSeconds = (byte) (currentTime / 1000);
                byte recordHundredths = (byte) (currentTime / 10 % 100);
                saveData[11 + (checkpoint - 1 << 1)] = recordSeconds;
                saveData[11 + ((checkpoint - 1 << 1) + 1)] = recordHundredths;
                splitText = "- ";
            } else {
                difference = -difference;
                splitText = "+ ";
            }

            byte diffSeconds = (byte) (difference / 1000);
            byte diffHundredths = (byte) (difference / 10 % 100);
            if (diffSeconds < 10) {
                splitText = (new StringBuffer()).append(splitText)
                        .append('0').toString();
            }

            splitText = (new StringBuffer()).append(splitText).append(diffSeconds)
                    .append(':').toString();
            if (diffHundredths < 10) {
                splitText = (new StringBuffer()).append(splitText)
                        .append('0').toString();
            }

            splitText = (new StringBuffer()).append(splitText).append(diffHundredths)
                    .toString();
            playSound(14, 128, 1);
        } else if (gateIndex != heightOffset && gateIndex >= 2 && gateIndex < 64 && gateIndex % 2 == 1) {
            int gateDistance;
            if ((gateDistance = abs(markerPos[gateIndex >> 1] + (-lateralPos >> 8))) < 210) {
                gatePassed[gateIndex >> 1] = true;
                playSound(9, 128, 1);
                distanceMeters = 2;
                // trackIndex 1 means a split is still pending, so a passed gate shows the split text
                // (state 2) rather than clearing the hint.
                if (trackIndex == 1) {
                    hintText = splitText;
                    messageSub = null;
                    trackIndex = 2;
                } else {
                    hintText = null;
                    messageSub = null;
                    trackIndex = 0;
                }
            } else {
                // missed gate: time penalty
                alert = true;
                hintText = replacePlaceholder(labels[87], "5", 1);
                trackIndex = 4;
                messageSub = null;
                distanceMeters = 1;
                baseTime -= 5000;
                playSound(15, 128, 1);
            }
        } else if (gateIndex % 2 == 0 && trackIndex != 1) {
            distanceMeters = 0;
            hintText = null;
            messageSub = null;
            trackIndex = 0;
        }

        heightOffset = gateIndex;
        if (gateIndex > 64) {
            int remaining;
            bonus = (remaining = 75000 - elapsed) <= 0 ? 0 : remaining / 110;
            eventResultText = timeText;
            setResult(-elapsed, bonus, 0,
                    elapsed < 60000 ? timeText.substring(3, timeText.length())
                            : timeText);
            playSound(6, 128, 1);
            showScoreMessage();
        }
    }

    if (gameState == 11) {
        goalIndex = 0;
        updateEvent2Physics();
    }
}

public static final void drawEvent2() {
    int[] treeFrames = {125, 72, 126, 73, 127};
    fillGradient(currentGraphics, 0, 0, 176, rotation - 34 - 26 + 17, 94922, 6142207, 16);
    int scroll = ((lateralPos >> 4) * 176 >> 17) - (altitude >> 1);
    for (int x = -(scroll + 65536) % 94; x < 176; x += 94) {
        drawFrame(currentGraphics, 36, x, rotation - 34 - 26, 20, 0);
    }

    currentGraphics.setColor(0x00FFFFFF);
    currentGraphics.fillRect(0, rotation - 34 - 26 + 17, 176, 208 - (rotation - 34 - 26 + 17));
    int sunY = rotation - 34 - 26 - 52;
    int sunX = 44 - scroll;
    int sunVisible = 1;
    drawFrame(currentGraphics, 68, sunX, sunY, 3, 0);
    int rowFraction = -(animationStep % 2048);
    int row = animationStep / 2048;
    int prevY = rotation;
    int rowCount = 0;
    int prevHeight = 0;
    int viewX = -lateralPos >> 8;

    // draw track rows from far to near
    for (int depth = 16384 + rowFraction; depth > -2048; depth -= 2048) {
        int height = beatX[0];
        if (row >= 0 && row < 64) {
            height = beatX[row];
        }

        int scale = 6553600;
        if (depth > 0) {
            scale = 31489974 / depth * 101 >> 8;
        }

        int rowY = (scale >> 8) + ((height * 208 >> 15) + rotation);
        int fade;
        if ((fade = (depth >> 5) - 128) < 0) {
            fade = 0;
        }

        if (fade > 256) {
            fade = 256;
        }

        int stripe = row % 2;
        int groundColor = 16317437;
        if (stripe == 0) {
            groundColor = blendColor(14281972, 16777215, fade);
        }

        currentGraphics.setColor(groundColor);
        currentGraphics.fillRect(0, prevY, 176, rowY - prevY);
        if (depth > -1000) {
            int treeSize;
            if ((treeSize = (16384 - depth) * 11 >> 15) < 0) {
                treeSize = 0;
            }

            if (treeSize > 4) {
                treeSize = 4;
            }

            int edgeRow = row;
            if (row < 0 || edgeRow >= 64) {
                edgeRow = 0;
            }

            int leftX = 88 + (scale * (roadOffsets[edgeRow] + viewX) >> 16) + altitude;
            int rightX = 88 + (scale * (-roadOffsets[64 - edgeRow - 1] + viewX) >> 16) + altitude;
            int treeFrame = treeFrames[treeSize];
            drawFrame(currentGraphics, treeFrame, leftX, rowY - 2, 33,
                    0);
            drawFrame(currentGraphics, treeFrame, rightX, rowY - 2, 33,
                    0);
            int borderLeftX = 88 + (scale * (1600 + viewX) >> 16) + altitude;
            int borderRightX = 88 + (scale * (-1600 + viewX) >> 16) + altitude;
            drawFrame(currentGraphics, treeFrame, borderLeftX, rowY + 2, 33,
                    0);
            drawFrame(currentGraphics, treeFrame, borderRightX, rowY + 2, 33,
                    0);
            if (stripe == 1 && row >= 0) {
                int gateScale = 6553600;
                int gateDepth;
                if ((gateDepth = depth + 1024) > 0) {
                    gateScale = 31489974 / gateDepth * 101 >> 8;
                }

                int gateY = (gateScale >> 8) + (prevHeight * 208 >> 15) + rotation;
                int gateFade;
                if ((gateFade = (gateDepth >> 5) - 256) < 0) {
                    gateFade = 0;
                }

                if (gateFade > 256) {
                    gateFade = 256;
                }

                if (row % 16 == 1) {
                    // banner over the track (checkpoint or finish)
                    int finish = 0;
                    int centerX = 88 + (gateScale * viewX >> 16) + altitude;
                    int bannerHeight = gateScale * 70 >> 12;
                    int bannerWidth = gateScale * 256 >> 13;
                    int left = centerX - (bannerWidth >> 1);
                    int right = centerX + (bannerWidth + 1 >> 1);
                    int top = gateY - bannerHeight;
                    int boardHeight = bannerHeight * 3 >> 3;
                    int postWidth = bannerWidth >> 6;
                    if (top <= sunY && top + boardHeight >= sunY && left <= sunX && right >= sunX) {
                        sunVisible = 0;
                    }

                    currentGraphics
                            .setColor(blendColor(11190247, 16777215, gateFade));
                    drawHorizontalLine(currentGraphics, left - 1, gateY, right + 2);
                    int bannerColor = 255;
                    // Row 65 is the finish, matching gateIndex > 64 in updateEvent2; it gets a
                    // black board and the checkered band.
                    if (row == 65) {
                        finish = 1;
                        bannerColor = 0;
                    }

                    int boardColor = blendColor(bannerColor, 16777215, gateFade);
                    currentGraphics.setColor(boardColor);
                    currentGraphics.fillRect(left, top, right - left, boardHeight);
                    if (finish == 0) {
                        int postColor = blendColor(153, 16777215, gateFade);
                        currentGraphics.setColor(postColor);
                    }

                    currentGraphics.fillRect(left, top, 1 + postWidth, bannerHeight);
                    currentGraphics.fillRect(right - postWidth, top, 1 + postWidth, bannerHeight);
                    if (finish != 0 && bannerHeight > 6) {
                        // checkered finish pattern
                        currentGraphics.setColor(0x00FFFFFF);
                        int checkWidth = bannerWidth * 250 >> 8;
                        int checkLeft = centerX - (checkWidth >> 1);
                        int checkRight = centerX + (checkWidth + 1 >> 1);
                        int margin;
                        if ((margin = bannerHeight >> 5) < 1) {
                            margin = 1;
                        }

                        int cellX = checkLeft;
                        int[] bands = new int[]{top + margin, top + (boardHeight >> 1), top
                                + boardHeight - margin};

                        for (int cell = 0; cell < 16; ++cell) {
                            int nextX = (cell + 1) * checkRight + (15 - cell) * checkLeft >> 4;
                            int band = cell % 2;
                            currentGraphics.fillRect(cellX, bands[band], nextX - cellX, bands[band + 1] - bands[band]);
                            cellX = nextX;
                        }
                    }
                } else if (row < 64) {
                    // slalom gate
                    int gateX = 88 + (gateScale * (markerPos[row >> 1] + viewX) >> 16) + altitude;
                    int flagHeight = gateScale * 36 >> 12;
                    int flagWidth = gateScale * 46 >> 13;
                    int shadowColor = blendColor(11190247, 16777215, gateFade);
                    currentGraphics.setColor(shadowColor);
                    int left = gateX - (flagWidth >> 1);
                    int right = gateX + (flagWidth + 1 >> 1);
                    int postWidth = flagWidth >> 6;
                    if (gateY - flagHeight <= sunY && gateY + flagHeight >= sunY && left <= sunX && right >= sunX) {
                        sunVisible = 0;
                    }

                    drawHorizontalLine(currentGraphics, left - 1, gateY, right + 2);
                    int flagColor;
                    if (!gatePassed[row >> 1]) {
                        flagColor = blendColor(14942208, 16777215, gateFade);
                    } else {
                        flagColor = 58368;
                    }

                    currentGraphics.setColor(flagColor);
                    currentGraphics.fillRect(left, gateY - flagHeight, right - left, flagHeight >> 2);
                    int postColor;
                    if (!gatePassed[row >> 1]) {
                        postColor = blendColor(8978432, 16777215, gateFade);
                    } else {
                        postColor = 40750;
                    }

                    currentGraphics.setColor(postColor);
                    currentGraphics.fillRect(left, gateY - flagHeight, 1 + postWidth, flagHeight);
                    currentGraphics.fillRect(right - postWidth, gateY - flagHeight, 1 + postWidth, flagHeight);
                }
            }
        }

        // The ninth row drawn is the player's row, the same one as row - 8 in updateEvent2.
        if (rowCount == 8) {
            // player sprite
            int nextHeight = beatX[0];
            if (row + 1 >= 0 && row + 1 < 64) {
                nextHeight = beatX[row + 1];
            }

            heightY = 226 + ((height * (2048 + rowFraction) + nextHeight * -rowFraction >> 11) * 208 >> 15);
            int flip = 0;
            int pose = trackScale;
            if (inAir) {
                pose += (clock >> 5) % 3 - 1;
            }

            if (pose < 0) {
                pose = 0;
            }

            if (pose > 4) {
                pose = 4;
            }

            if (pose > 2) {
                pose = 4 - pose;
                flip = 4;
            }

            if (lastTick > 53000 || row < 1 && animationStep > 16384) {
                pose += 3;
            }

            drawFrame(currentGraphics, 116 + pose, 88 + altitude, heightY, 33, flip);
        }

        prevY = rowY;
        prevHeight = height;
        --row;
        ++rowCount;
    }

    setClipArea(currentGraphics, 0, 0, 176, 208);
    updateParticles();
    if (sunVisible != 0) {
        drawSparkle(currentGraphics, sunX, sunY);
    }

    int gateResult = distanceMeters;
    int slide = -rowFraction * rowFraction >> 18;
    if (gateResult != 0 && row % 2 == 0) {
        if (slide < -3) {
            gateResult = 0;
        }

        drawFrame(currentGraphics, 122 + gateResult, slide, 156, 6, 0);
        drawFrame(currentGraphics, 122 + gateResult, 176 - slide, 156, 10, 4);
    }

    drawTextField("00:00.00", lastTick * 200 >> 16);
    if (hintText != null) {
        int textColor = 13171712;
        int frameColor = 6844560;
        if (alert) {
            textColor = 16711680;
            frameColor = 16711680;
        }

        drawDialog(hintText, messageSub, 0, frameColor, textColor);
    }

}

public MainCanvas() {
super(false);
}

public MainCanvas(GameMidlet midlet) {
super(false);
MainCanvas.midlet = midlet;
instance = this;
this.setFullScreenMode(true);
gameThread = new Thread(this);
}

    public final static void clearMenuStack() {
        menuDepth = -1;
    }

    public final static void loadMenu() {
        int menuId = menuIndices[menuDepth];
        short baseOffset = shortTable[332 + menuId];
        menuPhase = shortTable[249 + baseOffset + 0];
        headerTextId = shortTable[249 + baseOffset + 1];
        menuItemCount = 0;
        scrollOffset = 0;

        if (menuPhase == 0) {
            for (int i = 3; i < shortTable[249 + baseOffset + 2] + 3; i++) {
                short itemId;
                if ((itemId = shortTable[249 + baseOffset + i]) != -1) {
                    int idx = itemId * 4;
                    if (shortTable[348 + idx + 2] != 2) {
                        menuOrder[menuItemCount++] = itemId;
                    }
                }
            }
        } else if (menuPhase == 1) {
            short mode;
            short param;
            mode = shortTable[249 + baseOffset + 2];
            param = shortTable[249 + baseOffset + 3];
            switch (mode) {
                case 1: // TEXT_PLAIN
                    message = labels[param];
                    if (menuId == 3) {
                        message += "\n\n" + labels[2];
                    }
                    break;
                case 2:
                    if (param < 256) {
                        message = serializeScores(param);
                    }
                    break;
                default:
                    break;
            }
            wrapText(0, message, 154, 207 - getFontHeight(0) - 12 - 55, false);
            listCursor = 0;
            menuItemCount++;
        } else if (menuPhase == 3) {
            listSize = shortTable[249 + baseOffset + 2];
            menuOrder[menuItemCount] = shortTable[249 + baseOffset + 4];
            if (playerNames == null) {
                playerNames = new String[10];
            }
            nameCount = 1;
            // -2 selects the title row and -1 the count row; paintMenu places the cursor
            // (nameRow + 2) rows below y = 55.
            nameRow = -2;
            nameEditMode = 1;
            lastDigitKey = -1;
            lastDigitTime = clock;
            listScroll = 0;
            maxVisible = (207 - getFontHeight(0) - 12 - 55) / getFontHeight(0) - 2;
            int count = 0;
            try {
                byte[] data;
                if ((data = readRecord("mrgdefnames")) != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream ds;
                    count = (ds = new DataInputStream(bais)).readByte();
                    for (int i = 0; i < count; i++) {
                        playerNames[i] = ds.readUTF();
                    }
                }
            } catch (Exception e) {
                count = 0;
            }
            for (int i = count; i < 10; i++) {
                playerNames[i] = "playman" + (i + 1);
            }
        } else if (menuPhase == 2) {
            resetMenu(menuId);
        }
    }

    public final static void pushMenu(int id) {
        if (menuDepth >= 0) {
            savedCursor[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuIndices[menuDepth] = id;
        menuSelection = 0;
        loadMenu();
    }

    public final static void popMenu() {
        menuDepth--;
        menuSelection = savedCursor[menuDepth];
        loadMenu();
    }

    public final static void drawScrollArrows(boolean up, boolean down) {
        int arrowY = 207 - getFontHeight(0) + (getFontHeight(0) >> 1);
        int arrowH = (getFontHeight(0) >> 1);
        int arrowW = arrowH;

        currentGraphics.setColor(0x1b48);
        arrowY--;
        if (up) {
            fillTriangle(currentGraphics, 89 - arrowW, arrowY - 1, 89, (arrowY - arrowH) - 1, 89 + arrowW, arrowY - 1);
        }
        if (down) {
            fillTriangle(currentGraphics, 89 - arrowW, arrowY + 1, 89, (arrowY + arrowH) + 1, 89 + arrowW, arrowY + 1);
        }
        currentGraphics.setColor(0xffffff);
        if (up) {
            drawTriangle(currentGraphics, 89 - arrowW, arrowY - 1, 89, (arrowY - arrowH) - 1, 89 + arrowW, arrowY - 1);
        }
        if (down) {
            drawTriangle(currentGraphics, 89 - arrowW, arrowY + 1, 89, (arrowY + arrowH) + 1, 89 + arrowW, arrowY + 1);
        }
    }

    public final static void drawSideArrows(boolean left, boolean right) {
        int arrowY = 207 - getFontHeight(0) + (getFontHeight(0) >> 1);
        int arrowH = (getFontHeight(0) >> 1);
        int arrowW = (arrowH % 2) != 0 ? arrowH : arrowH + 1;

        currentGraphics.setColor(0xffffff);
        if (left) {
            fillTriangle(currentGraphics, 87, arrowY - arrowH, 88 - arrowW, arrowY, 87, arrowY + arrowH);
        }
        if (right) {
            fillTriangle(currentGraphics, 89, arrowY - arrowH, 88 + arrowW, arrowY, 89, arrowY + arrowH);
        }
        currentGraphics.setColor(0x1b48);
        arrowY--;
        if (left) {
            fillTriangle(currentGraphics, 88, arrowY - arrowH, 89 - arrowW, arrowY, 88, arrowY + arrowH);
        }
        if (right) {
            fillTriangle(currentGraphics, 90, arrowY - arrowH, 89 + arrowW, arrowY, 90, arrowY + arrowH);
        }
    }

    public final static void drawSoftKeys(int leftSKey, int rightSKey) {
        outlineColor = 0;
        currentGraphics.setColor(0xffffff);
        if (leftSKey != -1) {
            drawOutlinedString(currentGraphics, 1024, labels[leftSKey], 2, 207 - getFontHeight(0), 20);
        }
        if (rightSKey != -1) {
            drawOutlinedString(currentGraphics, 1024, labels[rightSKey], 174, 207 - getFontHeight(0), 24);
        }
    }

    public final static void paintMenu() {
        setClipArea(currentGraphics, 0, 0, 176, 208);
        if (menuPhase == 0) {
            cursorY = 55 + ((menuSelection - scrollOffset) * (getFontHeight(0) + 1));
        } else if (menuPhase == 3) {
            if (nameRow < maxVisible) {
                cursorY = 55 + ((nameRow - -2) * getFontHeight(0));
            } else {
                cursorY = 55 + (((maxVisible - 1) - -2) * getFontHeight(0));
            }
        } else {
            cursorY = -1;
        }
        if (dialogOpen) {
            cursorY = -1;
            drawHeader();
            int startY = 0;
            int sk1_2 = 0x677892;

            startY = 55;
            currentGraphics.setColor(sk1_2);
            drawLines(currentGraphics, 0, 11, startY, dialogCursor * linesPerPage);
            boolean up = false;
            if (dialogCursor > 0) {
                up = true;
            }
            boolean down = false;
            if (dialogCursor < pageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(20 + 1, 20 + 2);
            return;
        }
        if (inIntro) {
            drawIntro();
            drawSoftKeys(91, -1);
            return;
        }
        drawHeader();
        int y = 55;
        int sk1 = -1;
        int sk2 = 0;
        boolean up = false;
        boolean down = false;
        if (menuDepth > 0) {
            sk2 = 25;
        } else {
            if (gameStarted) {
                sk2 = 28;
            } else {
                sk2 = 27;
            }
        }
        switch (menuPhase) {
            case 0: {
                for (int i = scrollOffset; i < menuItemCount && i - scrollOffset < visibleRows; i++) {
                    int itemId = menuOrder[i];
                    int base = itemId * 4;
                    short type = shortTable[348 + base];
                    short cmd = shortTable[348 + base + 1];
                    short state = shortTable[348 + base + 2];
                    short labelRef = shortTable[348 + base + 3];
                    String itemName = labels[labelRef];
                    int textX;
                    if (type == 4) {
                        String on_offStr = itemName;
                        itemName = on_offStr + " : ";

                        if (saveData[cmd] == 1) {
                            itemName += labels[29];
                        } else {
                            itemName += labels[30];
                        }
                    }
                    textX = 88;

                    if (type == 5) {
                        int textWidth;
                        int panelX;

                        itemName += " : ";
                        // label and meter are centred together, the label's centre sits left of the meter
                        panelX = textX - ((textWidth = measureString(0, itemName)) + getPanelWidth(cmd) >> 1) + textWidth;
                        textX = panelX - (textWidth >> 1);
                        if (cmd == 0) {
                            drawMeter(currentGraphics, panelX, y, getPanelWidth(1), getFontHeight(0), saveData[1], 1);
                        } else {
                            drawMeter(currentGraphics, panelX, y, getPanelWidth(cmd), getFontHeight(0), saveData[cmd], cmd);
                        }
                        if (i == menuSelection) {
                            drawSideArrows(true, true);
                        }
                    }

                    int aa = 0x677892;
                    if (state == 1) {
                        aa = 0x999999;

                    } else if (i == menuSelection) {
                        aa = 0xffffff;

                        if (type == 4 || type == 5) {
                            sk1 = 20 + 6;
                        } else {
                            sk1 = 20 + 4;
                        }
                    }
                    outlineColor = 0;
                    currentGraphics.setColor(aa);
                    drawOutlinedString(currentGraphics, 0, itemName, textX, y, 17);
                    y += getFontHeight(0) + 1;
                }

                if (scrollOffset > 0) {
                    up = true;
                }
                if (scrollOffset < menuItemCount - visibleRows) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(sk1, sk2);

                break;
            }
            case 1: {
                currentGraphics.setColor(0x677892);
                drawLines(currentGraphics, 0, 11, 55, listCursor);

                if (listCursor > 0) {
                    up = true;
                }
                if (listCursor < maxScroll) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, sk2);

                break;
            }
            case 2:
                paintMenu(menuIndices[menuDepth]);
                break;

            case 3: {
                if (nameRow == -2) {
                    currentGraphics.setColor(0xffffff);

                } else {
                    currentGraphics.setColor(0x677892);
                }
                drawOutlinedString(currentGraphics, 0, labels[shortTable[348 + (menuOrder[0] * 4) + 3]], 88, 55, 17);
                y = 55 + getFontHeight(0);
                if (nameRow == -1) {
                    currentGraphics.setColor(0xffffff);

                } else {
                    currentGraphics.setColor(0x677892);
                }
                drawOutlinedString(currentGraphics, 0, replacePlaceholder(labels[9], nameCount + "", 1), 88, y, 17);
                y += getFontHeight(0);
                String s = null;
                if (listScroll < 0) {
                    listScroll = 0;
                }
                for (int i = listScroll; i < listSize && i < maxVisible + listScroll && y < 207 - getFontHeight(0) - 12; i++) {
                    if (i < nameCount) {
                        s = playerNames[i];
                    } else {
                        s = null;
                    }
                    if (nameEditMode != 2 || i != nameRow) {
                        if (s == null) {
                            s = "--------";
                        }
                    } else {
                        s = s + '_';
                    }
                    if (i == nameRow) {
                        currentGraphics.setColor(0xffffff);
                    } else {
                        currentGraphics.setColor(0x677892);
                    }
                    drawOutlinedString(currentGraphics, 0, s, 88, y, 17);
                    y += getFontHeight(0);
                }

                up = (nameCount > maxVisible) & ((nameRow > maxVisible - 1));
                down = (nameCount > maxVisible) & ((nameRow < nameCount - 1));

                drawScrollArrows(up, down);
                drawSoftKeys((nameEditMode == 1 ? 20 + 4 : 18), (nameEditMode == 1 ? 20 + 5 : 19));

                break;
            }
            default:
                break;
        }
    }

    public final static void adjustVolume(int type, int delta) {
        if (type == 0) {
            if (delta == 100) {
                if (saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if (delta > 0) {
                saveData[1] = (byte) (saveData[1] + 8);
                if (saveData[1] > 64) {
                    saveData[1] = 0;
                }
            } else {
                saveData[1] = (byte) (saveData[1] - 8);
                if (saveData[1] < 0) {
                    saveData[1] = 64;
                }
            }
            if (saveData[1] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            updateMusicVolume(saveData[1]);
        }
    }

    public final static int getPanelWidth(int type) {
        return 44;
    }

    public final static void drawMeter(Graphics g, int x, int y, int w, int h, int value, int type) {
        int step = (w << 8) / 8;

        for (int i = 0; i < 8; i++) {
            if ((value * 8) >> 6 > i) {
                g.setColor(0xc8fc00);
            } else {
                g.setColor(0);
            }
            int v;
            if ((v = (((i + 1) * (h - 2)) / 9)) <= 0) {
                v = 1;
            }
            g.fillRect(x + (i * (step >> 8)), y + 1 + ((h - 2) - v), (step >> 8) - 1, v);
        }
    }

    public final static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int strokeWidth) {
        g.setColor(colorA);
        g.fillRect(x, y, w, h);
        g.setColor(colorB);
        for (int i = 0; i < strokeWidth; i++) {
            g.drawRect(x - i, y - i, w + (i << 1), h + (i << 1));
        }
    }

    public final static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int steps) {
        if (x >= 176 || (x + w) < 0 || y >= 208 || (y + h) < 0 || w < 0 || h < 0) {
            return;
        }

        int rgb;
        int stepSize;

        // positions and colour channels are in 8-bit fixed point
        stepSize = (h << 8) / steps;
        int thickness = (stepSize >> 8) + 1;

        int br1 = (colorA >> 16) & 0xff;
        int bg1 = (colorA >> 8) & 0xff;
        int bb1 = colorA & 0xff;

        int br2 = (colorB >> 16) & 0xff;
        int bg2 = (colorB >> 8) & 0xff;
        int bb2 = colorB & 0xff;

        int stepR = (br2 - br1) << 8;
        int stepG = (bg2 - bg1) << 8;
        int stepB = (bb2 - bb1) << 8;

        stepR = stepR / steps;
        stepG = stepG / steps;
        stepB = stepB / steps;

        int red = br1 << 8;
        int green = bg1 << 8;
        int blue = bb1 << 8;

        for (int i = y << 8; i < (y + h << 8); i += stepSize) {
            if ((i >> 8) >= 208) {
                return;
            }

            // red is shifted up 8, so a further << 8 puts it in bits 16..23. green already sits in
            // bits 8..15, and blue >> 8 brings it down to bits 0..7.
            rgb = ((red << 8) & 0xff0000) | (green & 0xff00) | ((blue >> 8) & 0xff);
            g.setColor(rgb);
            g.fillRect(x, i >> 8, w, thickness);
            red += stepR;
            green += stepG;
            blue += stepB;
        }

        return;
    }

    public final static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean space = ch == ' ';
            if (Character.isDigit(ch)) {
                width += getSpriteWidth(43 + (ch - '0'));
            } else if (ch == '.') {
                width += 1;
            } else if (ch == ':') {
                width += 1;
            } else if (ch == 'm') {
                width += 5;
            } else if (ch == '*') {
                width += 4;
            } else {
                if (space) {
                    width += 3;
                }
                // Spaces and characters without a glyph add no gap.
                continue;
            }
            // The width must match what drawText advances: a 1-pixel gap follows every drawn
            // character but the last one.
            if (i < text.length() - 1) {
                width += 1;
            }
        }
        return width;
    }

    public final static void drawText(Graphics g, String text, int x, int y, int anchor) {
        int width = measureText(text);
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= 7;
        } else if ((anchor & 2) != 0) {
            y -= 3;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch;
            int glyphFrame = -1;
            if ((ch = text.charAt(i)) == '.') {
                glyphFrame = 53;
                width = 1;
            } else if (ch == ':') {
                glyphFrame = 54;
                width = 1;
            } else if (ch == 'm') {
                glyphFrame = 55;
                width = 5;
            } else if (ch == '*') {
                glyphFrame = 42;
                width = 4;
            } else if (Character.isDigit(ch)) {
                glyphFrame = 43 + (ch - '0');
                width = getSpriteWidth(glyphFrame);
            } else if (ch == ' ') {
                x += 3;
            }
            if (glyphFrame != -1) {
                // digits are drawn over the '*' frame
                if (glyphFrame >= 43 && glyphFrame <= 52) {
                    drawFrame(g, 42, x, y, 20, 0);
                }

                drawFrame(g, glyphFrame, x, y, 20, 0);
                x += width + 1;
            }
        }
    }

    public final static int blendColor(int colorA, int colorB, int intensity) {
        // intensity runs 0..256. A value of 0 returns colorA, 256 returns colorB, and 128 gives the
        // per-channel average.
        int v1 = 0x100 - intensity;
        int v2 = intensity;
        return ((((colorA & 0xff) * v1 + (colorB & 0xff) * v2) >> 8)) + (((((colorA & 0xff00) >> 8) * v1 + ((colorB & 0xff00) >> 8) * v2) >> 8 << 8)) + (((((colorA & 0xff0000) >> 16) * v1 + ((colorB & 0xff0000) >> 16) * v2) >> 8) << 16);
    }

    // sine table in 1/16384 units, built from a cosine recurrence
    public final static void initSinTable() {
        if (sinTable != null) {
            return;
        }
        int[] r = new int[360];
        long a = 1 << 30;
        long b = 1073578287;
        r[0] = (int) (a >> 14);
        r[1] = (int) (b >> 14);

        for (int u = 2; u < 90; u++) {
            long c = (2147156574L * b) >> 30;
            c = c - a;
            a = b;
            b = c;
            r[u] = (int) (c >> 14);
        }
        r[90] = 0;
        for (int u = 89; u > 0; u--) {
            r[90 + u] = -r[90 - u];
        }
        r[180] = -1 << 16;
        for (int u = 179; u > 0; u--) {
            r[180 + u] = r[180 - u];
        }
        sinTable = new short[360];
        for (int u = 0; u < 360; u++) {
            sinTable[u] = (short) (r[(u + 270) % 360] >> 2);
        }
        return;
    }

    public final static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public final static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    public final static void drawSparkle(Graphics g, int cx, int cy) {
        if (cy <= 0 || cy >= 208 || cx <= 0 || cx >= 176) {
            return;
        }
        int size, delta;
        for (int i = 0; i < 5; i++) {
            size = i - 1;
            if (size < 0) {
                size = 0;
            }
            if (size > 2) {
                size = 0;
            }
            delta = (i * 2) - 5;
            delta = delta << 4;
            if (i > 0 && i < 3) {
                delta = delta >> 1;
            }
            if (i == 0) {
                delta = delta << 1;
            }
            drawFrame(g, 69 + size, 88 + ((delta * (88 - cx)) >> 6), 104 + ((delta * (104 - cy)) >> 6), Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public final static void initParticles() {
        int len;
        particleX = new int[len = 0x16];
        particleY = new int[len];
        particleVX = new int[len];
        particleVY = new int[len];
        particleStart = new int[len];
        for (int i = 0; i < len; i++) {
            particleStart[i] = -1 << 16;
        }
    }

    public final static int findFreeParticle() {
        int index = 0;
        int latestStart = -1000;
        int slotStart;

        for (int i = 0; i < 0x16; i++) {
            if ((slotStart = particleStart[i]) == -1 << 16) {
                return i;
            }

            if (slotStart > latestStart) {
                index = i;
                latestStart = slotStart;
            }
        }

        return index;
    }

    public final static void spawnParticles(int count, int px, int py, int ax, int ay) {
        int index;
        int time;
        if (count > 0x16) {
            count = 0x16;
        }
        time = clock2;
        for (int i = 0; i < count; i++) {
            index = findFreeParticle();
            particleStart[index] = (time + (80 * i)) - 300;
            particleX[index] = ((px << 16) + ((((nextRandom()) % 44) - 22) << 15)) / 22;
            particleY[index] = ((py << 16) + ((((nextRandom()) % 44) - 22) << 15)) / 22;
            particleVX[index] = ax;
            particleVY[index] = ay;
        }
    }

    public final static void updateParticles() {
        final int jitterY = frameCount & 1;
        final int jitterX = (frameCount >> 1) & 1;


        for (int i = 0; i < 0x16; i++) {
            int expiry, age, frame, x, y;
            if ((expiry = particleStart[i]) != -1 << 16) {
                if ((age = clock2 - expiry) > 1200) {
                    particleStart[i] = -1 << 16;
                } else if (age > 0) {
                    frame = abs((age - 600)) / 200;
                    x = (particleX[i] * 22) >> 16;
                    y = (particleY[i] * 22) >> 16;
                    particleX[i] += ((particleVX[i] + ((nextRandom() % 1000) - 500)) * speed) >> 7;
                    particleY[i] += ((particleVY[i] + ((nextRandom() % 1000) - 500)) * speed) >> 7;
                    if (frame > 2) {
                        frame = 2;
                    }
                    drawFrame(currentGraphics, 61 + frame, (x & 0xfffffe) + jitterX, (y & 0xfffffe) + jitterY, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
    }

    public final static void advanceLoadingDots(int snum, int k) {
        // A lastDotsTime value ahead of clock is pulled 1000 back, so the next check fires at once.
        if (lastDotsTime > clock) {
            lastDotsTime = clock - 1000;
        }

        // Every 200 ticks, loadingDots cycles 0..3 and paintLoadingScreen is called.
        if (clock - lastDotsTime > 200) {
            loadingDots++;

            if (loadingDots > 3) {
                loadingDots = 0;
            }
            paintLoadingScreen();

            lastDotsTime = clock;
        }
    } 
	
	
	
	public static final void updateEvent3()
	{
		// Steering and balance only start 1500 ms into phase 6. The same delay gates the jump key
		// in handleEvent3Key.
		boolean descend = phase == 6 && clock2 - startTime > 1500;

		if (gameState == 3)
		{
			gameState = 4;
			playStarted = true;
			startTime = clock2; 
			phase = 2; 
			playSound(20, 128, 1);
		}

		if(gameState != 4) return; 

		int heightStep = 0;
		int throttleStep = 0;

		if (phase == 4)
		{
			heightStep = running ? 48 : -96; 
		}

		if (phase == 5)
		{
			heightStep = -16; 
		}

		if (phase >= 3 && phase < 6)
		{
			throttleStep = 384; 
		}

		if (phase == 2)
		{
			int rampTime;
			if ((rampTime = clock2 - startTime) >= 1000)
			{
				rampTime = 1000;
				phase = 3;
			}

			rotation = rampTime * 16384 / 1000; 
		}

		if (phase == 9)
		{
			rotation = fallStartSpeed - (clock2 - startTime) * fallStartSpeed / 3000; 
			if (rotation <= 0)
			{
				rotation = 0; 
				phase = 10;
				startTime = clock2;
			}
		}

		int leanInput = 0;

		if (phase == 6 && descend)
		{
			if (isKeyDown(262180))
			{
				leanInput = -32;
				if (angleDrift > 0)
					angleDrift = 0;
			}
			else if (isKeyDown(262184))
			{
				leanInput = 32;
				if (angleDrift < 0)
					angleDrift = 0;
			}
			else
				leanInput = angleDrift < 0 ? -32 : 32;

			if (inAir)
			{
				heightStep = -160;
				angleSpeed = 8192;
				leanInput = 128;
			}
			else
			{
				heightStep = -13;

			}
		}

		timeBank += speed;
		while (timeBank > 0)
		{
			final int vel = (rotation >> 8);
			trackPos += vel;
			lastTick = trackPos >> 13; 
			if (lastTick >= beatTypes.length) lastTick = beatTypes.length - 1;

			int slope = markerPos[(beatTypes[lastTick])];

			if (lastTick == goalIndex + 1 && phase != 6)
			{
				if (phase < 5)
				{
					heightY = 784;
				}

				beginDescent();
				heightStep = -13; 
			}


			
			final int rawDrop = (vel * slope) >> 13;
			animationStep -= rawDrop;
			altitude -= rawDrop;

			rotation += throttleStep; 
			if (rotation > 180000) rotation = 180000; 

			heightY += heightStep; 

			if ((phase < 6) && heightY < 784) 
				heightY = 784;

			if (phase == 4)
			{
				if (heightY > 3760)
				{
					heightY = 3760; 
					running = false; 
				}
				else if (heightY <= 784) 
				{
					heightY = 784; 
					running = true; 
				}
			}

			if (phase == 6)
			{

				if (descend)
				{
					bodyAngle += angleSpeed;
					angleSpeed += angleDrift; 
					angleDrift += leanInput; 

					angleDrift = (angleDrift * 980) >> 10;

					if (bodyAngle > 3194880) bodyAngle = 3194880; 
					else if (bodyAngle < 2457600) bodyAngle = 2457600; 

					if (angleSpeed > 8192) angleSpeed = 8192; 
					else if (angleSpeed < -8192) angleSpeed = -8192; 

					if (angleDrift > 4096) angleDrift = 4096; 
					else if (angleDrift < -4096) angleDrift = -4096; 

					if (!inAir)
					{
						if (bodyAngle < 2588672 || bodyAngle > 2867200) 
						{
							lateralPos += 64;
							heightY -= 13;
						}

						heightY -= abs(bodyAngle - 2727936) >> 14; 
					}
					else
					{
						heightY -= 160;
						lateralPos += 64;
					}
				}

				jumperY -= heightY;

				if ((lastTick >= goalIndex) && (
						jumperY >= (beatX[lastTick] + (((trackPos % 8192) * markerPos[beatTypes[lastTick]]) >> 13))))
				{
					if (inAir)
					{
						playSound(20, 128, 1);
						phase = 8; 
					}
					else
					{
						playSound(15, 128, 1);
						inAir = false;
						phase = 7;
					}

					startTime = clock2;

					clearKeyQueue();
				}
			}

			timeBank -= 20;
		}

		if (lastTick == beatTypes.length - 1 && phase > 6 && !alert)
		{
			phase = 9; 
			alert = true; 
			fallStartSpeed = rotation; 
			startTime = clock2; 
		}

		if (phase == 6)
		{
			if (!descend)
				bodyAngle = 2727936; 

			distanceMeters = ((trackPos - (goalIndex << 13)) * 256) >> 13;
			timeText = formatDistance(distanceMeters);
		}
		else
		{
			if (phase < 6)
			{
				trackScale = heightY;
			}

			bodyAngle = (lastTick == goalIndex) ? 0 :
						(markerPos[(beatTypes[lastTick])] * 45); 

			if (lastTick < goalIndex || phase > 6)
			{
				int tick = lastTick + 1;
				if (tick >= beatTypes.length) tick = beatTypes.length - 1;

				bodyAngle += ((((markerPos[(beatTypes[tick])]) - 
						markerPos[(beatTypes[lastTick])]) * (trackPos & 8191) * 45) >> 13);	
			}

			jumperY = beatX[lastTick] + 
				((markerPos[(beatTypes[lastTick])] *(trackPos % 8192)) >> 13);
		}

		if (phase == 9) //...falling
		{
			rotation = fallStartSpeed - (clock2 - startTime) * fallStartSpeed / 3000; 
			if (rotation <= 0)
			{
				rotation = 0; 
				phase = 10;
				startTime = clock2 - 3000; 
			}
		}

		if (phase == 10 && (clock2 - startTime) >= 1000)
		{

			playSound(6, 128, 1);

			final int distancePoints = distanceMeters * 320 / 25600; 
			heightOffset = 20 - lateralPos / 3000 - (12000 - distanceMeters) / 1000;
			if (heightOffset > 20) heightOffset = 20;


			if (!inAir)
			{
				heightOffset -= 8 + nextRandom() % 6;
			}

			if (heightOffset < 0) heightOffset = 0;

			int jumpPoints;
			jumpPoints = (distancePoints + heightOffset * 5) >> 1;

			// Identical scores come from a perfect 20, a style of 0 or a roughly 10% draw. Otherwise
			// the five judges spread one point either side.
			boolean triplet = ((heightOffset == 20) || ((nextRandom() % 1000) <= 100));

			int delta = (triplet || heightOffset == 0 ? 0 : 1);

			arrowOffsets[0] = (byte) ( heightOffset + delta );
			arrowOffsets[1] = (byte) ( heightOffset - delta );
			arrowOffsets[2] = (byte) heightOffset;

			arrowOffsets[3] = (byte) ( heightOffset + delta );
			arrowOffsets[4] = (byte) ( heightOffset - delta );

			for (int i = 0; i < 5; i++)
			{
				final int swapIndex = nextRandom() % 5;
				final byte t = arrowOffsets[i];
				arrowOffsets[i] = arrowOffsets[swapIndex];
				arrowOffsets[swapIndex] = t;
			}

			if (distanceMeters > bestDistance)
				bestDistance = distanceMeters; 

			records[playerIndex].score += jumpPoints;
			String[] params = { records[playerIndex].score + "", formatDistance(bestDistance)};

			eventResultText = replacePlaceholders(labels[67], params);


			if (jumpRound == 1) 
			{
				setResult(records[playerIndex].score, records[playerIndex].score, 
						bestDistance, eventResultText); 

			}

			startTime = clock2;
			phase = 11;
			return;
		}
	}

	public static final void beginDescent()
	{
		jumperY = beatX[lastTick] + 
			((markerPos[(beatTypes[lastTick])]* (trackPos %8192)) >> 13);
		trackScale = heightY;
		phase = 6;
		startTime = clock2;
		bodyAngle = 2727936; 
		angleSpeed = 0; 

		angleDrift = (nextRandom() % 1000) > 500 ? 32: -32;
		playSound(21, 128, 1);
	}

	public static final void drawEvent3()
	{
		final int elapsedMs = (clock2 - startTime);
		final int[] tops = { 121, 132, 143, 164 };
		final int[] bottoms = {  52, 52, 52, 52 };
		final int[] kinds = { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1 };

		int lift = 0;

		if (phase == 9)
		{

			lift = (clock2 - startTime) * 52 / 3000;
		}

		if (phase >= 10)
			lift = 52;

		final int horizonRise = bottoms[0] - tops[0]; 
		final int finalHeight = beatX[beatX.length - 1];
		// The horizon moves from y 121 to y 52 as jumperY goes from 0 to the final road
		// offset. Halfway, it sits about 34 px higher than at the start.
		final int horizonLineY = (lift + tops[0] + (jumperY * horizonRise) / finalHeight); 

		currentGraphics.setColor(0x2F95E4);
		currentGraphics.fillRect(0, 0, 176, horizonLineY); 

		currentGraphics.setColor(0xFFFFFF);
		currentGraphics.fillRect(0, horizonLineY, 176, 208 - horizonLineY); 

		final int backScroll = -4 * trackPos >> 13;

		final int sunY = (horizonLineY >> 1) - 78;

		drawFrame(currentGraphics, 68, backScroll + 176 * 2, sunY, 3, 0);

		int j;
		for (j = backScroll % 94 - 94; j < 176; j += 94)
		{
			drawFrame(currentGraphics, 36, j, horizonLineY, 36, 0);
		}

		for (int i = 0; i < 3; i++)
		{
			final int planeW = getSpriteWidth(125 + i); 
			final int wd = planeW << 1; 
			j = (-trackPos * (8 + i * 4) >> 13) % wd - wd;

			final int top = tops[i + 1];
			final int bottom = bottoms[i + 1];

			while (j < 176 + (wd >> 1))
			{
				drawFrame(currentGraphics, 125 + i, j, lift + top + (jumperY * (bottom - top)) / finalHeight, 17, 0);
				j += wd;
			}
		}

		int t;
		int seg = (t = -(trackPos - 8192) * 32 >> 13) / -32; 
		final int offX = t % 32; 

		if (seg >= beatTypes.length) seg = beatTypes.length - 1;
		int nextSeg = seg + 1;
		if (nextSeg >= beatTypes.length) nextSeg = beatTypes.length - 1;

		int sx = offX; 
		int sy2 = 104 + lift - 
				((markerPos[(beatTypes[seg])] * 32) >> 13) +
				((markerPos[(beatTypes[nextSeg])] * offX) >> 13); 

		final int segFraction = (trackPos % 8192);
		final int curSlope = (markerPos[(beatTypes[lastTick])]);
		final int shiftAmount = 15; 

		int airHeight = 0;

		if (phase == 6)
		{
			airHeight = ((beatX[lastTick] + ((segFraction * curSlope) >> 13) - jumperY) >> shiftAmount);
			sy2 += airHeight; 
		}


		int endX;
		if ((endX = ((beatTypes.length << 33 - 20) - trackPos) * 32 >> 13) < 0)
			endX = endX % 96;

		boolean wallDrawn = false;

		int waterY;
		if ((waterY = (altitude + 16384 + 4096)*32 >> 13) > 208)
			waterY = 208; 

		while (sx < 176)
		{
			if (sy2 >= 208) break; 

			final byte beatType = (beatTypes[(seg)]);
			final int slopeChange = ((markerPos[(beatType)] * 32) >> 13);

			if (seg > goalIndex && seg < beatTypes.length - 1)
			{
				if ((seg & 1) == 0)
					drawFrame(currentGraphics, 127, sx + 16 + 1, sy2 + getSpriteHeight(76 + beatType), 33, 0);
			}

			if (seg < goalIndex)
			{
				final int groundY = sy2 + slopeChange;

				if ((seg & 1) == 0)
				{
					currentGraphics.setColor(0x475263);
					currentGraphics.fillRect(sx, groundY, 32, waterY - groundY);
				}

				if (waterY < 208)
				{
					currentGraphics.setColor(0xFFFFFF);
					currentGraphics.fillRect(sx, waterY, 32, 208 - waterY);
				}
			}
			else if (seg >= goalIndex && seg < beatTypes.length)
			{
				currentGraphics.setColor(0xFFFFFF);

				final int y =  (sy2 + getSpriteHeight(76 + beatType));
				currentGraphics.fillRect(sx, y, 32, 208 - y);
			}

			drawFrame(currentGraphics, 76 + beatType, sx, sy2, 20, 0);

			if (seg == 0)
			{
				drawFrame(currentGraphics, 105, sx, sy2, 20, 0);
			}

			if (seg > goalIndex + 10 && (beatType >= 9 && beatType <= 11))
			{
				drawFrame(currentGraphics, 99 + (beatType - 9) * 2, sx, sy2, 33, 0);
				drawFrame(currentGraphics, 98 + (beatType - 9) * 2, sx - 32, sy2 + 32 + 16, 33, 0);
			}


			if (seg >= (beatTypes.length - 1) && !wallDrawn)
			{
				while (endX < 176)
				{
					drawFrame(currentGraphics, 38, endX, sy2, 36, 0);
					int type = 39;

					if (phase > 6 && inAir && distanceMeters > 80000)
					{
						type = 40;
					}

					drawFrame(currentGraphics, type, endX, sy2 - 18, 36, 0);

					drawFrame(currentGraphics, type, endX + 96, sy2 - 18, 40, 0);

					endX += 96;
				}

				wallDrawn = true;
			}

			sx += 32; 
			sy2 += slopeChange;

			seg++; 
			if (seg == beatTypes.length) seg = beatTypes.length - 1;
		}

		int frame = 89;
		int frameMod = 0;

		if (phase < 5 || phase > 6)
			frame += kinds[beatTypes[(lastTick)]]; 

		if (phase == 5)
		{
			frame = 92;
		}

		if (phase == 6)
		{
			if (inAir)
				frame = 97;
			else 
			{
				if (bodyAngle > 2867200)
					frame = 93; 
				else if (bodyAngle < 2588672)
					frame = 91; 
				else frame = 92; 
			}
		}

		if (phase == 7)
		{
			frame = 95;

			frameMod = (clock >> 2) & 3;
		}

		if (phase == 8)
		{

			frame = (beatTypes[lastTick] >= 10 ? 94 : 96);
		}

		if (phase >= 9)
		{

			frame = 95 - (inAir ? 1 : 0);

		}

		if (phase == 1) //put sprite in starting position
		{
			sx = 0;
			sy2 = 72;
		}
		else if (phase == 2) //sprite approaches the starting position
		{
			sx = (clock2 - startTime) * 32 / 1000;

			sy2 = 72 + ((sx * markerPos[0]) >> 13);
		}
		else
		{
			sx = 32;
			sx += airHeight << 1; 
			sy2 = 104 + lift - airHeight;
		}

		if (phase != 6) sy2 += lastTick <= goalIndex ? 12 : 22;

		// Sprite frames start at 89, and beatStatus and arrowLines hold one x,y byte pair per
		// frame. They need entries for frames 89 through 97.
		int poseDX = (beatStatus[(frame - 89) << 1]); 
		int poseDY = (beatStatus[1 + ((frame - 89) << 1)]); 

		if (lastTick > goalIndex + 1 && phase >= 6)
		{
			drawFrame(currentGraphics, 104,
				sx - (airHeight << 1), 
				lift + 104 + (airHeight << 1) + 22, 40, 0);
		}

		int jump = (bodyAngle >> 13);
		int jumpAdj = 0;
		if (phase == 6 && !inAir)
		{
			jumpAdj = (bodyAngle - 2727936) >> 14; 
			jumpAdj = abs(jumpAdj);
		}
		jump = jump - jumpAdj;

		final int poseOffset = (frame - 89) << 1;
		int xx1 = sx + (arrowLines[poseOffset]) + ((sinTable[(jump + 180 + 90) %360] * 25) >> 14);
		int yy1 = sy2 + (arrowLines[(poseOffset + 1)]) + ((sinTable[(jump + 180) %360] * 25) >> 14);
		int xx2 = sx + (arrowLines[(poseOffset)]) + ((sinTable[(jump + 90) %360] * 35) >> 14);
		int yy2 = sy2 + (arrowLines[(poseOffset + 1)]) + ((sinTable[(jump %360)] * 35) >> 14);


		currentGraphics.setColor(0x000000);
		if (frame != 95)
		{
			currentGraphics.drawLine(xx1, yy1, xx2, yy2);
			currentGraphics.drawLine(xx1, yy1 + 1, xx2, yy2 + 1); 
		}

		drawFrame(currentGraphics, frame, sx + poseDX, sy2 + poseDY, 36, frameMod);

		jump += jumpAdj;

		if (frame != 95) 
		{
			xx1 = sx + ((sinTable[(jump + 180 + 90) %360] * 25) >> 14); 
			yy1 = sy2 + ((sinTable[(jump + 180) %360] * 25) >> 14); 
			xx2 = sx + ((sinTable[(jump + 90) % 360] * 35) >> 14); 
			yy2 = sy2 + ((sinTable[(jump %360)] * 35) >> 14); 

			currentGraphics.drawLine(xx1, yy1, xx2, yy2);
			currentGraphics.drawLine(xx1, yy1 + 1, xx2, yy2 + 1); 
		}

		if (phase == 7)
		{
			spawnParticles(2, sx, sy2, -(nextRandom() % 40000), -(nextRandom() % 40000));
			
			
			updateParticles();
			
		}

		drawSparkle(currentGraphics, backScroll + 176 * 2, sunY);


		if (phase == 6 && ((elapsedMs > 1500) && (elapsedMs < 3000)))
		{
			drawFrame(currentGraphics, 114, sx + poseDX - 9, sy2 + poseDY, 40, 0);
			drawFrame(currentGraphics, 115, sx + poseDX + 37 + 9, sy2 + poseDY, 36, 0);
		}



		if (((phase >= 3 && phase < 6) && (beatTypes[(lastTick)]) >= 3) ||
				(phase == 6 && (elapsedMs < 1500)))
		{
			if (phase != 6)
				drawFrame(currentGraphics, 113, phase == 3 ? 48 : 133, 76, 36, 0);

			drawFrame(currentGraphics, 111, 64, 76, 36, 0);

			drawSpriteAt(currentGraphics, 112, 64, 76, 36, (trackScale - 784) * 67 / 2976, 21, 0, 0);
		}

		
		if (phase == 6 && !inAir && (bodyAngle <= 2588672 || bodyAngle >= 2867200)) 
		{
			currentGraphics.setColor(0xCC0000);


			final int y = 0; 

			currentGraphics.fillRect(0, y, 176, 5);
			currentGraphics.fillRect(0, 208 - 5, 176, 5);

			currentGraphics.fillRect(0, y + 5, 5, 208 - 10);
			currentGraphics.fillRect(176 - 5, y + 5, 5, 208 - 10);
		}


		if (phase >= 6)
		{

			drawTextField("000.00m", -1);
			
			if (phase == 6 && !inAir)
			{
				if (heightY < 0 &&
					(beatX[lastTick] + 
						(((trackPos % 8192) * markerPos[beatTypes[lastTick]]) >> 13) - jumperY)
								< 359939 && 
							((bodyAngle > 2588672) && (bodyAngle < 2867200)))
					drawFrame(currentGraphics, 113, sx, sy2 + 7, 20, 0);
				
			}

		}


		if (phase == 11)
		{
			int howMany = 0;

			if ((howMany = ((clock2 - startTime) / 500)) > 5 || 
					gameState == 10 || gameState == 11)
			{
				howMany = 5;

				if (gameState != 11 && gameState != 10)
					showScoreMessage();
			}

			final int frame2 = 106;

			int w = (28 + measureText("00.0")); 
			t = 174 - w;
			sx = t;
			int rowY = 23;

			for (int i = 0; i < howMany; i++)
			{
				String label = "";

				if (arrowOffsets[i] < 10) label += '*';

				label += arrowOffsets[i];

				label += ".0";

				currentGraphics.setColor(0x000000);
				currentGraphics.fillRect(sx, rowY, w, 15);

				drawFrame(currentGraphics, frame2 + i, sx + 1, rowY + 1, 20, 0);

				drawText(currentGraphics, label, sx + 20 + 4, rowY + 1 + 6, 6);

				rowY += 19;
			}

			return;
		}
	}

	public static final void handleEvent3Key(int mask)
	{

		boolean firePressed = matchesKey(mask, 131106);

		if (phase == 3 && beatTypes[(lastTick)] >= 3 && firePressed)
		{

			phase = 4;
			trackScale = 784;
			heightY = 784; 
			return;
		}

		if (phase == 4 && firePressed)
		{

			phase = 5;
			startTime = clock2; 
			return;
		}

		if (phase == 6 && (clock2 - startTime > 1500) && firePressed)
		{
			if (bodyAngle >= 2588672 && bodyAngle <= 2867200)
			{

				inAir = true;
				angleSpeed = 16384; 
			}
			else
			{
				playSound(13, 128, 1);
			}


			return;
		}

		if (phase > 6 && (clock2 - startTime > 500) && phase <= 10) //skip to the end
		{
			// Places the position five segments past the end. Every lookup clamps to the final
			// segment, and jumperY is set to its landing height.
			trackPos = (beatTypes.length + 5 << 13);
			jumperY = beatX[(beatTypes.length - 1)];
			rotation = 0; 
			phase = 10;
			startTime = clock2;

			return;
		}

		if (phase == 11)
		{
			showScoreMessage();
			return; //arrive here when the score card is on screen, ready to be dismissed
		}
	}
	
	public static final String formatDistance(int distance)
	{
		String ret;
		if (distance <= 0)
			ret = "00.00m";
		else 
		{
			final StringBuffer stringBuffer = new StringBuffer();
			
			stringBuffer.append(distance / 100);
			stringBuffer.append(".");
			
			int v = (distance % 100);
			if (v < 10)
				stringBuffer.append("0");
			
			stringBuffer.append(v);
			stringBuffer.append(labels[65]);
			
			ret = stringBuffer.toString();
		}
		return ret;
	}
	

	public static final void loadEvent4()
	{
		beatTypes = loadBlockBytes(0, 0, 128, null); 

		markerPos = new int[(256)]; 
		beatX = new int[(256)]; 
		roadOffsets = new int[(256)]; 

		
		if (saveData[(7)] == 0) 
		{
			saveData[(7)] = 20;
			saveData[(7 + 1)] = 60;
			saveData[(7 + 2)] = 35;
			saveData[(7 + 3)] = 55;
		}

		int prevSlopA = 0;
		int slopA = 0;
		int sum = 0;

		byte prevTypeB = 0;
		byte typeB = 0;
		int sumB = 0;

		int a;

		int sign = 1;
		int oldSign = 1;

		for (int i = 0; i < 256; i++)
		{
			final int u = i / 4;
			final int u2 = i % 4;
			final int u3 = 4 - u2;

			if ((i % 32) == 0)
			{
				sign = ((nextRandom() % 2) << 1) - 1;
			}

			if (u2 == 0) //every fourth
			{
				int u5 = u - 1;
				if (u5 < 0) u5 = 0;

				prevSlopA = (beatTypes[(u5 * 2)]) * oldSign;
				slopA = (beatTypes[(u * 2)]) * sign;

				prevTypeB = (beatTypes[(u5 * 2 + 1)]);
				typeB = (beatTypes[(u * 2 + 1)]);
			}

			a = (prevSlopA * u3 + slopA * u2);


			sum += a; 
			sumB += prevTypeB * u3 + typeB * u2; 

			markerPos[(i)] = sum >> 1;

			beatX[(i)] = sumB >> 2;

			roadOffsets[(i)] = a;

			oldSign = sign;
		}

		beatTypes = null;

		loadSprite(7); 

		loadSprite(2);
		
		baseTime = clock2;
	}


	public static final void releaseEvent4()
	{
		markerPos = null; 
		beatX = null;
		roadOffsets = null;
	}
}
