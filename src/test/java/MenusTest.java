/*
 * Drives the running game's menus through Host key presses and checks the MainCanvas static state
 * that each key leaves behind: menu selection and depth, the volume option, text page scrolling,
 * high score tables and pause, plus direct calls to insertScore and wrapText. The game is brought
 * to the main menu once for the whole class. Before each test the right soft key is pressed until
 * no dialog is open and the depth is zero, so every test starts from the same menu. select and
 * firstScore are shared helpers, and NamesTest uses select as well.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menus, options, text pages, high scores and pause, driven by keys from one started game. */
public class MenusTest {
    /**
     * Runs once before any test, so all tests share one started game and its static state.
     */
    @BeforeClass
    public static void start() {
        Host.toMainMenu();
    }

    /** Back to the main menu, as a player would with the right soft key. */
    @Before
    public void home() {
        // The condition is checked before each press, so nothing is pressed when already at the
        // main menu; ten presses without getting there fail the test instead of looping forever.
        for (int tries = 0; MainCanvas.dialogOpen || MainCanvas.menuDepth > 0; tries++) {
            assertTrue("not back at the main menu", tries < 10);
            Host.key(Host.RIGHT_SOFT);
        }
    }

    /**
     * Compares the item id under the highlight, read through menuOrder, not the row number, so an
     * item is found wherever it sits. Only DOWN is pressed, which relies on the menu wrapping from
     * its last row to the first; ten misses fail the test.
     */
    static void select(int item) {
        for (int tries = 0; MainCanvas.menuOrder[MainCanvas.menuSelection] != item; tries++) {
            assertTrue("no item " + item + " in the menu", tries < 10);
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
    }

    /**
     * Opens a category's stored table by a record name made of a fixed prefix and the category
     * digit, and returns its first big-endian int, the top score.
     */
    static int firstScore(int category) throws IOException {
        byte[] record = MainCanvas.readRecord("420" + category);
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    @Test
    public void menusWrapSkipGreyedItemsOpenAndGoBack() {
        // From row 0, UP wraps to the last row and DOWN wraps back to row 0.
        assertEquals(0, MainCanvas.menuSelection);
        Host.key(Host.UP);
        assertEquals(MainCanvas.menuItemCount - 1, MainCanvas.menuSelection);
        Host.key(Host.DOWN);
        assertEquals(0, MainCanvas.menuSelection);
        // item 2 (high scores) greyed: down from Play lands on Options
        MainCanvas.shortTable[348 + 2 * 4 + 2] = 1;
        Host.key(Host.DOWN);
        // The flag is cleared straight after the one DOWN press, so later tests see the item
        // enabled again.
        MainCanvas.shortTable[348 + 2 * 4 + 2] = 0;
        assertEquals(3, MainCanvas.menuOrder[MainCanvas.menuSelection]);
        // Two UPs climb from Options through the now enabled high scores row back to Play; fire
        // opens menu 1 and the right soft key returns to depth 0.
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertEquals(1, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        Host.key(Host.RIGHT_SOFT);
        assertEquals(0, MainCanvas.menuDepth);
    }

    @Test
    public void volumeMeterStepsWrapsAndIsKeptInTheOptionsRecord() {
        select(3);
        assertEquals(4, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        // From 56, RIGHT gives 64 and a second RIGHT wraps to 0, which also clears saveData[0];
        // LEFT from 0 wraps to 64, then steps down by 8 to 56 and sets saveData[0] back to 1.
        MainCanvas.saveData[1] = 56;
        Host.key(Host.RIGHT);
        assertEquals(64, MainCanvas.saveData[1]);
        Host.key(Host.RIGHT);
        assertEquals(0, MainCanvas.saveData[1]);
        assertEquals(0, MainCanvas.saveData[0]);
        Host.key(Host.LEFT);
        assertEquals(64, MainCanvas.saveData[1]);
        Host.key(Host.LEFT);
        assertEquals(56, MainCanvas.saveData[1]);
        assertEquals(1, MainCanvas.saveData[0]);
        // Fire jumps 56 to 0 and then 0 to 64, and the options record keeps the volume in its
        // second byte.
        Host.key(Host.FIRE);
        assertEquals(0, MainCanvas.saveData[1]);
        Host.key(Host.FIRE);
        assertEquals(64, MainCanvas.saveData[1]);
        assertEquals(64, MainCanvas.readRecord("ropt")[1]);
        // a restart keeps the volume aside until the sound prompt is answered yes
        MainCanvas.loadOptions();
        assertEquals(64, MainCanvas.savedVolume);
        // After handleCommand(9) the volume held aside is back in saveData[1] and sound is on
        // again.
        MainCanvas.handleCommand(9);
        assertEquals(64, MainCanvas.saveData[1]);
        assertEquals(1, MainCanvas.saveData[0]);
    }

    @Test
    public void textPagesScrollWithinTheirLength() {
        select(4);
        select(23);
        // A positive maxScroll means the page is longer than one screen.
        assertEquals(1, MainCanvas.menuPhase);
        assertTrue(MainCanvas.maxScroll > 0);
        // UP at the top stays at 0 rather than wrapping as menus do.
        Host.key(Host.UP);
        assertEquals(0, MainCanvas.listCursor);
        // maxScroll + 1 DOWN presses, one more than needed, must leave the cursor clamped at
        // maxScroll.
        for (int i = 0; i <= MainCanvas.maxScroll; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals(MainCanvas.maxScroll, MainCanvas.listCursor);
        assertTrue(MainCanvas.lineCount > MainCanvas.linesPerPage);
    }

    @Test
    public void highScoreTablesSwitchScrollAndResetToDefaults() throws IOException {
        select(2);
        assertEquals(7, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        assertEquals(0, MainCanvas.scoreCategory);
        assertEquals(940, MainCanvas.scoreTable[0]);
        // LEFT from category 0 wraps to 4, and two RIGHTs go from 4 to 0 to 1.
        Host.key(Host.LEFT);
        assertEquals(4, MainCanvas.scoreCategory);
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        assertEquals(1, MainCanvas.scoreCategory);
        // Category 1 holds negative values and larger is better: -1000 is greater than the top
        // -58000, so insertScore gives it rank 0.
        assertEquals(-58000, MainCanvas.scoreTable[0]);
        Host.key(Host.DOWN);
        assertEquals(1, MainCanvas.scrollLine);
        Host.key(Host.RIGHT_SOFT);
        assertTrue(MainCanvas.insertScore(1, null, -1000, 0, 0, null) == 0);
        assertEquals(-1000, firstScore(1));
        // Options, then item 7, opens a reset dialog; the left soft key confirms it, and both
        // categories return to their default tops.
        select(3);
        select(7);
        assertTrue(MainCanvas.dialogOpen);
        Host.key(Host.LEFT_SOFT);
        assertFalse(MainCanvas.dialogOpen);
        assertEquals(-58000, firstScore(1));
        assertEquals(940, firstScore(0));
        // the next score goes into the event's own defaults, not the last table reset
        MainCanvas.insertScore(1, null, -1000, 0, 0, null);
        // After the insert the stored table starts with -1000, followed by the default -58000.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("4201")));
        assertEquals(-1000, table.readInt());
        assertEquals(-58000, table.readInt());
        MainCanvas.clearScores();
        assertTrue(MainCanvas.serializeScores(1).startsWith("\u00141 "));
    }

    @Test
    public void backDuringAnEventPausesItAndResumeReturnsToIt() {
        while (MainCanvas.menuSelection != 0) {
            Host.key(Host.UP);
        }
        // Row 0 is highlighted first, so Host.practice(1) starts the event from a known menu
        // position.
        Host.practice(1);
        // The right soft key clears inGame and opens menu 2 with gameState 2; fire resumes and
        // gameState is still 2.
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor(() -> !MainCanvas.inGame, 5000);
        assertEquals(2, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        assertEquals(2, MainCanvas.gameState);
        Host.key(Host.FIRE);
        Host.waitFor(() -> MainCanvas.inGame, 5000);
        assertEquals(2, MainCanvas.gameState);
        // losing the display pauses too; quit leaves the event for the main menu
        MainCanvas.instance.hideNotify();
        Host.waitFor(() -> !MainCanvas.inGame, 5000);
        // Item 11 of that menu quits and the left soft key confirms; ending the event can take
        // time, hence the 10 second wait for gameStarted to drop and depth 0.
        select(11);
        Host.key(Host.LEFT_SOFT);
        Host.waitFor(() -> !MainCanvas.gameStarted && MainCanvas.menuDepth == 0, 10000);
    }

    @Test
    public void insertScoreRanksTiesBelowAndKeepsOnePlacePerPlayer() {
        // initScores(0) restores the defaults; scores sit at indices 0 to 9 and one-based ranks
        // from index 10.
        MainCanvas.initScores(0);
        // a tie goes below the entry that already holds the score; slot 9 falls off
        assertEquals(3, MainCanvas.insertScore(0, "d", 866, 0, 0, "anon"));
        assertEquals(866, MainCanvas.scoreTable[2]);
        assertEquals(4, MainCanvas.scoreTable[10 + 3]);
        assertEquals(644, MainCanvas.scoreTable[9]);
        // a registered player moves up over its own entry, and keeps it when it ranks higher
        assertEquals(6, MainCanvas.insertScore(0, "d", 780, 0, 7, "p7"));
        assertEquals(1, MainCanvas.insertScore(0, "d", 920, 0, 7, "p7"));
        assertEquals(-1, MainCanvas.insertScore(0, "d", 900, 0, 7, "p7"));
        assertEquals(920, MainCanvas.scoreTable[1]);
        assertEquals(792, MainCanvas.scoreTable[6]);
        assertEquals(681, MainCanvas.scoreTable[9]);
        // equal scores of registered players share a rank
        assertEquals(2, MainCanvas.insertScore(0, "d", 920, 0, 8, "p8"));
        assertArrayEquals(new int[] {1, 2, 2}, new int[] {MainCanvas.scoreTable[10], MainCanvas.scoreTable[11], MainCanvas.scoreTable[12]});
        assertEquals(-1, MainCanvas.insertScore(0, "d", 100, 0, 0, "low"));
        // Restores the defaults so later tests see an untouched table.
        MainCanvas.initScores(0);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesAndCountsPages() {
        String word = "winter ";
        StringBuffer text = new StringBuffer();
        // Forty repeats of one word with a trailing space, then a newline and "end", give text far
        // longer than five lines at width 154.
        for (int i = 0; i < 40; i++) {
            text.append(word);
        }
        text.append("\nend");
        // The page height is exactly five lines of font 0, so linesPerPage must come out as 5.
        MainCanvas.wrapText(0, text.toString(), 154, 5 * MainCanvas.getFontHeight(0), false);
        assertEquals(5, MainCanvas.linesPerPage);
        assertTrue(MainCanvas.lineCount > 5);
        // Every line but the last must measure under the width and must not start with the space
        // it was broken at.
        for (int line = 0; line < MainCanvas.lineCount - 1; line++) {
            assertTrue(MainCanvas.measureString(0, MainCanvas.wrappedLines[line]) < 154);
            assertFalse(MainCanvas.wrappedLines[line].startsWith(" "));
        }
        assertEquals("end", MainCanvas.wrappedLines[MainCanvas.lineCount - 1]);
        // pageCount is lineCount divided by 5 and rounded up, e.g. 12 lines give 3 pages;
        // maxScroll is 12 - 5 = 7, the last start line that still fills a page.
        assertEquals((MainCanvas.lineCount + 4) / 5, MainCanvas.pageCount);
        assertEquals(MainCanvas.lineCount - 5, MainCanvas.maxScroll);
    }
}
