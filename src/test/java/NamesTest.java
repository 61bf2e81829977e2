/*
 * Sets up championship names by keys: picks the number of players, types a name with multi-tap
 * digit keys, clears a character and lets an untouched name take its default. It then checks that
 * the names are written to a record, used by the started game and shown again after quitting.
 * Timing matters: presses of one digit within a second cycle its letters, while a later press
 * starts a new character.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class NamesTest {
    @Test
    public void namesAreCountedTypedByMultiTapSavedAndComeBack() throws IOException {
        Host.toMainMenu();
        // Fire twice from Play opens the names menu, index 14.
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals(14, MainCanvas.menuIndices[MainCanvas.menuDepth]);
        Host.key(Host.DOWN);
        // LEFT reaching 8 and two RIGHTs reaching 2 show the count wrapping between 8 and 1.
        Host.key(Host.LEFT);
        assertEquals(8, MainCanvas.nameCount);
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        assertEquals(2, MainCanvas.nameCount);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("", MainCanvas.playerNames[0]);
        // key 2 cycles a, b, c, 2 and back to a while pressed within a second
        String[] cycle = {"a", "b", "c", "2", "a"};
        for (String expected : cycle) {
            Host.key('2');
            assertEquals(expected, MainCanvas.playerNames[0]);
        }
        Host.key('3');
        assertEquals("ad", MainCanvas.playerNames[0]);
        // Waiting over a second ends the cycle, so the next 3 appends a new "d" instead of
        // changing the last letter.
        Host.sleep(1100);
        Host.key('3');
        assertEquals("add", MainCanvas.playerNames[0]);
        Host.key(Host.CLEAR);
        assertEquals("ad", MainCanvas.playerNames[0]);
        Host.key(Host.FIRE);
        // an emptied name becomes its default when the edit ends
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals("playman2", MainCanvas.playerNames[1]);
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        // The record holds the count as a byte, then each name as a UTF string.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("mrgdefnames")));
        assertEquals(2, record.readByte());
        assertEquals("ad", record.readUTF());
        assertEquals("playman2", record.readUTF());
        Host.waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1, 20000);
        assertEquals("ad", MainCanvas.records[0].name);
        // leave the championship and open the names again
        Host.pressUntil(Host.RIGHT_SOFT, () -> !MainCanvas.inGame);
        MenusTest.select(11);
        Host.key(Host.LEFT_SOFT);
        Host.waitFor(() -> !MainCanvas.gameStarted && MainCanvas.menuDepth == 0, 10000);
        // Reopening the names shows both saved names.
        MenusTest.select(1);
        Host.key(Host.FIRE);
        assertEquals("ad", MainCanvas.playerNames[0]);
        assertEquals("playman2", MainCanvas.playerNames[1]);
    }
}
