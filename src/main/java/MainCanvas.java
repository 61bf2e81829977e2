import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

    // ===================== 静态字段 =====================
    public static byte GET;
    public static boolean initialized;
    public static DataInputStream resourceStream;

    // PNG/CRC 相关
    public static int[] crcTable;
    public static int crc;
    public static int pngOutPos;
    public static int pngLength;

    // PNG 块类型
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();

    // 调色板
    public static short[][] paletteTable;
    public static boolean palettesLoaded = false;

    // 缓冲区
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[10497];
    public static Image[] frameImages = new Image[172];
    public static int[] frameFlags = new int[172];

    public static byte[] tileBuffer = new byte[10497];
    public static int tileOffset;
    public static int tileSize;
    public static int tileWidth;
    public static int tileHeight;

    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 176;
    public static int clipHeight = 208;

    // 字体
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    /**
     * By the Font constants, largeFont is SIZE_MEDIUM (0) and font is SIZE_LARGE (16); both are
     * proportional bold.
     */
    public static Font largeFont = Font.getFont(64, 1, 0);
    public static Font font = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int outlineColor;
    public static int cachedFontIndex = -1;
    public static int cachedFontFrame = -1;
    public static Graphics graphics = null;

    public static byte[] fileData;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean[] flags;

    // 音频
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String string, Object object) {
        }
    };
    public static int currentMusic;
    public static Sound[] sounds;
    public static int currentSound;
    public static boolean soundReady = false;

    public static String[] labels = new String[92];

    public static int[] keyQueue = new int[20];
    public static boolean[] unlocked = new boolean[110];
    public static boolean[] itemFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean inputChanged;

    public static Graphics currentGraphics;
    public static boolean repaintPending = false;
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

    public static GameMidlet helper;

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
    public static String[] stringTable2 = new String[100];
    public static int[] intTable2 = new int[100];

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
    public static int[] savedCursor = new int[5];
    public static int[] menuOrder = new int[8];
    public static int menuDepth;

    public static int cursor2;
    public static int score;

    public static int menuPhase;

    public static int layoutParam;
    public static int scrollOffset;

    public static String message;

    public static int pendingScreen;

    public static int menuCursor;
    public static int listCursor;
    public static int visibleRows;
    public static int cursorY;

    public static String[] playerNames;
    public static int selectedIndex2;
    public static int dialogChoice;

    public static int anchor;
    public static int cameraY3;

    public static byte charIndex;

    public static int listScroll;
    public static int maxVisible;
    public static int nameCount;
    public static int listSize;
    public static int dialogCursor;

    public static short[] sinTable;

    public static Random random;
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
    public static int cameraX;
    public static int levelNumber;
    public static int roadOffsetX;
    public static int horizonY;
    public static int horizonX;
    public static int overlayState;
    public static int lastBeepTime;
    public static byte sortMode;
    public static byte sortOrder;
    public static byte stageIndex;
    public static byte inputState;
    public static boolean inAir;
    public static boolean alert;
    public static boolean running;
    public static byte[] beatTypes;
    public static byte[] beatStatus;
    public static byte[] arrowLines;
    public static byte[] arrowOffsets;
    public static byte[] shadowOffsets;
    public static byte[] handStates;
    public static byte[] handFrames;
    public static short[] sprites;
    public static short[] angles;
    public static int[] markerPos;
    public static int[] beatX;
    public static int[] roadOffsets;
    public static boolean[] keyHeld;
    public static String hintText;
    public static String messageSub;
    public static String signText;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] accelX;
    public static int[] accelY;
    public static int[] particleExpiry;
    public static int idleTicks;
    public static byte subState;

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
    public static byte phase;

    public static boolean canFinish;
    public static String timeText;
    public static byte difficulty;
    public static int startTime;
    public static int baseTime;
    public static int bonus;
    public static int elapsed;
    public static int fallStartSpeed;
    public static int pendingAction;
    public static byte bestResult;
    public static int cameraAngle;
    public static byte bestRank;
    public static int jumpDistance;
    public static int combo;
    public static int lastPress;
    public static int pressTime;
    public static String displayName;
    public static int maxVelocity;
    public static int trackLength;
    public static int lastResult;
    public static int loadCount;
    public static byte introPhase;
    public static boolean scrolling;
    public static boolean quitRequested;
    public static boolean finished;
    public static byte[] cachedRecord;

    public static int highlightRow;
    public static int rightKeyAction;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean firePressed;
    public static boolean needsPaint;
    public static int scrollOffset2;
    public static byte lastChoice;

    public static final byte[] readRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            // Only record id 1 is used. Any failure, including a missing store, returns null.
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        // Closed in a separate try so the store is closed even when reading failed.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    public static final boolean writeRecord(String recordStoreName, byte[] data) {
        RecordStore rs = null;
        boolean success = true;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            data = bos.toByteArray();
            // The first addRecord in an empty store gets id 1, matching the setRecord(1) used
            // afterwards.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Any failure, including null data, returns false.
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

    public static final void openResource(String resourceName, long skipBytes) {
        try {
            renderFrame(4, (int) skipBytes);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString()));
            // skip may skip fewer bytes than asked, so it repeats until skipBytes reaches zero.
            while (skipBytes > 0L) {
                skipBytes -= stream.skip(skipBytes);
            }
            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    public static final void readStreamBytes(int offset, int count, byte[] buffer) throws IOException {
        // read may return fewer bytes than requested, so this loops until count bytes are in.
        while (count > 0) {
            int bytesRead = resourceStream.read(buffer, offset, count);
            offset += bytesRead;
            count -= bytesRead;
        }
    }

    public static final byte[] loadBlockBytes(int blockIndex, int blockSize, int byteCount, byte[] buffer) {
        if (buffer == null || buffer.length < byteCount) {
            buffer = new byte[byteCount];
        }
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), (long) blockSize);
            readStreamBytes(0, byteCount, buffer);
            closeStream();
            return buffer;
        } catch (IOException ex) {
            return buffer;
        }
    }

    public static final int[] loadBlockInts(int blockIndex, int blockSize, int intCount, int[] buffer) {
        // intCount is a byte count; 40 gives 10 ints.
        if (buffer == null || buffer.length < intCount >> 2) {
            buffer = new int[intCount >> 2];
        }
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), (long) blockSize);
            for (int i = 0; i < intCount >> 2; i++) {
                buffer[i] = resourceStream.readInt();
            }
            closeStream();
            return buffer;
        } catch (IOException ex) {
            return buffer;
        }
    }

    public static final int anchorX(int anchor, int width) {
        // Bits follow Graphics: HCENTER (1) is tested before RIGHT (8), and anything else, LEFT
        // included, gives 0.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    public static final int anchorY(int anchor, int height) {
        // VCENTER (2) is tested before BOTTOM (32).
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    public static final void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial used by PNG. The table is
                    // built on the first updateCrc call.
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public static final void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The & 0xFF removes the sign extension of data[i].
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
    }

    public static final void writeChunkInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        chunkBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    public static final void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngOutPos++] = data[i];
        }
    }

    public static final void appendInt(int value) {
        pngBuffer[pngOutPos++] = (byte) (value >>> 24);
        pngBuffer[pngOutPos++] = (byte) (value >>> 16);
        pngBuffer[pngOutPos++] = (byte) (value >>> 8);
        pngBuffer[pngOutPos++] = (byte) value;
    }

    public static final void writeChunk(byte[] chunkType, int dataLength) {
        // CRC-32 starts at all ones, covers the chunk type and data but not the length, and is
        // inverted before being written.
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
        byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(pngSignature, 8);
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
        chunkBuffer[8] = 8;
        // Palette index 255 selects 8-bit RGBA (colour type 6) with no PLTE. Any other value
        // selects indexed colour (type 3) using that palette.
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
            int j = 1;
            while (j < paletteTable[paletteIndex].length) {
                short color = paletteTable[paletteIndex][j];
                int r5 = color >> 11 & 0x1F;
                // RGB565 entries are widened to 8 bits by repeating the top bits. Red 31 gives 248
                // + 7 = 255, green 63 gives 252 + 3 = 255, and red 16 gives 128 + 4 = 132.
                chunkBuffer[j * 3] = (byte) ((r5 << 3) + (r5 >> 2));
                int g6 = color >> 5 & 0x3F;
                chunkBuffer[j * 3 + 1] = (byte) ((g6 << 2) + (g6 >> 4));
                int b5 = color & 0x1F;
                chunkBuffer[j * 3 + 2] = (byte) ((b5 << 3) + (b5 >> 2));
                j++;
            }
            writeChunk(plteType, paletteTable[paletteIndex].length * 3 + 3);
            // tRNS carries the single byte chunkBuffer[0], which still holds the top byte of width
            // from IHDR. Width comes from an unsigned short, so that byte is always 0 and palette
            // index 0 is fully transparent.
            writeChunk(trnsTag, 1);
        }
        // tileSize becomes the 5-byte header length (two shorts and the palette byte), since
        // srcPos started at tileOffset. copyTileRows and copyTileCorners write pixels after it.
        tileSize = srcPos - tileOffset;
        // 0x78 0xDA is the zlib stream header; as a 16-bit number it is a multiple of 31 (30938 =
        // 31 × 998), as zlib requires. All IDAT chunks after it form one zlib stream.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Each row has one extra unit for the PNG filter byte, so a 10×4 image has totalBytes 44.
        // Filter type 0 is written as a zero byte without consuming any source.
        int bytesPerLine = width + 1;
        int totalBytes = bytesPerLine * height;
        int remaining = totalBytes;
        int rowPos = 0;
        int adler1 = 1;
        int adler2 = 0;
        do {
            int blockSize = remaining;
            // Each block must fit in chunkBuffer after the 5-byte stored-block header. For indexed
            // images this is 4087 + 5 = 4092. For RGBA each of up to 1015 units can grow to 4
            // bytes, giving 4060 + 5 = 4065; both are under 4096.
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
                    // Source pixels are stored B, G, R, A and written out as R, G, B, A. A filter
                    // position writes only the zero byte.
                    if (rowPos % bytesPerLine != 0) {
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
                        // Adler-32 runs over the uncompressed stream, filter bytes included.
                        // Reducing modulo 65521 after every byte keeps both sums small.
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
                // For RGBA the stored-block length is the number of bytes actually written, not
                // the number of units counted against remaining.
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
            // Stored deflate block header: the first byte is BFINAL (1 only on the last block)
            // with BTYPE 00, then LEN and its one's complement NLEN, both little-endian. For 4087
            // the bytes are F7 0F 08 F0.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (blockSize & 0xFF);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xFF);
            chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xFF);
            chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xFF);
            writeChunk(idatTag, 5 + blockSize);
        } while (remaining > 0);
        // The Adler-32 value goes big-endian in its own IDAT after the final block, closing the
        // zlib stream, and IEND then ends the file.
        int adlerChecksum = (adler2 << 16) + adler1;
        writeChunkInt(0, adlerChecksum);
        writeChunk(idatTag, 4);
        writeChunk(chunkTypeIend, 0);
        pngLength = pngOutPos;
        return srcPos;
    }

    public static final int readUnsignedShort(int offset) {
        int hi = pngBuffer[offset];
        int lo = pngBuffer[offset + 1];
        if (hi < 0) hi += 256;
        if (lo < 0) lo += 256;
        return (hi << 8) + lo;
    }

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
            // Counts are unsigned bytes, so there are at most 255 palettes (indices 0–254). Index
            // 255 is never a palette because decodePng reserves it for RGBA.
            paletteTable = new short[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                int colorCount = resourceStream.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                paletteTable[i] = new short[colorCount];
                // Slot 0 of each palette stays 0; the resource holds colorCount − 1 shorts per
                // palette.
                for (int j = 1; j < colorCount; j++) {
                    paletteTable[i][j] = resourceStream.readShort();
                }
            }
            // Set only after a complete read, so a failed load is retried on the next call.
            palettesLoaded = true;
        } catch (Exception ex) {
        }
    }

    public static final Image createImage(byte[] imageData, int offset, int length) {
        return Image.createImage(imageData, offset, length);
    }

    public static final void copyTileRows(boolean flipH, boolean flipV) {
        // Pixels are one byte each here, and the destination starts after the tileSize header
        // bytes. flipH walks each row backwards, and a skip of 2 * tileWidth moves from just
        // before one row's start to the next row's end. flipV starts on the last row and skip
        // steps back two rows. With both flags the image is written in reverse and skip stays 0.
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
    public static final void copyTileCorners(boolean flipH, boolean flipV) {
        // Header bytes 0–1 hold width and 2–3 hold height. They are swapped because a transposed
        // image has its dimensions exchanged.
        pngBuffer[tileOffset] = tileBuffer[2];
        pngBuffer[tileOffset + 1] = tileBuffer[3];
        pngBuffer[tileOffset + 2] = tileBuffer[0];
        pngBuffer[tileOffset + 3] = tileBuffer[1];
        // Without flips, source pixel (row r, column c) goes to c * tileHeight + r. After each
        // source row the destination has moved tileWidth * tileHeight, and skip brings it back to
        // the next column. For a 2-wide, 3-high tile, row 1 column 0 lands at 1 and row 0 column 1
        // lands at 3.
        int direction = tileHeight;
        int skip = -tileWidth * tileHeight + 1;
        int dstOffset = tileOffset + tileSize;
        int srcOffset = tileSize;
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

    public static final void applyTransform(int mode) throws Exception {
        // Restores the header from tileBuffer, since decodePng overwrote pngBuffer. Pixels are
        // also copied from tileBuffer, so each transform starts from the original image. Mode 0
        // and values above 7 only restore the header.
        for (int i = 0; i < tileSize; i++) {
            pngBuffer[i + tileOffset] = tileBuffer[i];
        }
        switch (mode) {
        case 1:
            copyTileCorners(true, false);
            break;
        case 2:
            copyTileRows(true, true);
            break;
        case 3:
            copyTileCorners(false, true);
            break;
        case 4:
            copyTileRows(true, false);
            break;
        case 5:
            copyTileRows(false, true);
            break;
        case 6:
            copyTileCorners(false, false);
            break;
        case 7:
            copyTileCorners(true, true);
            break;
        }
        decodePng(tileOffset);
    }

    public static final void setBuffer(int srcOffset, int length) {
        tileOffset = srcOffset;
        tileWidth = readUnsignedShort(srcOffset);
        // tileBuffer keeps an unmodified copy of the source because decodePng overwrites pngBuffer
        // from index 0.
        tileHeight = readUnsignedShort(srcOffset + 2);
        for (int i = 0; i < length; i++) {
            tileBuffer[i] = pngBuffer[i + srcOffset];
        }
    }

    // A frame flag of 15 marks the end of a sprite's transformed frames.
    public static final int findFrameIndex(int spriteIndex, int frameIndex) {
        // Frame number 0 returns the plain image slot. Any other value is a transform code, and
        // the scan returns the slot just after the flag that matches it, or stops at the slot
        // holding 15 when none does.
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

    public static final int getSpriteHeight(int spriteIndex) {
        int frameIdx = findFrameIndex(spriteIndex, 0);
        return frameImages[frameIdx].getHeight();
    }

    public static final int getSpriteWidth(int spriteIndex) {
        int frameIdx = findFrameIndex(spriteIndex, 0);
        return frameImages[frameIdx].getWidth();
    }

    public static final void loadSprite(int spriteIndex) {
        short frameCount = shortTable[49 + spriteIndex];
        int baseFrameIdx = shortTable[58 + spriteIndex];
        loadPalettes();
        // Loading is skipped when the first frame's plain image already exists. Otherwise frames
        // are decoded in file order from one open stream, each decodeSprite consuming exactly its
        // dataSize bytes.
        int checkFrame = findFrameIndex(baseFrameIdx, 0);
        if (frameImages[checkFrame] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(spriteIndex).toString(), 0L);
            int i = 0;
            while (i < frameCount) {
                renderFrame(2, baseFrameIdx);
                decodeSprite(baseFrameIdx);
                i++;
                baseFrameIdx++;
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    public static final void decodeSprite(int spriteIndex) {
        try {
            int dataSize = intTable[4 + spriteIndex];
            // The compressed source is read into the tail of pngBuffer, leaving one spare byte,
            // because decodePng writes the PNG from index 0 of the same array. For dataSize 3000
            // the source spans 7496 to 10495, and the output must never pass the read position.
            int pngStart = 10497 - dataSize - 1;
            int srcOffset = 0;
            readStreamBytes(pngStart, dataSize, pngBuffer);
            setBuffer(pngStart, dataSize);
            srcOffset = decodePng(pngStart);
            frameImages[shortTable[67 + spriteIndex]] = createImage(pngBuffer, 0, pngLength);
            byte transformByte;
            int transformCount;
            // The low four bits of the byte after the pixel data give how many transformed copies
            // follow (0 to 15). The codes are copied into a local array first because each
            // applyTransform rewrites pngBuffer.
            if ((transformCount = (transformByte = pngBuffer[srcOffset++]) & 0xF) > 0) {
                int[] transforms = new int[transformCount];
                for (int i = 0; i < transformCount; i++) {
                    transforms[i] = pngBuffer[srcOffset++];
                }
                for (int i = 0; i < transformCount; i++) {
                    applyTransform(transforms[i]);
                    frameImages[shortTable[67 + spriteIndex] + i + 1] = createImage(pngBuffer, 0, pngLength);
                    // Layout for a frame at slot s with n transforms: frameImages[s] is the plain
                    // image and frameImages[s+1+i] the image for code transforms[i].
                    // frameFlags[s+i] holds that code and frameFlags[s+n] holds 15, so one frame
                    // uses n+1 image slots.
                    frameFlags[shortTable[67 + spriteIndex] + i] = transforms[i];
                }
                frameFlags[shortTable[67 + spriteIndex] + transformCount] = 15;
            }
        } catch (Exception ex) {
        }
    }

    public static final void drawSpriteAt(Graphics g, int spriteIndex, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        int drawX = x - anchorX(anchor, width);
        int drawY = y - anchorY(anchor, height);
        // The 176 × 208 bounds are fixed here, independent of screenWidth and clipHeight.
        if (drawX >= 176 || drawY >= 208 || drawX + width < 0 || drawY + height < 0) {
            return;
        }
        intersectClip(g, drawX, drawY, width, height);
        // Drawn with anchor 0 (top-left). Subtracting offsetX and offsetY places the wanted part
        // of the sprite inside the clip rectangle.
        drawFrame(g, spriteIndex, drawX - offsetX, drawY - offsetY, 0, 0);
        applyClip(g);
    }

    public static final void drawFrame(Graphics g, int spriteIndex, int x, int y, int anchor, int frameNumber) {
        int w = getSpriteWidth(spriteIndex);
        int h = getSpriteHeight(spriteIndex);
        int drawX = x - anchorX(anchor, w);
        int drawY = y - anchorY(anchor, h);
        int frameIdx = findFrameIndex(spriteIndex, frameNumber);
        g.drawImage(frameImages[frameIdx], drawX, drawY, 0);
    }
}
