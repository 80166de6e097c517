/*
 * Turns pixels into times through anchors kept sorted by pixel in parallel growable arrays. With
 * fewer than two anchors, map uses the centre pixel, the centre time and millisPerPixel. Otherwise
 * it interpolates between anchors and continues beyond them at spacing milliseconds per pixel.
 * createTicks samples that mapping across the anchored range and rounds each time down to the tick
 * interval.
 */
package mapping;

import java.util.Arrays;

/**
 * Time mapping through anchors (pixel, time), linear between them; beyond the outer anchors it
 * runs at the spacing, and without two anchors at millisPerPixel around the centre. Subclasses
 * give the label text of a time.
 */
public abstract class TimeAxis extends TimeMapping {
    private int[] pixels = new int[8];
    private long[] times = new long[8];
    private int count;
    private int centerPixel;
    private long centerTime;
    private int tickInterval = 1;
    private double millisPerPixel = 1;
    private double spacing = 1;

    protected abstract String formatLabel(long timestamp);

    public void setCenterPixel(int centerPixel) {
        this.centerPixel = centerPixel;
    }

    public void setCenterTime(long centerTime) {
        this.centerTime = centerTime;
    }

    /** Tick times are rounded down to a multiple of this many milliseconds. */
    public void setTickInterval(int tickInterval) {
        // Values below 1 become 1, which keeps floorMod in createTicks from dividing by zero.
        this.tickInterval = Math.max(1, tickInterval);
    }

    public void setMillisPerPixel(double millisPerPixel) {
        this.millisPerPixel = millisPerPixel;
    }

    /** Milliseconds per pixel outside the anchors. */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public void addAnchor(int pixel, long time) {
        if (count == pixels.length) {
            pixels = Arrays.copyOf(pixels, count * 2);
            times = Arrays.copyOf(times, count * 2);
        }
        int i = count;
        // The strict comparison keeps anchors with the same pixel in insertion order.
        while (i > 0 && pixels[i - 1] > pixel) {
            pixels[i] = pixels[i - 1];
            times[i] = times[i - 1];
            i--;
        }
        pixels[i] = pixel;
        times[i] = time;
        count++;
    }

    @Override
    public long map(int pixel) {
        if (count < 2) {
            // Centre pixel 100 at time T with 60000 ms per pixel puts pixel 110 at T plus 600000.
            // A single anchor is ignored here.
            return centerTime + (long) ((pixel - centerPixel) * millisPerPixel);
        }
        if (pixel < pixels[0]) {
            // Before the first anchor, times count back at spacing per pixel; after the last
            // anchor, the next branch counts forward.
            return times[0] - (long) ((pixels[0] - pixel) * spacing);
        }
        if (pixel > pixels[count - 1]) {
            return times[count - 1] + (long) ((pixel - pixels[count - 1]) * spacing);
        }
        for (int i = 1; i < count; i++) {
            final int p0 = pixels[i - 1], p1 = pixels[i];
            if (p0 <= pixel && pixel <= p1 && p0 < p1) {
                // Computed in double, so the time difference times the pixel offset cannot
                // overflow long.
                return times[i - 1] + (long) ((double) (times[i] - times[i - 1]) * (pixel - p0) / (p1 - p0));
            }
        }
        // Reached only when every anchor sits on the queried pixel.
        return times[0];
    }

    @Override
    public TickSet createTicks(int pixelStep) {
        // Without anchors both ends fall on the centre pixel, giving two ticks there.
        final int first = count > 0 ? pixels[0] : centerPixel;
        final int last = count > 0 ? pixels[count - 1] : centerPixel;
        final int step = Math.max(1, pixelStep);
        // The extra slot is for the last pixel: first 0, last 250 and step 100 give 0, 100, 200,
        // 250. When the range divides evenly, as with last 200, the last pixel appears twice.
        final int n = (last - first) / step + 2;
        final int[] tickPixels = new int[n];
        final long[] tickTimes = new long[n];
        int px = first;
        for (int i = 0; i < n; i++, px += step) {
            if (i == n - 1) {
                px = last;
            }
            tickPixels[i] = px;
            final long t = map(px);
            // floorMod rounds down for negative times too; with an interval of 60000, 125000
            // becomes 120000.
            tickTimes[i] = t - Math.floorMod(t, (long) tickInterval);
        }
        return new TickSet(tickPixels, tickTimes);
    }
}
