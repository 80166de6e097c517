/*
 * Turns a chart's history into coloured run-length segments for a bar graph. getGraph picks one
 * subclass per battery metric and keeps it as a single shared instance. Each subclass renders a
 * row of 32 entries per division for a charge state, getRow caches it, and buildSegments lays the
 * cached rows and the positions table over a time window. Rows are handed out unfinished: a thread
 * started in render blends them and reaches listeners through notifyIfDue, throttled by
 * lastRedraw.
 */
package app.graph;

import android.graphics.Color;

import app.charts.Chart;
import battery.BatteryMetric;
import battery.ChargeStates;
import curves.CurveInterpolator;
import app.snapshots.SnapshotManager;
import render.RenderResult;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.list.array.TShortArrayList;

import java.util.ArrayList;

public abstract class BaseGraph {
    public static final int
            COLOR_PINK = Color.argb(255, 255, 187, 255),
            COLOR_YELLOW = Color.argb(255, 255, 255, 0),
            COLOR_RED = Color.argb(255, 255, 0, 80),
            COLOR_BLUE = Color.argb(255, 120, 120, 255),
            COLOR_GREEN = Color.argb(255, 80, 255, 80);
    static final String TAG = BaseGraph.class.getSimpleName();
    static BaseGraph current = null;
    // reference
    private final Chart history;
    // layout
    private final int divisions;
    private final int[] positions;
    // state
    private final int[][] rowCache = new int[ChargeStates.COUNT][];
    ArrayList listeners = new ArrayList();
    // timers
    private long lastRedraw;
    private RenderResult cachedSegment;

    /**
     * Entry i is i*divisions/len, and the last entry is pinned to divisions-1. With len 4 and 10
     * divisions the table is 0, 2, 5, 9, where the unpinned last value would be 7. A chart length
     * of 0 throws here.
     */
    BaseGraph(Chart chart, int divisions) {
        this.history = chart;
        this.divisions = divisions;
        int len = chart.getLength();
        this.positions = new int[len];
        this.positions[len - 1] = divisions - 1;
        for (int i = len - 2; i >= 0; i--) {
            this.positions[i] = i * divisions / len;
        }
    }

    /**
     * Entry i of from lands in to[i*32 .. i*32+31], so to needs from.length*32 entries; the width
     * matches getBlockSize.
     */
    protected static void spreadColumns(int[] from, int[] to) {
        // stretch one bar length value into columns
        final int bw = 32;
        for (int i = 0; i < from.length; i++)
            for (int j = 0; j < bw; j++)
                to[(i << 5) + j] = from[i];
    }

    /**
     * Returns the cached result reset in place when the capacity matches, else a new one that
     * replaces it, so callers must finish with a result before the next call.
     */
    private RenderResult segmentFor(int capacity) {
        if (cachedSegment != null && cachedSegment.capacity == capacity)
            cachedSegment.reset();
        else
            cachedSegment = new RenderResult(capacity);
        return cachedSegment;
    }

    /**
     * Reuses the shared graph when the chart is equal and the division count matches. Otherwise it
     * builds the metric's subclass and stores it in place of the previous one. A metric with no
     * case here stores and returns null.
     */
    public static BaseGraph getGraph(Chart chart, int divisions) {
        if (current != null && current.history.equals(chart) && current.getDivisionCount() == divisions)
            return current;
        BaseGraph graph = null;
        BatteryMetric kind = chart.getType();
        switch (kind) {
            case LEVEL:
                graph = new LevelGraph(chart, divisions);
                break;
            case TEMPERATURE:
                graph = new TemperatureGraph(chart, divisions);
                break;
            case VOLTAGE:
                graph = new VoltageGraph(chart, divisions);
                break;
            case BURN_RATE:
                graph = new BurnRateGraph(chart, divisions);
                break;
            case AWAKE_RATIO:
                graph = new AwakeRatioGraph(chart, divisions);
                break;
            case CURRENT_AVG:
                graph = new CurrentAvgGraph(chart, divisions);
                break;
            case CURRENT_NOW:
                graph = new CurrentNowGraph(chart, divisions);
                break;
            case POWER_AVG:
                graph = new PowerAvgGraph(chart, divisions);
                break;
            case POWER_NOW:
                graph = new PowerNowGraph(chart, divisions);
                break;
        }
        current = graph;
        return current;
    }

