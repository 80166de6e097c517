/*
 * Base for charts whose axis ticks come from a ChartRange built by each subclass in createBounds;
 * getBounds caches it in valueTable, and start, count and step are read from it.
 */
package app.charts;

import chart.ChartRange;

public abstract class RangeChart extends AbstractSeries {

    @Override
    protected int[] computePositions(int width, int yAxisLeft, boolean reverse) {
        final int length = getCount();
        final int[] points = new int[length];
        final int step = getStep();
        int val = getStartIndex();
        final int rightX = width - 1;
        // The same scale as the bars and AbstractSeries: getLength values over the extent left
        // after the caption row (yAxisLeft).
        final int scale = getLength();
        int a;
        for (int i = 0; i < length; ++i) {
            // Each tick value goes through the subclass's adjustIndex, then is placed leftward
            // from the right edge: width 201, yAxisLeft 0 and a = 100 give x = 200 - 100 = 100.
            a = adjustIndex(val, reverse);
            points[i] = rightX - a*(width - yAxisLeft)/scale;
            val += step;
        }
        return points;
    }

    protected ChartRange getBounds() {
        if (valueTable == null) valueTable = createBounds();
        return valueTable;
    }

    @Override
    public int getStartIndex() {
        return getBounds().getStart();
    }

    @Override
    public int getCount() {
        return getBounds().getCount();
    }

    @Override
    public int getStep() {
        return getBounds().getStep();
    }

    @Override
    public int getSampleCapacity() {
        throw new UnsupportedOperationException();
    }

    abstract ChartRange createBounds();

}
