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
        Host.toMainMenu();
    }

    static void home() {
        Host.waitFor(() -> !MainCanvas.gameStarted && MainCanvas.menuDepth == 0, 20000);
        while (MainCanvas.cursor2 != 0) {
            Host.key(Host.UP);
        }
    }

    /** From the event's intro with the record to beat, through the instructions the first time, to its result. */
    static int playEvent(int event) {
        Host.waitFor(() -> MainCanvas.gameOver && MainCanvas.gameState == 1 && MainCanvas.levelOrder[MainCanvas.levelIndex2] == event, 30000);
        assertTrue(MainCanvas.pendingText.startsWith(MainCanvas.labels[50 + event - 1] + "\n"));
        assertTrue(MainCanvas.pendingText.indexOf("Record: ") > 0);
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState != 1);
        assertEquals(9, MainCanvas.gameState);
        Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 2);
        int points = 0;
        for (int round = 0; round < (event == 3 ? 2 : 1); round++) {
            Host.waitFor(() -> MainCanvas.gameState == 2, 5000);
            if (event == 1) {
                Event1Test.playToResult();
            } else if (event == 3) {
                Event3Test.jump(true);
            } else {
                Host.key(Host.FIRE);
                Host.waitFor(() -> MainCanvas.gameState == 11, 240000);
            }
            points = MainCanvas.records[0].bonus;
            Host.key(Host.FIRE);
        }
        Host.waitFor(() -> MainCanvas.gameState == 6, 5000);
        assertEquals(MainCanvas.labels[49 + event], MainCanvas.levelNames[0]);
        return points;
    }

    @Test
    public void aChampionshipRunsTheFourEventsInOrderAndContinuesAfterAQuit() {
        home();
        MenusTest.select(1);
        MenusTest.select(15);
        Host.key(Host.FIRE);
        int points = playEvent(1);
        assertEquals(points, MainCanvas.records[0].points);
        // quit at the standings: Continue shows and resumes at event 2 with the same points
        Host.pressUntil(Host.RIGHT_SOFT, () -> !MainCanvas.gameOver);
        MenusTest.select(11);
        Host.key(Host.LEFT_SOFT);
        home();
        assertEquals(0, MainCanvas.shortTable[350]);
        MenusTest.select(1);
        MenusTest.select(0);
        Host.waitFor(() -> MainCanvas.gameOver && MainCanvas.levelIndex2 == 1, 20000);
        assertEquals(points, MainCanvas.records[0].points);
        for (int event = 2; event <= 4; event++) {
            points += playEvent(event);
            assertEquals(points, MainCanvas.records[0].points);
            Host.pressUntil(Host.FIRE, () -> MainCanvas.gameState == 1 || MainCanvas.screenState == 8);
        }
        // one player: final standings, then the overall table when the player placed
        assertEquals(MainCanvas.labels[72], MainCanvas.levelNames[0]);
        assertNull(MainCanvas.readRecord("pwgcontinue"));
        assertArrayEquals(new byte[] {1, 1, 1, 1}, java.util.Arrays.copyOfRange(MainCanvas.saveData, 3, 7));
        if (MainCanvas.bestRank != -1) {
            Host.key(Host.FIRE);
            assertEquals(9, MainCanvas.screenState);
        }
        Host.key(Host.FIRE);
        home();
        assertEquals(2, MainCanvas.shortTable[350]);
    }
}
