/*
 * One step of a BoundaryList: from position onward the function takes value, until the next point.
 * Both fields are package-visible and mutable.
 */
package app.ranges;

public class BoundaryPoint implements Cloneable {

    BoundaryPoint(int point, int interval) {
        super();
        this.position = point;
        this.value = interval;
    }

    @Override
    public Object clone() {
        return new BoundaryPoint(this.position, this.value);
    }

    @Override
    public String toString() {
        return "(" + this.position + "," + this.value + ")";
    }
    int position;
    int value;
}
