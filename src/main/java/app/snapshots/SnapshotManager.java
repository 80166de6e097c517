/*
 * Singleton cache of battery snapshot data: it loads one window of snapshot ids, ending at the
 * last recorded id, into a MutableTimeline, then extends it in rounds until the range is full.
 * Most work is posted through the *Async methods to a single handler thread, so it runs one task
 * at a time in posting order. The state moves NOT_STARTED to STARTED, STARTED to PAUSING to PAUSED
 * and back, and ends in COMPLETED once a round finds the range full or the cache empty. Observers
 * hear about loads, additions and completion, while listeners receive the whole timeline when data
 * is ready. The blocking getters add a one-shot observer, start the load and wait on a semaphore
 * for the first round.
 */
package app.snapshots;

import android.os.Handler;
import android.os.HandlerThread;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;

import app.battery.history.BatterySnapshot;
import app.battery.history.SnapshotRange;
import app.battery.history.TimeRangeSettings;
import app.collect.WeakSet;
import app.collect.ReportedException;
import app.core.BackgroundUpdateManager;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.ui.HasActiveState;
import battery.BatteryReading;
import timeline.MutableTimeline;
import timeline.Timeline;
import timeline.TimelineFactory;
import timeline.TimelineListener;

import gnu.trove.list.array.TLongArrayList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

public class SnapshotManager implements CacheListener, app.snapshot.SnapshotListener
{
    /**
     * SnapshotListeners registered through addListener; notifyListener answers only members of
     * this set.
     */
    private final HashSet listeners	= new HashSet();
    /**
     * Observers told about range changes; the notify methods iterate a copy and skip null entries.
     */
    final WeakSet observers = new WeakSet();
    /**
     * The one range this manager loads and extends; its source is set by the first load round, and
     * many methods treat a null source as not yet loaded.
     */
    final SnapshotRange window;
    static final String TAG =
        SnapshotManager.class.getSimpleName();
    /**
     * Reading keys requested for every range built here, both the window and the cached lookup in
     * startLoading.
     */
    static final HashSet supportedTypes = new HashSet(
        Arrays.asList(new String[] {
            BatteryReading.levelKey,
            BatteryReading.temperatureKey,
            BatteryReading.pluggedKey,
            BatteryReading.voltageKey,
            BatteryReading.locationKey,
            BatteryReading.statusKey,
            BatteryReading.currentAvgKey,
            BatteryReading.currentNowKey })
    );
    /**
     * Created lazily by getInstance and cleared by shutdown once a pause finishes, so the next
     * getInstance builds a fresh manager.
     */
    static SnapshotManager instance;
    /**
     * Created on first use by getHandler; posted tasks run on its one background thread in posting
     * order.
     */
    Handler handler;

    /**
     * loadData acts only while STARTED; pause moves to PAUSING and finishPause to PAUSED; a full
     * range or an empty cache ends in COMPLETED, which neither resume nor startOrResume leaves.
     */
    enum CacheState {
        NOT_STARTED, STARTED, PAUSED, PAUSING, COMPLETED
    }
    CacheState state;
    /**
     * Buffer reused by every incremental fetch in loadData, made by TimelineFactory.create(1000)
     * on first use.
     */
    private MutableTimeline fallbackTimeline;

    private SnapshotManager()
    { super();
        this.setState(CacheState.NOT_STARTED);
        ApplicationMain main = ApplicationMain.getInstance();
        int first = ApplicationMain.getFirstSnapshotId();
        int end = ApplicationMain.getLastSnapshotId();
        // Integer.MIN_VALUE marks a missing id; the error is reported, but construction goes on
        // with these values.
        if (first == Integer.MIN_VALUE || end == Integer.MIN_VALUE)
        {
            String r = "No first or last snapshot id found :(first:" + first + ",last:" + end + ")";
            ErrorReporter.reportException(TAG, ErrorCode.E0017 + r, new ReportedException());
        }
        // Starts the window at most getMemoryPercent ids before the last one: for first 10, last
        // 500 and a value of 100, first becomes max(10, 400) = 400; with first 450 it stays 450.
        first = Math.max(first, end - main.getMemoryPercent());
        window = new SnapshotRange(first, end, 1, supportedTypes);
        // Registers for the recorded and deleted snapshot callbacks handled below.
        ApplicationMain.getBatteryStatus().addListener(this);
    }

