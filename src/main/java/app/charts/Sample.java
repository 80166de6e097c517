/*
 * Mutable holder for one selected chart point: package code fills all three ints through set, and
 * callers read two back.
 */
package app.charts;

public final class Sample {

    private int position;
    private int value;
    private int time;

    public int getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Arguments come in the order time, value, position, unlike the field order.
     */
    void set(int time, int value, int position) {
        this.position = position;
        this.value = value;
        this.time = time;
    }
}
