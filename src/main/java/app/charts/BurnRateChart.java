/*
 * Charts battery burn rate: for each snapshot, the rate of level change between neighbouring
 * change points, in tenths of a percent per hour and positive while discharging, smoothed by a
 * 1-2-3-2-1 moving average. Data flows from snapshot levels through computeIndex into indexSeries,
 * through computeAverage into averages, and through toValue into valueSeries. The axis range is
 * the averages' min and max, cached in dirtyMin and dirtyMax and rescanned when their shifted
 * flags are set. Edits are repaired over a window from five samples before to four after by
 * refreshAverages and refreshDisplay, and the chart is an ApplicationMain tick listener while
 * running.
 */
package app.charts;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import battery.BatteryMetric;
import gnu.trove.list.array.TLongArrayList;
import app.core.Refreshable;
import app.battery.history.BatterySnapshot;
import gnu.trove.list.TIntList;
import chart.ChartRange;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TShortArrayList;
import timeline.MutableTimeline;
import gnu.trove.procedure.TIntProcedure;

public final class BurnRateChart extends RangeChart implements Refreshable {

    static final String TAG2 = BurnRateChart.class.getSimpleName();
    /**
     * Rates whose magnitude does not exceed this value are charted unscaled;
     * larger ones are compressed by {@link #softScale(int)}.
     */
    private static final int OUTLIER_CUTOFF = 10;
    private static final int SLIP_FACTOR = 2480; // Slip margin for curve shape
    /**
     * Resolved once at class initialisation from the application's short-hours string, so
     * ApplicationMain must already be set up when this class is first used.
     */
    private static final String SUFFIX =
                    " %/" + ApplicationMain.getInstance().getText(R.string.short_hours);

    /** Rate limits, in tenths of a percent per hour. */
    private static final int MIN_POSSIBLE = -2500;
    private static final int MAX_POSSIBLE = 2500;

    /**
     * Battery level of each snapshot, index-aligned with timeSeries; compared against levelSeries
     * by findNextChange and findPrevChange.
     */
    private final TShortArrayList levels = new TShortArrayList();

    @Override
    public final boolean usesRunLengths() {
        return false;
    }

    /** Moving averages of the raw rates */
    private final TIntArrayList averages = new TIntArrayList();

    /** The half width of the window used for computing moving average. */
    private final int AVERAGE_WINDOW_HALF_SIZE = 2;

    /** Kernel filter for computing moving average */
    private final int[] filter = new int[] { 1, 2, 3, 2, 1 };

    private int lastValue = Integer.MIN_VALUE;


    /**
     * Compute a moving average sample for the given index
     * @param index sample index
     * @return the averaged value
     */
    private int computeAverage(final int index) {
        final TIntArrayList indexes = this.indexSeries;
        final int size = indexes.size();
        int weightedSum = 0;    // Weighted sum of data
        int sum = 0;            // Sum of weights

        // Positions outside the list are dropped and the remaining weights renormalised: at index
        // 0 with raw rates 10, 20, 30 the weights are 3, 2, 1 and the result is (30+40+30)/6 = 16
        // after integer truncation. The window must overlap the list.
        for (int pos = index - AVERAGE_WINDOW_HALF_SIZE, x = 0; x < filter.length; ++pos, ++x) {
            // Apply filter kernel with boundary check
            if (pos >= 0 && pos < size) {
                final int weight = filter[x];

                // Update sums
                sum += weight;
                weightedSum += indexes.get(pos) * weight;
            }
        }

        return weightedSum / sum;
    }

    /**
     * Scans every average; an empty list yields Integer.MIN_VALUE here and Integer.MAX_VALUE in
     * computeMin.
     */
    private int computeMax() {
        final MaxTracker tracker = new MaxTracker();
        averages.forEach(tracker);
        return tracker.getResult();
    }

    private int computeMin() {
        final MinTracker tracker = new MinTracker();
        averages.forEach(tracker);
        return tracker.getResult();
    }

