/*
 * Charts the average battery current of each snapshot on a 0..200 display scale. fillTimes and
 * fillExtraData copy getCurrentAvg into samples, which computeIndex returns unchanged as the raw
 * value. fillSeries sets dirtyMin and dirtyMax from the whole series padded by 50, and
 * snapshotRange freezes them into cachedMin and cachedMax for the axis. Each status event through
 * onStatus re-snapshots the range and drops the cached axis table, labels and positions.
 */
package app.charts;

import battery.BatteryMetric;
import com.cyveza.android.vellavia.Formatter;
import app.core.StatusListener;
import app.battery.history.BatterySnapshot;
import chart.ChartRange;
import gnu.trove.list.array.TShortArrayList;
import timeline.MutableTimeline;

public final class CurrentAvgChart extends RangeChart implements StatusListener {


    @Override
    public boolean usesRunLengths() {
        return true;
    }

    /**
     * One current reading per snapshot, index-aligned with the timeline.
     */
    private final TShortArrayList samples = new TShortArrayList();

    /**
     * Range frozen by snapshotRange; createBounds builds the axis from these rather than from
     * dirtyMin and dirtyMax directly.
     */
    private int cachedMin;
    private int cachedMax;

    public CurrentAvgChart() {
    }

    /**
     * Nulling valueTable makes getBounds call createBounds again with the new cached values;
     * labels and positionCache are dropped along with it.
     */
    private void snapshotRange() {
        cachedMin = getMinValue();
        cachedMax = getMaxLimit();
        valueTable = null;
        labels = null;
        positionCache = null;
    }

    @Override
    protected void fillExtraData(MutableTimeline kitkatTimeline,
                                 int dstPos, final int srcPos, final int count) {
        final TShortArrayList samples = this.samples;
        samples.insert(dstPos, new short[count]);
        for (int idx = srcPos, end = srcPos + count; idx < end; ++dstPos, ++idx) {
            short currentAvg = ((BatterySnapshot)kitkatTimeline.getEntryAt(idx)).getCurrentAvg();
            // A -32767 reading is stored as 0, so it draws at zero and counts as 0 in the min and
            // max.
            if (currentAvg == -32767) {
                currentAvg = 0;
            }
            samples.set(dstPos, currentAvg);
        }
    }

    @Override
    protected void fillTimes(MutableTimeline timeline, int c, final int i) {
        final int size = timeline.size();
        final TShortArrayList samples = this.samples;
        samples.clear();
        samples.ensureCapacity(size);
        // Reads timeline.size() snapshots starting at position c and replaces the whole list.
        for (int k = 0, idx = c; k < size; ++k, ++idx) {
            short currentAvg = ((BatterySnapshot)timeline.getEntryAt(idx)).getCurrentAvg();
            if (currentAvg == -32767) {
                currentAvg = 0;
            }
            samples.add(currentAvg);
        }
    }

    @Override
    public void onStatus(String title) {
        snapshotRange();
    }

    @Override
    public int getMinValue() {
        return dirtyMin;
    }

    @Override
    public int getCurrentValue() {
        return toValue(0);
    }

    @Override
    protected void fillSeries(MutableTimeline timeline, int start,
                              int end) {
        // start and end do not narrow the scan; the whole timeline sets the range. Samples from
        // -800 to -200 give dirtyMin -850 and dirtyMax -150.
        dirtyMin = getMinValue(0, timeline.size());
        dirtyMax = getMaxValue(0, timeline.size());
        snapshotRange();
    }

    @Override
    protected int computeIndex(int i) {
        return samples.get(i);
    }

    /**
     * An empty span returns Short.MIN_VALUE, so getMaxValue gives -32718; minIn likewise yields
     * Short.MAX_VALUE and getMinValue 32717.
     */
    private int maxIn(int idx, final int end) {
        final TShortArrayList values = this.samples;
        short ret = Short.MIN_VALUE;
        for (; idx < end; ++idx) {
            final short element = values.get(idx);
            if (element > ret) {
                ret = element;
            }
        }
        return ret;
    }

    @Override
    protected int getMaxValue(int idx, int end) {
        return maxIn(idx, end) + 50;
    }

    private int minIn(int idx, final int end) {
        final TShortArrayList values = this.samples;
        short ret = Short.MAX_VALUE;
        for (; idx < end; ++idx) {
            final short element = values.get(idx);
            if (element < ret) {
                ret = element;
            }
        }
        return ret;
    }

    @Override
    protected int getMinValue(int idx, int end) {
        return minIn(idx, end) - 50;
    }

    @Override
    ChartRange createBounds() {
        return new ChartRange(cachedMin, cachedMax);
    }

    @Override
    protected int toValue(int rawValue) {
        // With min -850 and max -150, a raw -500 maps to 350*200/700 = 100, while 0 lies above max
        // and gives 200.
        if (rawValue <= getMinValue()) return 0;
        if (rawValue >= getMaxLimit()) return getMaxValue();
        return adjustIndex(rawValue, true);
    }

    @Override
    protected int adjustIndex(int rawValue, boolean isCompatAdjust) {
        // With at least one sample, max exceeds min by at least 100 because of the ±50 padding, so
        // length is non-zero then.
        final int displayScaleLength = getMaxValue() - getMinLimit();
        final int length = getMaxLimit() - getMinValue();
        return (rawValue - getMinValue())*displayScaleLength/(length);
    }

    @Override
    public BatteryMetric getType() {
        return BatteryMetric.CURRENT_AVG;
    }

    @Override
    public int getMaxValue() {
        return 200;
    }

    @Override
    public String formatValue(int rawValue) {
        // The cast to short wraps any value outside -32768..32767.
        return Formatter.formatMilliamps((short)rawValue);
    }

    @Override
    public int getMinLimit() {
        return 0;
    }

    @Override
    public int getMaxLimit() {
        return dirtyMax;
    }

    @Override
    public int getLength() {
        return (getMaxValue() - getMinLimit()) + 1;
    }

    @Override
    public String[] getLabels() {
        String[] array;
        if ((array = this.labels) == null) {
            this.labels = new String[getBounds().getCount()];
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = Formatter.formatMilliamps((short)this.getBounds().getValue(i));
            }
            array = this.labels;
        }
        return array;
    }
}
