/*
 * Keeps a list of battery levels parallel to the snapshots in a timeline and charts them
 * unchanged. fillExtraData splices a block of levels in at a position, while fillTimes discards
 * the list and copies a run afresh, so the list reflects whichever of the two ran last.
 * computeIndex reads the stored level, and toValue only clamps it to the 0..110 scale, so the
 * range and labels stay fixed whatever the data holds.
 */
package app.charts;

import battery.BatteryMetric;
import app.battery.history.BatterySnapshot;
import gnu.trove.list.array.TShortArrayList;
import timeline.MutableTimeline;

/**
 * Charts the battery level directly on a fixed 0..110 scale.
 */
public final class LevelChart extends AbstractSeries {

    private final TShortArrayList samples = new TShortArrayList();
    @Override
    public boolean usesRunLengths() {
        return true;
    }

    @Override
    public int getStartIndex() {
        return 0;
    }

    @Override
    public int getMinLimit() {
        return 0;
    }

    @Override
    protected void fillExtraData(MutableTimeline timeline, int dstPos,
                                 final int srcPos, final int count) {
        final TShortArrayList samples = this.samples;
        // Inserting count zeros first shifts the entries at dstPos and after to the right by
        // count, and then the loop overwrites the gap; for example, count 3 at dstPos 2 moves the
        // old entry 2 to index 5.
        samples.insert(dstPos, new short[count]);
        for (int x = srcPos, remaining = count; remaining > 0; ++x, ++dstPos, --remaining) {
            samples.set(dstPos, ((BatterySnapshot)timeline.getEntryAt(x)).getLevel());
        }
    }

    @Override
    protected void fillTimes(MutableTimeline timeline, int c, final int i) {
        final TShortArrayList levels = this.samples;
        levels.clear();
        levels.ensureCapacity(i);
        // Copies i levels starting at position c, replacing the earlier contents.
        for (int x = c, remaining = i; remaining > 0; ++x, --remaining) {
            levels.add(((BatterySnapshot)timeline.getEntryAt(x)).getLevel());
        }
    }

    @Override
    public int getSampleCapacity() {
        return 100;
    }

    @Override
    public int getMinValue() {
        return 0;
    }

    @Override
    public int getCurrentValue() {
        return 0;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    protected void fillSeries(MutableTimeline timeline, int count, int i) {

    }

    protected int computeIndex(int i) {
        return samples.get(i);
    }

    /**
     * The range is fixed, so the window bounds are ignored.
     */
    protected int getMaxValue(int c, int count) {
        return 110;
    }

    protected int getMinValue(int c, int count) {
        return 0;
    }

    /**
     * The level is already on the display scale, so only out-of-range values are changed.
     */
    protected int toValue(int rawValue) {
        if (rawValue <= 0) return 0;
        // A level of 110 or more maps to getMaxValue, which is also 110.
        if (rawValue >= 110) return getMaxValue();
        return rawValue;
    }

    public int getStep() {
        return 25;
    }

    public BatteryMetric getType() {
        return BatteryMetric.LEVEL;
    }

    public int getMaxValue() {
        return 110;
    }

    public String formatValue(int rawValue) {
        return String.valueOf(rawValue) + "%";
    }

    public int getMaxLimit() {
        return 110;
    }

    @Override
    public int getLength() {
        return 111;
    }

    public String[] getLabels() {
        return percentLabels;
    }
    /**
     * The field initializer runs before the constructor body, so the array already exists when the
     * loop fills it.
     */
    private final String[] percentLabels = new String[6];

    LevelChart() {
        // Builds the labels 0% to 125% in steps of 25, matching getStep.
        for (int i = 0, a = 0; i <= 5; ++i, a+=25) {
            percentLabels[i] = String.valueOf(a) + "%";
        }
    }
}
