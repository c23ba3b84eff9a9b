// Timing and speed constants of the karts. All times are in ms.
public interface Constants {
    int BRAKE_LIGHT_TIME = 600;
    int BRAKE_LIGHT_FADE = 200;
    int BUMP_TIME = 300;
    /** Crash phases by remaining hitTime: CRASH_TIME > CRASH_PHASE1 > CRASH_PHASE2 */
    int CRASH_TIME = 3000;
    int CRASH_PHASE1 = 2000;
    int CRASH_PHASE2 = 1000;
    /** Below this remaining hitTime a crashed kart stops sliding */
    int CRASH_PHASE3 = 700;
    int FLASH_DURATION = 500;
    int HIT_TIME = 500;
    int SHAKE_INITIAL = 100;
    int SHINE_DELAY = 3000;
    int SMOKE_INTERVAL = 120;
    int SMOKE_LIFE = 480;
    /** Power that counts as 1.0 in the outward push on curves */
    int SPEED_DIVISOR = 100000;
    int TRAIL_DURATION = 1000;
    /**
     * Given through Units.speed like the other kart speeds, so it is compared with a kart's speed
     * and not with a raw number.
     */
    int WALL_CRASH_SPEED = Units.speed(150);
    int WALL_HIT_TIME = 500;
}
