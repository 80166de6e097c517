package app.charts;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import app.battery.history.BatterySnapshot;
import app.battery.history.TimeRangeSettings;
import app.collect.WeakSet;
import app.collect.ReportedException;
import app.core.BackgroundUpdateManager;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.snapshots.CacheListener;
import app.snapshots.SnapshotListener;
import app.snapshots.SnapshotManager;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.list.array.TShortArrayList;

import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import chart.ChartRange;

import app.ui.HasActiveState;

import timeline.MutableTimeline;
import timeline.TimelineListener;

import app.ranges.Interval;
import app.ranges.IntervalSet;

/**
 * Caches ids, times, levels, indexes and values of a timeline in parallel series indexed by the
 * same linear position. Writers take the write lock; readers go through the read lock or the shift
 * thread.
 */
public abstract class AbstractSeries implements Chart, SnapshotListener {

    static final String TAG = "d";

    private enum State {
        STATE_NEW,
        STATE_INITIALIZED,
        STATE_PAUSING,
        STATE_PAUSED,
        STATE_RESTARTING,
        STATE_STARTED,
        STATE_TERMINATED,
        STATE_STARTING
    }
    protected final Sample sample = new Sample();
    /**
     * Dirty bounds start inverted (min at MAX_VALUE, max at MIN_VALUE) so the first marked value
     * sets both.
     */
    protected int dirtyMin = Integer.MAX_VALUE;
    protected boolean dirtyMinShifted = false;
    protected int dirtyMax = Integer.MIN_VALUE;
    protected boolean dirtyMaxShifted = false;
    private final WeakSet callbacks = new WeakSet();
    final WeakSet observers = new WeakSet();
    boolean needsRebuild, fullyCached;
    protected String[] labels;
    protected int[] positionCache;
    float density, coverage;
    private HandlerThread viewThread;
    private Handler viewHandler;
    Lock readLock, writeLock;
    final SnapshotManager dispatcher;
    protected final TIntArrayList valueSeries;
    protected final TIntArrayList indexSeries;
    protected final TIntArrayList idSeries;
    protected final TLongArrayList timeSeries;
    protected final TLongArrayList timeSpare;
    protected final TShortArrayList levelSeries;
    private final boolean useRunLengths;
    private final TIntArrayList runLengths;
    protected int cachedWidth;
    protected ChartRange valueTable;
    private HandlerThread shiftThread;
    private Handler shiftHandler;
    /**
     * Ranges of the timeline that are not yet cached : used only while the series is not fully cached.
     */
    IntervalSet uncachedRanges;
    private State state;

    protected AbstractSeries() {
        // Non-fair lock. Insertions and removals from the snapshot manager run under the write
        // lock; selections and posted tasks run under the read lock.
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        valueSeries = new TIntArrayList();
        indexSeries = new TIntArrayList();
        idSeries = new TIntArrayList();
        timeSeries = new TLongArrayList();
        timeSpare = new TLongArrayList();
        levelSeries = new TShortArrayList();
        // Decided once, during construction. An overriding usesRunLengths() therefore runs before
        // the subclass's own fields are initialized.
        useRunLengths = usesRunLengths();
        if (useRunLengths) {
            runLengths = new TIntArrayList();
        } else {
            runLengths = null;
        }
        // Threads start before any state is set, so posting to the shift thread works as soon as
        // the constructor returns.
        startThreads();
        dispatcher = SnapshotManager.getInstance();
        setState(State.STATE_NEW);
    }

    private void setState(State next) {
        this.state = next;
        // Every state change calls onInit(), not only the first one.
        onInit();
    }

    private void startViewThread() {
        String threadName = "bs_vcw" + threadSuffix();
        viewThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        viewThread.start();
        viewHandler = new Handler(viewThread.getLooper());
    }

    void onInit() {
        // if something to do once...
    }

    static boolean isNegative(int i) {
        return i < 0;
    }

    /**
     * Walks left from position - 2 until it reaches a run length of 1, which ends the previous
     * run, and returns the index just after it. Returns 0 when no such entry exists.
     */
    private int findRunStart(int position) {
        for (position -= 2; position >= 0; position--) {
            if (1 == runLengths.get(position)) {
                break;
            }
        }
        return position + 1;
    }

    /**
     * Built lazily. It is reset only where uncachedRanges is assigned explicitly, for example when
     * the series becomes fully cached.
     */
    private IntervalSet getOrBuildRanges(MutableTimeline timeline) {
        if (null == uncachedRanges) {
            uncachedRanges = buildRanges(timeline);
        }
        return uncachedRanges;
    }

