/*
 * Starts the game, then checks that each bundled resource's byte length matches the sizes held in
 * the game's tables, and that every string label and image slot is filled once all sections and
 * groups are loaded. length counts a resource's bytes by reading it to its end and fails the test
 * if the resource is absent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ResourcesTest {
    static int length(String name) throws IOException {
        InputStream in = MainCanvas.class.getResourceAsStream("/" + name);
        assertNotNull("missing resource " + name, in);
        int n = 0;
        while (in.read() != -1) {
            n++;
        }
        in.close();
        return n;
    }

    @Test
    public void everyFileHoldsWhatTheTablesDeclareAndDecodes() throws IOException {
        Host.start();
        // The table checks run only after the first dialog appears.
        Host.waitFor(() -> MainCanvas.dialogOpen, 20000);
        assertEquals(1750, length("i"));
        for (int group = 0; group < 9; group++) {
            int size = 0;
            // A group's expected size is the sum of intTable entries, with the count and starting
            // offset taken from shortTable.
            for (int f = 0; f < MainCanvas.shortTable[49 + group]; f++) {
                size += MainCanvas.intTable[4 + MainCanvas.shortTable[58 + group] + f];
            }
            assertEquals("g" + group, size, length("g" + group));
        }
        int sounds = length("s");
        // For each of 22 sounds, the sum of its two table values must not pass the sound file's
        // length.
        for (int k = 0; k < 22; k++) {
            assertTrue("sound " + k, MainCanvas.intTable[158 + k] + MainCanvas.intTable[180 + k] <= sounds);
        }
        int[] blocks = {128, 32, 165, 61};
        for (int b = 0; b < 4; b++) {
            assertEquals("b" + b, blocks[b], length("b" + b));
        }
        for (int section = 0; section < 4; section++) {
            MainCanvas.loadStrings(section);
        }
        for (int label = 0; label < 92; label++) {
            assertNotNull("label " + label, MainCanvas.labels[label]);
        }
        for (int group = 0; group < 9; group++) {
            MainCanvas.loadSprite(group);
        }
        for (int slot = 0; slot < 172; slot++) {
            assertNotNull("image slot " + slot, MainCanvas.frameImages[slot]);
        }
    }
}
