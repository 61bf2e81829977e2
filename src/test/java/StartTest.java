/*
 * Tests run in name order, so the first starts the game and the second works on its running
 * timing. The first answers the sound prompt with the left soft key, then fire leaves the intro
 * for the main menu while the game thread stays alive; the second stops that thread and moves the
 * clock by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void aStartAsksForSoundThenRunsTheIntroIntoTheMainMenu() {
        Host.start();
        assertSame(MainCanvas.instance, GameMidlet.canvas);
        Host.waitFor(() -> MainCanvas.dialogOpen, 20000);
        assertTrue(MainCanvas.inIntro);
        // The left soft key is repeated until the intro passes phase 0; answering sets saveData[0]
        // to 1.
        Host.pressUntil(Host.LEFT_SOFT, () -> MainCanvas.introPhase >= 1);
        Host.waitFor(() -> MainCanvas.introPhase >= 2, 10000);
        assertEquals(1, MainCanvas.saveData[0]);
        assertFalse(MainCanvas.dialogOpen);
        Host.key(Host.FIRE);
        Host.waitFor(() -> !MainCanvas.inIntro && MainCanvas.menuDepth == 0, 5000);
        assertEquals(0, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        assertTrue(MainCanvas.gameThread.isAlive());
    }

    @Test
    public void bClockDoesNotRunBackAfterAStallOfOverASecond() {
        // With the game thread stopped, only these calls move the clock; shifting timingStart back
        // fakes 20 then 1500 more, a stall of over a second.
        Host.stopGameThread();
        MainCanvas.resetTiming();
        MainCanvas.timingStart -= 20;
        MainCanvas.updateTiming();
        int before = MainCanvas.clock;
        MainCanvas.timingStart -= 1500;
        MainCanvas.updateTiming();
        assertTrue(MainCanvas.clock >= before);
    }
}
