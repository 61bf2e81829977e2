import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas. This part holds the beat-track mini-game: its setup,
 * per-tick update, drawing and key handling.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    public static byte mode;
    public static DataInputStream input;
    public static int[] pixelData;

    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();

    public static byte[] pngBuffer = new byte[10497];

    public static int streamPosition;
    public static int loadCount = 0;

    public static byte[] fileData;
    public static boolean[] flags;
    public static Sound[] sounds; // sound effect cache
    public static String[] labels = new String[92]; // text table
    public static boolean[] stateFlags = new boolean[110];

    public static Graphics currentGraphics; // current rendering surface
    public static int clock2; // current game time in ms
    public static int speed;
    public static boolean blinkState; // blink on/off toggle
    public static int[] frameTimes = new int[4];
    public static boolean drawReady;
    public static int[] levelData; // level definitions
    public static String[] names; // level/song names

    public static int lineHeight;
    public static int lastAction;
    public static int score;
    public static String[] texts;
    public static short[] sinTable; // sine values scaled by 1 << 14, indexed by degree

    public static int leverY; // y of the key panel
    public static int animationStep; // index of the key currently asked for
    public static int lastTick; // timestamp of the last phase change
    public static int goalIndex;
    public static int altitude;
    public static int heightY;
    public static int lateralPos;
    public static int distanceMeters;
    public static int cameraY2;
    public static int bestDistance;

    public static int levelNumber;
    public static byte successCount;
    public static byte beatIndex; // next button to be hit
    public static byte stageIndex; // number of key stops reached
    public static byte inputState; // 0 = idle, 1 = hit animation, 2 = miss animation

    public static boolean inAir;
    public static boolean alert;

    public static boolean running;

    public static byte[] beatTypes; // button type (0 = left, 1 = right)
    public static byte[] beatStatus; // button state (0 = open, 1 = hit, 2 = missed)
    public static byte[] arrowLines; // line coordinates of the runner per frame
    public static byte[] arrowOffsets; // runner x offsets per frame
    public static byte[] shadowOffsets; // shadow x offsets per frame

    public static byte[] handStates; // per key: 0 = open, 1 = correct, 2 = wrong
    public static byte[] handFrames; // per key: expected digit
    public static short[] sprites; // background sprite per slot
    public static short[] angles; // per key: angle of the wrong-key mark
    public static int[] markerPos; // background sprite x positions / key press timestamps
    public static int[] beatX;

    public static ScoreEntry[] records;

    public static int levelIndex;
    public static byte[] levelOrder;
    public static byte levelIndex2;

    public static byte gameState; // game main state
    public static byte phase; // sub-state of the beat track

    public static boolean canFinish;
    public static String timeText; // elapsed time string

    public static byte difficulty;
    public static int startTime;
    public static int baseTime;
    public static int bonus;
    public static int elapsed;

    public static int fallStartSpeed; // scroll speed
    public static int pendingAction; // scroll position, 8-bit fixed point
    public static int cameraAngle;
    public static int jumpDistance;
    public static int combo;
    public static int lastPress;
    public static int pressTime; // timestamp of the last button press
    public static String displayName;
    public static int maxVelocity;

    public static int trackLength;
    public static int lastResult;

    public static boolean finished;
    public static int scrollOffset2;
    public static byte lastChoice;

    public static final void showLevelIntro() {
        gameState = 1;
        lastChoice = -1;
        // levelOrder holds 1-based numbers, and b is the 0-based level.
        byte b = (byte) (levelOrder[levelIndex2] - 1);

        loadScores(1 + b);

        String t1 = "";
        String t2 = "";
        cameraAngle = levelData[0];

        String s;
        String t;
        if (b + 1 == 3) {
            s = new StringBuffer().append(t1).append(levelData[0]).toString();
            // Level 3 shows a distance from the top 16 bits of levelData[20]. The others show a
            // time stored negated in levelData[0].
            t = new StringBuffer().append(t2).append(formatDistance(levelData[20] >> 16)).toString();
        } else {
            s = new StringBuffer().append(t1).append(levelData[20]).toString();
            t = new StringBuffer().append(t2).append(formatTime(-levelData[0])).toString();
            cameraAngle = -cameraAngle;
        }

        String[] args = { labels[50 + b], labels[60 + b], names[0], s, t };
        String composed = replacePlaceholders(labels[71], args);
        int maxWidth = 154;
        int lineH = getFontHeight(0) + 12;
        // The text height is 207 px minus one line with 12 px padding, minus 55 px more.
        int neededH = 207 - lineH;
        neededH -= 55;
        wrapText(0, composed, maxWidth, neededH, true);

        scrollOffset2 = 0;
        clearKeyQueue();
        startTime = clock2;
        drawReady = true;
        playSound(7, 128, 1);
    }

    public static final void setTrackInfo(int originIdx, int skipCount, int count, String label) {
        records[levelIndex].startOffset = originIdx;
        records[levelIndex].step = skipCount;
        records[levelIndex].label = label;
        records[levelIndex].count = count;
    }

    public static final void advanceTrack(int index) {
        // Advances the record by its step, which startGame clears and updateGame sets to the
        // bonus.
        records[index].position += records[index].step;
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
    public static final void loadSpriteData() {
        loadSprite(0);
        baseTime = clock2;

        handStates = new byte[5];
        handFrames = new byte[5];
        markerPos = new int[5];
        angles = new short[5];
        // All beat-track code assumes exactly 48 buttons.
        beatTypes = new byte[48];
        beatStatus = new byte[48];
        markerPos = new int[18];
        sprites = new short[18];

        // Sizes match five runner frames: 40 bytes = 5 * 8 line values, 5 x offsets, and 10 bytes
        // = 5 * 2 shadow offsets.
        arrowLines = loadBlockBytes(3, 11, 40, (byte[]) null);
        arrowOffsets = loadBlockBytes(3, 6, 5, (byte[]) null);
        shadowOffsets = loadBlockBytes(3, 51, 10, (byte[]) null);
    }

    /**
     * Releases the tables allocated by {@link #loadSpriteData()}.
     */
    public static final void releaseTables2() {
        markerPos = null;
        sprites = null;
        handStates = null;
        handFrames = null;
        markerPos = null;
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
    public static final void resetGame() {
        leverY = -17;
        pressTime = 0;
        fallStartSpeed = 0;
        phase = 1;
        pendingAction = 0;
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
            // The shift binds last, so the position is (n * 2w - w/2) px in 8-bit fixed point. For
            // w = 40: n 0 starts at -20 px and n 1 at 60 px.
            markerPos[i] = -(w >> 1) + n * (w << 1) << 8;
        }

        // 48 buttons of random type (left/right), all open.
        for (int i = 0; i < 48; i++) {
            beatTypes[i] = (byte) (nextRandom() % 2);
            beatStatus[i] = 0;
        }

        beatIndex = 0;
        stageIndex = 0;
        inputState = 0;

        inAir = false;
        alert = false;
    }

    /**
     * Per-tick beat-track update: phase timing, scrolling, key-stop
     * entry, finish detection and background sprite movement.
     */
    public static final void updateGame() {
        // Start running 2s after the intro.
        if (gameState == 3 && clock2 - startTime > 2000) {
            gameState = 4;
            baseTime = clock2;
            phase = 2;
        }
        if (gameState != 4) {
            return;
        }

        // The clock display freezes once the finish line is crossed.
        if (phase < 6) {
            formatElapsedTime();
        }

        int tick = clock2 - lastTick;

        // Key panel sliding in.
        if (phase == 3) {
            if (tick >= 1000) {
                tick = 1000;
                leverY = 60;
                phase = 4;
                animationStep = 0;
            }
            // The panel slides 77 px, from y -17 to 60, over 1000 ms. The clamp above keeps tick
            // at 1000 so the last frame lands exactly on 60.
            leverY = -17 + tick * 77 / 1000;
        }

        // Key panel sliding out.
        if (phase == 5) {
            if (tick >= 1000) {
                tick = 1000;
                leverY = -17;
                phase = 2;
            }
            leverY = 60 - tick * 77 / 1000;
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
                    // The bonus is one point per 148 ms under 95 s. For example, 80000 ms gives
                    // 15000 / 148 = 101.
                    bonus = rem / 148;
                }

                displayName = timeText;
                // The time is stored negated, matching the -levelData[0] read in showLevelIntro.
                // Under a minute, "MM:" is dropped, so "00:45.12" becomes "45.12".
                setTrackInfo(-elapsed, bonus, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);

                showScoreMessage();
            } else {
                // goalIndex holds the speed at the finish line here. Speed falls linearly to 0
                // over 2000 ms, so it is half at 1000 ms.
                fallStartSpeed = goalIndex - tick * goalIndex / 2000;
            }
        }

        if (phase <= 3 || phase == 5 || phase == 6) {
            // A button that scrolled past unhit slows the runner down.
            if (phase > 1 && phase < 6
                    && beatIndex < 48
                    && 44 + (pendingAction + beatIndex * 126 * 256 >> 8) < 11) {
                if (beatStatus[beatIndex] == 0) {
                    fallStartSpeed -= 1024;
                    if (fallStartSpeed < 2048) {
                        fallStartSpeed = 2048;
                    }
                }
                beatIndex++;
            }

            // Scroll units are pixels << 8. Each tick moves speed * fallStartSpeed >> 7 of those
            // units. For example, speed 10 at the minimum 2048 gives 160 units, which is 0.625 px.
            pendingAction -= speed * fallStartSpeed >> 7;

            // Arms the next stop halfway between stops. From stageIndex 0 it trips at -768 px and
            // raises stageIndex to 1, and the stop at -1536 px then catches it. handleKey3 clears
            // alert after the panel so the next half-way point can arm again.
            if (!alert && pendingAction >> 8 < -(stageIndex * 1536 + 768)) {
                alert = true;
                stageIndex++;
            }

            // Reached a key stop: enter the key panel phase.
            if (phase != 3
                    && alert
                    && stageIndex <= 3
                    && pendingAction >> 8 <= -stageIndex * 1536) {
                phase = 3;
                // Snaps the scroll exactly onto the stop so the runner halts on the mark, however
                // far the last tick overshot it.
                pendingAction = -stageIndex * 1536 << 8;
                fallStartSpeed = 0;
                successCount = 0;
                for (int i = 0; i < 5; i++) {
                    handStates[i] = 0;
                    handFrames[i] = (byte) (nextRandom() % 9);
                }
                lastTick = clock2;
            }

            // Finish line reached.
            if (phase < 6 && pendingAction >> 8 <= -6144) {
                playSound(6, 128, 1);
                phase = 6;
                lastTick = clock2;
                goalIndex = fallStartSpeed;
            }

            // Parallax background sprites; wrap to the right edge when off screen.
            for (int i = 0; i < 18; i++) {
                // Background sprites move slower than the ground. The factor is 128, 187 or 246
                // for types 125, 126 and 127, shifted by 16 instead of 7. That gives 1/4, about
                // 0.37 and about 0.48 of the ground rate.
                markerPos[i] -= speed * fallStartSpeed * ((sprites[i] - 125) * 59 + 128) >> 16;
                if (markerPos[i] >> 8 < -getSpriteWidth(sprites[i])) {
                    // An off-screen sprite re-enters just past the right edge at 176, plus
                    // nextRandom() modulo half its width.
                    markerPos[i] = 176 + nextRandom() % (getSpriteWidth(sprites[i]) >> 1) << 8;
                }
            }
        }
    }

    /**
     * Renders one frame of the beat track.
     */
    public static final void drawGame() {
        int gateVisible = 0;
        int gateTopY = -1;
        int gateMidY = -1;
        int gateTipY = -1;
        int gateBottomY = -1;
        int gateX = -1;

        // Runner frames of the hit and miss animations.
        byte[] successFrames = {1, 2, 3, 4, 3, 0};
        byte[] missFrames = {4};

        drawGradient(currentGraphics, 0, 0, 176, 60, 94922, 6142207, 16);
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 60, 176, 148);

        // Scrolling backdrop.
        for (int x = (pendingAction * 32 >> 16) % 94 - 94; x < 176; x += 94) {
            drawFrame(currentGraphics, 36, x, 60, 36, 0);
        }

        for (int i = 0; i < 18; i++) {
            drawFrame(currentGraphics, sprites[i], markerPos[i] >> 8, 60, 20, 0);
        }

        // Ground tiles; tiles around the key stops are left out.
        int scroll;
        // This equals pendingAction >> 8. Ground tiles are 96 px wide, so stop s (at 1536 * s px)
        // falls on tile 16 * s. Tiles 16s-1 to 16s+2 are skipped there.
        int tile = -(scroll = pendingAction * 256 >> 16) / 96;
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
                // The flash toggles every 500 ms. Neighbouring tiles take opposite frames.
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
        // The first button drawn is the first one not yet scrolled fully past. The loop stops at
        // the first button beyond x 176 or at button 47.
        for (int i = firstBeat = (-pendingAction >> 8) / 126; i < 48
                && (x = 44 + (pendingAction + i * 126 * 256 >> 8)) <= 176; i++) {
            drawFrame(currentGraphics, 31 + beatTypes[i], x, 135, 33, 0);
            currentGraphics.setColor(10860247);
            currentGraphics.drawLine(x, 135, x + (x - 88 >> 2), 163);
        }

        // Start and finish flag poles.
        int startX = 44 + (pendingAction >> 8);
        int finishX = 6144 + (pendingAction >> 8);
        if (startX >= 0 && startX < 176 || finishX >= 0 && finishX < 176) {
            gateVisible = 1;
            if (startX >= 0 && startX < 176) {
                x = startX;
            }
            // If both poles are on screen, the finish pole wins because it is assigned last.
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

        if (stageIndex > 0 && stageIndex <= 3) {
            int markX = 88 + (pendingAction + stageIndex * 1536 * 256 >> 8);
            drawFrame(currentGraphics, 28, markX, 104, 33, 0);
        }

        // Key panel.
        if (phase >= 3 && phase <= 5) {
            int keyX = 29;
            int keyY = leverY;
            drawPanel(currentGraphics, 29, keyY - 17, 118, 34, 16777215, 8684676, 1);
            keyX += 8;
            for (int k = 0; k < 5; k++) {
                drawFrame(currentGraphics, 18, keyX, keyY, 6, 0);
                if (phase == 4 && handStates[k] == 0) {
                    drawFrame(currentGraphics, 8 + handFrames[k], keyX + 8, keyY, 3, 0);
                } else if (handStates[k] == 2) {
                    // The wrong-key mark sits on a 12 px circle at a random angle. sinTable is
                    // indexed in degrees, and +90 mod 360 gives the cosine.
                    drawFrame(currentGraphics, 17, keyX + 8 + (sinTable[(angles[k] + 90) % 360] * 12 >> 14),
                            keyY + (sinTable[angles[k]] * 12 >> 14), 3, 0);
                }
                int frame = 20;
                int since = clock2 - markerPos[k];
                if (handStates[k] == 1) {
                    if (since >= 1000) {
                        since = 1000;
                        frame += 2;
                    } else {
                        // frame steps through 20, 21 and 22 over the first second, then stays at
                        // 22.
                        frame = 20 + since * 3 / 1000;
                    }
                    drawFrame(currentGraphics, 19, keyX + 8, keyY, 3, 0);
                }
                drawFrame(currentGraphics, frame, keyX, keyY + 17, 36, 0);
                // Sparks around a correctly pressed key.
                if (handStates[k] == 1 && since < 500) {
                    keyX += 8;
                    // The sparks fly out over 500 ms: five of them 72 degrees apart, inner radius
                    // 8 to 34 px, outer 8 to 51 px.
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
                    // For since < 1000 the index runs 0 to 5 and the sine angle runs 0 to 179
                    // degrees. The runner arcs up to 11 px, with the peak at 500 ms.
                    frame = successFrames[since * 6 / 1000];
                    offset = sinTable[since * 180 / 1000] * 11 >> 14;
                }
            } else if (inputState == 2) {
                if (since >= 1000) {
                    inputState = 0;
                } else {
                    // For since < 1000 this index is always 0.
                    frame = missFrames[since / 1000];
                }
            }
            offset += 11;
            // Runner frames are 0 to 4. shadowOffsets holds 2 x values per frame, and arrowLines
            // holds 8 values per frame: two segments x1, y1, x2, y2, with y measured up from 145.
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
        for (int i = firstBeat; i < 48 && (buttonX = 44 + (pendingAction + i * 126 * 256 >> 8)) <= 176; i++) {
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
        if (phase == 5 && successCount > 0) {
            String em = replacePlaceholder(labels[87],
                    new StringBuffer().append(successCount * 5000 / 1000).toString(), 1);
            drawDialog(em, null, 0, 16711680, 16711680);
        }
    }

    /**
     * Handles a key press during the beat track: button hits while running,
     * digit keys while the key panel is shown.
     */
    public static final void handleKey3(int keyDown) {
        boolean iL = matchesKey(keyDown, 131095);
        boolean iR = matchesKey(keyDown, 131093);
        // This return also skips the digit-key handling below once all buttons have passed.
        if (beatIndex >= 48) {
            return;
        }
        if ((phase == 2 || phase == 5) && (iL || iR) && beatStatus[beatIndex] == 0) {
            canFinish = true;
            boolean miss = false;
            if (iL && beatTypes[beatIndex] == 0 || iR && beatTypes[beatIndex] == 1) {
                int hitX = 66;
                if (inputState == 1) {
                    // The hit point follows the runner's hop offset, so a hit during the hop is
                    // judged against the raised position.
                    hitX = 66 + (sinTable[(clock2 - pressTime) * 180 / 1000] * 11 >> 14);
                }
                int distance = 44 + (pendingAction + beatIndex * 126 * 256 >> 8) - hitX;
                // The window is -27 to +9 px around hitX. Button 0 is accepted at any distance,
                // which starts the run from standstill.
                if (beatIndex != 0 && (distance < -27 || distance > 9)) {
                    miss = true;
                } else {
                    playSound(12, 128, 1);
                    if (fallStartSpeed == 0) {
                        // The first hit sets cruising speed. Each further hit adds 384, so ten
                        // hits lift 2048 to the 5888 cap.
                        fallStartSpeed = 2048;
                    } else {
                        fallStartSpeed += 384;
                    }
                    if (fallStartSpeed > 5888) {
                        fallStartSpeed = 5888;
                    }
                    beatStatus[beatIndex] = 1;
                }
            } else {
                miss = true;
            }

            if (miss) {
                // This cut and its clamp run twice below, so a miss lowers speed by up to 2048 but
                // never below 2048.
                fallStartSpeed -= 1024;
                if (fallStartSpeed < 2048) {
                    fallStartSpeed = 2048;
                }
                playSound(13, 128, 1);
                beatStatus[beatIndex] = 2;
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

        int handKeyIdx;
        // handFrames holds nextRandom() % 9 and is compared with the digit minus one. Any key
        // keyToDigit maps to -1 counts as wrong.
        if ((handKeyIdx = keyToDigit(keyDown)) != -1 && handFrames[animationStep] == handKeyIdx - 1) {
            playSound(17, 128, 1);
            handStates[animationStep] = 1;
        } else {
            handStates[animationStep] = 2;
            angles[animationStep] = (short) (nextRandom() % 360);
            playSound(18, 128, 1);
            // successCount counts wrong keys here. Its value drives the time penalty and the label
            // 87 message.
            successCount++;
        }

        markerPos[animationStep] = clock2;
        inAir = true;

        if (++animationStep == 5) {
            if (successCount == 0) {
                // Sound 19 plays only when all five keys were right.
                playSound(19, 128, 1);
            }
            // Each wrong key costs five seconds.
            baseTime -= successCount * 5000;

            phase = 5;
            // The runner leaves the stop at 2560, a bit above the 2048 floor.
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
    public static final void loadBeatData() {
        loadSprite(4);

        beatTypes = loadBlockBytes(2, 0, 77, (byte[]) null);
        markerPos = loadBlockInts(2, 77, 52, (int[]) null);
        beatStatus = loadBlockBytes(2, 129, 18, (byte[]) null);
        arrowLines = loadBlockBytes(2, 147, 18, (byte[]) null);
        arrowOffsets = new byte[5];

        beatX = new int[beatTypes.length];
        goalIndex = 0;

        int x = 0;
        // beatX[i] is the summed length of all pieces before i, using markerPos[type] as the piece
        // length. For example, lengths 100 and 200 give 0, 100, 300. goalIndex ends on the last
        // type-6 piece.
        for (int i = 0; i < beatTypes.length; i++) {
            if (beatTypes[i] == 6) {
                goalIndex = i;
            }
            beatX[i] = x;
            x += markerPos[beatTypes[i]];
        }
    }

    /**
     * Releases the tables loaded by {@link #loadBeatData()}.
     */
    public static final void releaseBeatData() {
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
    public static final void startGame(boolean newGame) {
        // (byte) 0xFF is -1.
        if (newGame && (!finished || ((levelIndex == 0) && (difficulty == (byte) 0xFF)))) {
            difficulty = 0;
            records[levelIndex].step = 0;
            bestDistance = 0;
        }

        running = true;

        heightY = 0;
        cameraY2 = 784;
        lastResult = 0;

        leverY = 0;
        animationStep = 0;

        maxVelocity = 8192;
        trackLength = beatX[1];
        lastTick = 1;

        lateralPos = 0;
        distanceMeters = 0;

        // A piece must follow the goal piece, and beatX[1] needs at least two pieces.
        altitude = beatX[goalIndex + 1];

        phase = 1;
        inAir = false;
        alert = false;

        jumpDistance = markerPos[0] * 45;
        combo = 0;
        lastPress = 0;

        timeText = "00.00m";

        phase = 1;
        fallStartSpeed = 2048;
        baseTime = clock2;
    }

}
