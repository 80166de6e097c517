/*
 * Tracks whether a HasActiveState activity is attached and runs widget work on its own background
 * looper thread. attach stores the activity weakly, cancels any pending clear, and may resume
 * snapshots. detach drops it and queues a task that, after 2000 ms, pauses snapshots and schedules
 * a widget update. scheduleRefresh queues a widget update only while nothing is attached.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.cyveza.android.vellavia.ApplicationMain;

import app.snapshots.SnapshotManager;
import app.norlario.WidgetRegistry;
import app.trace.Tracer;
import app.ui.HasActiveState;

import java.lang.ref.WeakReference;

public class BackgroundUpdateManager extends Tracer{

    private static BackgroundUpdateManager instance;
    private final Handler handler;

    /**
     * Held weakly so the manager does not keep the activity alive, so getActivity can return null
     * even while attached is still true.
     */
    private WeakReference<HasActiveState> activityRef;
    private boolean attached;

    private BackgroundUpdateManager() {
        // Both tasks are posted to this dedicated thread's looper, so they run off the calling
        // thread.
        HandlerThread handlerThread=new HandlerThread("bs_vm");
        handlerThread.start();
        handler=new Handler(handlerThread.getLooper());
    }

    public static BackgroundUpdateManager getInstance() {
        if(instance==null) {
            instance=new BackgroundUpdateManager();
        }
        return instance;
    }

    @Override
    protected void trace() {
    }

    /**
     * Get the activity currently associated, null if none.
     */
    public HasActiveState getActivity() {
        if(this.activityRef!=null) {
            return this.activityRef.get();
        }else return null;
    }

    /**
     * True if an activity is associated.
     */
    public boolean isAttached() {
        return this.attached;
    }

    /**
     * Detach an activity.
     */
    public void detach(){
        this.attached=false;
        this.activityRef=null;
        // An attach within 2000 ms removes this task at removeCallbacks, so snapshots are not
        // paused between a quick detach and re-attach.
        handler.postDelayed(clearTask,2000);
    }

    /**
     * Attach an activity.
     */
    public void attach(HasActiveState activity) {
        this.attached=true;
        this.activityRef=new WeakReference<HasActiveState>(activity);
        handler.removeCallbacks(clearTask);
        // Snapshots resume only when the application has a current level and the new activity
        // reports itself active.
        if(ApplicationMain.getCurrentLevel()!=null&&activity.isActive()) {
            SnapshotManager.getInstance().startOrResumeAsync();
        }
    }

    public void scheduleRefresh() {
        if(!BackgroundUpdateManager.getInstance().isAttached()){
            handler.post(refreshTask);
        }
    }

    private final Runnable clearTask=new Runnable() {
        public void run() {SnapshotManager.getInstance().pauseAsync(null);WidgetRegistry.getInstance().scheduleWidgetUpdate();}
    };

    private final Runnable refreshTask=new Runnable() {
        public void run() {
            WidgetRegistry.getInstance().scheduleWidgetUpdate();
        }};
}