    /**
     * Scales every channel, alpha included, by ARGB/255 with truncation: state 0 at 127 turns
     * green (255,80,255,80) into (127,39,127,39). Any other state uses cyan.
     */
    public static int colorFor(int state, int ARGB) {
        switch (state) {
            case 0:
                return scaleColor(COLOR_GREEN, ARGB);
            case 1:
                return scaleColor(COLOR_BLUE, ARGB);
            case 2:
                return scaleColor(COLOR_YELLOW, ARGB);
            case 3:
                return scaleColor(COLOR_RED, ARGB);
            case 4:
                return scaleColor(COLOR_PINK, ARGB);
            default:
                return scaleColor(Color.CYAN, ARGB);
        }
    }

    public static void reset() {
        current = null;
    }

    private static int scaleColor(int c, int n) {
        return Color.argb(Color.alpha(c) * n / 255, Color.red(c) * n / 255, Color.green(c) * n / 255, Color.blue(c) * n / 255);
    }

    public void addListener(OnUpdateListener e) {
        listeners.add(e);
    }

    /**
     * Adds each curve's value at index k to the red, green and blue of _bars[k]. Color.rgb writes
     * the result fully opaque, dropping the alpha set by colorFor. It is called from render's
     * thread, so listeners run on that thread.
     */
    protected void blendChannels(int[] _bars, CurveInterpolator r, CurveInterpolator g, CurveInterpolator b) {
        final int len = _bars.length;
        for (int k = 0; k < len; k++) {
            final int s = _bars[k];
            final int rs = Color.red(s);
            final int gs = Color.green(s);
            final int bs = Color.blue(s);
            final Integer key = k;
            final int x = (Integer) r.interpolate(key);
            final int y = (Integer) g.interpolate(key);
            final int z = (Integer) b.interpolate(key);
            _bars[k] = Color.rgb(rs + x, gs + y, bs + z);
            if ((k & 31) == 0)
                notifyIfDue(150);
        }
        try {
            // Every 32nd element offers a 150 ms throttled update; after this pause the final call
            // normally fires.
            Thread.sleep(200);
        } catch (InterruptedException ignore) {
        }
        notifyIfDue(0);
    }

