package app.snapshot;

/**
 * Holds the label for a range, along with the two bounds of the range.
 */
public class LabeledRange {

    /**
     * Creates a new range.
     *
     * @param start
     *            start of the range
     * @param end
     *            end of the range
     * @param name
     *            name of the range.
     */
    public LabeledRange(int start, int end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    public final int start;

    public final int end;

    public final String name;
}
