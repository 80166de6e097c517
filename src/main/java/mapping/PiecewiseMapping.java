/*
 * Stores points in two parallel arrays kept sorted by input, growing by doubling. map interpolates
 * between them, and inverse builds a new mapping with each pair swapped.
 */
package mapping;

import java.util.Arrays;

/**
 * Linear between neighbouring points, clamped to the end values outside them.
 */
public class PiecewiseMapping implements ValueMapping {
    private int[] xs = new int[8];
    private int[] ys = new int[8];
    private int count;

    @Override
    public void addPoint(int from, int to) {
        if (count == xs.length) {
            xs = Arrays.copyOf(xs, count * 2);
            ys = Arrays.copyOf(ys, count * 2);
        }
        // keep the points sorted by their first value, equal ones in insertion order
        int i = count;
        while (i > 0 && xs[i - 1] > from) {
            xs[i] = xs[i - 1];
            ys[i] = ys[i - 1];
            i--;
        }
        xs[i] = from;
        ys[i] = to;
        count++;
    }

    @Override
    public int map(int value) {
        if (count == 0) {
            // With no points, the mapping is the identity.
            return value;
        }
        if (value < xs[0]) {
            return ys[0];
        }
        if (value > xs[count - 1]) {
            return ys[count - 1];
        }
        for (int i = 1; i < count; i++) {
            final int x0 = xs[i - 1], x1 = xs[i];
            if (x0 <= value && value <= x1 && x0 < x1) {
                // The difference is multiplied in long before dividing, and the division
                // truncates: with points (0, 0) and (10, 100), 3 maps to 30. Segments with equal
                // ends are skipped, so at a repeated input the first matching segment gives the
                // value.
                return (int) (ys[i - 1] + (long) (ys[i] - ys[i - 1]) * (value - x0) / (x1 - x0));
            }
        }
        // Reached when there is one point and the value equals its input.
        return ys[0];
    }

    @Override
    public ValueMapping inverse() {
        final PiecewiseMapping result = new PiecewiseMapping();
        for (int i = 0; i < count; i++) {
            // Adding the swapped pairs re-sorts them by the former outputs.
            result.addPoint(ys[i], xs[i]);
        }
        return result;
    }
}
