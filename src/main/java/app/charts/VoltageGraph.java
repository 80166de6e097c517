/*
 * Charts battery voltage from one short per timeline entry, read from each BatterySnapshot.
 * fillTimes rebuilds the list, and fillExtraData splices in a block of new entries. fillSeries
 * pads the sample range by 250 on each side into dirtyMin and dirtyMax, then discards the cached
 * labels, value table and positions. No display conversion takes place: the ChartRange uses the
 * raw bounds, toValue maps samples onto a 0..127 scale, and labels are formatted as voltages.
 */
package app.charts;

import app.battery.history.BatterySnapshot;
import battery.BatteryMetric;
import chart.ChartRange;
import com.cyveza.android.vellavia.Formatter;
import gnu.trove.list.array.TShortArrayList;
import timeline.MutableTimeline;

public final class VoltageGraph extends RangeChart {
	private final TShortArrayList samples = new TShortArrayList();

	VoltageGraph() {
		// Nothing to do
	}

	private int maxOfRange(final int min, final int max) {
		final TShortArrayList samples = this.samples;

		short result = Short.MIN_VALUE;
		for (int offset = min; offset < max; offset++) {
			final short value = samples.get(offset);
			if (value > result) result = value;
		}

		return result;
	}

	/**
	 * Reads samples through computeIndex rather than from the list directly. An empty range
	 * returns Short.MAX_VALUE, 32767, before the padding is subtracted.
	 */
	private int minOfRange(final int min, final int max) {
		int result = Short.MAX_VALUE;
		for (int offset = min; offset < max; offset++) {
			final int value = computeIndex(offset);
			if (value < result) result = value;
		}

		return result;
	}

	@Override protected void fillExtraData(final MutableTimeline battery, final int destMin, final int srcMin, final int length) {
		final TShortArrayList samples = this.samples;
		final int srcMax = srcMin + length;

		// Inserts length zeros at destMin, pushing later samples right, so each new entry lands at
		// its destination index.
		samples.insert(destMin, new short[length]);

		for (int src = srcMin, dest = destMin; src < srcMax; src++, dest++) {
			samples.set(dest, ((BatterySnapshot)battery.getEntryAt(src)).getVoltage());
		}
	}

	@Override public int getMinValue() {
		return dirtyMin;
	}

	@Override public int getCurrentValue() {
		return 0;
	}

	@Override protected void fillSeries(final MutableTimeline battery, final int firstIndex, final int lastIndex) {
		// The upper index is exclusive, so the bounds cover every sample.
		dirtyMin = getMinValue(0, battery.size());
		dirtyMax = getMaxValue(0, battery.size());

		labels = null;
		valueTable = null;
		positionCache = null;
	}

	@Override protected int computeIndex(int index) {
		return samples.get(index);
	}

	@Override protected int getMaxValue(final int firstIndex, final int lastIndex) {
		return maxOfRange(firstIndex, lastIndex) + 250;
	}

	@Override protected int getMinValue(final int firstIndex, final int lastIndex) {
		return minOfRange(firstIndex, lastIndex) - 250;
	}

	/**
	 * Built from the raw padded bounds on every call; no copy is kept in fields.
	 */
	@Override ChartRange createBounds() {
		return new ChartRange(getMinValue(), getMaxLimit());
	}

	@Override protected int toValue(final int index) {
		// Below the range the result is getMinLimit, which is 0.
		if (index <= getMinValue()) return getMinLimit();
		if (index >= getMaxLimit()) return getMaxValue();
		return adjustIndex(index, true);
	}

	@Override protected int adjustIndex(final int index, final boolean dummy) {
		// For example, with bounds 3500 and 4500, a sample of 4000 gives (500 * 127) / 1000 = 63.
		return ((index - getMinValue()) * (getMaxValue() - getMinLimit())) / (getMaxLimit() - getMinValue());
	}

	@Override public BatteryMetric getType() {
		return BatteryMetric.VOLTAGE;
	}

	@Override public int getMaxValue() {
		return 127;
	}

	@Override public String formatValue(final int value) {
		return Formatter.formatVoltage(value);
	}

	@Override public int getMinLimit() {
		return 0;
	}

	@Override public int getMaxLimit() {
		return dirtyMax;
	}

	@Override public boolean usesRunLengths() {
		return true;
	}

	/**
	 * 127 + 1 - 0 gives 128 steps.
	 */
	@Override public int getLength() {
		return getMaxValue() + 1 - getMinLimit();
	}

	@Override public String[] getLabels() {
		if (labels == null) {
			final int length = getBounds().getCount();

			labels = new String[length];

			for (int counter = 0; counter < length; counter++) {
				labels[counter] = Formatter.formatVoltage(getBounds().getValue(counter));
			}
		}

		return labels;
	}

	@Override protected void fillTimes(final MutableTimeline battery,
	                         final int firstIndex,
	                         final int lastIndex) {
		final int size = battery.size();

		// Declared through the TShortArrayList type so the clear, ensureCapacity and add calls go
		// through that interface.
		final TShortArrayList samples = this.samples;

		samples.clear();
		samples.ensureCapacity(size);

		for (int counter = 0, index = firstIndex; counter < size; counter++) {
			samples.add(((BatterySnapshot)battery.getEntryAt(index)).getVoltage());
			index++;
		}
	}
}