    private int indexOfId(int id) {
        return idSeries.binarySearch(id);
    }

    /**
     * Expects indexSeries to be filled for [start, start + length) already; each value is
     * toValue() of the stored index.
     */
    protected void fillValues(int start, int length) {
        int id;
        final TIntArrayList indexes = indexSeries;
        final TIntArrayList values = valueSeries;
        values.insert(start, new int[length]);
        for (int ix = start, end = start + length; ix < end; ix++) {
            id = indexes.get(ix);
            values.set(ix, toValue(id));
        }
    }

    protected abstract int getMaxValue(int start, int end);
    protected abstract int getMinValue(int start, int end);
    protected abstract int toValue(int index);
    public abstract boolean usesRunLengths();

    /**
     * Copies series from 'history' to here at location 'dest', starting from 'start', and in the given desired 'length'.
     * @param history to take from
     * @param dest : location in the new series
     * @param start in the history
     * @param length desired
     */
    protected final void copyFromSnapshots(MutableTimeline history, int dest, int start, int length) {

        int end = start + length;
        final TIntArrayList ids = idSeries;
        final TLongArrayList times = timeSeries;
        final TShortArrayList levels = levelSeries;
        ids.insert(dest, new int[length]);
        times.insert(dest, new long[length]);
        levels.insert(dest, new short[length]);
        BatterySnapshot snap;
        for ( ; start < end; start++, dest++) {
            snap = (BatterySnapshot) history.getEntryAt(start);
            ids.set(dest, snap.getId());
            times.set(dest, snap.getTimestamp());
            levels.set(dest, snap.getChargeState());
        }
    }

    protected abstract int computeIndex(int id);

    protected void fillIndexes(int start, int length) {
        final TIntArrayList indexes = indexSeries;
        indexes.insert(start, new int[length]);
        for (int ix = start, end = start + length; ix < end; ix++) {
            // computeIndex receives the position, not an id; the result widens the dirty bounds.
            int next = computeIndex(ix);
            indexes.set(ix, next);
            markDirty(next);
        }
    }

    @Override
    public float getScaleX() {
        return coverage;
    }

    @Override
    public void setOptions(ChartConfig callback) {
        callbacks.add(callback);
    }

    /**
     * <p>Computes the run lengths of equal consecutive values and levels.</p>
     * <p>The run lengths are counted from the right (older values to newer values from left to right).</p>
     * <pre>The algorithm starts from right : |
     * <br />the first value will take a length of 1.
     * Then a value has a length = following length + 1
     * except when values or levels are different : then it has a length = 1.</pre>
     * @param start first linear position
     * @param length desired
     */
    void computeRunLengths(int start, int length) {
        // A length of 0 or less leaves every run untouched.
        if (length > 0) {
            final TIntArrayList runs = runLengths;
            final TIntArrayList indexes = indexSeries;
            final TShortArrayList levels = levelSeries;
            runs.insert(start, new int[length]);
            int runLength, newValue, id, adjusted;
            short newLevel;
            int end = start + length;
            int ixTop = end - 1;
            // When the range ends before the last element, the element at 'end' decides whether
            // the new top element continues its run. If index and level both match, it takes that
            // run plus one. The continuing case reads the run length of the element at 'end'.
            if (ixTop < runs.size() - 1) {
                boolean broken;
                id = indexes.get(end);
                newValue = indexes.get(ixTop);
                broken = id != newValue;
                short lvl = levels.get(end);
                newLevel = levels.get(ixTop);
                if (broken || lvl != newLevel) {
                    runLength = 1;
                } else {
                    adjusted = runs.get(end);
                    runLength = 1 + adjusted;
                }
            } else {
                newValue = indexes.get(ixTop);
                newLevel = levels.get(ixTop);
                runLength = 1;
            }
            runs.set(ixTop, runLength);
            int divergence;
            boolean didBreak;
            // Continues counting below the top element, so the loop carries the top
            // element's extended length forward.
            runLength = runs.get(ixTop);
            for (int ix = ixTop - 1; ix >= start; ix--) {
                id = indexes.get(ix);
                divergence = id;
                didBreak = divergence != newValue;
                if (didBreak) {
                    newValue = divergence;
                }
                // A level change breaks a run even when the index is equal.
                divergence = levels.get(ix);
                if (divergence != newLevel) {
                    newLevel = levels.get(ix);
                    didBreak = true;
                }
                if (didBreak) {
                    runLength = 1;
                } else {
                    runLength++;
                }
                runs.set(ix, runLength);
            }

            /*
             * catching up the values further left, if divergences were introduced by the appending.
             */
            if (start > 0) {
                int ix = start - 1;
                id = indexes.get(ix);
                divergence = id;
                boolean levelDiv = levels.get(ix) != newLevel;
                if (divergence != newValue || levelDiv) {
                    runLength = 1;
                    while (ix >= 0 && 1 != runs.get(ix)) {
                        runs.set(ix, runLength);
                        ix--;
                        runLength++;
                    }
                } else {
                    adjusted = runs.get(start);
                    runs.set(ix, adjusted + 1);
                    runLength = adjusted + 2;
                    ix = start - 2;
                    while (ix >= 0 && 1 != runs.get(ix)) {
                        runs.set(ix, runLength);
                        ix--;
                        runLength++;
                    }
                }
            }
        }
    }

