import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu, text and effect state live in static fields. The drawing helpers use currentGraphics,
 * which must be set before painting.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static byte mode;
    public static DataInputStream resourceStream;
    public static int[] intBuffer;
    public final static byte[] plteType = "PLTE".getBytes();
    public final static byte[] trnsTag = "tRNS".getBytes();
    public static byte[] buffer = new byte[4096];
    public static int[] charOffsets = new int[172];
    public static int tileOffset;
    /**
     * ***** DEFAULT Fonts **
     */
    public static Font font = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static Graphics cachedGraphics = null;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean[] flags;
    public static String[] labels = new String[92];
    public static Graphics currentGraphics;
    public static int frameCount;
    public static int clock;
    public static int clock2;
    public static int speed;
    public static int lastBlinkTime;
    public static boolean gameStarted;
    public static byte[] saveData;
    public static int[] levelData;
    public static String[] names;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxScroll;
    public static boolean loading;
    public static boolean dialogOpen;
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
    public static int listCursor;
    public static int visibleRows;
    public static int cursorY;
    public static String[] playerNames;
    public static int selectedIndex2;
    public static int dialogChoice;
    public static int anchor;
    public static int cameraY3;
    public static int listScroll;
    public static int maxVisible;
    public static int nameCount;
    public static int listSize;
    public static int dialogCursor;
    public static short[] sinTable;
    public static Random random;
    public static int cameraY;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] accelX;
    public static int[] accelY;
    public static int[] particleExpiry;
    public static int idleTicks;
    public static byte animFrame;
    public static int pendingAction;
    public static int cameraAngle;

    public final static void clearMenuStack() {
        menuDepth = -1;
    }

    public final static void loadMenu() {
        int menuId = menuIndices[menuDepth];
        // shortTable[332 + menuId] gives an offset into the menu records at 249. A record holds
        // the phase, a layout value, then either an item count followed by item ids or a mode and
        // a parameter.
        short baseOffset = shortTable[332 + menuId];
        menuPhase = shortTable[249 + baseOffset + 0];
        layoutParam = shortTable[249 + baseOffset + 1];
        score = 0;
        scrollOffset = 0;

        if (menuPhase == 0) {
            for (int i = 3; i < shortTable[249 + baseOffset + 2] + 3; i++) {
                short itemId;
                if ((itemId = shortTable[249 + baseOffset + i]) != -1) {
                    int idx = itemId * 4;
                    // Item records are four shorts at 348: type, command, state and label. Items
                    // with state 2 are left out of menuOrder, and ids of -1 are skipped.
                    if (shortTable[348 + idx + 2] != 2) {
                        // menuOrder holds 8 entries, so a menu may list at most 8 items that are
                        // kept.
                        menuOrder[score++] = itemId;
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
            score++;
        } else if (menuPhase == 3) {
            listSize = shortTable[249 + baseOffset + 2];
            menuOrder[score] = shortTable[249 + baseOffset + 4];
            if (playerNames == null) {
                playerNames = new String[10];
            }
            nameCount = 1;
            // -2 selects the title row and -1 the count row; paintMenu places the cursor
            // (selectedIndex2 + 2) rows below y = 55.
            selectedIndex2 = -2;
            dialogChoice = 1;
            anchor = -1;
            cameraY3 = clock;
            listScroll = 0;
            // This is the number of rows in the area between y = 55 and the soft-key row, less the
            // title row and the count row drawn above the names.
            maxVisible = (207 - getFontHeight(0) - 12 - 55) / getFontHeight(0) - 2;
            int count = 0;
            try {
                byte[] data;
                if ((data = readRecord("mrgdefnames")) != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream ds;
                    // The record is a byte count followed by that many UTF strings. Any exception,
                    // including a count above 10, resets count to 0 so all ten names take default
                    // values.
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
            openScreen(menuId);
        }
    }

    /**
     * clearMenuStack sets the depth to -1, so the first push has no level whose cursor needs
     * saving.
     */
    public final static void pushMenu(int id) {
        if (menuDepth >= 0) {
            savedCursor[menuDepth] = cursor2;
        }
        // menuIndices and savedCursor hold 5 entries, which limits nesting to 5 levels.
        menuDepth++;
        menuIndices[menuDepth] = id;
        cursor2 = 0;
        loadMenu();
    }

    public final static void popMenu() {
        // popMenu must only be called at depth 1 or more.
        menuDepth--;
        cursor2 = savedCursor[menuDepth];
        loadMenu();
    }

    public final static void drawScrollArrows(boolean up, boolean down) {
        int arrowY = 207 - getFontHeight(0) + (getFontHeight(0) >> 1);
        int arrowH = (getFontHeight(0) >> 1);
        int d1 = 0;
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

    public final static void drawScrollArrowsShadow(boolean up, boolean down) {
        int arrowY = 207 - getFontHeight(0) + (getFontHeight(0) >> 1);
        int arrowH = (getFontHeight(0) >> 1);
        int d1 = 0;
        // The width is forced odd: an arrowH of 6 gives 7.
        int arrowW = (arrowH % 2) != 0 ? arrowH : arrowH + 1;

        // The white pass is drawn first, and the blue pass is drawn one pixel up and to the right,
        // leaving a white edge.
        currentGraphics.setColor(0xffffff);
        if (up) {
            fillTriangle(currentGraphics, 87, arrowY - arrowH, 88 - arrowW, arrowY, 87, arrowY + arrowH);
        }
        if (down) {
            fillTriangle(currentGraphics, 89, arrowY - arrowH, 88 + arrowW, arrowY, 89, arrowY + arrowH);
        }
        currentGraphics.setColor(0x1b48);
        arrowY--;
        if (up) {
            fillTriangle(currentGraphics, 88, arrowY - arrowH, 89 - arrowW, arrowY, 88, arrowY + arrowH);
        }
        if (down) {
            fillTriangle(currentGraphics, 90, arrowY - arrowH, 89 + arrowW, arrowY, 90, arrowY + arrowH);
        }
    }

    public final static void drawSoftKeys(int leftSKey, int rightSKey) {
        outlineColor = 0;
        currentGraphics.setColor(0xffffff);
        if (leftSKey != -1) {
            // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, placing the labels at both ends of
            // the soft-key row.
            drawOutlinedString(currentGraphics, 1024, labels[leftSKey], 2, 207 - getFontHeight(0), 20);
        }
        if (rightSKey != -1) {
            drawOutlinedString(currentGraphics, 1024, labels[rightSKey], 174, 207 - getFontHeight(0), 24);
        }
    }

    public final static void paintMenu() {
        setClipArea(currentGraphics, 0, 0, 176, 208);
        if (menuPhase == 0) {
            cursorY = 55 + ((cursor2 - scrollOffset) * (getFontHeight(0) + 1));
        } else if (menuPhase == 3) {
            if (selectedIndex2 < maxVisible) {
                cursorY = 55 + ((selectedIndex2 - -2) * getFontHeight(0));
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
        if (loading) {
            drawSplashScreen();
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
                for (int i = scrollOffset; i < score && i - scrollOffset < visibleRows; i++) {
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
                            // Slider command 0 shows the volume held in saveData[1], the same byte
                            // adjustVolume changes.
                            drawMeter(currentGraphics, panelX, y, getPanelWidth(1), getFontHeight(0), saveData[1], 1);
                        } else {
                            drawMeter(currentGraphics, panelX, y, getPanelWidth(cmd), getFontHeight(0), saveData[cmd], cmd);
                        }
                        if (i == cursor2) {
                            drawScrollArrowsShadow(true, true);
                        }
                    }

                    int aa = 0x677892;
                    // Greyed items (state 1) never set the select key. Only the focused enabled
                    // item sets it, so sk1 stays -1 otherwise.
                    if (state == 1) {
                        aa = 0x999999;

                    } else if (i == cursor2) {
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
                if (scrollOffset < score - visibleRows) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(sk1, sk2);

                break;
            }
            case 1: {
                String levelName = null;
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
                paintScreen(menuIndices[menuDepth]);
                break;

            case 3: {
                if (selectedIndex2 == -2) {
                    currentGraphics.setColor(0xffffff);

                } else {
                    currentGraphics.setColor(0x677892);
                }
                drawOutlinedString(currentGraphics, 0, labels[shortTable[348 + (menuOrder[0] * 4) + 3]], 88, 55, 17);
                y = 55 + getFontHeight(0);
                if (selectedIndex2 == -1) {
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
                // Rows also stop at the top of the soft-key area, whatever maxVisible allows.
                for (int i = listScroll; i < listSize && i < maxVisible + listScroll && y < 207 - getFontHeight(0) - 12; i++) {
                    if (i < nameCount) {
                        s = playerNames[i];
                    } else {
                        s = null;
                    }
                    // While a name is being edited, the selected row shows a trailing '_'; empty
                    // rows show dashes instead.
                    if (dialogChoice != 2 || i != selectedIndex2) {
                        if (s == null) {
                            s = "--------";
                        }
                    } else {
                        s = s + '_';
                    }
                    if (i == selectedIndex2) {
                        currentGraphics.setColor(0xffffff);
                    } else {
                        currentGraphics.setColor(0x677892);
                    }
                    drawOutlinedString(currentGraphics, 0, s, 88, y, 17);
                    y += getFontHeight(0);
                }

                up = (nameCount > maxVisible) & ((selectedIndex2 > maxVisible - 1));
                down = (nameCount > maxVisible) & ((selectedIndex2 < nameCount - 1));

                drawScrollArrows(up, down);
                drawSoftKeys((dialogChoice == 1 ? 20 + 4 : 18), (dialogChoice == 1 ? 20 + 5 : 19));

                break;
            }
            default:
                break;
        }
    }

    public final static void adjustVolume(int type, int delta) {
        if (type == 0) {
            // A delta of 100 toggles between mute and full. Other deltas step by 8 inside 0..64
            // and wrap, so 64 + 8 becomes 0 and 0 - 8 becomes 64.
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
            // saveData[0] always mirrors whether the volume is nonzero.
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
        // The bar pitch is in 8.8 fixed point. A width of 44 gives a pitch of 5 pixels, drawn as
        // 4-pixel bars with a 1-pixel gap.
        int step = (w << 8) / 8;

        for (int i = 0; i < 8; i++) {
            // Values run 0..64. value * 8 >> 6 lit bars means 8 lights one bar and 64 lights all
            // eight.
            if ((value * 8) >> 6 > i) {
                g.setColor(0xc8fc00);
            } else {
                g.setColor(0);
            }
            int v;
            // Bars rise to the right and share a bottom edge. With h = 14 the heights are 1, 2, 4,
            // 5, 6, 8, 9 and 10, and no bar is shorter than 1.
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
        // One extra pixel per band covers the gaps left when band positions are rounded down.
        int thickness = (stepSize >> 8) + 1;

        int br1 = (colorA >> 16) & 0xff;
        int bg1 = (colorA >> 8) & 0xff;
        int bb1 = colorA & 0xff;

        int br2 = (colorB >> 16) & 0xff;
        int bg2 = (colorB >> 8) & 0xff;
        int bb2 = colorB & 0xff;

        int r = (br2 - br1) << 8;
        int g2 = (bg2 - bg1) << 8;
        int b = (bb2 - bb1) << 8;

        r = r / steps;
        g2 = g2 / steps;
        b = b / steps;

        int r1 = br1 << 8;
        int g3 = bg1 << 8;
        int b1 = bb1 << 8;

        for (int i = y << 8; i < (y + h << 8); i += stepSize) {
            // Bands below the 208-pixel screen bottom are not drawn.
            if ((i >> 8) >= 208) {
                return;
            }

            // r1 holds red shifted up 8, so a further << 8 puts it in bits 16..23. g3 already sits
            // in bits 8..15, and b1 >> 8 brings blue down to bits 0..7.
            rgb = ((r1 << 8) & 0xff0000) | (g3 & 0xff00) | ((b1 >> 8) & 0xff);
            g.setColor(rgb);
            g.fillRect(x, i >> 8, w, thickness);
            r1 += r;
            g3 += g2;
            b1 += b;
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
            } else if (space) {
                width += 3;
            }
            // The width must match what drawText advances: a 1-pixel gap follows every character
            // except spaces and the last one. Characters without a glyph add nothing.
            if (!space && i < text.length() - 1) {
                width += 1;
            }
        }
        return width;
    }

    public final static void drawText(Graphics g, String text, int x, int y, int a) {
        int width = measureText(text);
        if ((a & 8) != 0) {
            x -= width;
        } else if ((a & 1) != 0) {
            x -= width >> 1;
        }
        // The vertical anchors shift by a fixed 7 or 3 pixels rather than by the glyph height.
        if ((a & 32) != 0) {
            y -= 7;
        } else if ((a & 2) != 0) {
            y -= 3;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch;
            int nextNumber = -1;
            if ((ch = text.charAt(i)) == '.') {
                nextNumber = 53;
                width = 1;
            } else if (ch == ':') {
                nextNumber = 54;
                width = 1;
            } else if (ch == 'm') {
                nextNumber = 55;
                width = 5;
            } else if (ch == '*') {
                nextNumber = 42;
                width = 4;
            } else if (Character.isDigit(ch)) {
                nextNumber = 43 + (ch - '0');
                width = getSpriteWidth(nextNumber);
            } else if (ch == ' ') {
                x += 3;
            }
            if (nextNumber != -1) {
                // digits are drawn over the '*' frame
                if (nextNumber >= 43 && nextNumber <= 52) {
                    drawFrame(g, 42, x, y, 20, 0);
                }

                drawFrame(g, nextNumber, x, y, 20, 0);
                x += width + 1;
            }
        }
    }

    public final static int blendColor(int a, int b, int intensity) {
        // intensity runs 0..256. A value of 0 returns a, 256 returns b, and 128 gives the
        // per-channel average.
        int v1 = 0x100 - intensity;
        int v2 = intensity;
        return ((((a & 0xff) * v1 + (b & 0xff) * v2) >> 8)) + (((((a & 0xff00) >> 8) * v1 + ((b & 0xff00) >> 8) * v2) >> 8 << 8)) + (((((a & 0xff0000) >> 16) * v1 + ((b & 0xff0000) >> 16) * v2) >> 8) << 16);
    }

    // sine table in 1/16384 units, built from a cosine recurrence
    public final static void initSinTable() {
        Object oo = null;
        // The table is built once, and later calls return at once.
        if (sinTable != null) {
            return;
        }
        int[] r = new int[360];
        // a starts at 1 << 30 and each step computes c = (m * b >> 30) - a, a two-term recurrence
        // in 2^30 fixed point where every entry comes from the two before it; shifting right by 14
        // leaves r in 1/65536 units, so r[0] is 65536.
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
        // Only the first quarter is computed. The rest is mirrored so that r[90] is 0, r[90 + u]
        // is -r[90 - u], r[180] is -65536 and the second half repeats the first in reverse.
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
            // r runs 65536, 0, -65536 at 0, 90 and 180, so reading it 270 entries ahead turns it
            // into a sine. The shift by 2 brings the 1/65536 units down to 1/16384.
            sinTable[u] = (short) (r[(u + 270) % 360] >> 2);
        }
        return;
    }

    public final static int abs(int k) {
        return k < 0 ? -k : k;
    }

    public final static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Points on or outside the 176 x 208 screen edge draw nothing.
     */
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
            // The five frames lie on the line through the screen centre (88, 104) and (cx, cy).
            // delta / 64 is the scale: i = 0 gives -160, which sits 2.5 times as far from the
            // centre as the point, and i = 4 gives 48, which falls on the opposite side of the
            // centre.
            drawFrame(g, 69 + size, 88 + ((delta * (88 - cx)) >> 6), 104 + ((delta * (104 - cy)) >> 6), Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public final static void initParticles() {
        int len;
        particleX = new int[len = 0x16];
        particleY = new int[len];
        accelX = new int[len];
        accelY = new int[len];
        particleExpiry = new int[len];
        for (int i = 0; i < len; i++) {
            particleExpiry[i] = -1 << 16;
        }
    }

    public final static int findFreeParticle() {
        int index = 0;
        int idleTime = -1000;
        int n;

        for (int i = 0; i < 0x16; i++) {
            // -1 << 16 (-65536) marks a free slot. A free slot is taken first; otherwise the slot
            // with the latest start time is reused, or slot 0 if every start time is at or below
            // -1000.
            if ((n = particleExpiry[i]) == -1 << 16) {
                return i;
            }

            if (n > idleTime) {
                index = i;
                idleTime = n;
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
            // Start times are staggered 80 ticks apart, beginning 300 ticks in the past, so the
            // first few particles are already visible. With 22 particles the last one starts 1380
            // ticks from now.
            particleExpiry[index] = (time + (80 * i)) - 300;
            // Positions are stored as p * 65536 / 22 and read back with * 22 >> 16. The random
            // term adds an offset of about -11 to +10 pixels to px and py.
            particleX[index] = ((px << 16) + ((((nextRandom()) % 44) - 22) << 15)) / 22;
            particleY[index] = ((py << 16) + ((((nextRandom()) % 44) - 22) << 15)) / 22;
            accelX[index] = ax;
            accelY[index] = ay;
        }
    }

    public final static void updateParticles() {
        final int vx = frameCount & 1;
        final int vy = (frameCount >> 1) & 1;


        for (int i = 0; i < 0x16; i++) {
            int expiry, age, frame, x, y;
            if ((expiry = particleExpiry[i]) != -1 << 16) {
                // age is the time since the particle's staggered start. A particle lives 1200
                // ticks and is skipped while age is not yet positive.
                if ((age = clock2 - expiry) > 1200) {
                    particleExpiry[i] = -1 << 16;
                } else if (age > 0) {
                    // The frame index is 3 at age 0 (clamped to 2), falls to 0 at age 600 and
                    // rises again, so the sprite shrinks and regrows.
                    frame = abs((age - 600)) / 200;
                    x = (particleX[i] * 22) >> 16;
                    y = (particleY[i] * 22) >> 16;
                    particleX[i] += ((accelX[i] + ((nextRandom() % 1000) - 500)) * speed) >> 7;
                    particleY[i] += ((accelY[i] + ((nextRandom() % 1000) - 500)) * speed) >> 7;
                    if (frame > 2) {
                        frame = 2;
                    }
                    // Clearing bit 0 snaps the particle to an even pixel. The two low bits of
                    // frameCount then add a one-pixel jitter, with bit 1 going to x and bit 0
                    // going to y.
                    drawFrame(currentGraphics, 61 + frame, (x & 0xfffffe) + vy, (y & 0xfffffe) + vx, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
    }

    public final static void updateShake(int snum, int k) {
        // An idleTicks value ahead of clock is pulled 1000 back, so the next check fires at once.
        if (idleTicks > clock) {
            idleTicks = clock - 1000;
        }

        // Every 200 ticks, animFrame cycles 0..3 and pauseGame is called.
        if (clock - idleTicks > 200) {
            animFrame++;

            if (animFrame > 3) {
                animFrame = 0;
            }
            pauseGame();

            idleTicks = clock;
        }
    }
}
