/*
 * Adds a boxed entry point to the piecewise mapping; interpolate unboxes its key, so a null key
 * throws NullPointerException.
 */
package curves;

import mapping.PiecewiseMapping;

/**
 * Piecewise linear curve through the added points; values left of the first point or right of
 * the last one are clamped to the end values.
 */
public class CurveInterpolator extends PiecewiseMapping {
    public Integer interpolate(Integer key) {
        return map(key);
    }
}