    void insertSnapshots(MutableTimeline data, int index, TimelineListener.Range range) {
        int minId, maxId;
        int start = range.start;
        int length = range.length;
        try {

            // Captures the bounds before applying so a change in either limit forces a full value
            // rebuild.
            minId = getMinValue();
            maxId = getMaxLimit();
            applyRange(data, index, start, length);
            // Example: index 10, length 3 gives last = 12.
            final int last = index + length - 1;
            onRangeStart(index, last);
            onRangeEnd(index, last);
            if (maxId != getMaxLimit() || minId != getMinValue()) {
                clearCaches();
                rebuildValues();
                notifyCallbacks();
            }
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            buf.append("Problem while inserting snapshot range from ")
                    .append(start)
                    .append(", lenght ")
                    .append(length)
                    .append(". Times values size is : ")
                    .append(timeSeries.size())
                    .append(" and type is ")
                    .append(getType());
            // Failures are reported and swallowed. The series may be left partly filled.
            ErrorReporter.reportException(TAG, ErrorCode.E0032 + buf.toString(), e);
            return;
        }
    }

    protected void clearCaches() {
        valueTable = null;
        labels = null;
        positionCache = null;
    }

    protected void onRangeStart(int index, int last) {}
    protected void onRangeEnd(int index, int last) {}

    @Override
    public float getScaleY() {
        return density;
    }

    void insertRange(MutableTimeline data, TimelineListener.Range range) {
        int index;
        // The id is looked up to detect a duplicate. A non-negative index means the id is already
        // cached.
        int id = data.getIdAt(range.start);
        index = indexOfId(id);
        if (index >= 0) {
            ErrorReporter.reportException(TAG, "" + ErrorCode.E0001 + getType() + " : snapshot id " + id + " is already present in values at position " + index + " over " + data.size(),
                    new ReportedException());
            int lengthMinus = range.length;
            int start = range.start;
            int ix = index;
            // Skips the prefix of the range whose ids already match consecutive cached ids. If the
            // whole range matches, it returns without inserting.
            boolean continueSplitting = true;
            while (continueSplitting) {
                if (0 == --lengthMinus) {
                    return;
                } else if (0 > lengthMinus) {
                    break;
                }
                id = data.getIdAt(++start);
                ix++;
                if (id != idSeries.get(ix)) {
                    continueSplitting = false;
                }
            }
            range = new TimelineListener.Range(start, lengthMinus);
            // The bit complement is re-inverted on the next line, so a duplicate path ends with
            // index = ix.
            index = ~ix;
        }
        // A non-found search result (~insertionPoint) becomes the insertion point.
        index = ~index;
        insertSnapshots(data, index, range);
        // Coverage is capped at 1. Density is cached size over timeline size.
        coverage = Math.min(1, (float) data.size() / dispatcher.getSize());
        density = size() / (float) data.size();
        ArrayList<TimelineListener.Range> ranges = new ArrayList<>();
        ranges.add(new TimelineListener.Range(index, range.length));
        notifyObservers(ranges);
    }

    @Override
    public final void onInserted(MutableTimeline history, final ArrayList ranges) {

        runWriteLocked(new Runnable() {
            @Override
            public void run() {
                for (TimelineListener.Range rg : (ArrayList<TimelineListener.Range>) ranges) {
                    insertUpdate(history, rg);
                }
            }
        });
    }

    void notifyCallbacks() {
        // The set is weak, so entries may already be cleared; null entries are skipped.
        for (ChartConfig call : (Iterable<ChartConfig>) callbacks) {
            if (null != call) {
                call.invalidate();
            }
        }
    }

