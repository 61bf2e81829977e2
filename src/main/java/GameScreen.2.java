import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the race as a phase machine held in static state. Positions and angles are fixed point with
 * 13 fractional bits: maxVelocity >> 13 is the segment index, and jumpDistance >> 13 is an angle
 * in degrees.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	public static byte mode;
	public static DataInputStream dataInput;
	public static int[] intTable;
	public static byte[] buffer = new byte[4096];
	public static byte[] buffer2 = new byte[10497];
	public static Font font = Font.getFont(0, 0, 8);
	public static byte[] resourceData;
	public static short[] shortTable;
	public static boolean flags[];
	public static String labels[] = new String[92];
	public static Graphics currentGraphics;
	public static int clock;
	public static int clock2;
	public static int speed;
	public static int score;
	public static byte[] saveData;
	public static int menuIndex;
	public static String message;
	public static String[] textLines;
	public static int dialogChoice;
	public static int cameraY3;
	public static short[] sinTable;
	public static int throttle;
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
	public static boolean inAir;
	public static boolean finishReached;
	public static boolean running;
	public static byte[] beatTypes;
	public static byte[] arrowLines;
	public static byte[] arrowOffsets;
	public static byte[] judgeScores;
	public static int[] markerPos; 
	public static int[] roadOffsets; 
	public static int[] beatX;
	public static ScoreEntry[] records; 
	public static int levelIndex; 
	public static byte gameState;
	public static byte phase;
	public static boolean canFinish; 
	public static String timeText; 
	public static byte difficulty;
	public static int startTime; 
	public static int baseTime; 
	public static int fallStartSpeed;
	public static int cameraAngle; 
	public static int jumpDistance; 
	public static int combo; 
	public static int lastPress; 
	public static String displayName; 
	public static int maxVelocity; 
	public static int trackLength; 
	public static int lastResult; 
	
	
	
	public static final void updateRace()
	{
		// Steering and balance only start 1500 ms into phase 6. The same delay gates the jump key
		// in handleKey2.
		boolean descend = phase == 6 && clock2 - startTime > 1500;

		if (gameState == 3)
		{
			gameState = 4;
			canFinish = true;
			startTime = clock2; 
			phase = 2; 
			playSound(20, 128, 1);
		}

		if(gameState != 4) return; 

		int post = 0;
		int pitchDelta = 0;

		if (phase == 4)
		{
			post = running ? 48 : -96; 
		}

		if (phase == 5)
		{
			post = -16; 
		}

		if (phase >= 3 && phase < 6)
		{
			pitchDelta = 384; 
		}

		if (phase == 2)
		{
			int snap;
			if ((snap = clock2 - startTime) >= 1000)
			{
				snap = 1000;
				phase = 3;
			}

			// Ramps throttle linearly to 16384 over one second: 500 ms gives 8192.
			throttle = snap * 16384 / 1000; 
		}

		if (phase == 9)
		{
			// Throttle falls linearly from its value at the finish to zero over 3000 ms.
			throttle = fallStartSpeed - (clock2 - startTime) * fallStartSpeed / 3000; 
			if (throttle <= 0)
			{
				throttle = 0; 
				phase = 10;
				startTime = clock2;
			}
		}

		int targetVelAdj = 0;

		if (phase == 6 && descend)
		{
			if (isKeyDown(262180))
			{
				targetVelAdj = -32;
				if (lastPress > 0)
					lastPress = 0;
			}
			else if (isKeyDown(262184))
			{
				targetVelAdj = 32;
				if (lastPress < 0)
					lastPress = 0;
			}
			else
				targetVelAdj = lastPress < 0 ? -32 : 32;

			if (inAir)
			{
				post = -160;
				combo = 8192;
				targetVelAdj = 128;
			}
			else
			{
				post = -13;

			}
		}

		// Fixed-step integration: speed is banked and each pass of the loop spends 20, carrying
		// any remainder into the next call. With an empty bank and speed 50, the loop runs three
		// times and leaves -10.
		lastResult += speed;
		while (lastResult > 0)
		{
			final int vel = (throttle >> 8);
			maxVelocity += vel;
			lastTick = maxVelocity >> 13; 
			// Position can run past the track, so the segment index is clamped to the last entry.
			if (lastTick >= beatTypes.length) lastTick = beatTypes.length - 1;

			int slope = markerPos[(beatTypes[lastTick])];

			if (lastTick == goalIndex + 1 && phase != 6)
			{
				if (phase < 5)
				{
					heightY = 784;
				}

				beginDescent();
				post = -13; 
			}


			
			final int rawDrop = (vel * slope) >> 13;
			animationStep -= rawDrop;
			altitude -= rawDrop;

			throttle += pitchDelta; 
			// The cap limits vel (throttle >> 8) to 703 per step.
			if (throttle > 180000) throttle = 180000; 

			heightY += post; 

			// Before the descent, 784 is the floor of the gauge value.
			if ((phase < 6) && heightY < 784) 
				heightY = 784;

			if (phase == 4)
			{
				// Phase 4 bounces the gauge between 784 and 3760, rising by 48 and falling by 96.
				// running flips at each end.
				if (heightY > 3760)
				{
					heightY = 3760; 
					running = false; 
				}
				else if (heightY < 784) 
				{
					heightY = 784; 
					running = true; 
				}
			}

			if (phase == 6)
			{

				if (descend)
				{
					jumpDistance += combo;
					combo += lastPress; 
					lastPress += targetVelAdj; 

					// Damps the drift by 980/1024, roughly 4% each step, so it settles once input
					// stops.
					lastPress = (lastPress * 980) >> 10;

					// The angle is kept between 300 and 390 degrees (2457600 and 3194880 >> 13).
					// The balanced band is 316..350 around a centre of 333 (2727936).
					if (jumpDistance > 3194880) jumpDistance = 3194880; 
					else if (jumpDistance < 2457600) jumpDistance = 2457600; 

					if (combo > 8192) combo = 8192; 
					else if (combo < -8192) combo = -8192; 

					if (lastPress > 4096) lastPress = 4096; 
					else if (lastPress < -4096) lastPress = -4096; 

					if (!inAir)
					{
						if (jumpDistance < 2588672 || jumpDistance > 2867200) 
						{
							lateralPos += 64;
							heightY -= 13;
						}

						// Halves the angle error in degrees: 10 degrees off balance costs 5 height
						// units per step.
						heightY -= abs(jumpDistance - 2727936) >> 14; 
					}
					else
					{
						heightY -= 160;
						lateralPos += 64;
					}
				}

				// Height is subtracted from the remaining drop. Landing happens once it reaches
				// the ground height interpolated inside the current segment.
				trackLength -= heightY;

				if ((lastTick >= goalIndex) && (
						trackLength >= (roadOffsets[lastTick] + (((maxVelocity % 8192) * markerPos[beatTypes[lastTick]]) >> 13))))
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

			lastResult -= 20;
		}

		if (lastTick == beatTypes.length - 1 && phase > 6 && !finishReached)
		{
			phase = 9; 
			finishReached = true; 
			fallStartSpeed = throttle; 
			startTime = clock2; 
		}

		if (phase == 6)
		{
			if (!descend)
				jumpDistance = 2727936; 

			// Each segment past goalIndex is worth 256 hundredths. Ten segments give 2560, which
			// formatDistance shows as 25.60.
			distanceMeters = ((maxVelocity - (goalIndex << 13)) * 256) >> 13;
			timeText = formatDistance(distanceMeters);
		}
		else
		{
			if (phase < 6)
			{
				cameraY2 = heightY;
			}

			jumpDistance = (lastTick == goalIndex) ? 0 :
						(markerPos[(beatTypes[lastTick])] * 45); 

			if (lastTick < goalIndex || phase > 6)
			{
				int tick = lastTick + 1;
				if (tick >= beatTypes.length) tick = beatTypes.length - 1;

				jumpDistance += ((((markerPos[(beatTypes[tick])]) - 
						markerPos[(beatTypes[lastTick])]) * (maxVelocity & 8191) * 45) >> 13);	
			}

			trackLength = roadOffsets[lastTick] + 
				((markerPos[(beatTypes[lastTick])] *(maxVelocity % 8192)) >> 13);
		}

		if (phase == 9) //...falling
		{
			throttle = fallStartSpeed - (clock2 - startTime) * fallStartSpeed / 3000; 
			if (throttle <= 0)
			{
				throttle = 0; 
				phase = 10;
				// Backdating by 3000 ms means the one-second wait in phase 10 has already passed,
				// so scoring runs on the next update.
				startTime = clock2 - 3000; 
			}
		}

		if (phase == 10 && (clock2 - startTime) >= 1000)
		{

			playSound(6, 128, 1);

			final int pts3 = distanceMeters * 320 / 25600; 
			// A perfect run scores 20: lateralPos 0 and distance 12000. Each 3000 of lateral drift
			// or 1000 short of 12000 costs a point. The result is capped at 20 and floored at 0
			// further down.
			heightOffset = 20 - lateralPos / 3000 - (12000 - distanceMeters) / 1000;
			if (heightOffset > 20) heightOffset = 20;


			if (!inAir)
			{
				heightOffset -= 8 + nextRandom() % 6;
			}

			if (heightOffset < 0) heightOffset = 0;

			int pts;
			// distanceMeters * 320 / 25600 is distance / 80. At 12000 with heightOffset 20 this
			// gives (150 + 100) >> 1 = 125.
			pts = (pts3 + heightOffset * 5) >> 1;

			// Identical scores come from a perfect 20 or a roughly 10% draw. Otherwise the five
			// judges spread one point either side.
			boolean triplet = ((heightOffset == 20) || ((nextRandom() % 1000) <= 100));

			int delta = (triplet ? 0 : 1);

			judgeScores[0] = (byte) ( heightOffset + delta );
			judgeScores[1] = (byte) ( heightOffset - delta );
			judgeScores[2] = (byte) heightOffset;

			judgeScores[3] = (byte) ( heightOffset + delta );
			judgeScores[4] = (byte) ( heightOffset - delta );

			// Swaps each score with a random slot so the spread values are not shown in a fixed
			// order.
			for (int i = 0; i < 5; i++)
			{
				final int k = nextRandom() % 5;
				final byte t = judgeScores[i];
				judgeScores[i] = judgeScores[k];
				judgeScores[k] = t;
			}

			if (distanceMeters > bestDistance)
				bestDistance = distanceMeters; 

			records[levelIndex].points += pts;
			String[] params = { records[levelIndex].points + "", formatDistance(bestDistance)};

			displayName = replacePlaceholders(labels[67], params);


			if (difficulty == 1) 
			{
				setTrackInfo(records[levelIndex].points, records[levelIndex].points, 
						bestDistance, displayName); 

			}

			startTime = clock2;
			phase = 11;
			return;
		}
	}

	public static final void beginDescent()
	{
		trackLength = roadOffsets[lastTick] + 
			((markerPos[(beatTypes[lastTick])]* (maxVelocity %8192)) >> 13);
		cameraY2 = heightY;
		phase = 6;
		startTime = clock2;
		jumpDistance = 2727936; 
		combo = 0; 

		// Starts the drift in a random direction so balance must be corrected from the first
		// frame.
		lastPress = (nextRandom() % 1000) > 500 ? 32: -32;
		playSound(21, 128, 1);
	}

	public static final void renderScene2()
	{
		final int elapsedMs = (clock2 - startTime);
		final int[] tops = { 121, 132, 143, 164 };
		final int[] bottoms = {  52, 52, 52, 52 };
		final int[] kinds = { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1 };

		int lift = 0;

		if (phase == 9)
		{

			// Raises the scene by up to 52 px over the 3000 ms fall. From phase 10 on it stays at
			// 52.
			lift = (clock2 - startTime) * 52 / 3000;
		}

		if (phase >= 10)
			lift = 52;

		final int topFade = bottoms[0] - tops[0]; 
		final int lastBeat = roadOffsets[roadOffsets.length - 1];
		// The horizon moves from y 121 to y 52 as trackLength goes from 0 to the final road
		// offset. Halfway, it sits about 34 px higher than at the start.
		final int sy = (lift + tops[0] + (trackLength * topFade) / lastBeat); 

		currentGraphics.setColor(0x2F95E4);
		currentGraphics.fillRect(0, 0, 176, sy); 

		currentGraphics.setColor(0xFFFFFF);
		currentGraphics.fillRect(0, sy, 176, 208 - sy); 

		final int mtx = -4 * maxVelocity >> 13;

		final int night = 3;
		final int mountainY = (sy >> 1) - 78;

		drawFrame(currentGraphics, 68, mtx + 176 * 2, mountainY, night, 0);

		int j;
		for (j = mtx % 94 - 94; j < 176; j += 94)
		{
			drawFrame(currentGraphics, 36, j, sy, 36, 0);
		}

		for (int i = 0; i < 3; i++)
		{
			final int planeW = getSpriteWidth(125 + i); 
			final int wd = planeW << 1; 
			j = (-maxVelocity * (8 + i * 4) >> 13) % wd - wd;

			final int top = tops[i + 1];
			final int bottom = bottoms[i + 1];

			while (j < 176 + (wd >> 1))
			{
				drawFrame(currentGraphics, 125 + i, j, lift + top + (trackLength * (bottom - top)) / lastBeat, 17, 0);
				j += wd;
			}
		}

		int t;
		int seg = (t = -(maxVelocity - 8192) * 32 >> 13) / -32; 
		final int offX = t % 32; 

		if (seg >= beatTypes.length) seg = beatTypes.length - 1;
		int nextSeg = seg + 1;
		if (nextSeg >= beatTypes.length) nextSeg = beatTypes.length - 1;

		int sx = offX; 
		int sy2 = 104 + lift - 
				((markerPos[(beatTypes[seg])] * 32) >> 13) +
				((markerPos[(beatTypes[nextSeg])] * offX) >> 13); 

		final int r2 = (maxVelocity % 8192);
		final int curSlope = (markerPos[(beatTypes[lastTick])]);
		final int shiftAmount = 15; 

		int slope = 0;

		if (phase == 6)
		{
			slope = ((roadOffsets[lastTick] + ((r2 * curSlope) >> 13) - trackLength) >> shiftAmount);
			sy2 += slope; 
		}


		int endX;
		// The shift parses as << 13, because subtraction binds tighter than shift. endX is
		// therefore the end of the track in screen pixels, with 32 px per segment.
		if ((endX = ((beatTypes.length << 33 - 20) - maxVelocity) * 32 >> 13) < 0)
			endX = endX % 96;

		boolean wallDrawn = false;

		int waterY;
		// Clamped to the 208 px screen height.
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
			// Past the end, the last segment repeats so the array index stays valid.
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
				if (jumpDistance > 2867200)
					frame = 93; 
				else if (jumpDistance < 2588672)
					frame = 91; 
				else frame = 92; 
			}
		}

		if (phase == 7)
		{
			frame = 95;

			frameMod = (clock >> 2) & 3;
			if (frameMod == 1) { frameMod = 1; }
			else if (frameMod == 2) { frameMod = 2; }
			else if (frameMod == 3) { frameMod = 3; }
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
			sx += slope << 1; 
			sy2 = 104 + lift - slope;
		}

		if (phase != 6) sy2 += lastTick <= goalIndex ? 12 : 22;

		int xx = 0;
		int yy = 0;

		// Sprite frames start at 89, and arrowLines and arrowOffsets hold one x,y byte pair per
		// frame. They need entries for frames 89 through 97.
		xx = (arrowLines[(frame - 89) << 1]); 
		yy = (arrowLines[1 + ((frame - 89) << 1)]); 

		if (lastTick > goalIndex + 1 && phase >= 6)
		{
			drawFrame(currentGraphics, 104,
				sx - (slope << 1), 
				lift + 104 + (slope << 1) + 22, 40, 0);
		}

		int jump = (jumpDistance >> 13);
		int jumpAdj = 0;
		if (phase == 6 && !inAir)
		{
			jumpAdj = (jumpDistance - 2727936) >> 14; 
			jumpAdj = abs(jumpAdj);
		}
		jump = jump - jumpAdj;

		final int frame3 = (frame - 89) << 1;
		// sinTable is indexed in whole degrees over 360 entries and scaled by 1 << 14. Adding 90
		// reads the cosine. The poles are 25 and 35 px long.
		int xx1 = sx + (arrowOffsets[frame3]) + ((sinTable[(jump + 180 + 90) %360] * 25) >> 14);
		int yy1 = sy2 + (arrowOffsets[(frame3 + 1)]) + ((sinTable[(jump + 180) %360] * 25) >> 14);
		int xx2 = sx + (arrowOffsets[(frame3)]) + ((sinTable[(jump + 90) %360] * 35) >> 14);
		int yy2 = sy2 + (arrowOffsets[(frame3 + 1)]) + ((sinTable[(jump %360)] * 35) >> 14);


		currentGraphics.setColor(0x000000);
		if (frame != 95)
		{
			currentGraphics.drawLine(xx1, yy1, xx2, yy2);
			currentGraphics.drawLine(xx1, yy1 + 1, xx2, yy2 + 1); 
		}

		drawFrame(currentGraphics, frame, sx + xx, sy2 + yy, 36, frameMod);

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

		drawSparkle(currentGraphics, mtx + 176 * 2, mountainY);


		if (phase == 6 && ((elapsedMs > 1500) && (elapsedMs < 3000)))
		{
			drawFrame(currentGraphics, 114, sx + xx - 9, sy2 + yy, 40, 0);
			drawFrame(currentGraphics, 115, sx + xx + 37 + 9, sy2 + yy, 36, 0);
		}



		if (((phase >= 3 && phase < 6) && (beatTypes[(lastTick)]) >= 3) ||
				(phase == 6 && (elapsedMs < 1500)))
		{
			if (phase != 6)
				drawFrame(currentGraphics, 113, phase == 3 ? 48 + 0 : 133, 76, 36, 0);

			drawFrame(currentGraphics, 111, 64, 76, 36, 0);

			// Maps the 784..3760 gauge range, 2976 units wide, onto 0..67 px.
			drawSpriteAt(currentGraphics, 112, 64, 76, 36, (cameraY2 - 784) * 67 / 2976, 21, 0, 0);
		}

		
		// The red 5 px border shows the balance angle is outside the 316..350 degree band.
		if (phase == 6 && !inAir && (jumpDistance <= 2588672 || jumpDistance >= 2867200)) 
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
					(roadOffsets[lastTick] + 
						(((maxVelocity % 8192) * markerPos[beatTypes[lastTick]]) >> 13) - trackLength)
								< 359939 && 
							((jumpDistance > 2588672) && (jumpDistance < 2867200)))
					drawFrame(currentGraphics, 113, sx, sy2 + 7, 20, 0);
				
			}

		}


		if (phase == 11)
		{
			int howMany = 0;

			// Reveals one judge score every 500 ms, up to the five judges.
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

				if (judgeScores[i] < 10) label += '*';

				label += judgeScores[i];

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

	public static final void handleKey2(int mask)
	{

		boolean firePressed = matchesKey(mask, 131106);

		if (phase == 3 && beatTypes[(lastTick)] >= 3 && firePressed)
		{

			phase = 4;
			cameraY2 = 784;
			heightY = 784; 
			return;
		}

		if (phase == 4 && firePressed)
		{

			phase = 5;
			startTime = clock2; 
			return;
		}

		if (phase == 6 && (clock2 - startTime > 1500) && matchesKey(mask, 131106))
		{
			if (jumpDistance >= 2588672 && jumpDistance <= 2867200)
			{

				inAir = true;
				combo = 16384; 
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
			// segment, and trackLength is set to its landing height.
			maxVelocity = (beatTypes.length + 5 << 13);
			trackLength = roadOffsets[(beatTypes.length - 1)];
			throttle = 0; 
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
	
	/**
	 * distance is in hundredths: 1234 gives "12.34" and 1205 gives "12.05", followed by
	 * labels[65]. Zero or below returns the literal "00.00m".
	 */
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
	

	public static final void initTrack()
	{
		// 128 bytes are read as 64 pairs of (slope, type). Each pair drives four of the 256 track
		// points.
		beatTypes = loadBlockBytes(0, 0, 128, (byte[]) null); 

		markerPos = new int[(256)]; 
		roadOffsets = new int[(256)]; 
		beatX = new int[(256)]; 

		
		// A zero in saveData[7] is treated as unset and replaced by the four defaults.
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
				// Every 32 points (8 pairs) the slope sign is redrawn; a draw of 0 or 1 maps to -1
				// or +1.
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

			// Interpolates linearly between the previous and current pair across four points, with
			// weights 4-u2 and u2.
			a = (prevSlopA * u3 + slopA * u2);


			sum += a; 
			sumB += prevTypeB * u3 + typeB * u2; 

			// Both tables hold running sums of the interpolated values, halved and quartered
			// respectively.
			markerPos[(i)] = sum >> 1;

			roadOffsets[(i)] = sumB >> 2;

			beatX[(i)] = a;

			oldSign = sign;
		}

		// The raw bytes are only needed to build these tables and are released here.
		beatTypes = null;

		loadSprite(7); 

		loadSprite(2);
		
		baseTime = clock2;
	}


	public static final void releaseTables()
	{
		markerPos = null; 
		roadOffsets = null;
		beatX = null;
	}

}
