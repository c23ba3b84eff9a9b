// The last pointer point, in the 400 x 240 frame, and whether the pointer is down.
public final class PointerInput {

    /**
     * Both stay -1 until the first press, drag or release; a drag leaves down as it was.
     */
    public static int x = -1;
    public static int y = -1;
    public static boolean down;

    private PointerInput() {
    }

    public static void press(int px, int py) {
        x = px;
        y = py;
        down = true;
    }

    public static void drag(int px, int py) {
        x = px;
        y = py;
    }

    public static void release(int px, int py) {
        x = px;
        y = py;
        down = false;
    }
}