    @Override
    public int getXForIndex(int index, boolean splitRuns) {
        // With split runs, this returns the run start; otherwise it returns index - 1.
        if (splitRuns && useRunLengths) {
            index = findRunStart(index);
        } else {
            index--;
        }
        return index;
    }

    /**
     * Gets the index stored at the given position.
     * @param position in the cached series
     * @return index stored for that position
     */
    protected int getRawIndex(int position) {
        return indexSeries.get(position);
    }

    @Override
    public int getYForValue(int valueIndex, boolean splitRuns) {
        if (splitRuns && useRunLengths) {
            // With split runs, this returns the run end: position plus its run length.
            return valueIndex + runLengths.get(valueIndex);
        } else {
            valueIndex++;
        }
        return valueIndex;
    }

    void notifyObservers(final ArrayList<TimelineListener.Range> ranges) {
        // Observers are notified on the shift thread, outside the write lock held by the caller.
        postToShiftThread(new Runnable() {

            @Override
            public void run() {
                for (ChartListener listener : (Iterable<ChartListener>) observers) {
                    listener.onDataChanged(AbstractSeries.this, ranges);
                }
            }
        });
    }

    /**
     * Finds the cached index for the given time with a binary search.
     * @param timeCenter the requested time
     * @param now the current time
     * @param lowIndex take the start of the run when run lengths are used
     * @return the index in the cached series, -3 without values, -1 if timeCenter is after now, -2 if before the first value
     */
    @Override
    public int getIndexForTime(long timeCenter, long now, boolean lowIndex) {

        if (timeSeries.size() == 0) {
            return -3; // no values
        }
        if (timeCenter > now) {
            return -1; // time center after now
        }
        if (timeCenter < timeSeries.get(0)) {
            return -2; // time center before the first value
        }
        return findIndexForTime(timeCenter, lowIndex);
    }

    /**
     * Calls binary search.
     * @param time the requested time
     * @param lowIndex : take the start of the run when run lengths are used
     * @return nearest lower index to the given time
     */
    int findIndexForTime(long time, boolean lowIndex) {

        // Shadows the field with its TLongArrayList view. Callers must ensure the series is
        // non-empty, as getIndexForTime does.
        final TLongArrayList timeSeries = this.timeSeries;
        int found;
        int hi = timeSeries.size() - 1;
        long timeAt = timeSeries.get(hi);
        // A time at or after the last sample returns the last index without a search.
        if (timeAt <= time) {
            return hi;
        }
        int high = hi;
        int low = 0;
        // Keeps the invariant time(low) <= time < time(high), so low ends as the nearest index not
        // after 'time'.
        while (high - low > 1) {
            found = (high + low) >> 1;
            timeAt = timeSeries.get(found);
            if (time < timeAt) {
                high = found;
            } else {
                low = found;
            }
        }

        if (lowIndex && useRunLengths) {
            TIntArrayList running = runLengths;
            // Moves left to the first element of the run containing 'low'.
            while (low > 0) {
                if (1 == running.get(low - 1)) {
                    break;
                }
                low--;
            }
        }
        return low;
    }

    void insertUpdate(MutableTimeline data, TimelineListener.Range range) {

        // When not fully cached, ranges are only recorded as still missing, and onDataReady loads
        // them later.
        if (fullyCached) {
            insertRange(data, range);
            return;
        }
        IntervalSet unseen = getOrBuildRanges(data);
        int start = range.start;
        Interval update = new Interval(start, range.length + start - 1);
        unseen.unionWith(new IntervalSet(update));
    }

    /**
     * Updates the dirty bounds for a point whose value moves from 'start' to 'end'.
     * @param start previous value of the point
     * @param end new value of the point
     */
    protected void markDirtyRange(int start, int end) {
        // When the point that held the minimum moves up, the real minimum is unknown, so it is
        // flagged rather than recomputed. The maximum mirrors this; note the early return skips
        // nothing else.
        if (start < end && start == dirtyMin) {
            dirtyMinShifted = true;
        } else if (end < dirtyMin) {
            dirtyMin = end;
        }
        if (start > end && start == dirtyMax) {
            dirtyMaxShifted = true;
            return;
        }
        if (end > dirtyMax) {
            dirtyMax = end;
        }
    }

    protected void markDirty(int end) {
        // Because of 'else if', a first value below MAX_VALUE updates only dirtyMin. dirtyMax
        // stays at MIN_VALUE until a later value exceeds it.
        if (end < dirtyMin) {
            dirtyMin = end;
        } else if (end > dirtyMax) {
            dirtyMax = end;
        }
    }

