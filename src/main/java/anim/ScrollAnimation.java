/*
 * Eases a long value from a start to a target over a duration fixed at construction, timed on the
 * uptime clock from creation. Callers poll currentValue; isFinished turns true only after a poll
 * at or past the end has returned the exact target.
 */
package anim;

import android.os.SystemClock;

/**
 * Timed move of the graph centre from one time to another, decelerating towards the end. The
 * duration grows with the distance counted in visible spans; the last value is exactly the target.
 */
public class ScrollAnimation {
    private static final long MIN_DURATION = 250;
    private static final long MAX_DURATION = 750;

    private final long from;
    private final long to;
    private final long startTime;
    private final long duration;
    /** Set once currentValue has handed out the target. */
    private boolean finished;

    public ScrollAnimation(long from, long to, long span) {
        this.from = from;
        this.to = to;
        this.startTime = SystemClock.uptimeMillis();
        final double spans = span > 0 ? Math.abs((double) to - from) / span : 0;
        // Example: a move of 3000 with span 1000 is 3 spans, so min(750, 250 + 750) = 750 ms; half
        // a span gives 375 ms; a span of zero or less gives 250 ms.
        this.duration = Math.min(MAX_DURATION, MIN_DURATION + (long) (spans * MIN_DURATION));
    }

    /** Centre time for now. */
    public long currentValue() {
        final long elapsed = SystemClock.uptimeMillis() - startTime;
        if (elapsed >= duration) {
            finished = true;
            return to;
        }
        final double t = elapsed / (double) duration;
        // ease out: fast start, slow end
        final double eased = 1 - (1 - t) * (1 - t);
        // At t = 0.5 the value is already three quarters of the way to the target.
        return from + (long) ((to - from) * eased);
    }

    /** True once the target has been reached through currentValue. */
    public boolean isFinished() {
        return finished;
    }
}
