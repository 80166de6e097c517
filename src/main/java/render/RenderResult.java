/*
 * Holds the output of drawing one graph window as parallel arrays indexed by segment, so segment i
 * is described by layers[i], colors[i], eventRuns[i] and slotCounts[i], with the mark columns kept
 * alongside. A caller sizes one instance for a width and calls reset() before each fill. reset
 * only zeroes the counts and flags, so array contents remain and are overwritten in place.
 */
package render;

/**
 * Segments of one rendered graph window: one segment per run of equal values, with its colour row,
 * value division, first column and column count, plus the columns of the statistics marks.
 * Reused between frames of the same width through reset().
 */
public final class RenderResult {
    /** Number of columns the arrays can hold (width + 2). */
    public final int capacity;
    /** Colour row of each segment. */
    public final int[][] layers;
    /** Value division of each segment. */
    public final int[] colors;
    /** First column of each segment. */
    public final int[] eventRuns;
    /** Columns covered by each segment. */
    public final int[] slotCounts;
    /** Number of segments filled. */
    public int segmentCount;
    /** Columns of the statistics marks. */
    public final int[] marks;
    /**
     * Number of entries of marks in use; entries at or past this index are left over from an
     * earlier frame.
     */
    public int markCount;
    /** True when the window reaches the current time. */
    public boolean reachesNow;
    /** Index of the first event drawn. */
    public int firstIndex;

    public RenderResult(int capacity) {
        this.capacity = capacity;
        // Only the outer array is allocated here, so each row stays null until the filler sets it.
        this.layers = new int[capacity][];
        this.colors = new int[capacity];
        this.eventRuns = new int[capacity];
        this.slotCounts = new int[capacity];
        this.marks = new int[capacity];
    }

    /** Clears the counts and flags so the arrays can be filled again. */
    public void reset() {
        segmentCount = 0;
        markCount = 0;
        reachesNow = false;
        firstIndex = 0;
    }
}
