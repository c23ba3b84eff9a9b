/*
 * Sends pointer presses, drags and releases to the started store, then steps frames to check how
 * menu and race screens turn them into Engine.keys, slot and list selection, and PointerInput
 * coordinates. The press, drag and release helpers take points of the turned 400 x 240 frame and
 * send the phone point under them. setUp and tearDown show screen 12 and reset wideMode,
 * selectedSlot and slotMode, since the store's fields are static and would otherwise carry into
 * later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TouchTest {

    private SpriteStore store;

    @Before
    public void setUp() throws Exception {
        store = Phone.start();
        Phone.show(12);
    }

    @After
    public void tearDown() {
        SpriteStore.wideMode = false;
        SpriteStore.selectedSlot = 0;
        SpriteStore.slotMode = 0;
        Phone.show(12);
    }

    // The pointer calls for a point of the 400 x 240 frame, sent at the phone point over it.
    private void press(int x, int y) {
        // Frame (x, y) becomes phone (240 - y, x); for example, frame (40, 205) is sent as phone
        // (35, 40).
        store.pointerPressed(240 - y, x);
    }

    private void drag(int x, int y) {
        store.pointerDragged(240 - y, x);
    }

    private void release(int x, int y) {
        store.pointerReleased(240 - y, x);
    }

    @Test
    public void aHeldButtonPressesOnContactAndReleasesWhenThePointerLeavesOrLifts() {
        Phone.key('5');
        assertEquals(35, SpriteStore.screen);
        // The left button, frame 6 of sprite 9 at layout row 26: 10..70 by 180..230.
        press(40, 205);
        Phone.frames(2);
        assertTrue(Engine.keys[3] > 0);
        // A drag that stays on the button keeps key 3 down, a drag off it to (200, 100) releases
        // it, and so does lifting on it.
        drag(45, 210);
        Phone.frames(1);
        assertTrue(Engine.keys[3] > 0);
        drag(200, 100);
        Phone.frames(2);
        assertEquals(0, Engine.keys[3]);
        press(40, 205);
        Phone.frames(2);
        assertTrue(Engine.keys[3] > 0);
        release(40, 205);
        Phone.frames(2);
        assertEquals(0, Engine.keys[3]);
        Phone.key(-6);
    }

    @Test
    public void aTypeOneButtonFiresOnReleaseAndItsKeyIsReleasedOnTheNextFrame() {
        SpriteStore.selectedSlot = 2;
        Phone.show(52);
        // The '*' button, frame 28 of sprite 9 at layout row 31/24: 340..380 by 190..220.
        press(355, 200);
        // The key stays 0 while the button is held and for the frame of release, is 1 on the next
        // frame and 0 after, so it fires once.
        Phone.frames(3);
        assertEquals(0, Engine.keys[11]);
        release(355, 200);
        Phone.frames(1);
        assertEquals(0, Engine.keys[11]);
        Phone.frames(1);
        assertEquals(1, Engine.keys[11]);
        Phone.frames(1);
        assertEquals(0, Engine.keys[11]);
    }

    @Test
    public void aRegionPressOnlySelectsAndOnlyAReleaseOnItSendsFive() {
        Phone.show(52);
        // Slot 1, frame 3 of sprite 30 at layout row 31/4: 150..250 by 20..50.
        press(200, 35);
        Phone.frames(3);
        assertEquals(1, SpriteStore.selectedSlot);
        assertEquals(1, SpriteStore.pressedIndex);
        assertEquals(0, Engine.keys[5]);
        release(200, 35);
        Phone.frames(2);
        assertEquals(1, Engine.keys[5]);
        assertEquals(-1, SpriteStore.pressedIndex);
        Phone.frames(1);
        assertEquals(0, Engine.keys[5]);
        press(200, 35);
        Phone.frames(1);
        // Releasing at 70, outside slot 1's 150..250, sends no key 5 on any of the next three
        // frames.
        release(70, 35);
        for (int i = 0; i < 3; i++) {
            Phone.frames(1);
            assertEquals(0, Engine.keys[5]);
        }
    }

    /**
     * Taps at a frame point: press, one frame, release, and two frames so the screen handles the
     * release.
     */
    private void tap(int x, int y) {
        press(x, y);
        Phone.frames(1);
        release(x, y);
        Phone.frames(2);
    }

    @Test
    public void screen52HasTwoSlotsNarrowAndThreeWideBeforeItsSubSlots() {
        Phone.show(52);
        // Narrow, the tap at 330 selects no third slot and selection stays 0; wide, it selects
        // slot 2, and the sub-slot tap then sets slotMode 4.
        tap(330, 35);
        assertEquals(0, SpriteStore.selectedSlot);
        // The sub-slot of a one-group slot sits 76 right and 13 down of layout row 31/26.
        tap(126, 133);
        assertEquals(0, SpriteStore.subSlot);
        assertEquals(4, SpriteStore.slotMode);
        // Screen 12 is shown before wideMode changes so that screen 52 builds its buttons again
        // with three slots.
        Phone.show(12);
        SpriteStore.wideMode = true;
        SpriteStore.slotMode = 0;
        Phone.show(52);
        tap(330, 35);
        assertEquals(2, SpriteStore.selectedSlot);
        assertEquals(0, SpriteStore.slotMode);
        tap(126, 133);
        assertEquals(0, SpriteStore.subSlot);
        assertEquals(4, SpriteStore.slotMode);
    }

    @Test
    public void aMissClearsTheSelection() {
        Phone.show(48);
        // Row 0, frame 0 of sprite 28 at layout row 8/5: 100..130 by 60..90.
        tap(115, 75);
        assertEquals(0, SpriteStore.listIndex);
        // A press on nothing clears both listIndex and pressedIndex to -1, before any release.
        press(300, 200);
        Phone.frames(1);
        assertEquals(-1, SpriteStore.listIndex);
        assertEquals(-1, SpriteStore.pressedIndex);
        release(300, 200);
        Phone.frames(1);
    }

    @Test
    public void screen23SwapsTheAxesBeforeTheTurn() {
        // On screen 12, phone (30, 50) gives PointerInput (50, 210), which is x = phone y and y =
        // 240 - phone x; on screen 23, x stays 30 and y comes out 51.
        store.pointerPressed(30, 50);
        assertEquals(50, PointerInput.x);
        assertEquals(210, PointerInput.y);
        store.pointerReleased(30, 50);
        Phone.show(23);
        store.pointerPressed(30, 50);
        assertEquals(30, PointerInput.x);
        assertEquals(51, PointerInput.y);
        store.pointerReleased(30, 50);
    }
}