    /**
     * Builds run-length segment data for a graph row into the supplied RenderResult:
     * one segment per run of events, with its start column, column count, row and position,
     * plus the columns of the statistic timestamps that fall inside the window.
     */
    public RenderResult buildSegments(long ts_start, long ms_per_column, int cycle, long ts_now, boolean ignoreTEVZeros) {
        RenderResult result = segmentFor(cycle + 2);
        Chart hist = history;
        if (hist.size() == 0)
            return result;

        final long ts_limit = ts_start + cycle * ms_per_column;
        final long ts_end;
        if (ts_limit >= ts_now) {
            result.reachesNow = true;
            ts_end = ts_now;
        } else {
            result.reachesNow = false;
            ts_end = ts_limit;
        }

        final TLongArrayList events = hist.getTimestamps();
        final int[] rageMarks = result.marks;

        // Column of the first event, clamped to 0 when it predates ts_start: with ts_start 0, 1000
        // ms columns and a first event at 3500, step is 3. Nothing is built when that column is
        // past the window or the window starts after ts_end.
        int step = (int) Math.max((events.get(0) - ts_start) / ms_per_column, 0L);
        if (step >= cycle || ts_start > ts_end) {
            return result;
        }

        final TLongArrayList statTimestamps = SnapshotManager.getInstance().getStatistics();
        long ts_prev = ts_start + step * ms_per_column;
        // Binary search needs the statistics sorted ascending. On a miss, ~statCursor-1 is the
        // last index before ts_end, and -1 skips the loop. The loop walks back to ts_prev, so
        // marks come out newest first.
        int statCursor = statTimestamps.binarySearch(ts_end);
        if (statCursor < 0) {
            statCursor = ~statCursor - 1;
        }
        for (int i = statCursor; i >= 0; i--) {
            final long ts = statTimestamps.get(i);
            if (ts < ts_prev) {
                break;
            }
            // Maps onto columns 0..cycle-1: ts_start 0, cycle 10, 1000 ms columns and ts 4500 give
            // 4500*9/10000 = 4.
            rageMarks[result.markCount++] = (int) ((ts - ts_start) * (cycle - 1) / (ts_limit - ts_start));
        }

        int eventCursor = hist.getIndexForTime(ts_prev, ts_now, ignoreTEVZeros);
        if (eventCursor < 0) {
            eventCursor = 0;
        }
        result.firstIndex = eventCursor;

        final TIntArrayList row = hist.getBaselineValues();
        final int[] eventRuns = result.eventRuns;
        final int[] slotCounts = result.slotCounts;
        final int[][] layers = result.layers;
        final int[] colors = result.colors;
        final TShortArrayList boundaries = hist.getShortSeries();
        final int bar_range = hist.size();

        int segmentIndex = 0;
        while (ts_prev < ts_end) {
            final int colorIndex = row.get(eventCursor);

            // The short series value picks a charge-state row through getRow, the baseline value
            // picks an entry of positions, and eventRuns gets the run's start column.
            layers[segmentIndex] = getRow(boundaries.get(eventCursor));
            colors[segmentIndex] = positions[colorIndex];
            eventRuns[segmentIndex] = step;

            int nextCursor = hist.getYForValue(eventCursor, ignoreTEVZeros);
            if (nextCursor == bar_range) {
                // last run fills the remaining columns
                int columns = 0;
                for (; ts_prev < ts_end; ts_prev += ms_per_column) {
                    columns++;
                }
                slotCounts[segmentIndex] = columns;
                segmentIndex++;
                result.segmentCount = segmentIndex;
                return result;
            }

            long ts_run_start = events.get(nextCursor);
            final long ts_next_color = Math.min(ts_end, ts_run_start);

            // A run covers at least one column, then grows until ts_prev reaches the next event or
            // ts_end. From ts_prev 0, with the next event at 2500 and 1000 ms columns, it takes 3
            // columns and leaves ts_prev at 3000.
            int columns = 1;
            ts_prev += ms_per_column;
            while (ts_prev < ts_next_color) {
                ts_prev += ms_per_column;
                columns++;
            }
            slotCounts[segmentIndex] = columns;
            step += columns;
            final long ts_clip = Math.min(ts_end, ts_prev);

            // skip the events covered by the columns just emitted
            boolean exhausted;
            // Events starting before ts_clip sit inside columns already emitted, so eventCursor
            // moves to the latest of them and the next run starts with its values. An event
            // starting exactly on ts_clip becomes the next run's own start: with ts_clip 3000 and
            // events at 2500 and 3000, the next run uses the 3000 event.
            while (true) {
                if (ts_run_start >= ts_clip) {
                    exhausted = false;
                    break;
                }
                final int following = hist.getYForValue(nextCursor, ignoreTEVZeros);
                if (following >= bar_range) {
                    eventCursor = nextCursor;
                    exhausted = true;
                    break;
                }
                ts_run_start = events.get(following);
                eventCursor = nextCursor;
                nextCursor = following;
            }

            // clip to exact bars
            if (!exhausted && ts_run_start == ts_clip)
                eventCursor = nextCursor;
            segmentIndex++;
        }

        result.segmentCount = segmentIndex;
        return result;
    }



    public int[] getPositions() {
        return positions;
    }

    public int getDivisions() {
        return divisions;
    }


    protected int getDivisionCount() {
        return divisions;
    }

    /**
     * Returns a memoized render of the row for the given state.
     */
    public int[] getRow(int state) {
        if (rowCache[state] == null)
            rowCache[state] = render(state);
        return rowCache[state];
    }

    public final int getBlockSize() {
        return 32;
    }

    public final int getBlockShift() {
        return 5;
    }

    abstract protected int[] render(int state);

    /**
     * Calls every listener and stamps lastRedraw only when more than ms milliseconds have passed
     * since the last stamp.
     */
    protected void notifyIfDue(long ms) {
        long ts = System.currentTimeMillis();
        if (ts - lastRedraw > ms) {
            ArrayList xs = listeners;
            int size = xs.size();
            for (int i = 0; i < size; i++)
                ((OnUpdateListener) xs.get(i)).onUpdate();
            lastRedraw = ts;
        }

    }

    public void flushHistory() {
        history.reload();
    }
}
