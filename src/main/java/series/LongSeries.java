package series;

import gnu.trove.list.array.TLongArrayList;

/**
 * Growable long list of the chart series and session times (Trove's list under the names the
 * series code calls).
 */
public class LongSeries extends TLongArrayList {
	public long getTime(int index) {
		return get(index);
	}

	public long getTimeAt(int index) {
		return get(index);
	}

	public void appendFrom(long[] values, int offset, int length) {
		add(values, offset, length);
	}

	public void removeRange(int start, int length) {
		remove(start, length);
	}

	/** Opens a gap of length zeroes at start. */
	public void prepare(int start, int length) {
		insert(start, new long[length]);
	}

	public void prepareRange(int start, int length) {
		prepare(start, length);
	}

	public void reserve(int count) {
		ensureCapacity(count);
	}
}