    private static int clampRate(int rate) {
        final int max = MAX_POSSIBLE;
        final int min = MIN_POSSIBLE;
        if (rate > max) return max;
        if (rate < min) return min;
        return rate;
    }

    /**
     * Scans forward for the first index whose levelSeries entry equals the previous one while its
     * levels entry differs from the previous one, and returns it; -1 when the end is reached
     * first. start must be a valid index.
     */
    private int findNextChange(final int start) {
        final TShortArrayList levels1 = this.levelSeries;
        final TShortArrayList levels2 = this.levels;
        final int len = levels1.size();

        short lastLevel = levels1.get(start);
        short lastTouch = levels2.get(start);

        for (int i = start + 1; i < len; ++i) {
            final short thisLevel = levels1.get(i);
            final short thisTouch = levels2.get(i);
            if (thisLevel == lastLevel && thisTouch != lastTouch) return i;
            lastLevel = thisLevel;
            lastTouch = thisTouch;
        }

        return -1;
    }

    /**
     * Same test scanning backward; a match at i returns i + 1, the later index of the pair, so a
     * hit is never below 1 and -1 means the start was reached.
     */
    private int findPrevChange(final int start) {
        final TShortArrayList levels1 = this.levelSeries;
        final TShortArrayList levels2 = this.levels;

        short lastLevel = levels1.get(start);
        short lastTouch = levels2.get(start);

        for (int i = start - 1; i >= 0; --i) {
            final short thisLevel = levels1.get(i);
            final short thisTouch = levels2.get(i);
            if (thisLevel == lastLevel && thisTouch != lastTouch) return i + 1;
            lastLevel = thisLevel;
            lastTouch = thisTouch;
        }

        return -1;
    }

    /**
     * Compresses large rates: 11 maps to 10, 110 to 106, and 2500 to 2490*2490/4980 + 10 = 1255,
     * so growth slows as val rises. The products stay within int range for val up to MAX_POSSIBLE.
     */
    private static int softScale(final int val) {
        return (val - OUTLIER_CUTOFF)*(MAX_POSSIBLE - OUTLIER_CUTOFF)/(val + SLIP_FACTOR) + OUTLIER_CUTOFF;
    }

    /**
     * Odd-symmetric: values within ±10 pass unchanged, and -110 maps to -106.
     */
    private static int signedScale(final int val) {
        if (val > OUTLIER_CUTOFF) return softScale(val);
        if (val < -OUTLIER_CUTOFF) return -softScale(-val);
        return val;
    }

    @Override
    protected void fillValues(int i, int j2) {
        final TIntArrayList averageValues = this.averages;
        final TIntArrayList values = this.valueSeries;

        // Reads averages at the same positions, so fillIndexes must have filled them first; the
        // zeroed insert shifts later values right before the writes.
        values.insert(i, new int[j2]);
        for (int j = 0; j < j2; ++i, ++j) {
            values.set(i, toValue(averageValues.get(i)));
        }
    }

    @Override
    protected void fillIndexes(int i, final int j2) {
        final int j = i + j2;
        final TIntArrayList indexes = this.indexSeries;

        // Update raw indexes first
        indexes.insert(i, new int[j2]);
        // Every raw rate in the block is written before any average, because each average reads
        // raw rates up to two positions ahead.
        for (int x = i; x < j; ++x) {
            indexes.set(x, computeIndex(x));
        }

        // Then compute averages
        final TIntArrayList averages = this.averages;
        averages.insert(i, new int[j2]);

        // Averages of samples just outside the block are not recomputed here, though their windows
        // now reach the new raw rates.
        for (; i < j; ++i) {
            final int a = computeAverage(i);
            averages.set(i, a);
            markDirty(a);
        }
    }

