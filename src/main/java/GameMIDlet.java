import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: makes the caches, the canvas and the touch adapter, shows the canvas and starts the
// loop.
public final class GameMIDlet extends MIDlet {

    static SpriteStore store;

    protected void startApp() {
        // startApp runs again when the app resumes from a pause, and the null check keeps the
        // setup and the loop thread from being made twice.
        if (store == null) {
            SpriteCache.initCaches(300);
            SpriteCache.clearCaches();
            store = new SpriteStore(this);
            SpriteStore.updatables = new Updatable[] {MenuScreen.getInstance(store)};
            Display.getDisplay(this).setCurrent(store);
            store.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        store.stop();
    }
}
