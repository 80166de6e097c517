package curves;

import java.util.Arrays;

/**
 * Piecewise linear curve through the added points; values left of the first point or right of
 * the last one are clamped to the end values.
 */
public class CurveInterpolator {
    private int[] xs = new int[4];
    private int[] ys = new int[4];
    private int count;

    public void addPoint(int x, int y) {
        if (count == xs.length) {
            xs = Arrays.copyOf(xs, count * 2);
            ys = Arrays.copyOf(ys, count * 2);
        }
        // keep the points sorted by x
        int i = count;
        while (i > 0 && xs[i - 1] > x) {
            xs[i] = xs[i - 1];
            ys[i] = ys[i - 1];
            i--;
        }
        xs[i] = x;
        ys[i] = y;
        count++;
    }

    public Integer interpolate(Integer key) {
        final int x = key;
        if (count == 0) {
            return 0;
        }
        if (x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[count - 1]) {
            return ys[count - 1];
        }
        int i = 1;
        while (xs[i] < x) {
            i++;
        }
        final int x0 = xs[i - 1], x1 = xs[i];
        final int y0 = ys[i - 1], y1 = ys[i];
        if (x1 == x0) {
            return y1;
        }
        return (int) (y0 + (long) (y1 - y0) * (x - x0) / (x1 - x0));
    }
}