    @Override
    protected void fillExtraData(MutableTimeline src,
                                 int dstPos, int srcPos, final int count) {
        final TShortArrayList levels = this.levels;
        // Opens count slots at dstPos so later levels shift right and stay aligned, then copies
        // each snapshot's level into them.
        levels.insert(dstPos, new short[count]);
        for (int i = 0; i < count; dstPos++, i++, srcPos++) {
            levels.set(dstPos, ((BatterySnapshot)src.getEntryAt(srcPos)).getLevel());
        }
    }

    @Override
    public int getMinValue() {
        // Lazy: the minimum of all averages is rescanned only when dirtyMinShifted is set;
        // otherwise the cached dirtyMin is returned.
        if (dirtyMinShifted) {
            dirtyMin = computeMin();
            dirtyMinShifted = false;
        }
        return dirtyMin;
    }

    @Override
    public int getCurrentValue() {
        // Picks the point of [min, max] nearest zero: both below zero gives max, both above gives
        // min, otherwise zero itself; min 50 and max 300 give toValue(50).
        final int minIndex = getMinValue();
        final int maxIndex = getMaxLimit();
        if (minIndex < 0 && maxIndex < 0) return toValue(maxIndex);
        if (minIndex > 0 && maxIndex > 0) return toValue(minIndex);
        return toValue(0);
    }

    @Override
    protected void onRangeEnd(int i, int j) {
        // Need to refresh the end samples from moving average
        refreshDisplay(i);
        refreshDisplay(j);
    }

    @Override
    protected void onRangeStart(int i, int j) {
        // Need to refresh the start samples from moving average
        refreshAverages(i);
        refreshAverages(j);
    }

    @Override
    protected void fillSeries(MutableTimeline timeline, int start,
                              int end) {
        // Min and max come from averages[start, end) only; an empty span leaves Integer.MAX_VALUE
        // and Integer.MIN_VALUE.
        dirtyMin = getMinValue(start, end);
        dirtyMax = getMaxValue(start, end);

        // Invalidate data
        clearCaches();
    }

    /**
     * Rate of level change around the given index, in tenths of a percent per hour,
     * positive while discharging.
     */
    @Override
    protected int computeIndex(int i) {
        final TShortArrayList levels = this.levels;
        final TLongArrayList timeline = this.timeSeries;
        int lastIndex = timeline.size() - 1;
        // The rate spans from the previous change point (or the first sample) to the next one (or
        // the last sample), not just between adjacent samples.
        int start = findPrevChange(i);
        final int end = findNextChange(i);
        if (start == -1) start = 0;
        final long startTime = timeline.get(start);
        final short startLevel = levels.get(start);
        if (end != -1) lastIndex = end;
        final long endTime = timeline.get(lastIndex);
        final short endLevel = levels.get(lastIndex);
        final long dt = endTime - startTime;
        final int delta = endLevel - startLevel;
        // Zero or negative time span: any rise or fall of level is reported as the extreme rate of
        // the matching sign.
        if (dt <= 0) {
            if (delta > 0) return -MAX_POSSIBLE;
            if (delta < 0) return MAX_POSSIBLE;
            return 0;
        }
        // With levels in percent and times in milliseconds, 36,000,000 is 3,600,000 ms per hour
        // times 10 tenths; the long constant keeps the product in long. A drop from 80 to 78 over
        // 3,600,000 ms gives -2*36000000/3600000 = -20, negated to 20, shown as 2.0.
        return -clampRate((int) Math.max(MIN_POSSIBLE, Math.min(MAX_POSSIBLE, delta * 36000000L / dt)));
    }

    @Override
    protected int getMaxValue(int i, int j) {
        // Max over averages[i, j); Integer.MIN_VALUE when i equals j.
        final TIntList window = averages.subList(i, j);
        final MaxTracker tracker = new MaxTracker();
        window.forEach(tracker);
        return tracker.getResult();
    }

