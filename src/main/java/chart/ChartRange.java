/*
 * Works out evenly spaced round tick values for an axis between two int bounds. The constructor
 * does all the work once and stores the first tick, the step and the count. The getters only read
 * these back, and getValue derives any tick as start plus index times step.
 */
package chart;

/**
 * Axis ticks of a chart: round values (1, 2 or 5 times a power of ten), about five of them, inside
 * the given bounds, in the chart's raw units.
 */
public class ChartRange {
    private final int start;
    private final int step;
    private final int count;

    public ChartRange(int min, int max) {
        // The span is taken in long so that max minus min cannot overflow int when the bounds have
        // opposite signs.
        final long span = (long) max - min;
        if (span <= 0) {
            // no range yet: a single tick at the lower bound
            start = min;
            step = 1;
            count = span == 0 ? 1 : 0;
            return;
        }
        // magnitude grows to the largest power of ten not above a fifth of the span; for min 3 and
        // max 97 (span 94) it stops at 10.
        long magnitude = 1;
        while (magnitude * 10 <= span / 5) {
            magnitude *= 10;
        }
        long s = magnitude;
        // the smallest round step that gives at most 5 intervals
        while (span / s > 5) {
            if (s == magnitude) {
                s = 2 * magnitude;
            } else if (s == 2 * magnitude) {
                s = 5 * magnitude;
            } else {
                magnitude *= 10;
                s = magnitude;
            }
        }
        // min is rounded up to a multiple of the step, and floorDiv makes negative bounds round up
        // too. For min 3 and max 97, step 10 gives 94 / 10 = 9 intervals, too many, so step 20 (94
        // / 20 = 4) is kept. first is then 20 and count is (97 - 20) / 20 + 1 = 4, giving 20, 40,
        // 60, 80.
        long first = Math.floorDiv((long) min + s - 1, s) * s;
        step = (int) s;
        start = (int) first;
        count = (int) ((max - first) / s) + 1;
    }

    /** First tick value. */
    public int getStart() {
        return start;
    }

    /** Distance between two ticks. */
    public int getStep() {
        return step;
    }

    /** Number of ticks. */
    public int getCount() {
        return count;
    }

    /** Value of the tick at index. */
    public int getValue(int index) {
        // There is no range check: an index at or past getCount gives a value beyond the last
        // tick.
        return start + index * step;
    }
}
