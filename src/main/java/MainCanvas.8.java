import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state, physics and drawing live in static fields; the constructor taking the midlet stores
 * this instance and the midlet in them.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
public static byte mode;
public static DataInputStream resourceStream;
public static final byte[] trnsTag = "tRNS".getBytes();
public static final byte[] idatTag = "IDAT".getBytes();
public static int clipY = 0;
public static Graphics cachedGraphics = null;
public static short[] shortTable;
public static boolean[] flags;
public static String[] labels = new String[92];
public static Graphics currentGraphics;
public static boolean paintDone;
public static int clock;
public static int clock2;
public static int speed;
public static boolean blinkState;
public static GameMidlet helper;
public static Thread gameThread;
public static MainCanvas instance;
public static byte[] saveData;
public static int score;
public static int horizonY;
public static int animationStep;
public static int lastTick;
public static int goalIndex;
public static int altitude;
public static int heightY;
public static int lateralPos;
public static int distanceMeters;
public static int cameraY2;
public static int bestDistance;
public static int heightOffset;
public static int cameraDepth;
public static int cameraY;
public static boolean inAir;
public static boolean alert;
public static int[] markerPos;
public static int[] beatX;
public static int[] roadOffsets;
public static boolean[] keyHeld;
public static String hintText;
public static String messageSub;
public static String signText;
public static byte gameState;
public static boolean canFinish;
public static String timeText;
public static int startTime;
public static int baseTime;
public static int bonus;
public static int elapsed;
public static int fallStartSpeed;
public static int cameraAngle;
public static String displayName;