    /**
     * Does nothing while the background update manager is attached or no instance exists;
     * otherwise pauses on the handler thread and, when finishPause runs the callback, unregisters,
     * quits the handler's looper and drops the singleton.
     */
    public static synchronized void shutdown()
    {
        if ( !BackgroundUpdateManager.getInstance().isAttached()
        && instance != null)
        { SnapshotManager s = instance;
        // Pause and post end
        s.pauseAsync(new PauseCallback()
        { public void onPaused() {
        // remove listener
        ApplicationMain.getBatteryStatus().removeListener(instance);
        // halt thread
        instance.getHandler().getLooper().quit();
        // drop instance
        instance = null;
    }} ); }
    }

    /**
     * Posting finishPause after pause has set PAUSING lets tasks already queued on the handler,
     * such as a pending loadData round, run first; they find the state is not STARTED and return.
     */
    private void postCallback(final PauseCallback callback)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                finishPause(callback);
            }
        });

    }

    /* Load more data
    * Do an incremental load of the database */
    private void startLoading(final SnapshotRange range)
    {
        // The summary and first fetch happen here; the rest runs inside source.runWrite and checks
        // isStarted again before publishing anything.
        if(this.isStarted()) {
            final TLongArrayList summary = getSummary(range);
            final MutableTimeline source = fetchSnapshot(range, null);
            source.runWrite(new Runnable()
            { @Override
            public void run()
            { if(SnapshotManager.this.isStarted()) {
                // Cached rows for the same id span, looked up with 0 as the third argument instead
                // of 1, are merged into the freshly fetched timeline when present.
                MutableTimeline cached = fetchCachedSnapshot(
                    new SnapshotRange( range.getFirst(),
                        range.getLast(), 0, supportedTypes) );
                if(cached != null) { source.merge(cached); }
                // Setting the source here is what makes window.getSource() non-null, which later
                // decides loadData over loadCurrent and lets listeners and notifyListener see
                // data.
                range.setSource(source);
                range.setDataset(summary);
                notifyLoaded(range, source);
                // Continue incremental load
                range.setExpectedCount(20);
                // Further rounds go through loadData, which posts itself again until the range is
                // full.
                loadData(range); }
            } /* End run */ } ); } }

    /**
     * Both fetch helpers call ApplicationMain.onIdle first, then read through the battery status;
     * buffer is null for the first load and the shared buffer afterwards.
     */
    static MutableTimeline fetchSnapshot(SnapshotRange range, MutableTimeline buffer)
    {
        ApplicationMain.onIdle();
        return ApplicationMain.getBatteryStatus().updateChart(range, buffer);
    }

    static MutableTimeline fetchCachedSnapshot(SnapshotRange request)
    {
        ApplicationMain.onIdle();
        return ApplicationMain.getBatteryStatus().getChart(request);
    }

    static TLongArrayList getSummary(SnapshotRange source)
    {
        // Only the range's first id selects the histogram bucket.
        return ApplicationMain.getBatteryStatus().getHistogramBucket(source.getFirst());
    }

    private void setState(CacheState pausing)
    {
        this.state = pausing;
    }

    private void prepare()
    {
    }

    private void loadCurrent()
    {
        this.startLoading(this.window);
    }

    /**
     * Synchronized so concurrent first calls build a single instance.
     */
    public static synchronized SnapshotManager getInstance()
    {
        if (instance == null)
        {
            instance = new SnapshotManager();
        }
        return instance;
    }

    /**
     * Returns the window's source, or null before the first load has published it.
     */
    private MutableTimeline ensureData() {
        this.prepare();
        return this.window.getSource();
    }

    /**
     * Reads instance once into a local, so the null check and the use see the same object even if
     * shutdown clears the field meanwhile; returns null with no instance or no data.
     */
    public static MutableTimeline peekData()
    { SnapshotManager s = instance;
        return s != null ? s.window.getSource(): null; }

    void pause(PauseCallback callback)
    {
        // Only a pause already in progress ignores the request; a loaded or idle window pauses
        // too, so shutdown can release it.
        if (this.state == CacheState.PAUSING)
        {
            return;
        }
        // A null callback, as the blocking loader passes, makes finishPause only set PAUSED.
        this.setState(CacheState.PAUSING);
        this.postCallback(callback);
    }

    /**
     * Detaches the listener from the timeline and the set, then calls its onRegistered with this
     * manager.
     */
    void removeListener(SnapshotListener l)
    {
        removeFromBuffer(l);
        this.listeners.remove(l);
        l.onRegistered(this);
    }

    /**
     * The observer is told onSnapshotsChanged after it has been removed.
     */
    void removeObserver(app.battery.history.SnapshotListener l)
    {
        this.observers.remove(l);
        l.onSnapshotsChanged();
    }

    /**
     * Nothing to detach before the first load, since no timeline exists yet.
     */
    void removeFromBuffer(TimelineListener l)
    {
        MutableTimeline timeline = this.ensureData();
        if (timeline != null)
        {
            timeline.removeListener(l);
        }
    }

    /**
     * Answers only a registered listener and only once data exists; onDataReady runs inside the
     * timeline's runRead with the window's current size.
     */
    void notifyListener(final  SnapshotListener l)
    { if(listeners.contains(l) && this.window.getSource() != null)
    {    final SnapshotRange range = this.window;
        final MutableTimeline timeline = range.getSource();
        timeline.runRead(new Runnable()
        {
            @Override
            public void run() {
                l.onDataReady(timeline, range.getSize());
            }
        });
    } }

    /**
     * Acts only from PAUSED: it continues the rounds when data exists and otherwise restarts the
     * first load; STARTED, PAUSING and COMPLETED are left as they are.
     */
    void resume()
    {
        if (this.state != CacheState.PAUSED)
        {
            return;
        }
        this.setState(CacheState.STARTED);

        if (this.window.getSource() != null)
        {
            this.loadData(this.window);
        } else {
            this.loadCurrent();
        }
    }

    /**
     * Handles PAUSED like resume and also makes a first start from NOT_STARTED; STARTED, PAUSING
     * and COMPLETED reach default and return.
     */
    void startOrResume()
    {
        switch (this.state) {
            default:
                return;
            case PAUSED:
                this.setState(CacheState.STARTED);
                if (this.window.getSource() != null)
                {
                    this.loadData(this.window);
                } else {
                    this.loadCurrent();
                }
                break;
            // NOT_STARTED has no data yet, so it always takes the first-load path.
            case NOT_STARTED:
                this.setState(CacheState.STARTED);
                this.loadCurrent();
        }
    }

    public boolean isStarted()
    {
        return this.state == CacheState.STARTED;
    }

    /**
     * Called from startLoading after the first load only, as onRangeUpdated; the blocking getters
     * wait for this call.
     */
    public void notifyLoaded(SnapshotRange frame, MutableTimeline set)
    {
        // A copy: an observer may remove itself (the blocking loads do) while it is told.
        for (Object o : this.observers.toArray())
        {
            app.battery.history.SnapshotListener l = (app.battery.history.SnapshotListener) o;
            if (l != null) {
                l.onRangeUpdated(frame, set);
            }
        }
    }

    /**
     * Reported to each observer as onRangeRemoved.
     */
    public void notifyCompleted(SnapshotRange target)
    {
        for (Object o : this.observers.toArray())
        {
            app.battery.history.SnapshotListener l = (app.battery.history.SnapshotListener) o;
            if (l != null) {
                l.onRangeRemoved(target);
            }
        }
    }

    /**
     * Each fetched delta from loadData and each single recorded snapshot from applyChange reaches
     * observers here as onRangeAdded.
     */
    public void notifyUpdated(SnapshotRange result, MutableTimeline timeline)
    {
        for (Object o : this.observers.toArray())
        {
            app.battery.history.SnapshotListener l = (app.battery.history.SnapshotListener) o;
            if (l != null) {
                l.onRangeAdded(result, timeline);
            }
        }
    }

    /**
     * The parameter named instance is the pause callback and shadows the static field inside this
     * method.
     */
    public void pauseAsync(final PauseCallback instance)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                SnapshotManager.this.pause(instance);
            }
        });
    }

    /**
     * Like every *Async method here, this only posts; the work runs later on the handler thread in
     * posting order.
     */
    public void removeListenerAsync(final SnapshotListener l)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.removeListener(l);
            }
        });
    }

    public void removeObserverAsync(final app.battery.history.SnapshotListener observer)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.removeObserver(observer);
            }
        });
    }

    public void notifyListenerAsync(final SnapshotListener observer)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.notifyListener(observer);
            }
        });
    }

    public void addListenerAsync(final  SnapshotListener l)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.addListener(l);
            }
        });
    }

    void resumeAsync()
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.resume();
            }
        });
    }

    public void addObserverAsync(final app.battery.history.SnapshotListener l)
    {
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.addObserver(l);
            }
        });
    }

    /* loadData
    * Load data from the database
    * */
    void loadData(final SnapshotRange range)
    { if(this.isStarted())
    {final  MutableTimeline cachedData = range.getSource();
        // An empty cache means there is nothing to extend, so the range completes at once without
        // fetching.
        if(!cachedData.isEmpty())
        {
            // Only a DynGraphActivity in the foreground sets a selection; any other activity, or
            // none, clears it.
            HasActiveState a = BackgroundUpdateManager.getInstance().getActivity();
            if(a instanceof DynGraphActivity)
            {
                TimeRangeSettings g = ((DynGraphActivity)a).getViewport();
                // Selects the snapshot at the middle of the visible graph.
                long time = g.getTimeCenter();
                range.setSelected(ApplicationMain.getBatteryStatus().getIdBefore(time)); }
            else
            { range.clearSelection(); }

            // A non-empty result from the shared buffer is merged into the cache and sent to
            // observers as an addition.
            MutableTimeline set = fetchSnapshot(range, this.getBuffer());
            if((set != null) && !set.isEmpty()) {
                cachedData.merge(set);
                notifyUpdated(range, set); }
            // Posting the next round instead of looping lets pause and other queued tasks run
            // between rounds.
            if( !range.isFull()) {
                this.loadDataAsync(range); }
            else
            {   this.setState(CacheState.COMPLETED);
                this.notifyCompleted(range);	} }
        else
        {   this.setState(CacheState.COMPLETED);
            this.notifyCompleted(range); } // if cachedData
    } }

    public void startOrResumeAsync()
    {
        this.getHandler().post(new Runnable()
        {   @Override
            public void run() {
                SnapshotManager.this.startOrResume();
            }  }); }

    void loadDataAsync(final SnapshotRange range)
    {
        this.getHandler().post(new Runnable()
        { @Override
        public void run()
        {
            SnapshotManager.this.loadData(range);
        } }); }

    /**
     * Starts one HandlerThread named "bs_shl" on first use; shutdown quits its looper.
     */
    Handler getHandler()
    {
        if (this.handler == null)
        {
            HandlerThread t = new HandlerThread("bs_shl",
                1);
            t.start();
            this.handler = new Handler(t.getLooper());
        }

        return this.handler;
    }

    /**
     * Blocks the caller until the first round is loaded, then leaves the manager pausing; with
     * data already present it returns at once. It must not run on the handler thread, because that
     * thread has to run the load that releases the semaphore.
     */
    public MutableTimeline getDataBlocking()
    { if(window.getSource() == null )
    { final 	Semaphore semaphore = new Semaphore(0);
        // listen for first round; held here too, since observers are only weakly held
        final app.battery.history.SnapshotListener firstRound = new app.battery.history.SnapshotListener()
        { @Override
        public void onSnapshotsChanged() {} @Override
        public void onDataCleared() {}
            @Override
            public void onRangeUpdated(
                SnapshotRange frame,
                MutableTimeline set)
            { // move on
                // Runs on the handler thread inside startLoading; after the pause below,
                // startLoading's following loadData call finds PAUSING and returns, so only the
                // first round is loaded.
                semaphore.release();
                // remove from any further changes
                SnapshotManager.this.removeObserver(this);
                // pause instance
                SnapshotManager.this.pause(null);
            }

            @Override
            public void onRangeAdded(
                SnapshotRange range,
                MutableTimeline delta)
            { }

            @Override
            public void onRangeRemoved(SnapshotRange range) {} };
        addObserver(firstRound);
        // Start new load asynchronously
        startOrResumeAsync();
        // wait for first load to complete
        try {	semaphore.acquire(); } catch (InterruptedException e) { }
        // Removes the observer even when the wait ended by interrupt and the callback never
        // removed itself.
        removeObserver(firstRound); }
    return window.getSource(); }

    public int getSize() {
        return window.getSize();
    }

    /**
     * Like getDataBlocking but leaves the rounds running after the first one; with data present it
     * only posts a resume, which acts only from PAUSED, and returns the current source without
     * waiting.
     */
    public MutableTimeline refreshBlocking()
    { if(window.getSource() == null )
    { final 	Semaphore semaphore = new Semaphore(0);
        // listen for first round; held here too, since observers are only weakly held
        final app.battery.history.SnapshotListener firstRound = new app.battery.history.SnapshotListener(){
            @Override
            public void onSnapshotsChanged() {} @Override
            public void onDataCleared() {}
            @Override
            public void onRangeUpdated(
                SnapshotRange frame,
                MutableTimeline set)
            { // move on
                semaphore.release();
                // remove from any further changes
                SnapshotManager.this.removeObserver(this);
            }

            @Override
            public void onRangeAdded(
                SnapshotRange range,
                MutableTimeline delta)
            { }

            @Override
            public void onRangeRemoved(SnapshotRange range) {
            } };
        addObserver(firstRound);
        // Start new load asynchronously
        startOrResumeAsync();
        // wait for first load to complete
        try {	semaphore.acquire(); } catch (InterruptedException e) { }
        removeObserver(firstRound); }
    else
    { resumeAsync(); }
    return window.getSource(); }

    MutableTimeline getBuffer()
    {
        if(this.fallbackTimeline == null )
        {
            this.fallbackTimeline = TimelineFactory
                .create(1000);
        }
        return this.fallbackTimeline;
    }

    /**
     * Returns the histogram summary that the first load stored on the window.
     */
    public TLongArrayList getStatistics()
    {
        return this.window.getDataset();
    }

    @Override
    public void onSnapshotDeleted(final int id)
    {
        // Posted so the removal is ordered with the loads on the handler thread; for id 41 it
        // calls removeRange(0, 42) on the cache.
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                MutableTimeline set = SnapshotManager.this.window.getSource();
                if(set != null) {
                    set.removeRange(0, id + 1);
                }
            }
        });

    }

    @Override
    public void onSnapshotRecorded(final BatterySnapshot snapshot)
    {
        // Posted for the same reason; applyChange then adds the snapshot.
        this.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                SnapshotManager.this.applyChange(snapshot);
            }
        });

    }

    /**
     * Attaches to the timeline, registers, then at once sends the current data if loaded; before
     * the first load the listener is registered but attached to no timeline.
     */
    void addListener(final SnapshotListener l)
    { addToTimeline(l);
        this.listeners.add(l);
        final MutableTimeline timeline = ensureData();
        if( timeline != null )
        {
            timeline.runRead(new Runnable()
            {
                @Override
                public void run() { l.onDataReady(timeline, window.getSize());
                }  }); } }

    /**
     * A new observer is first told onDataCleared.
     */
    void addObserver(final app.battery.history.SnapshotListener l)
    { this.observers.add(l);
        l.onDataCleared();
    }

    void addToTimeline(TimelineListener l)
    {
        Timeline timeline = this.window.getSource();
        if(timeline != null )
        {
            timeline.addListener(l);
        }
    }

    /**
     * Wraps the snapshot in a one-entry timeline, merges it into the cache when one exists,
     * extends the window to cover it, and tells observers even when no cache exists yet.
     */
    void applyChange(BatterySnapshot snapshot)
    {
        MutableTimeline update = TimelineFactory
            .create(1);
        update.append(snapshot);
        MutableTimeline w = this.window.getSource();
        if(w != null) {
            w.merge(update);
        }

        this.window.extendTo(snapshot);

        this.notifyUpdated(this.window, update);
    }

    /**
     * Ignores the call unless still PAUSING; the callback runs before the state becomes PAUSED.
     */
    void finishPause(PauseCallback callback)
    {
        if (this.state != CacheState.PAUSING)
        {
            return;
        }
        if (callback != null)
        {
            callback.onPaused();
        }
        this.setState(CacheState.PAUSED);
    }

    /**
     * Called on the handler thread once a pause finishes.
     */
    public interface PauseCallback
    {
        void onPaused();
    }
}
