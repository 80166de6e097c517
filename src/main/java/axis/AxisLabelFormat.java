/*
 * Turns a millisecond time into the text of one label.
 */
package axis;

/**
 * Text of a time axis label. TimeAxis hands out one shared instance per format, so callers may
 * compare formats by identity.
 */
public interface AxisLabelFormat {
    String format(long time);
}
