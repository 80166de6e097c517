package series;

import gnu.trove.list.array.TShortArrayList;

/**
 * Growable short list of the chart series (Trove's list under the names the series code calls).
 */
public class ShortSeries extends TShortArrayList {
	public void appendFrom(short[] values, int offset, int length) {
		add(values, offset, length);
	}

	public void removeRange(int start, int length) {
		remove(start, length);
	}

	/** Opens a gap of length zeroes at start. */
	public void prepare(int start, int length) {
		insert(start, new short[length]);
	}

	public void prepareRange(int start, int length) {
		prepare(start, length);
	}

	public void makeRoom(int start, int length) {
		prepare(start, length);
	}

	public void reserve(int count) {
		ensureCapacity(count);
	}
}
