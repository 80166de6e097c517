/*
 * Contract of an invertible int mapping built point by point, as PiecewiseMapping does.
 */
package mapping;

/**
 * Mapping of int values (pixels, snapshot ids) through a set of points.
 */
public interface ValueMapping {
    void addPoint(int from, int to);

    int map(int value);

    /** The mapping in the other direction. */
    ValueMapping inverse();
}
