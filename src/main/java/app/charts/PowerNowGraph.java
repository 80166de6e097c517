/*
 * Charts instantaneous power by keeping one int per timeline entry: the entry's current-now
 * reading multiplied by its voltage, with the missing-reading marker treated as zero. fillTimes
 * clears and refills the samples, while fillExtraData inserts a block at a given position.
 * fillSeries then derives dirtyMin and dirtyMax from all samples, padded by 100 each way, and
 * updateBounds refreshes the range fields and drops derived caches. onStatus repeats that refresh
 * on each status message, and toValue scales samples into 0..200 for drawing.
 */
package app.charts;

import app.battery.history.BatterySnapshot;
import app.core.StatusListener;
import battery.BatteryMetric;
import battery.BatteryReading;
import chart.ChartRange;
import com.cyveza.android.vellavia.Formatter;
import gnu.trove.list.array.TIntArrayList;
import timeline.MutableTimeline;

public final class PowerNowGraph extends RangeChart implements StatusListener {
	private final TIntArrayList samples = new TIntArrayList();

	private int rangeMin;
	private int rangeMax;

	PowerNowGraph() {
		// Nothing to do
	}

	/**
	 * Keeps rangeMin and rangeMax in step with dirtyMin and dirtyMax for createBounds. It also
	 * nulls the label, value and position caches so they are rebuilt against the new range.
	 */
	private void updateBounds() {
		rangeMin = getMinValue();
		rangeMax = getMaxLimit();

		valueTable = null;
		labels = null;
		positionCache = null;
	}

	private int maxInRange(final int min, final int max) {
		final TIntArrayList samples = this.samples;

		int result = Integer.MIN_VALUE;
		for (int offset = min; offset < max; offset++) {
			final int value = samples.get(offset);
			if (value > result) result = value;
		}

		return result;
	}

	private int minInRange(final int min, final int max) {
		final TIntArrayList samples = this.samples;

		int result = Integer.MAX_VALUE;
		for (int offset = min; offset < max; offset++) {
			final int value = samples.get(offset);
			if (value < result) result = value;
		}

		return result;
	}

	@Override protected void fillExtraData(final MutableTimeline battery, final int destMin, final int srcMin, final int length) {
		final TIntArrayList samples = this.samples;
		final int srcMax = srcMin + length;

		// Shifts existing samples from destMin onward right by length and fills the opened slots
		// with zeros, which the loop replaces.
		samples.insert(destMin, new int[length]);

		for (int src = srcMin, dest = destMin; src < srcMax; src++, dest++) {
			final BatteryReading item = battery.getEntryAt(src);

			short currentNow = item.getCurrentNow();
			// -32767 marks a missing reading
			if (currentNow == -32767) currentNow = 0;

			// The short current is promoted to int before the multiplication, so the stored
			// product is an int.
			samples.set(dest, currentNow * item.getVoltage());
		}
	}

	@Override public void onStatus(final String message) {
		updateBounds();
	}

	@Override public int getMinValue() {
		return dirtyMin;
	}

	@Override public int getCurrentValue() {
		return toValue(0);
	}

	@Override protected void fillSeries(final MutableTimeline battery, final int firstIndex, final int lastIndex) {
		dirtyMin = getMinValue(0, battery.size());
		dirtyMax = getMaxValue(0, battery.size());

		updateBounds();
	}

	@Override protected int computeIndex(final int position) {
		return samples.get(position);
	}

	@Override protected int getMaxValue(final int firstIndex, final int lastIndex) {
		return maxInRange(firstIndex, lastIndex) + 100;
	}

	@Override protected int getMinValue(final int firstIndex, final int lastIndex) {
		return minInRange(firstIndex, lastIndex) - 100;
	}

	@Override ChartRange createBounds() {
		return new ChartRange(rangeMin, rangeMax);
	}

	@Override protected int toValue(final int index) {
		if (index <= getMinValue()) return 0;
		if (index >= getMaxLimit()) return getMaxValue();
		return adjustIndex(index, true);
	}

	@Override protected int adjustIndex(final int index, final boolean dummy) {
		// Both the numerator and the divisor are widened to long before dividing, then narrowed
		// back. For example, with bounds -300 and 900, a sample of 300 gives (600 * 200) / 1200 =
		// 100.
		return (int)((((long)index - getMinValue()) * (getMaxValue() - getMinLimit())) / ((long)getMaxLimit() - getMinValue()));
	}

	@Override public BatteryMetric getType() {
		return BatteryMetric.POWER_NOW;
	}

	@Override public int getMaxValue() {
		return 200;
	}

	@Override public String formatValue(final int value) {
		return Formatter.formatMilliwatts(value);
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
	 * 200 + 1 - 0 gives 201 steps on the scale.
	 */
	@Override public int getLength() {
		return getMaxValue() + 1 - getMinLimit();
	}

	@Override public String[] getLabels() {
		if (labels == null) {
			final int length = getBounds().getCount();

			labels = new String[length];

			for (int counter = 0; counter < length; counter++) {
				labels[counter] = Formatter.formatMilliwatts(getBounds().getValue(counter));
			}
		}

		return labels;
	}

	@Override protected void fillTimes(final MutableTimeline battery,
	                         final int firstIndex,
	                         final int lastIndex) {
		final int size = battery.size();

		final TIntArrayList samples = this.samples;

		// Clearing first means a full reload keeps nothing from the previous timeline.
		samples.clear();
		samples.ensureCapacity(size);

		for (int counter = 0, index = firstIndex; counter < size; counter++) {
			final BatteryReading item = battery.getEntryAt(index);

			short currentNow = item.getCurrentNow();
			if (currentNow == -32767) currentNow = 0;

			samples.add(currentNow * item.getVoltage());

			index++;
		}
	}
}
