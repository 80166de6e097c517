/*
 * Base of pixel-to-time mappings such as TimeAxis, which also produce pixel-sampled tick sets.
 */
package mapping;

/**
 * Mapping of pixels to times.
 */
public abstract class TimeMapping {
    public abstract long map(int pixel);

    /** Samples the mapping every pixelStep pixels over its range. */
    public abstract TickSet createTicks(int pixelStep);
}
