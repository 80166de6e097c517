/*
 * Charts battery temperature from one short per timeline entry, taken from each BatterySnapshot.
 * fillTimes rebuilds the list, and fillExtraData splices in new entries. fillSeries then sets
 * dirtyMin and dirtyMax to the sample range padded by 10 and refreshes the bounds. Two copies of
 * the bounds exist: rangeMin and rangeMax hold display-converted temperatures, while the
 * ChartRange given to the base class stays in raw units. toValue maps samples onto a 0..127 scale
 * between the raw bounds.
 */
package app.charts;

import app.battery.history.BatterySnapshot;
import app.core.StatusListener;
import battery.BatteryMetric;
import chart.ChartRange;
import com.cyveza.android.vellavia.Formatter;
import gnu.trove.list.array.TShortArrayList;
import timeline.MutableTimeline;

public final class TemperatureGraph extends RangeChart implements StatusListener {
	private final TShortArrayList samples = new TShortArrayList();

	private int rangeMin;
	private int rangeMax;

	TemperatureGraph() {
		// Nothing to do
	}

	/**
	 * Stores display-unit copies of the raw bounds and drops the caches built from the old bounds.
	 */
	private void updateBounds() {
		rangeMin = Formatter.toDisplayTemperature(getMinValue());
		rangeMax = Formatter.toDisplayTemperature(getMaxLimit());

		valueTable = null;
		labels = null;
		positionCache = null;
	}

	private int maxInRange(final int min, final int max) {
		final TShortArrayList samples = this.samples;

		// The running maximum is a short, so an empty range returns Short.MIN_VALUE widened to
		// -32768; getMaxValue then adds 10.
		short result = Short.MIN_VALUE;
		for (int offset = min; offset < max; offset++) {
			final short value = samples.get(offset);
			if (value > result) result = value;
		}

		return result;
	}

	private int minInRange(final int min, final int max) {
		final TShortArrayList samples = this.samples;

		short result = Short.MAX_VALUE;
		for (int offset = min; offset < max; offset++) {
			final short value = samples.get(offset);
			if (value < result) result = value;
		}

		return result;
	}

	@Override protected void fillExtraData(final MutableTimeline battery, final int destMin, final int srcMin, final int length) {
		final TShortArrayList samples = this.samples;
		final int srcMax = srcMin + length;

		samples.insert(destMin, new short[length]);

		for (int src = srcMin, dest = destMin; src < srcMax; src++, dest++) {
			// The cast requires every timeline entry to be a BatterySnapshot; any other entry type
			// throws ClassCastException.
			samples.set(dest, ((BatterySnapshot)battery.getEntryAt(src)).getTemperature());
		}
	}

	@Override public void onStatus(final String message) {
		updateBounds();
	}

	@Override public int getMinValue() {
		return dirtyMin;
	}

	@Override public int getCurrentValue() {
		return 0;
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
		return maxInRange(firstIndex, lastIndex) + 10;
	}

	@Override protected int getMinValue(final int firstIndex, final int lastIndex) {
		return minInRange(firstIndex, lastIndex) - 10;
	}

	@Override ChartRange createBounds() {
		// Refreshes the display-unit copies as a side effect each time the range is built.
		rangeMin = Formatter.toDisplayTemperature(getMinValue());
		rangeMax = Formatter.toDisplayTemperature(getMaxLimit());

		// The ticks stay in raw units: adjustIndex places them and formatTemperature converts them.
		return new ChartRange(getMinValue(), getMaxLimit());
	}

	@Override public int toValue(final int index) {
		if (index <= getMinValue()) return 0;
		if (index >= getMaxLimit()) return getMaxValue();
		return adjustIndex(index, true);
	}

	@Override protected int adjustIndex(final int index, final boolean dummy) {
		// For example, with bounds 240 and 360, a sample of 300 gives (60 * 127) / 120 = 63,
		// because integer division drops the fraction.
		return ((index - getMinValue()) * (getMaxValue() - getMinLimit())) / (getMaxLimit() - getMinValue());
	}

	@Override public BatteryMetric getType() {
		return BatteryMetric.TEMPERATURE;
	}

	@Override public int getMaxValue() {
		return 127;
	}

	@Override public String formatValue(final int value) {
		return Formatter.formatTemperature(value);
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

	@Override public int getLength() {
		return getMaxValue() + 1 - getMinLimit();
	}

	@Override public String[] getLabels() {
		if (labels == null) {
			final int length = getBounds().getCount();

			labels = new String[length];

			for (int counter = 0; counter < length; counter++) {
				labels[counter] = Formatter.formatTemperature(getBounds().getValue(counter));
			}
		}

		return labels;
	}

	@Override protected void fillTimes(final MutableTimeline battery,
	                         final int firstIndex,
	                         final int lastIndex) {
		final int size = battery.size();

		final TShortArrayList samples = this.samples;

		samples.clear();
		samples.ensureCapacity(size);

		// Reads size entries starting at firstIndex; lastIndex is not consulted.
		for (int counter = 0, index = firstIndex; counter < size; counter++) {
			samples.add(((BatterySnapshot)battery.getEntryAt(index)).getTemperature());
			index++;
		}
	}
}