    void postToViewThread(Runnable runnable) {
        viewHandler.post(runnable);
    }

    void postToShiftThread(Runnable runnable) {
        shiftHandler.post(runnable);
    }

    /**
     * Called from terminateNow and finalize; both loopers are quit.
     */
    void quitThreads() {
        viewHandler.getLooper().quit();
        shiftHandler.getLooper().quit();
    }

    /**
     * Computes the horizontal pixel position for each x value, starting from right to the left.
     * @param width to divide by the linear position
     * @param count subtracted from the width before scaling
     * @return a table whose length is {@code getCount()}, and whose index represents the linear position.
     */
    int[] computePositions(int width, int count, boolean split) {

        final int size = getCount();
        final int[] positions = new int[size];
        int position, vPosition;
        int step = getStep();
        int end = getLength();
        int start = getStartIndex();

        // Maps linear position to x from the right edge. Example: width 100, count 10, end 50,
        // position 25 gives 99 - 25*90/50 = 54.
        int span = width - count;
        for (int ix = 0; ix < size; ix++) {
            position = start;
            position = adjustIndex(position, split);
            vPosition = width - 1;
            // Integer math: position * span can overflow for large inputs and is truncated before
            // dividing.
            vPosition -= position * span / end;
            positions[ix] = vPosition;
            start += step;
        }
        return positions;
    }

    /**
     * Adjusts the index used for a pixel position; returns it unchanged here.
     * @param index linear position
     * @param split whether runs are split
     * @return the adjusted index
     */
    protected int adjustIndex(int index, boolean split) {
        return index;
    }

    void startThreads() {
        startViewThread();
        startShiftThread();
    }

    void startShiftThread() {
        String threadName = "bs_shvc" + threadSuffix();
        shiftThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        shiftThread.start();
        shiftHandler = new Handler(shiftThread.getLooper());
    }

    @Override
    public void postTask(Runnable runnable) {
        // Runs the task on the caller's thread while holding the read lock, not by posting it.
        readLock.lock();
        try {
            runnable.run();

        } finally {
            readLock.unlock();
        }
    }

    /**
     * Checks all ids and builds the ranges present in history, but missing in cached series.
     * @param history with all possible ranges
     * @return currently not cached snapshot ranges
     */
    protected IntervalSet buildRanges(MutableTimeline history) {

        IntervalSet unseen = new IntervalSet();

        TIntArrayList ids = idSeries;
        int snapshotId, index = 0;
        final int size = size();
        final int length = history.size();
        int ix = 0;
        // Both lists are assumed sorted by id. Walks history and cache in step, and records each
        // history run missing before the next cached id.
        for ( ; ix < length && index < size; ix++) {

            snapshotId = history.getIdAt(ix);
            int otherId = ids.get(index);
            if (otherId > snapshotId) {
                // the snapshot is not there yet... Adding a range to wait for it to appear
                int end = history.findIndexById(otherId);
                if (end < 0) {
                    // get the index of the first greater snapshot id
                    ErrorReporter.reportException(TAG, ErrorCode.E0011 + "Should have found index in history for id " + otherId, new ReportedException());
                    // Converts the insertion point to one past it, so the missing interval ends at
                    // the insertion point.
                    end = ~end + 1;
                }
                unseen.appendRange(ix, end - 1);
                index++;
                // Continues from the cached id's history position. The loop's ix++ then steps past
                // it.
                ix = end;
            } else if (otherId == snapshotId) {
                index++;
            } else {
                ErrorReporter.reportException(TAG, ErrorCode.E0007 + "Id " + otherId + " from value constant is lower than the one of snapshot id "
                        + snapshotId + " : snapshot removed ", new ReportedException());
                break;
            }

        }
        // Everything in history after the last matched cached id is missing.
        if (ix < length) {
            unseen.appendRange(ix, length - 1);
        }
        return unseen;
    }

    @Override
    public TIntArrayList getValues() {
        return idSeries;
    }

    String threadSuffix() {
        // The first letter of the type, lowercased, keeps the thread names distinct per series
        // type.
        return "_" + getType().toString().toLowerCase().substring(0, 1);
    }

    @Override
    public final TIntArrayList getBaselineValues() {
        return valueSeries;
    }

    @Override
    public TShortArrayList getShortSeries() {
        return levelSeries;
    }

    @Override
    protected void finalize() throws Throwable {
        // The handler threads are not daemon-bound to this object, so they are quit when it is
        // collected.
        quitThreads();
        super.finalize();
    }

