// Something the game loop updates once a frame.
public interface Updatable {
    /**
     * Each call advances one frame, so whoever calls it sets the pace. The tests step frames
     * themselves.
     */
    void update();
}
