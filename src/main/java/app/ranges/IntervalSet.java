/*
 * Set of integers stored as disjoint ranges in ascending order, scanned linearly. shift and
 * subtract edit Interval objects in place, so ranges handed out by getters change with the set.
 * Union goes through BoundaryList: each set becomes a 0/1 step function, the two are summed, and
 * positions where the sum is at least 1 become the result's ranges.
 */
package app.ranges;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class IntervalSet implements Iterable {
	private LinkedList ranges;

	// Index of the range holding position, or ~index of where it would be inserted.
	private int findIndex(int position) {
		// Example: with [1,3],[7,9], position 8 gives 1, position 5 gives ~1 (that is, -2), and
		// position 10 gives ~2.
		ListIterator si = this.ranges.listIterator();

		int current;
		Interval i;
		for(current = 0; si.hasNext(); ++current) {
			i = (Interval)si.next();
			if(position < i.low) {
				return ~current;
			}

			if(i.contains(position)) {
				return current;
			}
		}

		return ~current;
	}

	// Positions covered by at least one of the two sets.
	public static IntervalSet union(IntervalSet x, IntervalSet y) {
		// Touching inputs merge: [1,3] and [4,5] sum to 1 across 1..5, which gives [1,5].
		BoundaryList xf = new BoundaryList(x);
		BoundaryList yf = new BoundaryList(y);
		xf.addFunction(yf);
		return new IntervalSet(xf, 1);
	}

	public IntervalSet() {
		this.ranges = new LinkedList();
	}

	public void appendRange(int begin, int end) {
		// Only appends after the last range, so begin must exceed the last high: after [1,3],
		// begin 4 is accepted and begin 3 is rejected.
		if(!this.ranges.isEmpty() && begin <= ((Interval)this.ranges.getLast()).high) {
			throw new IllegalArgumentException("Range [" + begin + "," + end + "] cannot inserted trivially at the end.");
		}

		this.ranges.add(new Interval(begin, end));
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof IntervalSet) {
			IntervalSet other = (IntervalSet)o;
			if(this.ranges.size() == other.ranges.size()) {
				for(int i = 0; i < this.ranges.size(); ++i) {
					if(!((Interval)this.ranges.get(i)).equals(other.ranges.get(i))) {
						return false;
					}
				}

				return true;
			}
		}

		return result;
	}

	public boolean contains(int value) {
		boolean result = false;
		if(this.findRange(value) != null) {
			result = true;
		}

		return result;
	}

	/**
	 * Walks back from the last range and returns the first one whose high is below value, or null.
	 * Example: [1,3],[7,9] with 7 gives [1,3].
	 */
	public Interval findRangeEndingBefore(int value) {
		ListIterator pos = this.ranges.listIterator(this.ranges.size());

		Interval range;
		do {
			if(!pos.hasPrevious()) {
				return null;
			}

			range = (Interval)pos.previous();
		} while(range.getHigh() >= value);

		return range;
	}

	/**
	 * Same backward walk, comparing low: returns the last range that starts before value, or null.
	 */
	public Interval findRangeStartingBefore(int value) {
		ListIterator pos = this.ranges.listIterator(this.ranges.size());

		Interval range;
		do {
			if(!pos.hasPrevious()) {
				return null;
			}

			range = (Interval)pos.previous();
		} while(range.getLow() >= value);

		return range;
	}

	public boolean isEmpty() {
		return this.ranges.isEmpty();
	}

	@Override
	public Iterator iterator() {
		return this.ranges.iterator();
	}

	public Interval getFirstRange() {
		return this.ranges.isEmpty()?null:(Interval)this.ranges.getFirst();
	}

	public Interval getLastRange() {
		return this.ranges.isEmpty()?null:(Interval)this.ranges.getLast();
	}

	public Interval getRange(int index) {
		return (Interval)this.ranges.get(index);
	}

	public int getRangeCount() {
		return this.ranges.size();
	}

	/**
	 * The longest range, the first of equal ones; null when the set is empty.
	 */
	public Interval getLargest() {
		Interval largest = null;
		for(Iterator it = this.ranges.iterator(); it.hasNext(); ) {
			Interval range = (Interval)it.next();
			if(largest == null || range.length() > largest.length()) {
				largest = range;
			}
		}
		return largest;
	}

	/**
	 * Stops once value is not past a range's high without being inside it, since value then lies
	 * in the gap before that range. Example: [1,3],[7,9] with 5 returns null at [7,9].
	 */
	public Interval findRange(int value) {
		Iterator it = this.ranges.iterator();

		Interval range;
		do {
			if(!it.hasNext()) {
				return null;
			}

			range = (Interval)it.next();
			if(range.contains(value)) {
				return range;
			}
		} while(value > range.getHigh());

		return null;
	}

	/**
	 * Moves every position from index onward by offset. If index opens a range or lies in a gap,
	 * that range and all later ones move whole. If index falls inside a range, the range is split
	 * and only the upper piece moves. Example: [1,5],[8,9] shifted by 2 at 3 becomes
	 * [1,2],[5,7],[10,11].
	 */
	public void shift(int index, int offset) {
		int rangeIndex = this.findIndex(index);
		Interval range;
		if(rangeIndex >= 0) {
			range = (Interval)this.ranges.get(rangeIndex);
			if(range.low == index) {
				ListIterator newRange = this.ranges.listIterator(rangeIndex);

				while(newRange.hasNext()) {
					range = (Interval)newRange.next();
					range.low += offset;
					range.high += offset;
				}
			} else {
				int oldHigh = range.high;
				range.high = index - 1;
				// index + 1 + (offset - 1) equals index + offset, the new start of the upper
				// piece.
				Interval newRange1 = new Interval(index + 1 + (offset - 1), oldHigh + offset);
				this.ranges.add(rangeIndex + 1, newRange1);

				// The update step shifts high after the body shifts low, so each later range moves
				// whole.
				for(ListIterator si = this.ranges.listIterator(rangeIndex + 2); si.hasNext(); range.high += offset) {
					range = (Interval)si.next();
					range.low += offset;
				}
			}
		} else {
			ListIterator si1 = this.ranges.listIterator(~rangeIndex);

			while(si1.hasNext()) {
				range = (Interval)si1.next();
				range.low += offset;
				range.high += offset;
			}
		}

	}

	/**
	 * Removes every position of other from this set, using one cursor per sorted list and trimming
	 * ranges in place. Example: [1,10] minus [3,4],[8,12] leaves [1,2],[5,7].
	 */
	public void subtract(IntervalSet other) {
		ListIterator si = this.ranges.listIterator();
		ListIterator i = other.ranges.listIterator();
		boolean siDone = false;

		while(si.hasNext() && !siDone) {
			Interval r = (Interval)si.next();
			boolean iDone = false;

			while(!iDone) {
				if(!i.hasNext()) {
					siDone = true;
					break;
				}

				Interval s = (Interval)i.next();
				// Ranges of other that end before r are skipped; a range starting after r is put
				// back for the next r.
				if(s.getHigh() >= r.getLow()) {
					if(s.getLow() <= r.getHigh()) {
						// s cuts into r from inside, so r keeps its left part; sHigh saves r's old
						// end.
						if(r.getLow() < s.getLow()) {
							int sHigh = r.getHigh();
							r.setHigh(s.getLow() - 1);
							if(s.getHigh() >= sHigh) {
								// If s reaches past r's old end, it is put back so it can also cut
								// the next range.
								if(sHigh < s.getHigh()) {
									i.previous();
								}
								continue;
							} else {
								// s lies strictly inside r. The right part becomes a new range
								// after r, and stepping back twice makes the outer loop revisit r
								// and then that new range.
								si.add(new Interval(s.getHigh() + 1, sHigh));
								si.previous();
								si.previous();
							}
						} else if(s.getHigh() < r.getHigh()) {
							// s covers only r's start, so r now begins after s and is revisited
							// against the remaining ranges of other.
							r.setLow(s.getHigh() + 1);
							si.previous();
						} else {
							// s covers all of r, so r is dropped; s is put back if it extends into
							// later ranges.
							si.remove();
							if(s.getHigh() > r.getHigh()) {
								i.previous();
							}
						}
					} else {
						i.previous();
					}

					iDone = true;
				}
			}
		}

	}

	/**
	 * Replaces this set's list with the new list built by union; other is left unchanged.
	 */
	public void unionWith(IntervalSet other) {
		IntervalSet result = union(this, other);
		this.ranges = result.ranges;
	}

	public int size() {
		int size = 0;

		Interval s;
		for(Iterator i = this.ranges.iterator(); i.hasNext(); size += s.length()) {
			s = (Interval)i.next();
		}

		return size;
	}

	@Override
	public String toString() {
		if(this.isEmpty()) {
			return "[]";
		}

		if(this.getRangeCount() == 1) {
			return this.getFirstRange().toString();
		}

		String s = "";
		s = s + "(";

		for(int i = 0; i < this.getRangeCount(); ++i) {
			Interval range = this.getRange(i);
			s = s + range.toString();
		}

		s = s + ")";
		return s;
	}

	/**
	 * Each range must start at least two above the previous high, so [1,3] may be followed by
	 * [5,6] but not [4,6]. The given Interval objects are stored as they are.
	 */
	public IntervalSet(Interval ... r) {
		this.ranges = new LinkedList();
		int previous = Integer.MIN_VALUE;
		Interval[] all = r;
		int count = r.length;

		for(int index = 0; index < count; ++index) {
			Interval i = all[index];
			if(i.getLow() < previous) {
				throw new IllegalArgumentException("Low range bound not bigger than previous high bound");
			}

			previous = i.getHigh() + 2;
			this.ranges.add(i);
		}

	}

	// Collects the ranges where the step function is at least value.
	public IntervalSet(BoundaryList bl, int value) {
		this.ranges = new LinkedList();
		// valueAt(MIN_VALUE) tells whether the very first position is already included.
		boolean isIn = bl.valueAt(Integer.MIN_VALUE) >= value;
		int begin = Integer.MIN_VALUE;

		Iterator points = bl.iterator();
		while(points.hasNext()) {
			BoundaryPoint p = (BoundaryPoint)points.next();
			// A drop below value closes the open range one before the point; a rise to value or
			// above opens a range at the point. Example: (MIN,0)(3,1)(5,2)(6,1)(9,0) with value 1
			// yields [3,8].
			if(isIn && p.value < value) {
				this.ranges.add(new Interval(begin, p.position - 1));
				isIn = false;
			} else if(!isIn && p.value >= value) {
				begin = p.position;
				isIn = true;
			}
		}

		// A range still open after the last point runs to MAX_VALUE.
		if(isIn) {
			this.ranges.add(new Interval(begin, Integer.MAX_VALUE));
		}

	}
}
