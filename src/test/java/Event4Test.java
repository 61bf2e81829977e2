import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Event 4, bobsleigh, in practice. The run test goes first: the rule tests after it stop the game
 * thread and call updateEvent4 themselves with the sled placed on the track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event4Test {
    @BeforeClass
    public static void toPressFireToStart() {
        Host.toMainMenu();
        Host.practice(4);
    }

    @Test
    public void aSteeredRunPassesBothSplitsToTheFinishTimeAndBonus() {
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 4, 5000);
        int held = 0;
        int splits = 0;
        int lastOverlay = 0;
        long drift = 0;
        int samples = 0;
        long end = System.currentTimeMillis() + 100000;
        while (MainCanvas.gameState == 4 && System.currentTimeMillis() < end) {
            // steer toward the groove the track's banking sets, a few steps ahead
            int d = MainCanvas.lastTick - MainCanvas.altitude;
            int ahead = d + (MainCanvas.goalIndex * 5 >> 4);
            int want = ahead > 30 ? Host.LEFT : ahead < -30 ? Host.RIGHT : 0;
            held = Host.hold(held, want);
            drift += Math.abs(d);
            samples++;
            int overlay = MainCanvas.overlayState;
            if (overlay == 1 && lastOverlay != 1) {
                splits++;
            }
            lastOverlay = overlay;
            Host.sleep(15);
        }
        if (held != 0) {
            MainCanvas.instance.keyReleased(held);
        }
        assertEquals(11, MainCanvas.gameState);
        assertEquals(2, splits);
        // left alone the bob rides about 100 off the groove
        assertTrue("drift " + drift / samples, drift / samples < 70);
        int elapsed = MainCanvas.elapsed;
        MainCanvas.ScoreEntry result = MainCanvas.records[MainCanvas.playerIndex];
        assertEquals(-elapsed, result.score);
        assertEquals((65000 - elapsed) / 50, result.bonus);
        assertTrue(result.bonus > 0);
        // the split bests are in "ropt" as the run left them
        byte[] options = MainCanvas.readRecord("ropt");
        assertArrayEquals(Arrays.copyOfRange(MainCanvas.saveData, 7, 11), Arrays.copyOfRange(options, 7, 11));
        assertTrue(options[7] != 0);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 10, 5000);
    }

    @Test
    public void bSplitShowsTheDifferenceToTheBestAndKeepsOnlyABeatenOne() {
        Host.stopGameThread();
        byte[] best = MainCanvas.saveData;
        best[7] = 20;
        best[8] = 60;
        best[9] = 35;
        best[10] = 55;
        MainCanvas.hintText = null;
        MainCanvas.overlayState = 0;
        // just past the first banner, 0.60 s under the best
        runAt(68, 20000);
        assertEquals(MainCanvas.replacePlaceholder(MainCanvas.labels[89], "1", 1), MainCanvas.hintText);
        assertEquals("00:20.00", MainCanvas.messageSub);
        assertArrayEquals(new byte[] {20, 0, 35, 55}, Arrays.copyOfRange(best, 7, 11));
        runAt(74, 20000);
        assertEquals("- 00:60", MainCanvas.hintText);
        runAt(76, 20000);
        assertEquals(null, MainCanvas.hintText);
        // the second split, 0.45 s over its best
        runAt(132, 36000);
        assertEquals(MainCanvas.replacePlaceholder(MainCanvas.labels[89], "2", 1), MainCanvas.hintText);
        runAt(138, 36000);
        assertEquals("+ 00:45", MainCanvas.hintText);
        assertArrayEquals(new byte[] {20, 0, 35, 55}, Arrays.copyOfRange(best, 7, 11));
    }

    @Test
    public void cFinishGivesTheTimeAndAPointPerFiftiethOfASecondUnder65() {
        Host.stopGameThread();
        runAt(195, 40000);
        assertEquals(11, MainCanvas.gameState);
        MainCanvas.ScoreEntry result = MainCanvas.records[MainCanvas.playerIndex];
        assertEquals(-40000, result.score);
        assertEquals(500, result.bonus);
        assertEquals("40.00", result.distanceText);
        assertEquals("00:40.00", MainCanvas.eventResultText);
        runAt(195, 75230);
        assertEquals(0, result.bonus);
        assertEquals("1:15.23", result.distanceText);
    }

    /** One frame of the run with the sled on the given segment, the given milliseconds after the start. */
    static void runAt(int segment, int millis) {
        MainCanvas.gameState = 4;
        MainCanvas.speed = 0;
        MainCanvas.heightY = 0;
        MainCanvas.rotation = segment * 1024 + 7680 + 512;
        MainCanvas.baseTime = 0;
        MainCanvas.clock2 = millis;
        MainCanvas.updateEvent4();
    }
}
