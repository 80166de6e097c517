package series;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

/**
 * Growable int list of the chart series (Trove's list under the names the series code calls).
 */
public class IntSeries extends TIntArrayList {
	public IntSeries() {
	}

	public IntSeries(int capacity, int noEntryValue) {
		super(capacity, noEntryValue);
	}

	public void append(int value) {
		add(value);
	}

	public void appendFrom(int[] values, int offset, int length) {
		add(values, offset, length);
	}

	public void removeRange(int start, int length) {
		remove(start, length);
	}

	public int map(int index) {
		return get(index);
	}

	public int mapIndex(int index) {
		return get(index);
	}

	/** Opens a gap of length zeroes at start. */
	public void prepare(int start, int length) {
		insert(start, new int[length]);
	}

	public void prepareRange(int start, int length) {
		prepare(start, length);
	}

	public void makeRoom(int start, int length) {
		prepare(start, length);
	}

	/** Empties the list, ready for count values. */
	public void prepare(int count) {
		clear();
		ensureCapacity(count);
	}

	public void resize(int count) {
		ensureCapacity(count);
	}

	public void visit(TIntProcedure visitor) {
		forEach(visitor);
	}

	public gnu.trove.list.TIntList window(int begin, int end) {
		return subList(begin, end);
	}
}
