/*
 * setRange works out every value the getters return: the interval, the label format, the first
 * tick and the tick count. The getters therefore reflect the last range that was set. Before the
 * first call, the interval is an hour, labels use the minutes format and there are no ticks.
 */
package axis;

import com.cyveza.android.vellavia.Formatter;

import java.util.TimeZone;

/**
 * Ticks of the time axis of the history graph: a round interval (seconds to weeks) chosen so that
 * at most maxTicks ticks fall into the range, aligned on local time, and the label format that
 * fits the interval.
 */
public class TimeAxis {
    /**
     * All lengths are in milliseconds.
     */
    private static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * The order must stay ascending: setRange takes the first entry that fits, which is the
     * smallest one.
     */
    private static final long[] INTERVALS = {
            SECOND, 2 * SECOND, 5 * SECOND, 10 * SECOND, 15 * SECOND, 30 * SECOND,
            MINUTE, 2 * MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE,
            HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR,
            DAY, 2 * DAY, 7 * DAY, 14 * DAY, 28 * DAY, 56 * DAY, 112 * DAY, 364 * DAY
    };

    static final AxisLabelFormat SECONDS = new AxisLabelFormat() {
        @Override
        public String format(long time) {
            return Formatter.formatTimeWithSecondsCached(time);
        }
    };

    static final AxisLabelFormat MINUTES = new AxisLabelFormat() {
        @Override
        public String format(long time) {
            return Formatter.formatTimeCached(time);
        }
    };

    static final AxisLabelFormat DAYS = new AxisLabelFormat() {
        @Override
        public String format(long time) {
            return Formatter.formatDayMonth(time);
        }
    };

    private final int maxTicks;
    private long interval = HOUR;
    private long firstTick;
    private int tickCount;
    private AxisLabelFormat labelFormat = MINUTES;

    public TimeAxis(int maxTicks) {
        // Clamped to at least 1 so that the test length / candidate < maxTicks can hold.
        this.maxTicks = Math.max(1, maxTicks);
    }

    /** The labels of the given time in every format, to measure the widest one. */
    public static String[] labelsFor(long time) {
        return new String[] { SECONDS.format(time), MINUTES.format(time), DAYS.format(time) };
    }

    /** Sets the time range (both ends inclusive) and computes the ticks inside it. */
    public void setRange(long start, long end) {
        // An empty or reversed range becomes 1 ms, which picks SECOND.
        final long length = Math.max(1, end - start);
        // Used when even 364 days would give too many ticks.
        long chosen = INTERVALS[INTERVALS.length - 1];
        for (long candidate : INTERVALS) {
            // Example with length 3 hours and maxTicks 5: 15 minutes gives 12, 30 minutes gives 6,
            // and HOUR gives 3, so HOUR is chosen.
            if (length / candidate < maxTicks) {
                chosen = candidate;
                break;
            }
        }
        interval = chosen;
        // Intervals under a minute need seconds in the label, intervals up to 12 hours show the
        // time of day, and longer ones show day and month.
        if (interval < MINUTE) {
            labelFormat = SECONDS;
        } else if (interval < DAY) {
            labelFormat = MINUTES;
        } else {
            labelFormat = DAYS;
        }
        // align on local time, so hours and days fall on round local values
        final long offset = TimeZone.getDefault().getOffset(start);
        // Rounds start up to the next multiple of interval in local time, then shifts back.
        // Example with a one-hour offset and HOUR: 10:20 UTC is 11:20 local, which rounds to 12:00
        // local, so the first tick is 11:00 UTC.
        firstTick = Math.floorDiv(start + offset + interval - 1, interval) * interval - offset;
        // Counts ticks from firstTick to end inclusive. Example: first tick 11:00, end 13:30 and
        // HOUR give 2 + 1 = 3 ticks.
        tickCount = firstTick > end ? 0 : (int) ((end - firstTick) / interval) + 1;
    }

    /** Number of ticks inside the range. */
    public int getTickCount() {
        return tickCount;
    }

    /** Time of tick n; n may lie outside 0..count-1 for ticks just beyond the range. */
    public long getTickTime(int n) {
        // n is widened to long before the multiplication, so it cannot overflow as an int.
        return firstTick + n * interval;
    }

    public AxisLabelFormat getLabelFormat() {
        return labelFormat;
    }

    public String formatTick(long time) {
        // Uses the format chosen by the last setRange.
        return labelFormat.format(time);
    }
}
