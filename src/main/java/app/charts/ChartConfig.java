/*
 * Single callback that a chart calls when its bounds change.
 */
package app.charts;

/**
 * Option holder registered on a chart through setOptions; told on the series thread when the
 * chart's bounds changed, so whatever depends on them is drawn again.
 */
public interface ChartConfig {
    void invalidate();
}
