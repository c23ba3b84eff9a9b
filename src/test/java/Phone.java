import org.microemu.app.Headless;

// Starts the real MIDlet once, headless in MicroEmulator, and waits on its loop.
final class Phone {

    private Phone() {
    }

    static SpriteStore start() throws Exception {
        if (GameMIDlet.store == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400", "GameMIDlet"});
            frames(2);
        }
        return GameMIDlet.store;
    }

    // Waits until the loop has run n more frames.
    static void frames(int n) throws InterruptedException {
        int target = SpriteStore.frames + n;
        for (int i = 0; i < 500 && SpriteStore.frames < target; i++) {
            Thread.sleep(10);
        }
    }

    // Taps the phone screen at (x, y), pressing and releasing a frame apart.
    static void tap(SpriteStore store, int x, int y) throws InterruptedException {
        store.pointerPressed(x, y);
        frames(2);
        store.pointerReleased(x, y);
        frames(2);
    }

    static void key(SpriteStore store, int keyCode) throws InterruptedException {
        store.keyPressed(keyCode);
        frames(2);
        store.keyReleased(keyCode);
        frames(2);
    }
}