    @Override
    public void addListener(final ChartListener listener) {
        // Observer changes are posted to the shift thread, so they are serialized with
        // notifyObservers.
        postToShiftThread(new Runnable() {
            @Override
            public void run() {
                addObserverNow(listener);
            }
        });
    }

    boolean addObserverNow(ChartListener listener) {
        return observers.add(listener);
    }

    @Override
    public void onRegistered(CacheListener cache) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                markPaused();
            }
        };
        postToShiftThread(runnable);
    }

    void markPaused() {
        setState(State.STATE_PAUSED);
    }

    @Override
    public final void onRemoved(MutableTimeline history, final ArrayList ranges) {

        runWriteLocked(new Runnable() {
            @Override
            public void run() {
                for (TimelineListener.Range rg : (ArrayList<TimelineListener.Range>) ranges) {
                    final int start = rg.start;
                    final int length = rg.length;
                    indexSeries.remove(start, length);
                    valueSeries.remove(start, length);
                    idSeries.remove(start, length);
                    timeSeries.remove(start, length);
                    levelSeries.remove(start, length);
                    if (useRunLengths) {
                        runLengths.remove(start, length);
                    }
                    // Only removals that may have held the current minimum or maximum trigger a
                    // full rebuild from the timeline.
                    if (needsUpdate(start, length)) {
                        rebuildRange(history, 0, history.size());
                        notifyCallbacks();
                    }
                }
            }
        });
    }

    /** Tells if there may be a new max or min value for current chart into this range, so triggering a rebuild.
     *
     * @param start start to look in the data
     * @param length desired since the start
     * @return true if the chart needs to be "rebuilt" from the values series
     */
    boolean needsUpdate(int start, int length) {
        int previous = getMinValue();
        int end = start + length;
        // Compares the range's extremes with the current limits. The bounds are [start, start +
        // length).
        int next = getMinValue(start, end);
        if (next < previous) {
            return true;
        }
        previous = getMaxLimit();
        next = getMaxValue(start, end);
        if (next > previous) {
            return true;
        }
        return false;
    }


    void stop() {
        // Only a started series pauses. The view thread quits here and is started again by
        // resumeNow.
        if (state == State.STATE_STARTED) {
            viewThread.getLooper().quit();
            dispatcher.removeListenerAsync(AbstractSeries.this);
            setState(State.STATE_PAUSING);
        }
    }

    @Override
    public TLongArrayList getTimestamps() {
        return timeSeries;
    }

    public void startAsync() {
        final AbstractSeries self = this;
        final Runnable runnable = ()-> self.startNow();
        postToShiftThread(runnable);
    }

    void startNow() {
        // A wrong state is reported, but starting proceeds anyway.
        if (state != State.STATE_NEW) {
            ErrorReporter.report(TAG, ErrorCode.E0015 + "State should be new.");
        }
        // Full caching is re-evaluated by later onDataReady calls.
        fullyCached = false;
        dispatcher.startOrResumeAsync();
        dispatcher.addListenerAsync(this);
        setState(State.STATE_STARTED);
    }

    void terminateNow() {
        setState(State.STATE_TERMINATED);
        quitThreads();
    }

    /**
     * Fills the shared sample for the given time.
     * @param then the requested time
     * @param durationCenter the current time
     * @return the shared sample, null when no index matches, the shared sample unchanged when the lookup fails
     */
    @Override
    public Sample getSelection(final long then, final long durationCenter) {
        Sample sample;
        try {
            sample = (Sample) runReadLockedCall(new Callable<Sample>() {
                @Override
                public Sample call() {
                    // lowIndex true picks the run start, so the sample shows the first snapshot of
                    // a run.
                    int ix = AbstractSeries.this.getIndexForTime(then, durationCenter, true);
                    int value;
                    if (!isNegative(ix)) {
                        value = AbstractSeries.this.getRawIndex(ix);
                        short saveLevel = levelSeries.get(ix);
                        int id = idSeries.get(ix);
                        Sample sample = AbstractSeries.this.sample;
                        // Writes into one shared Sample instance, so a later selection overwrites
                        // what earlier callers hold.
                        sample.set(id, saveLevel, value);
                        return sample;
                    } else {
                        return null;
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportException(TAG, ErrorCode.E0030 + "Displaying timecenter : " + then + " and now :" + durationCenter, e);
            // On failure, returns the shared sample with its previous content, not null.
            sample = this.sample;
        }
        return sample;
    }

    public Object runReadLockedCall(Callable call) throws Exception {
        readLock.lock();
        Object ret;
        try {

            ret = call.call();
        } finally {
            readLock.unlock();
        }
        return ret;

    }

    @Override
    public int size() {
        return timeSeries.size();
    }

    @Override
    public void removeListener(final ChartListener listener) {
        postToShiftThread(new Runnable() {
            @Override
            public void run() {
                removeObserverNow(listener);
            }
        });
    }

    boolean removeObserverNow(ChartListener listener) {
        return observers.remove(listener);
    }

    public void runWriteLocked(Runnable runnable) {
        writeLock.lock();
        try {
            runnable.run();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void terminate() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                terminateNow();
            }
        };
        postToShiftThread(runnable);
    }

    protected abstract void fillTimes(MutableTimeline data, int start, int length);

    protected abstract void fillSeries(MutableTimeline data, int start, int length);

    /**
     * Fills the additional data for an inserted range.
     * @param data source of the inserted values
     * @param lastIdx position of the range in the series
     * @param start of the range in the data
     * @param length of the range
     */
    protected abstract void fillExtraData(MutableTimeline data, int lastIdx, int start, int length);

    protected void rebuildValues() {
        TIntArrayList ids = indexSeries;
        TIntArrayList values = valueSeries;
        int length = ids.size();
        // Rebuilds values from scratch, one per index.
        values.clear();
        values.ensureCapacity(length);
        for (int ix = 0; ix < length; ix++) {
            int indexBase2 = ids.get(ix);
            values.add(toValue(indexBase2));
        }
    }


    @Override
    public int[] getPixelPositions(int windowWidth, int count) {
        if (positionCache == null || windowWidth != cachedWidth) {
            positionCache = computePositions(windowWidth, count, false);
            cachedWidth = windowWidth;
        }
        return positionCache;
    }

    @Override
    public void reload() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                resumeNow();
            }
        };
        postToShiftThread(runnable);
    }

    void resumeNow() {

        // Only a paused series resumes. needsRebuild makes the next onDataReady recompute missing
        // ranges.
        if (state == State.STATE_PAUSED) {
            fullyCached = false;
            startViewThread();
            needsRebuild = true;
            dispatcher.addListenerAsync(AbstractSeries.this);
            setState(State.STATE_STARTED);
        }
    }

    /**
     * Loads the history into the cached series: everything at once when few ranges are missing,
     * else one range at a time.
     */
    @Override
    public void onDataReady(MutableTimeline history, final int wholeCount) {
        // Checked outside the lock; a concurrent change is rechecked only by the ranges logic.
        if (fullyCached) {
            return; // nothing to do
        }
        runWriteLocked(new Runnable() {
            @Override
            public void run() {

                Interval interval;
                if (needsRebuild) {
                    uncachedRanges = buildRanges(history);
                    needsRebuild = false;
                }
                IntervalSet ranges = uncachedRanges;
                if (ranges == null) {
                    final int loaded = history.size();
                    // Large histories load the first and the last snapshot, then mark positions
                    // 1..loaded-2 missing. Example: 100 loaded leaves interval [1, 98].
                    if (loaded > 20) {
                        rebuildRange(history, 0, 1);
                        insertSnapshots(history, 1, new TimelineListener.Range(loaded - 1, 1)); // fire the last snapshot
                        AbstractSeries.this.uncachedRanges = new IntervalSet(new Interval(1, loaded - 2));
                        dispatcher.notifyListenerAsync(AbstractSeries.this);
                    } else {
                        rebuildRange(history, 0, loaded);
                        fullyCached = true;
                        // The listeners hear of this first load as of any inserted range.
                        if (loaded > 0) {
                            ArrayList<TimelineListener.Range> all = new ArrayList<>();
                            all.add(new TimelineListener.Range(0, loaded));
                            notifyObservers(all);
                        }
                    }
                    density = size() / (float) loaded;
                    coverage = Math.min(1, loaded / (float) wholeCount);
                    return;
                }

                int lookedKey = ranges.size();
                // Above 200 missing intervals, loading goes one piece per call, and each call asks
                // the dispatcher to call back.
                if (lookedKey > 200) {
                    /* first try to insert the range user is currently on so it is shown first.
                     */
                    HasActiveState active = BackgroundUpdateManager.getInstance().getActivity();
                    int center = -1;
                    if (active instanceof DynGraphActivity) {
                        TimeRangeSettings range = ((DynGraphActivity) active).getViewport();
                        long timeCenter = range.getTimeCenter();
                        center = history.findIndexAtTime(timeCenter, System.currentTimeMillis());
                        // -2 means the center precedes the first snapshot; it is then set to
                        // history.size().
                        if (center == -2) {
                            center = history.size();
                        }
                    }
                    if (center < 0) {
                        // no dynamic graph : load the largest range
                        interval = ranges.getLargest();
                    } else {
                        interval = ranges.findRange(center);
                        if (interval == null) {
                            interval = ranges.getLargest();
                        }
                    }
                    // Loads at most 200 positions. The window is centered so it ends at center
                    // when room allows. Example: interval [0, 999] with center 500 gives [301,
                    // 500].
                    if (interval.length() > 200) {

                        int end, start;
                        if (interval.contains(center)) {
                            start = Math.max(interval.getLow(), center - 199);
                            end = Math.min(interval.getHigh(), start + 199);
                        } else {
                            end = interval.getHigh();
                            start = end - 199;
                        }

                        Interval inter = new Interval(start, end);
                        ranges.subtract(new IntervalSet(inter));
                        insertRange(history, new TimelineListener.Range(inter.getLow(), inter.length()));
                    } else {
                        ranges.subtract(new IntervalSet(interval));
                        insertRange(history, new TimelineListener.Range(interval.getLow(), interval.length()));
                    }
                    dispatcher.notifyListenerAsync(AbstractSeries.this);
                } else {
                    // With 200 or fewer intervals, everything missing is loaded at once and the
                    // series becomes fully cached.
                    for (Interval inter : (Iterable<Interval>) ranges) {
                        insertRange(history, new TimelineListener.Range(inter.getLow(), inter.length()));
                    }
                    uncachedRanges = null;
                    fullyCached = true;
                }

                density = size() / (float) history.size();
                coverage = Math.min(1, history.size() / (float) wholeCount);
            }
        });
    }

    /* user actions */

    @Override
    public void invalidate() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        postToShiftThread(runnable);
    }

    /**
     * Copies a range of the data into the series and fills the derived series.
     *
     * @param data full whole data to draw from
     * @param index position of the range in the series
     * @param start of the range in the data
     * @param length of the range
     */
    void applyRange(MutableTimeline data, int index, int start, int length) {

        // The order matters: ids and times first, then extra data, indexes, run lengths (which
        // read indexes and levels), and finally values.
        copyFromSnapshots(data, index, start, length);
        fillExtraData(data, index, start, length);
        fillIndexes(index, length);
        if (useRunLengths) {
            computeRunLengths(index, length);
        }
        fillValues(index, length);
    }

    protected void bulkLoad(MutableTimeline history, int start, int count) {

        int max = start + count;
        int end = Math.min(max, history.size());
        // Reserves 'count' positions; if 'count' exceeds the timeline, the loop stops at
        // history.size().
        idSeries.ensureCapacity(count);
        idSeries.clear();

        levelSeries.ensureCapacity(count);
        levelSeries.clear();

        timeSeries.ensureCapacity(count);
        timeSeries.clear();

        timeSpare.clear();

        BatterySnapshot snap;
        int chunk, index;
        // Fixed 1000-element buffers let the series be appended in chunks.
        int[] ids = new int[1000];
        long[] times = new long[1000];
        short[] levels = new short[1000];
        while (start < end) {
            chunk = Math.min(1000, end - start);
            max = start + chunk;

            index = 0;
            while (start < max) {
                snap = (BatterySnapshot) history.getEntryAt(start);
                ids[index] = snap.getId();
                levels[index] = snap.getChargeState();
                times[index] = snap.getTimestamp();
                index++;
                start++;
            }
            idSeries.add(ids, 0, chunk);
            levelSeries.add(levels, 0, chunk);
            timeSeries.add(times, 0, chunk);
        }
    }

    protected void rebuildIndexes(int length) {
        int id;
        TIntArrayList ids = indexSeries;
        int start = 0;
        ids.clear();
        ids.ensureCapacity(length);
        // Indexes are recomputed for positions 0..length-1.
        for (int ix = start; ix < length; ix++) {
            id = computeIndex(ix);
            ids.add(id);
            markDirty(id);
        }
    }

    void rebuildRange(MutableTimeline data, int start, int length) {
        bulkLoad(data, start, length);
        fillTimes(data, start, length);
        rebuildIndexes(length);
        if (useRunLengths) {
            // Runs are reset first, so computeRunLengths sees no existing entries to the right or
            // left.
            runLengths.reset();
            computeRunLengths(start, length);
        }
        fillSeries(data, start, length);
        rebuildValues();
    }
}
