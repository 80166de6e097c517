/*
 * Samples a gradient given by parallel colour and stop arrays into a fixed number of colours:
 * getColors picks evenly spaced positions and colorAt blends the two stops around each.
 */
package app.graphics;

import androidx.core.graphics.ColorUtils;

/**
 * A colour gradient through the given colours at the given stops (0 to 1), sampled into a fixed
 * number of evenly spaced colours, e.g. one per histogram bar.
 */
public class ColorGradient {

    private final int[] colors;
    private final float[] stops;
    private final int count;

    public ColorGradient(int[] colors, float[] stops, int count) {
        this.colors = colors;
        this.stops = stops;
        this.count = count;
    }

    /**
     * Returns {@code count} colours evenly spaced from the start of the gradient to {@code extent}
     * (1.0 = the whole gradient): the first is the first stop's colour, the last the colour at
     * {@code extent}.
     */
    public int[] getColors(double extent) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Example: count 5 and extent 1 give t = 0, 0.25, 0.5, 0.75, 1; count 1 gives only t =
            // 0, avoiding a division by zero.
            double t = count == 1 ? 0 : extent * i / (count - 1);
            result[i] = colorAt(t);
        }
        return result;
    }

    private int colorAt(double t) {
        if (t <= stops[0]) {
            return colors[0];
        }
        for (int i = 1; i < stops.length; i++) {
            if (t <= stops[i]) {
                float span = stops[i] - stops[i - 1];
                // Example: stops 0, 0.5, 1 and t = 0.75 blend colours 1 and 2 half and half; equal
                // stops give ratio 1, the later colour.
                float ratio = span <= 0 ? 1f : (float) ((t - stops[i - 1]) / span);
                return ColorUtils.blendARGB(colors[i - 1], colors[i], ratio);
            }
        }
        return colors[colors.length - 1];
    }
}
