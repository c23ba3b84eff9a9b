/*
 * The game's canvas: it loads the sprites and layout, runs the frame loop on its own thread and
 * rotates each finished frame onto the screen. start loads and starts the game before it launches
 * the thread. run calls step and repaint every FRAME_TIME ms. step and the key and pointer
 * handlers are all synchronized on the canvas, so input is never applied in the middle of a frame.
 * screen 12 shows the title, and screen 35 the race with its HUD.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and the store of what the screens share: the sprites, the layout, the pixel
 * buffer and the menu state. It owns the loop: each frame it reads the keys, updates the
 * Updatables and the race, and paints the 400 x 240 frame turned a quarter turn onto the 240 x 400
 * portrait screen.
 */
public final class SpriteStore extends Canvas implements Runnable {

    /** One frame of the loop, in ms */
    static final int FRAME_TIME = 40;
    /** Engine.keys index of the left soft key */
    static final int KEY_SOFT_LEFT = 6;

    /**
     * The sizes are fixed, so sprite ids in sprites.txt must be below 220 and layout pages and
     * elements within 38 by 57.
     */
    public static SpriteData[] sprites = new SpriteData[220];
    public static SpriteData[] textureSprites = new SpriteData[118];
    /** Positions of the screen elements: [page][element][field], field 2 x, 3 y, 5 w, 6 h */
    public static short[][][] layout = new short[38][57][7];
    /**
     * Holds one full 400 x 240 frame of ARGB pixels.
     */
    public static int[] rgbTemp = new int[400 * 240];
    public static Image createdImage;
    static Updatable[] updatables = new Updatable[0];
    private static MIDlet midlet;
    /**
     * held tracks whether a key is down now, and latched records that it went down since the last
     * step, so a tap released before the step still counts for one frame.
     */
    private static boolean[] held = new boolean[16];
    private static boolean[] latched = new boolean[16];
    /** Frames run since the start */
    static int frames;

    // The current screen and the selection state that MenuScreen reads and writes.
    public static int screen = 12;
    public static int menuMode;
    public static boolean showDebug;
    public static boolean initialized;
    public static boolean wideMode;
    public static int[][] slotGroups = {{0}, {0, 1}, {0, 1, 2, 3}};
    public static int selectedSlot;
    public static int slotMode;
    public static int subSlot;
    public static int mapMode;
    public static String code = "";
    public static int[] keys = new int[0];
    public static String[] urls = new String[0];
    public static int branchMode;
    public static int listMode;
    public static int[] leftItems = new int[0];
    public static int[] rightItems = new int[0];
    public static boolean fullscreen;
    public static boolean helpShown;
    public static int[] indexItems = new int[0];
    public static boolean screenLoaded;
    public static int pressedIndex = -1;
    public static boolean firstOption = true;
    public static int highlightIndex = -1;
    public static int choiceIndex = -1;
    public static int rowIndex;
    public static boolean focusChanged;
    public static int entryIndex;
    public static int listIndex = -1;
    public static int listOffset;
    public static int pageIndex;
    public static int pageStart;
    public static int cursorIndex = -1;

    /**
     * The screens draw into this off-screen frame through Engine.graphics, and paint copies it to
     * the display.
     */
    private final Image frame = Image.createImage(400, 240);
    private volatile boolean running;

    SpriteStore(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        Engine.graphics = frame.getGraphics();
        SpriteData.load("sprites.txt", sprites);
        String[][] rows = readLines("layout.txt");
        for (int i = 0; i < rows.length; i++) {
            // Each layout.txt row is "page element x y w h", stored in fields 2, 3, 5 and 6; the
            // other fields stay 0.
            short[] element = layout[Integer.parseInt(rows[i][0])][Integer.parseInt(rows[i][1])];
            element[2] = Short.parseShort(rows[i][2]);
            element[3] = Short.parseShort(rows[i][3]);
            element[5] = Short.parseShort(rows[i][4]);
            element[6] = Short.parseShort(rows[i][5]);
        }
    }

