// Converts real-world values into the race's units: one km/h is 4096 / 3 power units, so a kart at
// 250 km/h moves about 85 units in a 40 ms frame, and one time unit is one millisecond.
public final class Units {

    private Units() {
    }

    public static int speed(int kmh) {
        // Multiplies before dividing so the value is truncated only once, for example 250 gives
        // 1024000 / 3 = 341333. The product overflows int from 524288 km/h up.
        return kmh * 4096 / 3;
    }

    public static int time(int ms) {
        // One time unit is one millisecond, so the value passes through unchanged.
        return ms;
    }
}