    @Override
    protected int getMinValue(int i, int j) {
        final TIntList window = averages.subList(i, j);
        final MinTracker tracker = new MinTracker();
        window.forEach(tracker);
        return tracker.getResult();
    }

    @Override
    ChartRange createBounds() {
        return new ChartRange(getMinValue(), getMaxLimit());
    }

    @Override
    protected int toValue(int rawValue) {
        // Rates at or beyond ±2500 clamp to the ends of the 0..500 display scale; others go
        // through adjustIndex.
        return rawValue <= MIN_POSSIBLE ? getMinLimit() : (rawValue >= MAX_POSSIBLE ? getMaxValue() : adjustIndex(rawValue, true));
    }

    @Override
    protected int adjustIndex(int rawValue, boolean isCompatAdjust) {
        // Maps the soft-scaled rate linearly from the soft-scaled [min, max] onto 0..500. With min
        // 0 and max 100 the ends scale to 0 and 96, and a rate of 50 scales to 49, giving
        // 49*500/96 = 255, just above the midpoint because of the compression.
        final int value = signedScale(rawValue);
        final int min = signedScale(getMinValue());
        final int length = signedScale(getMaxLimit()) - min;

        // Avoid integer division by zero
        if (length == 0) return 0;

        return (value - min)*getMaxValue()/(length);
    }

    @Override
    protected int getRawIndex(int i) {
        // Returns the smoothed rate, not the unsmoothed one kept in indexSeries.
        return averages.get(i);
    }

    void refreshAll() {
        postTask(new Runnable() {
            @Override
            public void run() {
                // With no samples lastIndex is -1, and both refresh windows clip to empty ranges.
                final int lastIndex = timeSeries.size() - 1;

                refreshAverages(lastIndex);

                // Ensure positions are also recomputed for the last values
                refreshDisplay(lastIndex);
            }
        });
    }

    @Override
    public BatteryMetric getType() {
        return BatteryMetric.BURN_RATE;
    }

    @Override
    public int getMaxValue() {
        return 500;
    }

    void refreshAverages(final int i0) {
        final int size = timeSeries.size();
        // Window [i0-5, i0+5) clipped to the list: i0 = 20 covers 15..24, and i0 = 1 covers 0..5.
        final int a = Math.max(0, i0 - AVERAGE_WINDOW_HALF_SIZE - 3); // Range start
        final int b = Math.min(size, i0 + AVERAGE_WINDOW_HALF_SIZE + 3); // Range end

        // Update raw indexes first
        final TIntArrayList indexes = this.indexSeries;
        // Raw rates across the whole window are recomputed before any average, since averages read
        // raw rates two positions either side.
        for (int i = a; i < b; ++i) {
            indexes.set(i, computeIndex(i));
        }

        // Then recompute the averages over the same range
        final TIntArrayList averages = this.averages;
        for (int i = a; i < b; i++) {
            final int old = averages.get(i);
            final int avg = computeAverage(i);
            averages.set(i, avg);
            markDirtyRange(old, avg);
        }
    }

    @Override
    public String formatValue(int rawValue) {
        // Splits tenths into whole and fractional digits; negatives are handled apart because in
        // Java -7 / 10 is 0 and -7 % 10 is -7. So 25 gives 2.5 and -7 gives -0.7, each followed by
        // SUFFIX.
        if (rawValue >= 0) {
            return Integer.toString(rawValue / 10) + "." + rawValue % 10 + SUFFIX;
        }
        final int val = -rawValue;
        return "-" + val / 10 + "." + val % 10 + SUFFIX;
    }

    void refreshDisplay(final int i0) {
        final int size = timeSeries.size();
        // Same window as refreshAverages, but only re-maps the existing averages to display values
        // without recomputing them.
        final int o = Math.max(0, i0 - AVERAGE_WINDOW_HALF_SIZE - 3); // Range start
        final int p = Math.min(size, i0 + AVERAGE_WINDOW_HALF_SIZE + 3); // Range end
        final TIntArrayList values = this.valueSeries;
        final TIntArrayList averages = this.averages;

        // Map the averages of the range to display values
        for (int i = o; i < p; i++) {
            values.set(i, toValue(averages.get(i)));
        }
    }

