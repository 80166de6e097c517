/*
 * Checks the inclusive intervals of IntervalSet, which snapshot loading merges, splits and
 * searches by id.
 */
package app.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loaded-range bookkeeping that snapshot loading rests on. */
public class IntervalSetTest {
	@Test
	public void unionMergesOverlapsAndSubtractSplits() {
		IntervalSet set = new IntervalSet(new Interval(0, 9));
		set.unionWith(new IntervalSet(new Interval(5, 19), new Interval(30, 39)));
		// [0,9] and [5,19] overlap and merge into [0,19]; [30,39] stays separate.
		assertEquals(new IntervalSet(new Interval(0, 19), new Interval(30, 39)), set);

		set.subtract(new IntervalSet(new Interval(10, 14)));
		// Removing [10,14] from [0,19] leaves [0,9] and [15,19].
		assertEquals(new IntervalSet(new Interval(0, 9), new Interval(15, 19), new Interval(30, 39)), set);
		assertFalse(set.contains(12));
		assertTrue(set.contains(15));
		// The last interval ending before 30 is [15,19].
		assertEquals(15, set.findRangeEndingBefore(30).getLow());
		assertNull(set.findRange(25));
	}

	@Test(expected = IllegalArgumentException.class)
	public void appendRangeRefusesOverlap() {
		IntervalSet set = new IntervalSet();
		set.appendRange(0, 10);
		// [5,20] overlaps [0,10], so this append throws.
		set.appendRange(5, 20);
	}
}
