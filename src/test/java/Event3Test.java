import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event 3, the ski jump: two jumps of one player, then the landing and judging rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Event3Test {
    static final int FIRE = Host.FIRE + 50, CENTRE = 2727936;
    static boolean started;

    static void menu() {
        if (!started) {
            started = true;
            Host.toMainMenu();
        }
    }

    /** Plays one jump from "press fire to start" to the judges; fire at landing when land is set. */
    static int jump(boolean land) {
        int before = MainCanvas.records[0].score;
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.phase == 3 && MainCanvas.beatTypes[MainCanvas.lastTick] >= 3, 20000);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.phase == 4, 5000);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.phase >= 5, 5000);
        Host.waitFor(() -> MainCanvas.phase == 6 && MainCanvas.clock2 - MainCanvas.startTime > 1500, 20000);
        if (land) {
            Host.key(Host.FIRE);
        }
        Host.waitFor(() -> MainCanvas.phase == 7 || MainCanvas.phase == 8, 20000);
        assertEquals(land ? 8 : 7, MainCanvas.phase);
        assertTrue(MainCanvas.distanceMeters > 0);
        // fire after the landing skips the out-run
        Host.sleep(700);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.phase == 11, 10000);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 11, 5000);
        return MainCanvas.records[0].score - before;
    }

    @Test
    public void aBothJumpsPlayToTheStandings() {
        menu();
        // Play > Single event > ski jump, one player
        int[] keys = {Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.DOWN, Host.FIRE};
        for (int k : keys) {
            Host.key(k);
        }
        Host.waitFor(() -> MainCanvas.menuPhase == 3, 5000);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1, 20000);
        // the thread clears the key queue once the event is loaded: press until it is taken
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 9 || MainCanvas.gameState == 2);
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 2);

        int first = jump(true);
        assertTrue(first > 0);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 2, 5000);
        assertEquals(1, MainCanvas.jumpRound);
        int second = jump(false);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 6, 5000);
        // the second round stores the event: both jumps in the score, added to the points
        assertEquals(first + second, MainCanvas.records[0].score);
        assertEquals(first + second, MainCanvas.records[0].points);
        assertEquals(MainCanvas.bestDistance, MainCanvas.records[0].distance);
    }

    /** Stops the game thread and sets up a new ski jump for one player, taking off. */
    static void takeOff() {
        menu();
        if (MainCanvas.gameThread != null) {
            Host.stopGameThread();
            MainCanvas.loadEvent3();
        }
        MainCanvas.records = new MainCanvas.ScoreEntry[] {new MainCanvas.ScoreEntry()};
        MainCanvas.records[0].score = -65000; // a time left from the event before
        MainCanvas.playerIndex = 0;
        MainCanvas.resumedSave = false;
        MainCanvas.startEvent3(true);
        MainCanvas.gameState = 4;
        MainCanvas.speed = 20;
        MainCanvas.lastTick = MainCanvas.goalIndex + 1;
        MainCanvas.trackPos = MainCanvas.lastTick << 13;
        MainCanvas.rotation = 150000;
        MainCanvas.heightY = 3000;
        MainCanvas.beginDescent();
    }

    static void steps(int n) {
        for (int i = 0; i < n && MainCanvas.phase == 6; i++) {
            MainCanvas.updateEvent3();
        }
    }

    static void lean(int key, int drift) {
        MainCanvas.bodyAngle = CENTRE;
        MainCanvas.angleSpeed = 0;
        MainCanvas.angleDrift = drift;
        MainCanvas.keysDown[key + 50] = true;
        steps(20);
        MainCanvas.keysDown[key + 50] = false;
    }

    @Test
    public void judgesScoreDistanceAndLandingIntoTheRecord() {
        takeOff();
        // the out-run is over: at the last piece, standing still
        MainCanvas.trackPos = MainCanvas.beatTypes.length - 1 << 13;
        MainCanvas.alert = true;
        MainCanvas.rotation = 0;
        MainCanvas.phase = 10;
        MainCanvas.startTime = MainCanvas.clock2 - 1000;
        MainCanvas.distanceMeters = 12000;
        MainCanvas.lateralPos = 0;
        MainCanvas.inAir = true;
        MainCanvas.updateEvent3();
        // a clean 120 m jump in balance: five times 20, (150 + 100) / 2 points
        assertEquals(11, MainCanvas.phase);
        for (int i = 0; i < 5; i++) {
            assertEquals(20, MainCanvas.arrowOffsets[i]);
        }
        assertEquals(125, MainCanvas.records[0].score);
        assertEquals("125 pts (120.00m)", MainCanvas.eventResultText);

        // the second jump falls: 8 to 13 points of style off, the judges one apart at most
        MainCanvas.jumpRound = 1;
        MainCanvas.phase = 10;
        MainCanvas.startTime = MainCanvas.clock2 - 1000;
        MainCanvas.inAir = false;
        MainCanvas.distanceMeters = 9000;
        MainCanvas.updateEvent3();
        int style = MainCanvas.heightOffset, sum = 0;
        assertTrue(style >= 20 - 3 - 13 && style <= 20 - 3 - 8);
        for (int i = 0; i < 5; i++) {
            assertTrue(Math.abs(MainCanvas.arrowOffsets[i] - style) <= 1);
            sum += MainCanvas.arrowOffsets[i];
        }
        assertEquals(5 * style, sum);
        int total = 125 + ((9000 / 80 + style * 5) >> 1);
        assertEquals(total, MainCanvas.records[0].score);
        assertEquals(total, MainCanvas.records[0].bonus);
        assertEquals(12000, MainCanvas.records[0].distance);

        // far off the line the style is 0, and no judge gives less
        for (int jump = 0; jump < 10; jump++) {
            MainCanvas.phase = 10;
            MainCanvas.startTime = MainCanvas.clock2 - 1000;
            MainCanvas.lateralPos = 60000;
            MainCanvas.updateEvent3();
            assertEquals(0, MainCanvas.heightOffset);
            assertArrayEquals(new byte[5], MainCanvas.arrowOffsets);
        }
    }

    @Test
    public void powerGaugeBouncesBetweenItsEnds() {
        takeOff();
        MainCanvas.phase = 4;
        MainCanvas.lastTick = 5;
        MainCanvas.trackPos = 5 << 13;
        MainCanvas.rotation = 0;
        MainCanvas.running = false;
        MainCanvas.heightY = 800;
        MainCanvas.updateEvent3();
        assertTrue(MainCanvas.running);
        MainCanvas.updateEvent3();
        assertTrue(MainCanvas.heightY > 784);
        MainCanvas.heightY = 3740;
        MainCanvas.updateEvent3();
        assertFalse(MainCanvas.running);
    }

    @Test
    public void landingNeedsFireInBalanceAndLeanKeysSteer() {
        takeOff();
        MainCanvas.handleEvent3Key(FIRE); // too early: the first 1.5 s of the flight
        assertFalse(MainCanvas.inAir);
        MainCanvas.clock2 += 1600;
        MainCanvas.bodyAngle = 2457600; // leaning far back
        MainCanvas.handleEvent3Key(FIRE);
        assertFalse(MainCanvas.inAir);

        // Up leans back against a forward drift, Down forward against a backward one
        lean(Host.UP, 32);
        assertTrue(MainCanvas.bodyAngle < CENTRE);
        lean(Host.DOWN, -32);
        assertTrue(MainCanvas.bodyAngle > CENTRE);

        // in balance, fire sets the jumper to land: touching down is clean
        MainCanvas.bodyAngle = CENTRE;
        MainCanvas.handleEvent3Key(FIRE);
        assertTrue(MainCanvas.inAir);
        steps(2000);
        assertEquals(8, MainCanvas.phase);

        // without it the jumper falls
        takeOff();
        MainCanvas.clock2 += 1600;
        steps(2000);
        assertEquals(7, MainCanvas.phase);
    }
}
