/*
 * Drives the game in the emulator from its menus across the championship. The first test plays
 * event 1, quits, resumes through Continue and plays events 2 to 4. The other tests write a save
 * by hand to reach the podium, try practice retry and quit, and call the sorting, save and
 * result-table code directly. Tests run in name order on one running MIDlet and share MainCanvas's
 * static state, so each one starts with home().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The championship, its save and Continue, the podium and practice, from the menus to the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    @BeforeClass
    public static void start() {
        // Runs once for the whole class, so every test works on the same emulator and the same
        // static game state.
        Host.toMainMenu();
    }

    static void home() {
        // Waits until no game is running and the top-level menu shows, then moves to its first
        // entry, so that MenusTest.select counts its indices from the top.
        Host.waitFor(() -> !MainCanvas.gameStarted && MainCanvas.menuDepth == 0, 20000);
        while (MainCanvas.menuSelection != 0) {
            Host.key(Host.UP);
        }
    }

    /** From the event's intro with the record to beat, through the instructions the first time, to its result. */
    static int playEvent(int event) {
        // Waits for the intro (gameState 1) of the wanted event at the current position of
        // levelOrder; 30 s leaves time for the event to load.
        Host.waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1 && MainCanvas.levelOrder[MainCanvas.levelOrderIndex] == event, 30000);
        // The intro text starts with the event's label and a newline. 50 + event - 1 equals 49 +
        // event, the same label that heads the standings checked at the end.
        assertTrue(MainCanvas.pendingText.startsWith(MainCanvas.labels[50 + event - 1] + "\n"));
        assertTrue(MainCanvas.pendingText.indexOf("Record: ") > 0);
        // The key is pressed again until it is taken, because the game thread may clear its queue
        // after loading. Each event is new in this run, so the instructions (state 9) show.
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState != 1);
        assertEquals(9, MainCanvas.gameState);
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 2);
        int points = 0;
        // The ski jump (event 3) has two rounds; every other event has one.
        for (int round = 0; round < (event == 3 ? 2 : 1); round++) {
            Host.waitFor(() -> MainCanvas.gameState == 2, 5000);
            if (event == 1) {
                Event1Test.playToResult();
            } else if (event == 3) {
                Event3Test.jump(true);
            } else {
                Host.key(Host.FIRE);
                // Events 2 and 4 are started but not steered, so the wait allows up to four
                // minutes for the result state 11.
                Host.waitFor(() -> MainCanvas.gameState == 11, 240000);
            }
            // Read after each round, so for the ski jump the value after the second jump is
            // returned.
            points = MainCanvas.records[0].bonus;
            Host.key(Host.FIRE);
        }
        Host.waitFor(() -> MainCanvas.gameState == 6, 5000);
        // State 6 is the standings; their first line is the event's label.
        assertEquals(MainCanvas.labels[49 + event], MainCanvas.wrappedLines[0]);
        return points;
    }

    @Test
    public void aChampionshipRunsTheFourEventsInOrderAndContinuesAfterAQuit() {
        home();
        MenusTest.select(1);
        MenusTest.select(15);
        Host.key(Host.FIRE);
        int points = playEvent(1);
        // The championship starts at 0 points, so after event 1 the total equals that event's
        // points.
        assertEquals(points, MainCanvas.records[0].points);
        // quit at the standings: Continue shows and resumes at event 2 with the same points
        Host.pressUntil(Host.RIGHT_SOFT, () -> !MainCanvas.inGame);
        MenusTest.select(11);
        Host.key(Host.LEFT_SOFT);
        home();
        // This value is 0 here and must read 2 once the whole championship is over (see the end of
        // this test).
        assertEquals(0, MainCanvas.shortTable[350]);
        MenusTest.select(1);
        MenusTest.select(0);
        // Continue resumes at levelOrderIndex 1, the second event, with the points kept.
        Host.waitFor(() -> MainCanvas.inGame && MainCanvas.levelOrderIndex == 1, 20000);
        assertEquals(points, MainCanvas.records[0].points);
        for (int event = 2; event <= 4; event++) {
            points += playEvent(event);
            assertEquals(points, MainCanvas.records[0].points);
            // After events 2 and 3 the next intro (state 1) comes; after event 4 the final
            // standings come (screenState 8).
            Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 1 || MainCanvas.screenState == 8);
        }
        // one player: final standings, then the overall table when the player placed
        assertEquals(MainCanvas.labels[72], MainCanvas.wrappedLines[0]);
        // After the last event the continue record is gone, so readRecord gives null.
        assertNull(MainCanvas.readRecord("pwgcontinue"));
        // The four bytes at indices 3 to 6 of saveData all read 1 once the four events have been
        // played.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, java.util.Arrays.copyOfRange(MainCanvas.saveData, 3, 7));
        // The overall table (screenState 9) follows only when bestRank is not -1.
        if (MainCanvas.bestRank != -1) {
            Host.key(Host.FIRE);
            assertEquals(9, MainCanvas.screenState);
        }
        Host.key(Host.FIRE);
        home();
        assertEquals(2, MainCanvas.shortTable[350]);
    }

    /**
     * Writes a continue save like the one the game leaves: players named p0, p1 and so on with the
     * given points, levelOrderIndex set to event - 1, the given turn, and jumpRound -1. For
     * example, save({1500, 2000, 1000}, 4, 3) sets index 3 and turn 3, which equals the player
     * count.
     */
    static void save(int[] points, int event, int turn) {
        MainCanvas.records = new MainCanvas.ScoreEntry[points.length];
        for (int i = 0; i < points.length; i++) {
            MainCanvas.records[i] = new MainCanvas.ScoreEntry();
            MainCanvas.records[i].name = "p" + i;
            MainCanvas.records[i].points = points[i];
            MainCanvas.records[i].distanceText = "";
        }
        MainCanvas.playerCount = points.length;
        MainCanvas.levelOrderIndex = (byte) (event - 1);
        MainCanvas.playerIndex = turn;
        MainCanvas.jumpRound = -1;
        MainCanvas.writeRecord("pwgcontinue", MainCanvas.serializeRecords());
    }

    @Test
    public void bThreePlayersEndOnThePodiumThenTheTables() {
        home();
        // the save a championship of three leaves after the last turn of event 4
        save(new int[] {1500, 2000, 1000}, 4, 3);
        // Records are cleared first, so that the players must come from the save just written.
        MainCanvas.records = null;
        MainCanvas.loadRecords();
        MenusTest.select(1);
        MenusTest.select(0);
        // Continue from this save leads straight to the podium (screenState 10). The players
        // sorted by points are p1 with 2000, p0 with 1500 and p2 with 1000.
        Host.waitFor(() -> MainCanvas.inGame && MainCanvas.screenState == 10, 20000);
        assertEquals("p1", MainCanvas.sortedRecords[0].name);
        assertEquals("p0", MainCanvas.sortedRecords[1].name);
        assertEquals("p2", MainCanvas.sortedRecords[2].name);
        assertEquals(2, MainCanvas.podiumPlace);
        Host.pressUntil(Host.FIRE, () -> MainCanvas.screenState == 8);
        assertEquals(MainCanvas.labels[72], MainCanvas.wrappedLines[0]);
        assertEquals(0, MainCanvas.bestRank);
        Host.key(Host.FIRE);
        assertEquals(9, MainCanvas.screenState);
        // The winner's 2000 points take the top slot of the overall table.
        assertEquals(2000, MainCanvas.scoreTable[0]);
        Host.key(Host.FIRE);
        home();
    }

    @Test
    public void cPracticeRetriesWithTheLeftSoftKeyAndQuitsWithTheRight() {
        home();
        // A practice jump without landing, then LEFT_SOFT at the try-again state 10 restarts the
        // jump (state 2). After a landed jump, RIGHT_SOFT leaves practice.
        Host.practice(3);
        Event3Test.jump(false);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 10, 5000);
        Host.key(Host.LEFT_SOFT);
        Host.waitFor(() -> MainCanvas.gameState == 2, 5000);
        Event3Test.jump(true);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.gameState == 10, 5000);
        Host.key(Host.RIGHT_SOFT);
        home();
    }

    @Test
    public void dStandingsSortByPointsOrTheEventResultAndTheSaveRoundTrips() {
        home();
        save(new int[] {5, 9, 7, 9}, 2, 1);
        // Times are kept as negative milliseconds, so a higher score is a faster time: -10000
        // ranks first.
        int[] times = {-10000, -50000, -30000, -20000};
        for (int i = 0; i < 4; i++) {
            MainCanvas.records[i].score = times[i];
        }
        // The save is written again so that it now holds the scores too.
        MainCanvas.writeRecord("pwgcontinue", MainCanvas.serializeRecords());
        MainCanvas.gameState = 0;
        MainCanvas.screenState = 2;
        // ties keep the players' order
        MainCanvas.ScoreEntry[] byPoints = MainCanvas.buildSortedRecords(0);
        // Sorting by points (mode 0): the 9s tie, and p1 stays ahead of p3, then p2 with 7 and p0
        // with 5.
        assertEquals("p1 p3 p2 p0", byPoints[0].name + " " + byPoints[1].name + " " + byPoints[2].name + " " + byPoints[3].name);
        MainCanvas.ScoreEntry[] byTime = MainCanvas.buildSortedRecords(2);
        // Mode 2 sorts by score: -10000 p0, -20000 p3, -30000 p2, -50000 p1.
        assertEquals("p0 p3 p2 p1", byTime[0].name + " " + byTime[1].name + " " + byTime[2].name + " " + byTime[3].name);
        // the save read back gives the same players, points, event and turn
        MainCanvas.records = null;
        // Reset to 0 so that the 1 read back below can only come from the save.
        MainCanvas.levelOrderIndex = 0;
        MainCanvas.loadRecords();
        assertEquals(4, MainCanvas.playerCount);
        assertEquals(1, MainCanvas.levelOrderIndex);
        assertEquals(1, MainCanvas.playerIndex);
        assertEquals(-1, MainCanvas.jumpRound);
        assertEquals("p2", MainCanvas.records[2].name);
        assertEquals(7, MainCanvas.records[2].points);
        assertEquals(-30000, MainCanvas.records[2].score);
        // a result goes into its own event's table; the ski jump keeps the distance beside it
        MainCanvas.playerIndex = 2;
        // Player 2's -30000 for event 2 takes place 0 of that event's table, and recordResult
        // returns the place.
        assertEquals(0, MainCanvas.recordResult(2));
        assertEquals(-30000, MainCanvas.scoreTable[0]);
        MainCanvas.records[2].score = 250;
        MainCanvas.records[2].bonus = 250;
        MainCanvas.records[2].distance = 12000;
        assertEquals(0, MainCanvas.recordResult(3));
        // Event 3's table starts at index 20 of scoreTable. The distance, 12000, sits in the bits
        // above 16 of the entry.
        assertEquals(12000, MainCanvas.scoreTable[20] >> 16);
        MainCanvas.records[2].score = -90000;
        // A time of -90000 gets no place, and recordResult returns -1.
        assertEquals(-1, MainCanvas.recordResult(4));
        // Deletes the save and resets the scores, so later runs start empty.
        MainCanvas.deleteSavedRecords();
        MainCanvas.resetAllScores();
    }
}
