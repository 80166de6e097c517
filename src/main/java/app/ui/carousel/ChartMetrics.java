/*
 * Plain mutable holder of a long time value and four int edges.
 */
package app.ui.carousel;

public abstract class ChartMetrics {
    public long timeMillis;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
