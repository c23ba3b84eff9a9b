/*
 * Drives the started MIDlet through the start prompt and the race using phone keys and a tap.
 * After each step it checks the screen number and attract mode. It also checks that each phone key
 * code, pressed and released through the store, sets and then clears the Engine.keys slot that
 * Kart reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {

    @Test
    public void fiveStartsTheRaceAndTheLeftSoftKeyLeavesIt() throws Exception {
        Phone.start();
        assertEquals(12, SpriteStore.screen);
        Phone.key('5');
        assertEquals(35, SpriteStore.screen);
        assertTrue(!Game.attractMode);
        Phone.key(-6);
        assertEquals(12, SpriteStore.screen);
        assertTrue(Game.attractMode);
        // A tap anywhere on the start prompt is the '5' key.
        Phone.tap(120, 200);
        assertEquals(35, SpriteStore.screen);
        Phone.key(-6);
        assertEquals(12, SpriteStore.screen);
    }

    @Test
    public void phoneKeysDriveTheGameKeysThatKartReads() throws Exception {
        SpriteStore store = Phone.start();
        Phone.key('5');
        assertEquals(35, SpriteStore.screen);
        // Each pair is a phone key code and the Engine.keys index it drives; characters and
        // negative codes map onto the same indices 2 to 5.
        int[][] mapping = {{'8', 2}, {'4', 3}, {'6', 4}, {'5', 5}, {'*', 11}, {'#', 15},
            {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}};
        for (int i = 0; i < mapping.length; i++) {
            store.keyPressed(mapping[i][0]);
            // Two frames let the press reach Engine.keys before the check, and two more let the
            // release clear it to zero.
            Phone.frames(2);
            assertTrue("key " + mapping[i][0], Engine.keys[mapping[i][1]] > 0);
            store.keyReleased(mapping[i][0]);
            Phone.frames(2);
            assertEquals("key " + mapping[i][0], 0, Engine.keys[mapping[i][1]]);
        }
        Phone.key(-6);
    }
}
