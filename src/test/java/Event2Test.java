import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event 2, the slalom: the run is driven first; the rule tests then stop the game thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event2Test {
    static boolean started;

    static void toStart() {
        if (!started) {
            started = true;
            Host.toMainMenu();
            Host.practice(2);
        }
    }

    /** Stops the game thread so that the test alone calls the event's code, then sets up a fresh run in play. */
    static void halted() {
        toStart();
        Host.stopGameThread();
        MainCanvas.startEvent2();
        MainCanvas.gameState = 4;
        MainCanvas.speed = 0;
        MainCanvas.clock2 = 100000;
    }

    /** Puts the player on row gateIndex of the course, offset sideways from the position given. */
    static void judge(int gateIndex, int lateral, int elapsed) {
        MainCanvas.animationStep = 16784 + gateIndex * 2048;
        MainCanvas.lateralPos = lateral << 8;
        MainCanvas.baseTime = MainCanvas.clock2 - elapsed;
        MainCanvas.updateEvent2();
    }

    @Test
    public void drivesTheSlalomThroughItsGatesToAResult() {
        toStart();
        Host.key(Host.FIRE);
        int held = 0;
        long end = System.currentTimeMillis() + 90000;
        while (MainCanvas.gameState != 11 && System.currentTimeMillis() < end) {
            // steer toward the next gate with the left and right keys
            int next = (MainCanvas.animationStep - 16784) / 2048 + 1 >> 1;
            int target = next > 0 && next < 32 ? MainCanvas.markerPos[next] : 0;
            int x = MainCanvas.lateralPos >> 8;
            int want = x < target - 40 ? Host.RIGHT : x > target + 40 ? Host.LEFT : 0;
            held = Host.hold(held, want);
            Host.sleep(10);
        }
        if (held != 0) {
            MainCanvas.instance.keyReleased(held);
        }
        assertEquals(11, MainCanvas.gameState);
        int passed = 0;
        for (boolean gate : MainCanvas.gatePassed) {
            passed += gate ? 1 : 0;
        }
        assertTrue("gates passed: " + passed, passed >= 20);
        MainCanvas.ScoreEntry entry = MainCanvas.records[MainCanvas.playerIndex];
        assertEquals(-MainCanvas.elapsed, entry.score);
        assertEquals(Math.max(0, 75000 - MainCanvas.elapsed) / 110, entry.bonus);
        assertEquals(MainCanvas.timeText, MainCanvas.eventResultText);
        // the result asks to try again in practice
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 10, 5000);
    }

    @Test
    public void gateIsPassedWithin210OfItsCentreAndAMissAddsFiveSeconds() {
        halted();
        int gate = MainCanvas.markerPos[1];
        judge(3, gate + 209, 10000);
        assertTrue(MainCanvas.gatePassed[1]);
        assertEquals(2, MainCanvas.distanceMeters);
        assertNull(MainCanvas.hintText);
        assertEquals(90000, MainCanvas.baseTime);

        // the same row is judged only once
        judge(3, gate + 900, 10000);
        assertEquals(90000, MainCanvas.baseTime);

        judge(4, 0, 10000);
        judge(5, MainCanvas.markerPos[2] - 210, 10000);
        assertFalse(MainCanvas.gatePassed[2]);
        assertEquals(1, MainCanvas.distanceMeters);
        assertTrue(MainCanvas.alert);
        assertEquals("+5 s", MainCanvas.hintText);
        assertEquals(85000, MainCanvas.baseTime);
        MainCanvas.formatElapsedTime();
        assertEquals("00:15.00", MainCanvas.timeText);
    }

    @Test
    public void splitBeatingTheBestIsKeptInRoptAndShownAgainstIt() {
        halted();
        byte[] save = MainCanvas.saveData;
        save[11] = 20;
        save[12] = 0;
        save[13] = 10;
        save[14] = 0;
        // split 1 at 18.50 beats 20.00
        judge(17, 0, 18500);
        assertEquals("Split 1", MainCanvas.hintText);
        assertEquals("00:18.50", MainCanvas.messageSub);
        assertEquals("- 01:50", MainCanvas.splitText);
        assertEquals(18, save[11]);
        assertEquals(50, save[12]);
        // the next passed gate shows the difference
        judge(19, MainCanvas.markerPos[9], 19000);
        assertEquals("- 01:50", MainCanvas.hintText);

        // split 2 at 12.34 does not beat 10.00
        judge(32, 0, 12000);
        judge(33, 0, 12340);
        assertEquals("+ 02:34", MainCanvas.splitText);
        assertEquals(10, save[13]);
        assertEquals(0, save[14]);

        // the finish stores the options with the new best split
        judge(65, 0, 53000);
        assertEquals(11, MainCanvas.gameState);
        assertEquals(200, MainCanvas.records[MainCanvas.playerIndex].bonus);
        byte[] kept = MainCanvas.readRecord("ropt");
        assertEquals(18, kept[11]);
        assertEquals(50, kept[12]);
    }
}
