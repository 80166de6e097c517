/*
 * Charts, for each battery snapshot, the share of wall-clock time up to the next snapshot (or up
 * to now, for the last one) during which uptime also advanced, as a 0–100 percentage. fillTimes
 * and fillExtraData keep timestamps, the per-snapshot elapsed-time readings, index-aligned with
 * the inherited timeSeries. computeIndex compares the gaps in both lists, and toValue places the
 * result on a fixed 0–110 scale with labels every 25%.
 */
package app.charts;

import android.os.SystemClock;

import battery.BatteryMetric;
import app.battery.history.BatterySnapshot;
import gnu.trove.list.array.TLongArrayList;
import timeline.MutableTimeline;

public final class AwakeRatioChart extends AbstractSeries {

    /**
     * Elapsed-time reading of each snapshot, index-aligned with timeSeries; for the last sample it
     * is compared against SystemClock.uptimeMillis.
     */
    private final TLongArrayList timestamps = new TLongArrayList();
    @Override
    public boolean usesRunLengths() {
        return false;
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
        final TLongArrayList timestamps = this.timestamps;
        // Opens count zeroed slots at dstPos so later entries shift right and stay aligned with
        // their times, then overwrites the slots.
        timestamps.insert(dstPos, new long[count]);
        for (int pos = 0; pos < count; dstPos++, pos++) {
            timestamps.set(dstPos, ((BatterySnapshot)timeline.getEntryAt(pos + srcPos)).getElapsedTime());
        }
    }

    @Override
    public void fillTimes(MutableTimeline timeline, int srcPos, final int count) {
        final TLongArrayList newTimestamps = this.timestamps;
        // Replaces the whole list, reading count snapshots from srcPos onward.
        newTimestamps.clear();
        newTimestamps.ensureCapacity(count);
        for (int i = 0; i < count; ++i) {
            newTimestamps.add(((BatterySnapshot)timeline.getEntryAt(srcPos)).getElapsedTime());
            srcPos++;
        }
    }

    @Override
    public int getSampleCapacity() {
        // Callers must not use this on this chart; it throws unconditionally.
        throw new UnsupportedOperationException();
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

    /**
     * Percentage of wall-clock time during which uptime advanced
     * between this sample and the next one (or now, for the last sample).
     */
    @Override
    protected int computeIndex(int i) {
        int res = 100;

        // Wall-clock time and uptime advance together except while the device sleeps
        final int j = i + 1;

        long dt;
        long dx;

        // Each sample except the last is measured against its successor; the last is measured
        // against the current clocks, so its value changes as time passes.
        if (j != timestamps.size()) {
            dt = timeSeries.get(j) - timeSeries.get(i);
            dx = timestamps.get(j) - timestamps.get(i);
        }
        else {  // Last index
            dt = System.currentTimeMillis() - timeSeries.get(i);
            dx = SystemClock.uptimeMillis() - timestamps.get(i);
        }

        if (dt <= 0) return res; // Sanity

        // Never report more than 100%
        if (dt >= dx) {
            res = (int)(100*dx/dt);
        }

        return res;
    }

    @Override
    protected int getMaxValue(int i, int j) {
        return 100;
    }

    @Override
    protected int getMinValue(int i, int j) {
        return 0;
    }

    @Override
    protected int toValue(int rawValue) {
        // With getMinValue 0 and getMaxLimit and getMaxValue both 110, adjustIndex returns its
        // input unchanged, so 25 maps to 25; 110 and above clamp to 110.
        if (rawValue <= 0) {
            return 0;
        }
        if (rawValue >= 110) {
            return getMaxValue();
        }
        return adjustIndex(rawValue, true);
    }

    @Override
    public int getStep() {
        return 25;
    }

    @Override
    protected int adjustIndex(int rawValue, boolean isCompatAdjust) {
        return (rawValue - getMinValue()) * (getMaxValue() - getMinLimit()) / (getMaxLimit() - getMinValue());
    }

    @Override
    public BatteryMetric getType() {
        return BatteryMetric.AWAKE_RATIO;
    }

    @Override
    public int getMaxValue() {
        return 110;
    }

    @Override
    public String formatValue(int rawValue) {
        return String.valueOf(rawValue) + "%";
    }

    @Override
    public int getMaxLimit() {
        return 110;
    }

    @Override
    public int getLength() {
        return 111;
    }

    @Override
    public String[] getLabels() {
        return percentLabels;
    }
    private final String[] percentLabels = new String[6];
    {
        // Builds six labels, 0% to 125% in steps of 25, matching getStep.
        for (int i = 0, a = 0; i <= 5; ++i, a+=25) {
            percentLabels[i] = String.valueOf(a) + "%";
        }
    }

}
