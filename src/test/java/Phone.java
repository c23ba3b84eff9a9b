import org.microemu.app.Headless;

// Starts the real MIDlet once, headless in MicroEmulator, then stops its loop so that each test
// steps the frames itself.
final class Phone {

    private Phone() {
    }

    static SpriteStore start() throws Exception {
        // The MIDlet starts only once per JVM. Later calls reuse the same store, so static state
        // carries over between tests.
        if (GameMIDlet.store == null) {
            // The device is 240 x 400, portrait. TouchTest maps points of the 400 x 240 frame onto
            // it.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400", "GameMIDlet"});
            // Waits for two frames so the store is built before its loop is stopped.
            while (SpriteStore.frames < 2) {
                Thread.sleep(10);
            }
            GameMIDlet.store.stop();
            // Gives the frame that may still be running time to finish, so only the tests step the
            // loop afterwards.
            Thread.sleep(200);
        }
        return GameMIDlet.store;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameMIDlet.store.step();
        }
    }

    // Taps the phone screen at (x, y): press, a frame, release, two frames.
    static void tap(int x, int y) {
        GameMIDlet.store.pointerPressed(x, y);
        frames(1);
        GameMIDlet.store.pointerReleased(x, y);
        frames(2);
    }

    // Presses and releases a key, after a frame in which MenuScreen sees any screen change, since
    // a key pressed in the frame it rebuilds its buttons is flushed.
    static void key(int keyCode) {
        frames(1);
        GameMIDlet.store.keyPressed(keyCode);
        frames(2);
        GameMIDlet.store.keyReleased(keyCode);
        frames(2);
    }

    // Shows a screen as the flow would, and lets MenuScreen build its buttons.
    static void show(int screen) {
        // Sets the screen directly, skipping the flow. The two frames let MenuScreen notice the
        // change and rebuild its buttons.
        SpriteStore.screen = screen;
        frames(2);
    }
}