public static final void updatePhysics2() {
    cameraDepth += speed;
    int steer = 0;
    if (isKeyDown(131093)) {
        steer += 32;
    }

    if (isKeyDown(131095)) {
        steer -= 32;
    }

    int targetPose = 2 + (steer >> 4);
    // The pose moves one step toward the target at most every 50 clock2 units while steering and
    // every 300 after release; steering gives pose 4, the other key pose 0, neither or both pose
    // 2.
    if (cameraY2 != targetPose
            && (steer != 0 && bestDistance + 50 < clock2
            || steer == 0 && bestDistance + 300 < clock2)) {
        int step = -1;
        if (targetPose > cameraY2) {
            step = 1;
        }

        cameraY2 += step;
        bestDistance = clock2;
    }

    if (gameState == 11) {
        cameraY2 = 0;
    }

    // fixed 20 ms simulation steps
    while (cameraDepth > 0) {
        goalIndex += steer * lastTick >> 16;
        // Decays the carve value by 990/1024, about 3% per step, so it drifts back to zero once
        // steering stops.
        goalIndex = goalIndex * 990 >> 10;
        int friction = 4080 - abs(goalIndex * goalIndex * goalIndex >> 21);
        if (inAir) {
            friction = friction * 31 >> 5;
        }

        // Lower bound so that even extreme carving or the in-air penalty keeps some speed;
        // friction never goes below 128/4096.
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

        // With no steering, friction is 4080/4096 and lastTick settles where (L + 350) * 4080 >>
        // 12 equals L, about 350 * 4080 / 16 = 89250; harder carving lowers friction and so the
        // top speed.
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

public static final void updateGame2() {
    if (gameState == 3 && clock2 - startTime > 2000) {
        gameState = 4;
        baseTime = clock2;
    }

    if (gameState == 4) {
        formatElapsedTime();
        if (elapsed >= 1000) {
            canFinish = true;
        }

        updatePhysics2();
        // The player stands 8 rows behind the leading row; row and nextRow are clamped into 0..63
        // because beatX is read with them.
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
        horizonY = ((104 - (beatX[row] * 208 >> 15)) * (2048 - fraction) + (104 - (beatX[nextRow]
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
        // is drawn on (rowCount 8 in renderScene3); the extra 400 judges a row slightly after its
        // start. Rows 17, 33 and 49 are checkpoints 1 to 3.
        if ((gateIndex = (animationStep - 16784) / 2048) > 16 && gateIndex < 60
                && gateIndex % 16 == 1 && hintText == null) {
            // split time checkpoint
            int checkpoint = gateIndex >> 4;
            alert = false;
            hintText = replacePlaceholder(labels[89], (new StringBuffer()).append(checkpoint).toString(),
                    1);
            messageSub = (new StringBuffer()).append(timeText).toString();
            cameraY = 1;
            int currentTime = elapsed;
            int difference;
            // Each checkpoint keeps its best split as two bytes from index 11 on: seconds, then
            // hundredths. A positive difference means a new record, which is written back and
            // shown with "- ".
            if ((difference = saveData[11 + (checkpoint - 1 << 1)] * 1000
                    + saveData[11 + ((checkpoint - 1 << 1) + 1)] * 10 - currentTime)
                    > 0) {
                byte recordSeconds = (byte) (currentTime / 1000);
                byte recordHundredths = (byte) (currentTime / 10 % 100);
                saveData[11 + (checkpoint - 1 << 1)] = recordSeconds;
                saveData[11 + ((checkpoint - 1 << 1) + 1)] = recordHundredths;
                signText = "- ";
            } else {
                difference = -difference;
                signText = "+ ";
            }

            byte diffSeconds = (byte) (difference / 1000);
            byte diffHundredths = (byte) (difference / 10 % 100);
            if (diffSeconds < 10) {
                signText = (new StringBuffer()).append(signText)
                        .append('0').toString();
            }

            // Builds text such as "- 03:05" for a difference of 3050: seconds and hundredths, each
            // padded to two digits.
            signText = (new StringBuffer()).append(signText).append(diffSeconds)
                    .append(':').toString();
            if (diffHundredths < 10) {
                signText = (new StringBuffer()).append(signText)
                        .append('0').toString();
            }

            signText = (new StringBuffer()).append(signText).append(diffHundredths)
                    .toString();
            playSound(14, 128, 1);
        } else if (gateIndex != heightOffset && gateIndex >= 2 && gateIndex < 64 && gateIndex % 2 == 1) {
            int gateDistance;
            if ((gateDistance = abs(markerPos[gateIndex >> 1] + (-lateralPos >> 8))) < 210) {
                keyHeld[gateIndex >> 1] = true;
                playSound(9, 128, 1);
                distanceMeters = 2;
                // cameraY 1 means a split is still pending, so a passed gate shows the split text
                // (state 2) rather than clearing the hint.
                if (cameraY == 1) {
                    hintText = signText;
                    messageSub = null;
                    cameraY = 2;
                } else {
                    hintText = null;
                    messageSub = null;
                    cameraY = 0;
                }
            } else {
                // missed gate: time penalty
                alert = true;
                hintText = replacePlaceholder(labels[87], "5", 1);
                cameraY = 4;
                messageSub = null;
                distanceMeters = 1;
                // Missing a gate moves baseTime back by 5000, matching the "5" shown in the
                // message.
                baseTime -= 5000;
                playSound(15, 128, 1);
            }
        } else if (gateIndex % 2 == 0 && cameraY != 1) {
            distanceMeters = 0;
            hintText = null;
            messageSub = null;
            cameraY = 0;
        }

        heightOffset = gateIndex;
        if (gateIndex > 64) {
            int remaining;
            // Bonus for finishing under 75000: for example, elapsed 53000 gives 22000 / 110 = 200.
            bonus = (remaining = 75000 - elapsed) <= 0 ? 0 : remaining / 110;
            displayName = timeText;
            setTrackInfo(-elapsed, bonus, 0,
                    elapsed < 60000 ? timeText.substring(3, timeText.length())
                            : timeText);
            playSound(6, 128, 1);
            showScoreMessage();
        }
    }

    if (gameState == 11) {
        goalIndex = 0;
        updatePhysics2();
    }
}

public static final void renderScene3() {
    int[] treeFrames = {125, 72, 126, 73, 127};
    fillGradient(currentGraphics, 0, 0, 176, horizonY - 34 - 26 + 17, 94922, 6142207, 16);
    int scroll = ((lateralPos >> 4) * 176 >> 17) - (altitude >> 1);
    // Adding 65536 keeps the dividend positive for any realistic scroll, so the remainder lies in
    // -93..0 and the first 94-pixel tile always covers the left edge.
    for (int x = -(scroll + 65536) % 94; x < 176; x += 94) {
        drawFrame(currentGraphics, 36, x, horizonY - 34 - 26, 20, 0);
    }

    currentGraphics.setColor(0x00FFFFFF);
    currentGraphics.fillRect(0, horizonY - 34 - 26 + 17, 176, 208 - (horizonY - 34 - 26 + 17));
    int sunY = horizonY - 34 - 26 - 52;
    int sunX = 44 - scroll;
    int sunVisible = 1;
    drawFrame(currentGraphics, 68, sunX, sunY, 3, 0);
    int rowFraction = -(animationStep % 2048);
    int row = animationStep / 2048;
    int prevY = horizonY;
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
        // A depth of zero or below would divide by zero or flip the projection, so those rows use
        // the fixed 6553600 scale. Example: depth 16384 gives 31489974 / 16384 * 101 >> 8 = 757.
        if (depth > 0) {
            scale = 31489974 / depth * 101 >> 8;
        }

        int rowY = (scale >> 8) + ((height * 208 >> 15) + horizonY);
        int fade;
        // fade runs from 0 at depth 4096 to 256 at depth 12288 and is clamped to that range for
        // blendColor.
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
            // Clamped to 0..4 because it indexes the five entries of treeFrames.
            if ((treeSize = (16384 - depth) * 11 >> 15) < 0) {
                treeSize = 0;
            }

            if (treeSize > 4) {
                treeSize = 4;
            }

            int edgeRow = row;
            // roadOffsets is read at edgeRow and at 63 - edgeRow, so both must stay in 0..63; rows
            // outside fall back to 0.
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
                // Gates stand half a row (1024) beyond the row edge, on the height of the farther
                // row.
                if ((gateDepth = depth + 1024) > 0) {
                    gateScale = 31489974 / gateDepth * 101 >> 8;
                }

                int gateY = (gateScale >> 8) + (prevHeight * 208 >> 15) + horizonY;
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
                    // A banner or flag covering the sun point turns off its sparkle for this
                    // frame.
                    if (top <= sunY && top + boardHeight >= sunY) {
                        sunVisible = 0;
                    }

                    currentGraphics
                            .setColor(blendColor(11190247, 16777215, gateFade));
                    drawShadow(currentGraphics, left - 1, gateY, right + 2);
                    int bannerColor = 255;
                    // Row 65 is the finish, matching gateIndex > 64 in updateGame2; it gets a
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
                            // Splits the board evenly into 16 cells without accumulating rounding,
                            // alternating between the upper and lower half.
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

                    drawShadow(currentGraphics, left - 1, gateY, right + 2);
                    int flagColor;
                    if (!keyHeld[row >> 1]) {
                        flagColor = blendColor(14942208, 16777215, gateFade);
                    } else {
                        flagColor = 58368;
                    }

                    currentGraphics.setColor(flagColor);
                    currentGraphics.fillRect(left, gateY - flagHeight, right - left, flagHeight >> 2);
                    int postColor;
                    if (!keyHeld[row >> 1]) {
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

        // The ninth row drawn is the player's row, the same one as row - 8 in updateGame2.
        if (rowCount == 8) {
            // player sprite
            int nextHeight = beatX[0];
            if (row + 1 >= 0 && row + 1 < 64) {
                nextHeight = beatX[row + 1];
            }

            heightY = 226 + ((height * (2048 + rowFraction) + nextHeight * -rowFraction >> 11) * 208 >> 15);
            int flip = 0;
            int pose = cameraY2;
            if (inAir) {
                pose += (clock >> 5) % 3 - 1;
            }

            if (pose < 0) {
                pose = 0;
            }

            if (pose > 4) {
                pose = 4;
            }

            // Poses 3 and 4 reuse frames 1 and 0 mirrored (flip 4), so only three base frames per
            // set are needed.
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
    // rowFraction lies in -2047..0, so slide runs from 0 to -15; for example -1024 gives -4.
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
        int dialogFlags = 0;
        int textColor = 13171712;
        int outlineColor = 6844560;
        if (alert) {
            textColor = 16711680;
            outlineColor = 16711680;
        }

        drawDialog(hintText, messageSub, 0, outlineColor, textColor);
    }

}

public MainCanvas() {
super(false);
}

public MainCanvas(GameMidlet midlet) {
super(false);
helper = midlet;
instance = this;
this.setFullScreenMode(true);
// The thread is only created here; run() starts when it is started elsewhere.
gameThread = new Thread(this);
}
}
