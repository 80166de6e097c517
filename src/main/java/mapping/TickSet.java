/*
 * Holds parallel arrays of tick pixels and tick times, built by TimeAxis.createTicks. It maps a
 * time back to a pixel by searching for the first tick at or after that time.
 */
package mapping;

/**
 * Times sampled at regular pixel steps of a time mapping; finds the pixel of a time.
 */
public class TickSet {
    private final int[] pixels;
    private final long[] times;

    TickSet(int[] pixels, long[] times) {
        this.pixels = pixels;
        this.times = times;
    }

    /** Pixel x of the given time, interpolated between the two neighbouring ticks. */
    public int pixelOf(long time) {
        final int n = times.length;
        if (n == 0) {
            return 0;
        }
        if (time <= times[0]) {
            return pixels[0];
        }
        for (int i = 1; i < n; i++) {
            if (time <= times[i]) {
                final long t0 = times[i - 1], t1 = times[i];
                if (t1 == t0) {
                    return pixels[i];
                }
                // Linear between ticks: with ticks (0, 1000) and (100, 2000), time 1500 gives
                // pixel 50. Equal neighbouring times return the later pixel instead of dividing by
                // zero.
                return (int) (pixels[i - 1] + (pixels[i] - pixels[i - 1]) * (time - t0) / (t1 - t0));
            }
        }
        // Times after the last tick clamp to its pixel.
        return pixels[n - 1];
    }
}
