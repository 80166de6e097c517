/*
 * Interface through which a chart is read and driven: sample values, timestamps and baselines as
 * Trove lists, axis range, step and labels, mapping of indexes and values to pixel coordinates,
 * selection lookup by time, listener registration, and lifecycle calls such as reload, invalidate
 * and terminate.
 */
package app.charts;

import battery.BatteryMetric;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.list.array.TShortArrayList;

public interface Chart {
    int getCount();

    int getCurrentValue();

    String formatValue(int rawValue);

    int getIndexForTime(long startTime, long endTime, boolean extendLeft);

    TIntArrayList getValues();

    Sample getSelection(long startTime, long endTime);

    TIntArrayList getBaselineValues();

    void addListener(ChartListener listener);

    int getLength();

    String[] getLabels();

    void postTask(Runnable r);

    void invalidate();

    void terminate();

    float getScaleX();

    TShortArrayList getShortSeries();

    /**
     * RangeChart and AwakeRatioChart throw UnsupportedOperationException here, so callers cannot
     * rely on it for them.
     */
    int getSampleCapacity();

    int getStep();

    int getXForIndex(int index, boolean postDrawing);

    int getYForValue(int value, boolean shiftViewport);

    void setOptions(ChartConfig config);

    int getStartIndex();

    float getScaleY();

    TLongArrayList getTimestamps();

    int getMaxLimit();

    int size();

    int getMinValue();

    int getMinLimit();

    int getMaxValue();

    int[] getPixelPositions(int i, int length);

    void removeListener(ChartListener listener);

    void reload();

    BatteryMetric getType();
}