    @Override
    public void refresh() {
        // Hops to the view thread first; refreshAll then posts the recomputation itself through
        // postTask.
        postToViewThread(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }

    @Override
    public int getLength() {
        return (getMaxValue()) + 1;
    }

    @Override
    public int getMinLimit() {
        return 0;
    }

    @Override
    void startNow() {
        super.startNow();
        // Registers this chart with ApplicationMain as a tick listener; stop removes it and
        // resumeNow adds it again.
        ApplicationMain.getInstance().addTickListener(this);
    }

    @Override
    void stop() {
        super.stop();
        ApplicationMain.getInstance().removeTickListener(this);
    }

    @Override
    void resumeNow() {
        super.resumeNow();
        // The tick listener comes back on resume, as on start.
        ApplicationMain.getInstance().addTickListener(this);
    }

    @Override
    public int getMaxLimit() {
        if (dirtyMaxShifted) {
            dirtyMax = computeMax();
            dirtyMaxShifted = false;
        }
        return dirtyMax;
    }

    @Override
    protected void rebuildValues() {
        final TIntArrayList values = this.valueSeries;
        final TIntArrayList averageValues = this.averages;
        // Rebuilds every display value from averages, so rebuildIndexes must have run before this.
        final int count = averageValues.size();
        values.clear();
        values.ensureCapacity(count);
        for (int k = 0; k < count; ++k) {
            values.add(toValue(averageValues.get(k)));
        }
    }

    @Override
    protected void rebuildIndexes(final int count) {
        final TIntArrayList indexes = this.indexSeries;
        indexes.ensureCapacity(count);
        indexes.clear();
        for (int i = 0; i < count; ++i) {
            indexes.add(computeIndex(i));
        }

        // All raw rates are added before the first average, because computeAverage checks
        // positions against the size of indexSeries and would drop the two later neighbours if
        // they were not yet present.
        final TIntArrayList averages = this.averages;
        averages.ensureCapacity(count);
        averages.clear();
        for (int i = 0; i < count; ++i) {
            final int a = computeAverage(i);
            averages.add(a);
            markDirty(a);
        }
    }

    @Override
    protected void fillTimes(MutableTimeline timeline, int count, int i) {
        // Replaces levels with i snapshot levels read from position count onward.
        final TShortArrayList newTouches = this.levels;
        newTouches.clear();
        newTouches.ensureCapacity(i);
        for (int j = 0; j < i; ++j) {
            newTouches.add(((BatterySnapshot)timeline.getEntryAt(count)).getLevel());
            count++;
        }
    }

    @Override
    public String[] getLabels() {
        String[] array;
        // One label per axis tick, formatted like values; built once and reused while labels stays
        // non-null.
        if ((array = this.labels) == null) {
            this.labels = new String[getBounds().getCount()];
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = this.formatValue(this.getBounds().getValue(i));
            }
            array = this.labels;
        }
        return array;
    }

    /**
     * Returning true tells Trove's forEach to continue, so every element is visited; an empty list
     * leaves Integer.MIN_VALUE.
     */
    private final class MaxTracker implements TIntProcedure {
        int max = Integer.MIN_VALUE;

        @Override
        public boolean execute(int value) {
            if (value > max) this.max = value;
            return true;
        }

        public int getResult() {
            return max;
        }
    }

    /**
     * Counterpart of MaxTracker; an empty list leaves Integer.MAX_VALUE.
     */
    private final class MinTracker implements TIntProcedure {
        int min = Integer.MAX_VALUE;

        @Override
        public boolean execute(int value) {
            if (value < min) this.min = value;
            return true;
        }

        public int getResult() {
            return min;
        }
    }

}