    /**
     * The lines of a text resource as tokens split on white space, leaving out empty lines and
     * everything after a '#'.
     */
    static String[][] readLines(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = SpriteStore.class.getResourceAsStream("/" + name);
            int c;
            while ((c = in.read()) != -1) {
                // Each byte becomes one char, so the resource is read as single-byte text.
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            // Lines split on '\n'; a trailing '\r' counts as white space below, so CRLF files also
            // work.
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
            }
            String line = text.toString().substring(start, end);
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            Vector tokens = new Vector();
            int i = 0;
            while (i < line.length()) {
                // Any char up to and including ' ' separates tokens, which covers spaces, tabs and
                // '\r'.
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ') {
                    j++;
                }
                if (j > i) {
                    tokens.addElement(line.substring(i, j));
                }
                i = j;
            }
            if (tokens.size() > 0) {
                String[] row = new String[tokens.size()];
                tokens.copyInto(row);
                lines.addElement(row);
            }
            // end + 1 skips the newline itself.
            start = end + 1;
        }
        String[][] result = new String[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    final void start() {
        // The game is loaded and started before the thread runs, so the first step already has a
        // race set up.
        Game.load();
        Game.start(true);
        running = true;
        new Thread(this).start();
    }

    final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            step();
            repaint();
            // Sleeps for whatever is left of the 40 ms frame, and always at least 1 ms: a 30 ms
            // step sleeps 10, and a 50 ms step sleeps 1.
            long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {}
        }
    }

    // One frame: the keys, the Updatables, the flow between the screens, the race and the drawing.
    final synchronized void step() {
        for (int i = 0; i < held.length; i++) {
            // A key's value counts the frames it has been held, capped at 127, and drops to 0
            // after it is released; held for three steps it reads 1, 2, 3.
            Engine.keys[i] = held[i] || latched[i] ? (byte) Engine.min(Engine.keys[i] + 1, 127) : 0;
            // The latch is cleared every frame, so a single tap counts as down for exactly one
            // step.
            latched[i] = false;
        }
        for (int i = 0; i < updatables.length; i++) {
            updatables[i].update();
        }
        // On the title screen the 5 or fire key starts the race; during the race the left soft key
        // or a finished race returns to the title.
        if (screen == 12 && Engine.isKeyPressed(5)) {
            Game.start(false);
            screen = 35;
        } else if (screen == 35 && (Engine.isKeyPressed(KEY_SOFT_LEFT) || Game.finished)) {
            Game.start(true);
            screen = 12;
        }
        Game.update();
        Game.draw();
        // The HUD is drawn after Game.draw, so it lies on top of the race picture.
        drawScreen(Engine.graphics);
        frames++;
    }

    private static void drawScreen(Graphics g) {
        g.setClip(0, 0, 400, 240);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        if (screen == 12) {
            g.drawString("PRESS 5 TO RACE", 200, 120, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        // The lap is shown as at least 1, so lap 0 reads as 1; position is stored zero-based and
        // shown one-based.
        g.drawString("LAP " + Engine.max(Game.player.lap, 1) + "/" + Game.lapCount + "  POS " + (Game.player.position + 1)
                + "/" + Game.karts.length, 395, 5, Graphics.TOP | Graphics.RIGHT);
        // Coins are shown divided by 100, and nitro as an integer percent of nitroMax.
        g.drawString(Game.toKmh(Game.player.power) + " KM/H  COINS " + Game.player.coins / 100 + "  NITRO "
                + Kart.nitro * 100 / Kart.nitroMax + "%", 395, 25, Graphics.TOP | Graphics.RIGHT);
        // rows and buttonFrames pair up by index: each layout element of page 10 gets the sprite 9
        // frame at the same position.
        int[] rows = {26, 27, 29, 28, 25};
        int[] buttonFrames = {6, 8, 10, 12, 14};
        for (int i = 0; i < rows.length; i++) {
            sprites[9].draw(g, buttonFrames[i], layout[10][rows[i]][2], layout[10][rows[i]][3], 0);
        }
    }

    protected final void paint(Graphics g) {
        // TRANS_ROT90 turns the 400 x 240 frame into a 240 x 400 image, placed at the top left of
        // the screen.
        g.drawRegion(frame, 0, 0, 400, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // The Engine.keys index of a phone key, or -1.
    private int keyIndex(int keyCode) {
        // Phone keys are tried first; any other code falls back to its game action.
        switch (keyCode) {
            case -6:
                return KEY_SOFT_LEFT;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 3;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_STAR:
                return 11;
            case Canvas.KEY_POUND:
                return 15;
            default:
                break;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key
            // code, which is read here as no key.
            switch (getGameAction(keyCode)) {
                case Canvas.DOWN:
                    return 2;
                case Canvas.LEFT:
                    return 3;
                case Canvas.RIGHT:
                    return 4;
                case Canvas.FIRE:
                    return 5;
                default:
                    return -1;
            }
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            held[index] = true;
            latched[index] = true;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            // Only held is cleared; latched stays set, so a press and release between two steps
            // still reaches the next step.
            held[index] = false;
        }
    }

    static void releaseAll() {
        // Clearing both arrays means no key counts as down on the next step.
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
            latched[i] = false;
        }
    }

    protected final synchronized void pointerPressed(int x, int y) {
        // The raw canvas coordinates go to MenuScreen unchanged.
        MenuScreen.getInstance(this).onPointerPressed(x, y);
    }

    protected final synchronized void pointerDragged(int x, int y) {
        MenuScreen.getInstance(this).onPointerDragged(x, y);
    }

    protected final synchronized void pointerReleased(int x, int y) {
        MenuScreen.getInstance(this).onPointerReleased(x, y);
    }

    public static void getRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
        image.getRGB(rgb, offset, scanlength, x, y, w, h);
    }

    public static void clearBuffer(int[] buffer, int offset, int length) {
        // Zeroes buffer[offset] through buffer[offset + length - 1].
        for (int i = offset; i < offset + length; i++) {
            buffer[i] = 0;
        }
    }

    public static byte[] getModuleData(SpriteData sprite, int module) {
        return sprite.moduleData[module];
    }

    public static String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    // The sprite whose frames the options screen counts: the player's kart body.
    static int selectedIndex() {
        return Game.player.bodyModel;
    }

    // Screens outside this game's flow have no content, so their hooks have nothing to do.
    static void flushScreen() {
    }

    static void endKeyboard() {
    }

    static void finishDraw() {
    }

    static void resetPage(int page) {
    }

    static void onSelectionChange() {
    }

    static boolean isActive() {
        return true;
    }

    static boolean isSlotBlocked() {
        return false;
    }
}
