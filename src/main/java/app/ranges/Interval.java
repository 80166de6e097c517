/*
 * Inclusive integer range [low, high], empty when low exceeds high. The bounds can be changed
 * through setters and package access, which IntervalSet uses to trim and shift ranges in place.
 */
package app.ranges;

public class Interval {
	public Interval(int begin, int end) {
		low = begin;
		high = end;
	}
	public boolean contains(int value) {
		return value <= high && value >= low;
	}
	public int getHigh() {
		return this.high;
	}
	public int getLow() {
		return this.low;
	}
	public boolean isEmpty() {
		return this.low > this.high;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof Interval) {
			Interval i = (Interval)o;
			result = false;
			if(i.high == this.high) {
				result = false;
				if(i.low == this.low) {
					result = true;
				}
			}
		}

		return result;
	}
	public void setHigh(int value) {
		this.high = value;
	}
	public void setLow(int value) {
		this.low = value;
	}
	/**
	 * Counts both ends, so [3,5] has length 3; an empty range gives zero or less.
	 */
	public int length() {
		return this.high - this.low + 1;
	}
	@Override
	public String toString() {
		String ret;
		if(!this.isEmpty()) {
			ret = "[" + this.low + "," + this.high + "]";
		} else {
			ret = "[]";
		}

		return ret;
	}
	int high;
	int low;
}
