/*
 * Plays event 1 in practice to its result, then tests its rules by setting MainCanvas's fields by
 * hand and calling handleEvent1Key directly while the game thread still runs. LEFT and RIGHT carry
 * the +50 offset that handleEvent1Key's key codes use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Event1Test {
    static final int LEFT = Host.LEFT + 50, RIGHT = Host.RIGHT + 50;

    @BeforeClass
    public static void toStart() {
        Host.toMainMenu();
        Host.practice(1);
    }

    /** The rule tests below set the run's state by hand; the event's own reset puts it back. */
    @After
    public void reset() {
        MainCanvas.startEvent1();
    }

    /** From "press fire to start", hits the buttons and types the digits asked for until the result; returns the stops. */
    static int playToResult() {
        Host.key(Host.FIRE);
        int stops = 0;
        boolean inPanel = false;
        // Stops after 100 s, so a stalled run fails on the state assertion instead of hanging.
        long end = System.currentTimeMillis() + 100000;
        while (MainCanvas.gameState != 11 && System.currentTimeMillis() < end) {
            int i = MainCanvas.nextButton;
            int phase = MainCanvas.phase;
            if (MainCanvas.gameState == 4 && (phase == 2 || phase == 5) && i < 48 && MainCanvas.beatStatus[i] == 0) {
                // Pixel distance of button i from the hit point. Addition binds before >>, so
                // trackScroll + i * 32256 is shifted. With trackScroll = (d - 104) << 8 and i = 1
                // this gives (d + 22) + 44 - 66 = d, the layout that press sets up.
                int distance = 44 + (MainCanvas.trackScroll + i * 126 * 256 >> 8) - 66;
                // The first button is hit at once; each later one only between 20 px before and 4
                // px past the hit point, inside the window tested below.
                if (i == 0 || distance <= 4 && distance >= -20) {
                    Host.key(MainCanvas.beatTypes[i] == 0 ? Host.LEFT : Host.RIGHT);
                }
            }
            if (phase == 4) {
                if (!inPanel) {
                    stops++;
                }
                // In the digit panel (phase 4), the digit asked for at animationStep is typed as
                // '1' plus its value; stops counts each entry into the panel.
                Host.key('1' + MainCanvas.targetDigits[MainCanvas.animationStep]);
            }
            inPanel = phase == 4;
            Host.sleep(5);
        }
        return stops;
    }

    @Test
    public void runnerHitsButtonsStopsAtThreeMarksAndFinishesWithTimeAndBonus() {
        int stops = playToResult();
        assertEquals(11, MainCanvas.gameState);
        assertEquals(3, stops);
        assertEquals(7, MainCanvas.phase);
        int elapsed = MainCanvas.elapsed;
        // The bonus is a point per 148 ms under 95 s; for example, elapsed 80200 gives 14800 / 148
        // = 100.
        assertEquals((95000 - elapsed) / 148, MainCanvas.bonus);
        MainCanvas.ScoreEntry entry = MainCanvas.records[MainCanvas.playerIndex];
        assertEquals(-elapsed, entry.score);
        assertEquals(MainCanvas.bonus, entry.bonus);
        assertEquals(MainCanvas.timeText, MainCanvas.eventResultText);
    }

    /** Presses key on button 1 of the given type standing distance px from the hit point. */
    static int press(int type, int distance, int key) {
        MainCanvas.phase = 2;
        MainCanvas.nextButton = 1;
        MainCanvas.beatTypes[1] = (byte) type;
        MainCanvas.beatStatus[1] = 0;
        MainCanvas.inputState = 0;
        // Places button 1 at distance px from the hit point, as traced in playToResult.
        MainCanvas.trackScroll = distance - 104 << 8;
        MainCanvas.handleEvent1Key(key);
        return MainCanvas.beatStatus[1];
    }

    @Test
    public void hitWindowRunsFrom27PxBeforeTo9PxPastTheRunnerForTheMatchingSide() {
        // Status 1 is a hit and 2 a miss. 9 px past the runner hits and 10 misses, 27 px before
        // hits and 28 misses, and a key for the wrong side misses.
        assertEquals(1, press(0, 9, LEFT));
        assertEquals(2, press(0, 10, LEFT));
        assertEquals(1, press(0, -27, LEFT));
        assertEquals(2, press(0, -28, LEFT));
        assertEquals(2, press(0, 0, RIGHT));
        assertEquals(1, press(1, 0, RIGHT));
    }

    @Test
    public void speedStartsAt2048RisesBy384To5888AndAMissCuts2048DownTo2048() {
        MainCanvas.fallStartSpeed = 0;
        press(0, 0, LEFT);
        // The first hit from 0 starts at 2048, and each further hit adds 384. Ten more reach 2048
        // + 10 * 384 = 5888, the cap. A miss takes off 2048 (5888 to 3840), and a second miss
        // stops at the floor of 2048.
        assertEquals(2048, MainCanvas.fallStartSpeed);
        press(0, 0, LEFT);
        assertEquals(2432, MainCanvas.fallStartSpeed);
        for (int i = 0; i < 10; i++) {
            press(0, 0, LEFT);
        }
        assertEquals(5888, MainCanvas.fallStartSpeed);
        press(0, 0, RIGHT);
        assertEquals(3840, MainCanvas.fallStartSpeed);
        press(0, 0, RIGHT);
        assertEquals(2048, MainCanvas.fallStartSpeed);
    }

    @Test
    public void eachWrongDigitCostsFiveSecondsAndLeavesTheBackgroundInPlace() {
        int[] background = MainCanvas.markerPos.clone();
        MainCanvas.phase = 4;
        MainCanvas.nextButton = 12;
        MainCanvas.wrongKeys = 0;
        MainCanvas.animationStep = 0;
        MainCanvas.baseTime = 1000;
        int[] digits = {1, 9, 3, 7, 5};
        for (int k = 0; k < 5; k++) {
            // Even k is given its own digit, so the key pressed matches. Odd k is given 0, so
            // pressing 9 or 7 is wrong. 98 + digit is '1' + (digit - 1) + 50.
            MainCanvas.targetDigits[k] = (byte) (k % 2 == 0 ? digits[k] - 1 : 0);
            MainCanvas.handleEvent1Key(98 + digits[k]);
        }
        assertArrayEquals(new byte[] {1, 2, 1, 2, 1}, MainCanvas.targetStates);
        assertEquals(5, MainCanvas.phase);
        // Two wrong digits move baseTime back 5000 ms each.
        assertEquals(1000 - 2 * 5000, MainCanvas.baseTime);
        assertArrayEquals(background, MainCanvas.markerPos);
    }
}
