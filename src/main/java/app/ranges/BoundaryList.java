/*
 * Turns an IntervalSet into a step function held as a sorted list of (position, value) points: 1
 * on covered positions, 0 elsewhere. addFunction merges two such lists into their pointwise sum.
 * IntervalSet's BoundaryList constructor then reads positions back out by threshold, which is how
 * union is built.
 */
package app.ranges;

import java.util.Iterator;
import java.util.LinkedList;

// Step function: each point sets the function's value from its position on.
public class BoundaryList implements Iterable {
	public BoundaryList(IntervalSet rangeset) {
		super();
		this.points = new LinkedList();
		// The leading 0 point makes the function 0 before the first range. A set covering
		// MIN_VALUE gets its first point from its first range instead. Either way at least one
		// point exists, so getInitialValue never sees an empty list.
		if(!rangeset.contains(Integer.MIN_VALUE)) {
			this.points.add(new BoundaryPoint(Integer.MIN_VALUE, 0));
		}

		Iterator rangeIterator = rangeset.iterator();

		while(rangeIterator.hasNext()) {
			Interval range = (Interval)rangeIterator.next();
			this.points.add(new BoundaryPoint(range.getLow(), 1));
			// high + 1 would overflow at MAX_VALUE, and a range reaching MAX_VALUE never drops
			// back to 0.
			if(range.getHigh() != Integer.MAX_VALUE) {
				this.points.add(new BoundaryPoint(range.getHigh() + 1, 0));
			}
		}

	}
	/**
	 * Merges both sorted point lists. A point taken from one list gets its own value plus the
	 * other function's current value. Example: [3,5] gives (MIN,0)(3,1)(6,0) and [5,8] gives
	 * (MIN,0)(5,1)(9,0); the sum is (MIN,0)(3,1)(5,2)(6,1)(9,0).
	 */
	public void addFunction(BoundaryList y) {
		LinkedList result = new LinkedList();
		int ip = 0;
		int jp = 0;
		int currentX = this.getInitialValue();
		int currentY = y.getInitialValue();

		while(ip != this.points.size() && jp != y.points.size()) {
			BoundaryPoint ipoint = (BoundaryPoint)this.points.get(ip);
			BoundaryPoint jpoint = (BoundaryPoint)y.points.get(jp);
			int ipos = ipoint.position;
			int jpos = jpoint.position;

			if(ipos < jpos) {
				result.add(new BoundaryPoint(ipos, ipoint.value + currentY));
				++ip;
				currentX = ipoint.value;
			} else if(ipos > jpos) {
				result.add(new BoundaryPoint(jpos, jpoint.value + currentX));
				++jp;
				currentY = jpoint.value;
			} else {
				result.add(new BoundaryPoint(ipos, ipoint.value + jpoint.value));
				++ip;
				++jp;
				currentX = ipoint.value;
				currentY = jpoint.value;
			}
		}

		// Once one list is used up, its last value stays in currentX or currentY and is added to
		// each remaining point of the other list.
		while(ip != this.points.size()) {
			BoundaryPoint ipoint = (BoundaryPoint)this.points.get(ip);
			result.add(new BoundaryPoint(ipoint.position, ipoint.value + currentY));
			++ip;
		}

		while(jp != y.points.size()) {
			BoundaryPoint jpoint = (BoundaryPoint)y.points.get(jp);
			result.add(new BoundaryPoint(jpoint.position, jpoint.value + currentX));
			++jp;
		}

		this.points = result;
	}

	public int getInitialValue() {
		return ((BoundaryPoint)this.points.getFirst()).value;
	}

	/**
	 * Returns the value of the last point at or before x; if every point lies after x, it returns
	 * the initial value.
	 */
	public int valueAt(int x) {
		Iterator it = this.points.iterator();
		int currentX = this.getInitialValue();

		while(it.hasNext()) {
			BoundaryPoint p = (BoundaryPoint)it.next();
			if(p.position > x) {
				break;
			}
			currentX = p.value;
		}

		return currentX;
	}

	@Override
	public Iterator iterator() {
		return this.points.iterator();
	}

	@Override
	public String toString() {
		Iterator i = this.points.iterator();
		String s = "[";

		while(i.hasNext()) {
			s = s + ((BoundaryPoint)i.next()).toString();
		}

		s = s + "]";
		return s;
	}

	private LinkedList points;
}
