import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Fixed-point maths (12 bits, 4096 = 1.0 and 4096 = a full turn), random numbers, the game keys
// and the drawing calls that every screen shares.
public final class Engine {

    public static final int fixedOne = 4096;

    /** The graphics of the 400 x 240 back buffer that all drawing goes to */
    public static Graphics graphics;

    /** One byte per game key: 0 while up, counting up each frame while held */
    public static byte[] keys = new byte[16];

    private static Random rng = new Random();

    private Engine() {
    }

    public static int toFixed(int value) {
        return value << 12;
    }

    public static int fromFixed(int value) {
        return value >> 12;
    }

    public static int mul(int a, int b) {
        // The long product keeps values above 1.0 from overflowing before the shift: mul(6144,
        // 8192) is 12288, so 1.5 times 2 gives 3.
        return (int) ((long) a * b >> 12);
    }

    public static int fixedDiv(int a, int b) {
        // A b of zero throws ArithmeticException; fixedDiv(4096, 8192) is 2048, one half.
        return (int) (((long) a << 12) / b);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int sin(int angle) {
        // Truncates toward zero: sin(1024), a quarter turn, gives 4096.
        return (int) (Math.sin(angle * Math.PI / 2048) * fixedOne);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 2048) * fixedOne);
    }

    public static int angleFromDegrees(int degrees) {
        // Rounds down: 90 degrees gives 1024, and 1 degree gives 11.
        return degrees * 4096 / 360;
    }

    // Turns an angle of 4096 a turn into signed degrees, -179..180.
    public static int wrapAngle(int angle) {
        // The mask also folds negative angles: -1024 becomes 3072, which is 270 degrees and comes
        // back as -90.
        int degrees = (angle & 4095) * 360 / 4096;
        return degrees > 180 ? degrees - 360 : degrees;
    }

    // lo is inclusive and hi exclusive.
    public static int random(int lo, int hi) {
        // hi must be above lo, or nextInt throws IllegalArgumentException.
        return lo + rng.nextInt(hi - lo);
    }

    // True one time in n.
    public static boolean chance(int n) {
        return random(0, n) == 0;
    }

    public static int nextRandom() {
        return rng.nextInt();
    }

    // True only in the frame in which the key went down.
    public static boolean isKeyPressed(int key) {
        return keys[key] == 1;
    }

    // Forgets every held key, so a new screen starts with all keys up.
    public static void flush() {
        SpriteStore.releaseAll();
        for (int i = 0; i < keys.length; i++) {
            keys[i] = 0;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Draws the pixels as an image, which blends them by their alpha and follows the clip and the
     * translation as MIDP asks of drawRGB.
     */
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y,
            int w, int h, boolean alpha) {
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            // Rows are copied one at a time because scanlength may be wider than w.
            System.arraycopy(rgb, offset + row * scanlength, pixels, row * w, w);
        }
        // A new image is built on every call.
        g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
