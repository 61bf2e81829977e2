import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{
	public static byte mode;
	public static DataInputStream resourceStream;
	public static byte[] buffer2 = new byte[ 10497 ];
	public static int screenWidth = 176;
	public static Graphics cachedGraphics = null;
	public static short[] shortTable;
	public static boolean[] flags;
	public static String[] labels = new String[ 92 ];
	public static Graphics currentGraphics;
	public static int clock;
	public static int clock2;
	public static int speed;
	public static boolean running;
	public static boolean paused;
	public static byte[] saveData;
	public static int[] cachedValues = new int[ 100 ];
	public static int heightY;
	public static int score;
	public static int altitude;
	public static int trackPosition;
	public static int animationStep;
	public static int lastTick;
	public static int goalIndex;
	public static int cameraY2;
	public static int cameraAngle;
	public static int lateralPos;
	public static int distanceMeters;
	public static int cameraY3;
	public static int bestDistance;
	public static int heightOffset;
	public static int cameraDepth;
	public static int cameraY;
	public static int cameraX;
	public static int curveOffset;
	public static int roadOffsetX;
	public static int horizonY;
	public static int horizonX;
	public static int overlayState;
	public static int lastBeepTime;
	public static boolean inAir;
	public static byte[] beatTypes;
	public static int[] markerPos;
	public static int[] beatX;
	public static int[] roadWidths;
	public static boolean[] beats;
	public static String hintText;
	public static String messageSub;
	public static String signText;
	public static int activeLevels;
	public static byte gameMode;
	public static byte gameState;
	public static boolean canFinish;
	public static String timeText;
	public static int startTime;
	public static int baseTime;
	public static int bonus;
	public static int elapsed;
	public static int levelNumber;
	public static String displayName;

	public static final void reset()
	{
		timeText = "00:00.00";
		trackPosition = animationStep = goalIndex = lastTick = cameraY2 = cameraAngle = curveOffset = roadOffsetX = 0;
		heightOffset = 30;
		cameraDepth = 2000;
		// Same curve the countdown uses, so the first frame after a reset matches its start: 2000
		// gives 32 + 61 = 93, heightOffset 30 gives cameraY -21.
		cameraDepth = 32 + ( cameraDepth * cameraDepth >> 16 );
		cameraY = -heightOffset * 176 >> 8;
		cameraX = -cameraDepth * 208 * 3 >> 9;
		lateralPos = distanceMeters = cameraY3 = bestDistance = 0;
		hintText = messageSub = null;
		overlayState = lastBeepTime = 0;
	}

	public static final void updateRace()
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
				// At the start, 2000² >> 17 = 30, the value reset() sets.
				heightOffset = heightOffset * heightOffset >> 17;
				cameraDepth = 2000 - ( clock2 - startTime );
				cameraDepth = 32 + ( cameraDepth * cameraDepth >> 16 );
				cameraY = -heightOffset * 176 >> 8;
				cameraX = -cameraDepth * 208 * 3 >> 9;
			}
		}

		if( gameState != 4 )
			return;

		formatElapsedTime();

		if( elapsed >= 1000 )
			canFinish = true;

		updatePhysics();

		// Track position 7680 units behind the car selects the segment under it. Each segment
		// spans 1024 units.
		int offset = trackPosition - 7168 - 512;
		int index = offset / 1024;
		int prevIndex = index - 1;
		// Clamping keeps both indices in 0..255 at the start and end of the track.
		if( index < 0 )
			index = 0;
		if( prevIndex < 0 )
			prevIndex = 0;
		if( index >= 256 )
			index = 255;
		if( prevIndex >= 256 )
			prevIndex = 255;

		// Blend weight in 1/1024ths. For offset 1536: prevIndex 0, index 1, p1 512, so the result
		// is halfway between the two.
		int p1 = offset % 1024;
		int p2 = 1024 - p1;

		curveOffset = markerPos[prevIndex] * p2 + markerPos[index] * p1 >> 10;
		roadOffsetX = beatX[prevIndex] * p2 + beatX[index] * p1 >> 10;

		// Road width is sampled five segments ahead of the curve.
		index += 5;
		prevIndex += 5;
		if( index >= 256 )
			index = 255;
		if( prevIndex >= 256 )
			prevIndex = 255;

		int widthMix = roadWidths[prevIndex] * p2 + roadWidths[index] * p1;
		cameraY2 = -( widthMix * ( animationStep >> 7 ) >> 18 );

		if( lastTick <= 900 && lastTick >= -900 )
		{
			inAir = false;

			int deltaAltitude = cameraY2 - lastTick;

			// Play audio if car slides too much
			if( abs( deltaAltitude ) > 256 && clock - lastBeepTime > 1000 )
			{
				lastBeepTime = clock;
				playSound( 16, 128, 1 );
			}

			final int deltaAltitude4 = -deltaAltitude * ( Util_nextRandom() % 400 );
			final int dx2 = animationStep * ( Util_nextRandom() % 400 ) >> 9;

			spawnParticles( speed * abs( deltaAltitude ) >> 13, horizonY + ( deltaAltitude4 >> 11 ), horizonX + ( dx2 >> 11 ), deltaAltitude4, dx2 );
		} else
		{
			if( !inAir )
			{
				playSound( 15, 128, 1 );
				// Pushed 1000 ms into the future, so the slide beep stays silent for 2000 ms after
				// takeoff.
				lastBeepTime = clock + 1000;
			}
			inAir = true;

			// Clamped to ±900, so the on-road test above passes again once the car drifts back.
			lastTick = lastTick < 0 ? -900 : 900;

			final int dx1 = lastTick * ( Util_nextRandom() % 4000 );
			final int dy1 = Util_nextRandom() % 40000 - 30000;
			spawnParticles( 10, horizonY, horizonX, dx1, dy1 );
		}

		int s = 1;
		if( lastTick < 0 )
			s = -1;
		lateralPos = 1024 - abs( lastTick );
		if( lateralPos < 0 )
			lateralPos = 0;
		// Maps the remaining margin to a 0..64 offset that grows fast near the edge. lastTick 0
		// gives 0; lastTick 900 gives (1048576 - 124²) >> 14 = 63.
		lateralPos = 1048576 - lateralPos * lateralPos >> 14;
		lateralPos *= s;
		distanceMeters = lastTick >> 4;
		// Grows with lastTick squared: 900 >> 4 = 56, and 56² * 3 >> 6 = 147.
		distanceMeters = distanceMeters * distanceMeters * 3 >> 6;

		s = 1;
		if( cameraY2 < 0 )
			s = -1;
		cameraY3 = 1024 - abs( cameraY2 );
		if( cameraY3 < 0 )
			cameraY3 = 0;
		cameraY3 = 1048576 - cameraY3 * cameraY3 >> 14;
		cameraY3 *= s;
		bestDistance = cameraY2 >> 4;
		bestDistance = bestDistance * bestDistance * 3 >> 6;

		int timex = 32 - ( animationStep >> 10 );
		if( timex < 0 )
			timex = 0;

		heightOffset = heightOffset - ( ( lateralPos >> 1 ) - ( widthMix >> 12 ) ) >> 1;
		// Eases halfway toward its target each frame.
		cameraDepth = cameraDepth + ( ( distanceMeters >> 1 ) + timex ) >> 1;
		// Moves 1/8 of the way to the target each frame, which smooths camera shake.
		cameraY = cameraY * 7 - ( heightOffset * 176 >> 8 ) >> 3;
		cameraX = cameraX * 7 - ( cameraDepth * 208 >> 8 ) >> 3;

		// Finish line, 194 segments past the start offset. The bonus is (65000 - elapsed) / 50;
		// for example, 40000 ms gives 500.
		if( offset > 198656 )
		{
			int bonus1 = 65000 - elapsed;

			if( bonus1 <= 0 )
				bonus = 0;
			else
				bonus = bonus1 / 50;

			displayName = timeText;

			// Under a minute, the leading "00:" is dropped.
			final String timeStr = ( elapsed < 60000 ) ? timeText.substring( 3, timeText.length() ) : timeText;

			setTrackInfo( -elapsed, bonus, 0, timeStr );

			playSound( 6, 128, 1 );
			showScoreMessage();
		}

		else if( index % 64 >= 7 && index % 64 <= 12 && hintText == null )
		{
			final int k = index >> 6;
			if( k > 0 && k < 3 )
			{
				playSound( 14, 128, 1 );
				overlayState = 1;

				hintText = replacePlaceholder( labels[89], new StringBuffer().append( k ).toString(), 1 );
				messageSub = new StringBuffer().append( timeText ).toString();
				final int time = elapsed;
				// resolve the diff between current time and saved record
				int deltaTime = saveData[7 + ( ( k - 1 ) << 1 )] * 1000 + saveData[7 + ( ( ( k - 1 ) << 1 ) + 1 )] * 10 - time;

				// A positive difference means the current time beats the record, so it replaces
				// the saved one.
				if( deltaTime > 0 )
				{
					final byte saveMins = ( byte )( time / 1000 );
					final byte saveMillies = ( byte )( time / 10 % 100 );

					saveData[7 + ( k - 1 ) * 2] = saveMins;
					saveData[7 + ( ( k - 1 ) * 2 + 1 )] = saveMillies;
					signText = "- ";

				} else
				{
					deltaTime = -deltaTime;
					signText = "+ ";
				}

				final byte mins = ( byte )( deltaTime / 1000 );
				final byte millies = ( byte )( deltaTime / 10 % 100 );

				// Pads both fields to two digits.
				if( mins < 10 )
					signText += "0";
				signText += mins + ":";
				if( millies < 10 )
					signText += "0";
				signText += millies;

				playSound( 14, 128, 1 );

			}
		} else if( overlayState == 1 && index % 64 > 12 && index % 64 <= 17 )
		{
			// In gameMode 1 with more than one active level, the split is cleared without showing
			// the difference.
			if( gameMode == 1 && activeLevels > 1 )
			{
				overlayState = 3;
				hintText = messageSub = null;
			}

			else
			{
				hintText = signText;
				messageSub = null;
				overlayState = 2;
			}
		} else if( overlayState == 2 && index % 64 > 15 )
		{
			overlayState = 3;
			hintText = messageSub = null;
		}
	}

	public static final void updatePhysics()
	{
		cameraAngle += speed;

		int body_dx = 0;
		if( isKeyDown( 131095 ) )
			body_dx -= 20;
		if( isKeyDown( 131093 ) )
			body_dx += 20;
		// Fixed steps of 20 time units
		while( cameraAngle > 0 )
		{
			int pull = ( cameraY2 * 12 >> 3 ) - lastTick;
			goalIndex += body_dx + ( pull >> 4 );
			// Damping of 990/1024, about 3% lost per step, so steering input decays when no key is
			// held.
			goalIndex = goalIndex * 990 >> 10;
			lastTick += goalIndex >> 4;
			int slip = cameraY2 - lastTick;
			int slip2 = slip * slip >> 12;
			// Grip factor in 1/4096 units: zero slip gives 4080, and it falls off as slip², then
			// slip⁴, grows. The floor of 128 keeps the car from stopping dead.
			int f = 4080 - ( slip2 + ( slip2 * slip2 >> 12 ) );
			if( inAir )
				f = f * 7 >> 3;
			if( f < 128 )
				f = 128;
			animationStep += 400;
			// Speed settles where (s + 400) * f / 4096 = s. At f = 4080 that is 400 * 4080 / 16 =
			// 102000.
			animationStep = animationStep * f >> 12;
			trackPosition += animationStep >> 10;
			cameraAngle -= 20;
		}
	}

	public static final void renderScene()
	{
		final int[] sprites = { 125, 72, 126, 73, 127 };

		// Slices run far to near. k2 starts about 10000 and drops 1024 per slice until it reaches
		// 100 or less, so roughly ten slices are drawn.
		int k2 = 10000 + -( trackPosition % 1024 ) + 1024;
		int x3 = trackPosition / 1024;
		int drawn = 0;
		int c1 = 104 + cameraX;
		int c2 = 104 + cameraX;
		int c3 = 104 + cameraX;
		int str1 = 88 + cameraY;
		int str2 = 88 + cameraY;
		int str3 = 0;
		int prevMult = 0;

		// first 8 are off-road shades, last 8 are road shades
		final int[] roadColors = { 15594486, 14149614, 12376292, 10866387, 16054777, 15792376, 15005430, 14153205, 14015454, 10202034,
				8428712, 6918818, 14212059, 11844796, 11516345, 10205625 };

		final int y1base = 65 + ( cameraDepth * 208 >> 12 ) + cameraX;
		final int h2 = ( -heightOffset * 176 >> 9 ) + ( curveOffset * 176 >> 9 ) - ( cameraY << 2 );
		do
		{
			k2 -= 1024;
			int mult1 = 0;
			int lightness_index = ( x3 + 100 ) % 2;
			int t2 = x3;
			if( x3 < 0 )
				t2 = 0;
			if( t2 >= 256 )
				t2 = 255;

			int cx = markerPos[t2] - curveOffset;
			int cy = beatX[t2] - roadOffsetX;

			int dist = 10000 - k2 + 256 >> 4;
			int r_mult = dist * 24 >> 12;
			if( r_mult < 0 )
				r_mult = 0;
			if( r_mult >= 4 )
				r_mult = 3;
			int road_width2 = roadWidths[t2] * 208 >> 10;
			int road_width3 = -( roadWidths[t2] * 208 >> 10 );
			if( road_width2 < 0 )
				road_width2 = 0;
			if( road_width3 < 0 )
				road_width3 = 0;

			int x2a, x2b, x2f, s2, r2, rot;
			if( k2 > 100 )
			{
				// Perspective scale falls with depth: k2 1000 gives 31489 * 101 >> 3 = 397548.
				// Screen offsets are this times the world offset >> 19.
				mult1 = 31489974 / k2 * 101 >> 3;

				x2a = 104 + cameraX + ( mult1 * ( cy + cameraDepth - road_width2 ) >> 19 );
				x2b = 104 + cameraX + ( mult1 * ( cy + cameraDepth - road_width3 ) >> 19 );
				x2f = 104 + cameraX + ( mult1 * ( cy + cameraDepth + 110 ) >> 19 );

				s2 = 88 + cameraY + ( mult1 * ( cx + heightOffset - 100 ) >> 19 );
				r2 = 88 + cameraY + ( mult1 * ( cx + heightOffset + 100 ) >> 19 );
				rot = 88 + cameraY + ( mult1 * ( cx + heightOffset ) >> 19 );

			} else
			{
				// The nearest slice is pinned to the screen edges.
				x2a = 208;
				x2b = 208;
				x2f = 208;
				s2 = 0;
				r2 = 176;
				rot = 88;
			}

			// Alternating light and dark bands come from segment parity; r_mult adds up to 3 shade
			// steps with distance, giving indices 0..7.
			int colorIndex = 4 * lightness_index + r_mult;
			final int dark = roadColors[colorIndex + 8];
			final int offRoad = roadColors[colorIndex];

			// The first slice also paints the sky and backdrop before any road quad. The quads
			// need the previous slice's edges held in c1..str3.
			if( drawn == 0 )
			{
				// Sky, horizon and backdrop
				final int blue = 6142207;
				final int grass = 94922;
				drawGradient( currentGraphics, 0, 0, 176, y1base, grass, blue, 16 );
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
					int h9 = 104 + cameraX + ( mult1 * ( cy + cameraDepth - road_width2 - 150 ) >> 19 );
					int h10 = 104 + cameraX + ( mult1 * ( cy + cameraDepth - road_width2 - 90 ) >> 19 );
					int hh = h10 - h9;

					int alp = 0;
					int col = k2 >> 5;
					if( col > 256 )
						col = 256;
					if( col < 0 )
						col = 0;
					if( x3 < 136 )
						alp = 255;
					int color = blendColor( alp, 16777215, col );
					currentGraphics.setColor( color );
					currentGraphics.fillRect( s2, h9, r2 - s2, hh );
					if( x3 >= 136 )
					{
						int barW = hh >> 5;
						if( barW < 1 )
							barW = 1;
						int r3 = s2 + barW;
						int r4 = r2 - barW;
						int[] hay = { h9 + barW, h9 + ( hh >> 1 ), h10 - barW };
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
					int barW = hh >> 3;
					if( barW < 1 )
						barW = 1;
					currentGraphics.fillRect( s2 - barW, h9, barW, x2a - h9 );
					currentGraphics.fillRect( r2, h9, barW, x2b - h9 );
				}

				if( k2 > 1500 )
				{
					// Roadside sprites, picked by the room left on screen
					int vtx2 = 104 + cameraX + ( prevMult * ( cy + cameraDepth - road_width2 - 120 ) >> 19 );
					int vtx3 = 104 + cameraX + ( prevMult * ( cy + cameraDepth - road_width3 - 120 ) >> 19 );
					int vd1 = c1 - vtx2;
					int vd2 = c2 - vtx3;

					int v1 = 4;
					int v2 = 4;
					// Counting down leaves the smallest sprite index whose height exceeds the
					// room. Index 4 is used when none does.
					for( int k5 = 3; k5 >= 0; k5-- )
					{
						int k3 = getSpriteHeight( sprites[k5] );
						if( k3 > vd1 )
							v1 = k5;
						if( k3 > vd2 )
							v2 = k5;
					}

					// Offsets come from the segment data rather than random numbers, so sprites
					// stay put from frame to frame.
					final int trees1 = abs( markerPos[t2] * t2 + t2 ) % 7;
					final int rock_h = trees1 * trees1 * 10 + trees1 * 40 + 300;

					final int trees2 = abs( beatX[t2] * t2 + t2 ) % 13;
					final int rock_h2 = trees2 * trees2 * 8 + trees2 * 30 + 300;

					int r1b = 88 + cameraY + ( mult1 * ( cx + heightOffset - rock_h ) >> 19 );
					int r2b = 88 + cameraY + ( mult1 * ( cx + heightOffset + rock_h2 ) >> 19 );

					setClipArea( currentGraphics, 0, 0, 176, x2a );
					drawFrame( currentGraphics, sprites[v1], r1b, vtx2, 17, 0 );

					setClipArea( currentGraphics, 0, 0, 176, x2b );
					drawFrame( currentGraphics, sprites[v2], r2b, vtx3, 17, 0 );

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

					if( str3 != rot && drawn > 2 && str3 != 0 && k2 > 200 )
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

				if( k2 > 10 && mult1 != 0 )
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
			prevMult = mult1;
			c1 = x2a;
			c2 = x2b;
			c3 = x2f;
			str1 = s2;
			str2 = r2;
			str3 = rot;
			x3--;
			drawn++;

		} while( k2 > 100 );

		// Car frame is picked by lastTick in 128-unit steps, quartered while airborne. Beyond 4, a
		// flipped frame is used instead.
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
		final int lc = 88 + cameraY + ( mult * ( heightOffset + cameraY3 ) >> 16 );
		final int by = 104 + cameraX + ( mult * ( cameraDepth - bestDistance + 110 ) >> 16 );

		horizonY = 88 + cameraY + ( mult * ( heightOffset + lateralPos ) >> 16 );
		horizonX = 104 + cameraX + ( mult * ( cameraDepth - distanceMeters + 110 ) >> 16 );

		drawFrame( currentGraphics, 129 + angle, horizonY, horizonX, 3, flip );

		final int alt_dx = abs( cameraY2 - lastTick );

		int cl = 16711680;

		// Indicator goes from green to yellow over 0..256 of slip, yellow to red up to 512, and
		// stays red beyond.
		if( alt_dx <= 256 )
			cl = blendColor( 65280, 16776960, alt_dx );
		else if( alt_dx <= 512 )
			cl = blendColor( 16776960, 16711680, alt_dx - 256 );

		currentGraphics.setColor( cl );
		final int hh = 9;
		currentGraphics.fillRect( lc - 5 + 1, by - 5 + 1, hh, hh );
		drawFrame( currentGraphics, 150, lc, by, 3, 0 );

		updateParticles();

		drawSparkle( currentGraphics, -20 - ( h2 >> 3 ), y1base - 52 );

		// Red border uses the same 256 slip threshold as the slide beep.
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

	public static final void initialize()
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

		roadWidths = new int[64];
		markerPos = new int[32];
		beatX = new int[64];
		beats = new boolean[32];
		beatTypes = loadBlockBytes( 1, 0, 32, ( byte[] )null );
	}

	public static final void startRace()
	{
		timeText = "00:00.00";
		lateralPos = 0;
		// At 226, the first physics call runs 12 steps.
		cameraAngle = 226;
		int pctx = 0;
		for( int i = 0; i < 32; i++ )
		{
			if( i % 8 == 0 )
				pctx = Util_nextRandom() % 2 * 2 - 1;
			markerPos[i] = beatTypes[i] * pctx * 8;
			beats[i] = false;
		}
		for( int i = 0; i < 64; i++ )
		{
			// Triangle wave: t runs 0..4..0 with period 9, so beatX swings between -4096 and 4096;
			// i = 0 gives -4096.
			int t = ( i + 4 ) % 9 - 4;
			if( t < 0 )
				t = -t;
			beatX[i] = ( t - 2 ) * 2048;
			roadWidths[i] = Util_nextRandom() % 4096 + 2048;
		}
		animationStep = 16384;
		lastTick = goalIndex = heightOffset = cameraDepth = cameraY2 = 0;
		cameraY3 = 2;
		bestDistance = 0;
		inAir = false;
		hintText = messageSub = null;
		cameraY = distanceMeters = 0;
		// With beatX[0] = -4096 this gives 104 + 26 = 130.
		trackPosition = 104 - ( beatX[0] * 208 >> 15 );
	}

	/**
	 * Arrays are dropped here; initialize() must run again before the next startRace().
	 */
	public static final void releaseTrack()
	{
		roadWidths = null;
		markerPos = null;
		beatX = null;
		beats = null;
		beatTypes = null;
	}
}
