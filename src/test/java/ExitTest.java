/*
 * Exit from the main menu: RIGHT_SOFT opens the dialog and again closes it. With saveData changed,
 * LEFT_SOFT confirms, ending the MIDlet, clearing its thread and writing the options to "ropt".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidletWithItsOptionsSaved() {
        Host.toMainMenu();
        Host.key(Host.RIGHT_SOFT);
        assertTrue(MainCanvas.dialogOpen);
        Host.key(Host.RIGHT_SOFT);
        assertFalse(MainCanvas.dialogOpen);
        assertTrue(MainCanvas.gameThread.isAlive());
        MainCanvas.saveData[1] = 40;
        Host.key(Host.RIGHT_SOFT);
        // Pressed without the key helper, because the MIDlet ends before the key could be
        // released.
        MainCanvas.instance.keyPressed(Host.LEFT_SOFT);
        Host.waitFor(() -> GameMidlet.canvas == null, 5000);
        assertNull(MainCanvas.gameThread);
        assertEquals(40, MainCanvas.readRecord("ropt")[1]);
    }
}
