/*
 * Shows a scrollable graph of one battery value over a time window, with step buttons, a caption
 * row, live battery labels and a loading progress indicator. onCreate finds the views and attaches
 * listeners. onResume registers broadcast receivers, builds the GraphScroller and the
 * delayed-request scheduler, and registers with ActivityRegistry. Navigation either queues a task
 * on the DataLoader or builds a GraphWindow and posts tickRunnable. loadRange cancels the previous
 * load and submits a LoadCallable on a single-thread executor, while loader callbacks post
 * RefreshRunnable on the UI handler. onPause undoes the registrations and blocks until the
 * registry calls onUnregistered.
 */
package com.cyveza.android.vellavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveza.android.vellavia.Actions;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.services.BatteryChangeService;
import com.cyveza.android.vellavia.view.ProgressView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import unnamed.RatioListener;
import unnamed.GraphData;
import unnamed.DataLoadListener;
import unnamed.RangeListener;
import unnamed.DataLoader;
import unnamed.DataLoaderFactory;
import unnamed.ViewSettings;
import unnamed.GraphRangeProvider;
import unnamed.BatteryStatus;
import unnamed.BatteryData;
import unnamed.SnapshotCursor;
import unnamed.GraphCache;
import unnamed.DelayedTaskScheduler;
import unnamed.DelayedTaskRunnable;
import unnamed.NamedThreadFactory;
import unnamed.ValueType;
import unnamed.GraphViewCallback;
import unnamed.BatterySample;
import unnamed.GraphWindow;
import unnamed.TimeAxis;
import unnamed.SessionNavigator;
import unnamed.AppSettings;
import unnamed.BatteryMonitor;
import unnamed.ErrorLogger;
import unnamed.LabelFormatter;
import unnamed.ErrorMessages;
import unnamed.SnapshotListener;
import unnamed.ValueTypeDialog;
import unnamed.ScrollerTouchListener;
import unnamed.NextSessionTask;
import unnamed.TickRunnable;
import unnamed.RefreshRunnable;
import unnamed.UiUpdateRunnable;
import unnamed.ScrollRunnable;
import unnamed.SurfaceCallback;
import unnamed.LoadRequest;
import unnamed.UptimeHandler;
import unnamed.LoadCallable;
import unnamed.PreviousSnapshotTask;
import unnamed.PreviousSessionTask;
import unnamed.NextSnapshotTask;
import unnamed.ValueLabelReceiver;
import unnamed.TouchRepeater;
import unnamed.LegacySurfaceTouchListener;
import unnamed.SurfaceTouchListener;
import unnamed.ExecutorThreadFactory2;
import unnamed.GraphScroller;
import unnamed.ScrollMode;
import unnamed.ActivityBinder;
import unnamed.DisplayListener;
import unnamed.BatteryMonitor2;
import unnamed.ActivityRegistry;

/**
 * Implements the loader, range, snapshot, registry and display callback interfaces itself, so the
 * same instance is handed to the DataLoader, the application and ActivityRegistry.
 */
public final class DynGraphActivity extends BatterySnapActivity implements RatioListener, DataLoadListener, RangeListener, GraphRangeProvider, GraphViewCallback, View.OnClickListener, View.OnTouchListener, SnapshotListener, DisplayListener {
    public static String logTag = DynGraphActivity.class.getSimpleName();
    /**
     * Starts as 10 times the screen density. applyCaptionSize replaces it with an unscaled preset
     * whenever the stored text size matches one of its four names.
     */
    private float captionSize = 10.0F * ApplicationMain.getInstance().getResources().getDisplayMetrics().density;
    /**
     * Static, so every instance shares it; applyCaptionSize sets it to 5 plus the caption text
     * size in pixels.
     */
    public static int captionHeight;
    /**
     * 0.96 raised to the 16th power, about 0.52.
     */
    public static final float decayFactor = (float) Math.pow(0.96f, 16);
    private DataLoader dataLoader;
    public GraphData graphData;
    public GraphCache graphCache;
    private String captionText;
    private TextView captionView;
    private TextView levelView;
    private TextView estimateView;
    private ProgressView progressView;
    private Paint textPaint;
    /**
     * Holds the last load submitted by loadRange. A newer range request cancels it without
     * interrupting it if it has not finished yet.
     */
    private Future loadFuture;
    /**
     * Reused each time getExecutor has to build a new executor after executor2 was set to null.
     */
    private final ExecutorThreadFactory2 threadFactory = new ExecutorThreadFactory2();
    private View scrollerView;
    private View limitsIcon;
    private ApplicationMain app2;
    private ValueType valueType;
    private BatteryMonitor2 batteryMonitor;
    /**
     * Created in onResume and set to null in onPause; while it is null, loadRange schedules no
     * delayed request.
     */
    private DelayedTaskScheduler uptimeTimer;
    private ValueLabelReceiver valueLabelReceiver;
    public TextView startDateView;
    public TextView middleDateView;
    public TextView endDateView;
    public TextView valueView;
    public View valueSelectorView;
    public Button detailsButton;
    public Handler handler;
    public boolean manualScroll;
    public boolean windowPending;
    public ViewSettings viewSettings;
    public GraphWindow graphWindow;
    public SurfaceHolder surfaceHolder;
    public Bitmap bitmap;
    public Canvas canvas;
    public boolean surfaceReady;
    public int leftOffset;
    public SnapshotCursor snapshotCursor;
    public long lastFrameTime;
    /**
     * Created on demand by getExecutor. onStop and reloadValueType shut it down and set it to
     * null, so the next getExecutor call builds a fresh single-thread executor.
     */
    public ExecutorService executor2;
    public GraphScroller graphScroller;
    public float scrollOffset;
    public int visibleCount;
    /**
     * Integer.MIN_VALUE in either coordinate means no touch start has been recorded.
     */
    public int touchStartX = Integer.MIN_VALUE;
    public int touchStartY = Integer.MIN_VALUE;
    public float scrollSpeed = 1;
    public final Runnable scrollRunnable = new ScrollRunnable(this);
    public final Date currentDate = new Date(0L);
    /**
     * Long.MIN_VALUE marks no autoscroll step yet; toggling autoscroll resets it to this.
     */
    public long lastAutoscrollTime = Long.MIN_VALUE;
    private final ActivityTickReceiver tickReceiver = new ActivityTickReceiver();
    private final ActivitySnapshotInsertedReceiver snapshotInsertedReceiver = new ActivitySnapshotInsertedReceiver();
    /**
     * Long.MIN_VALUE means nothing is selected, and the four step buttons then anchor at
     * viewSettings.endTime instead.
     */
    public long selectedTime = Long.MIN_VALUE;
    private final TouchRepeater touchRepeater = new TouchRepeater(this);
    private Runnable tickRunnable = new TickRunnable(this);
    /**
     * Built while the activity is constructed on the main thread, so RefreshRunnable posts reach
     * the UI thread even when loader threads ask for a redraw.
     */
    private final Handler uiHandler = new Handler();
    public boolean followLive = true;
    public boolean userNavigated;
    /**
     * Holds no permits at the start. onPause drains it, unregisters, and then blocks in acquire
     * until onUnregistered adds a permit.
     */
    private Semaphore removalSemaphore = new Semaphore(0); // released once the registry has removed this activity

    public DynGraphActivity() {
    }

    @SuppressLint("InlinedApi")
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app2 = ApplicationMain.getInstance();
        valueType = app2.getValueType();
        // LOCATION is not graphed here; it is replaced by LEVEL both in the application and in the
        // local field.
        if (valueType == ValueType.LOCATION) {
            app2.setValueType(valueType = ValueType.LEVEL);
        }

        this.handler = new Handler();
        this.setContentView(R.layout.dyn_graph_layout);

        // The returned monitor is resumed in onResume, paused in onPause and destroyed in
        // onDestroy.
        batteryMonitor = app2.attachActivity((Activity) this);

        this.progressView = (ProgressView) this.findViewById(R.id.progressIndicator);
        progressView.setActivity(this);

        this.startDateView = (TextView) this.findViewById(R.id.TextViewGraphCaptionStartDate);
        startDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);

        this.middleDateView = (TextView) this.findViewById(R.id.TextViewGraphCaptionMiddleDate);
        middleDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);
        middleDateView.setTextColor(0xff88ff88);

        this.endDateView = (TextView) this.findViewById(R.id.TextViewGraphCaptionEndDate);
        endDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);

        this.captionView = (TextView) this.findViewById(R.id.TextViewGraphCaption);
        // Needs valueType to be set and captionView to be found first, because it writes the label
        // text straight into that view.
        this.updateCaption();

        this.valueView = (TextView) this.findViewById(R.id.TextViewGraphCaptionValue);

        this.valueSelectorView = this.findViewById(R.id.ValueSelector);
        valueSelectorView.setOnClickListener(this);

        this.levelView = (TextView) findViewById(R.id.tvBatteryLevel);
        levelView.setTextColor(Color.argb(200, 0xff, 0xff, 0xff));
        this.estimateView = (TextView) findViewById(R.id.tvBatteryEstimate);

        // The receiver is given the estimate and level views to update; it is registered only
        // between onResume and onPause.
        valueLabelReceiver = new ValueLabelReceiver(this, estimateView, levelView);

        app2.addSnapshotListener((SnapshotListener) this);

        this.viewSettings = app2.getViewSettings();

        // Goes through the clamping setter, so the offset starts inside the range of -100 to 100.
        this.setScrollOffset(0);

        this.detailsButton = (Button) this.findViewById(R.id.ButtonShowSnapshotDetails);
        detailsButton.setOnClickListener(this);

        this.findViewById(R.id.StartGraphButton).setOnClickListener(this);
        // The four step buttons use touch listeners instead of click listeners, so onTouch can
        // fire them once on press and then repeat them through TouchRepeater while they are held.
        this.findViewById(R.id.PreviousSnapshotButton).setOnTouchListener(this);
        this.findViewById(R.id.NextSnapshotButton).setOnTouchListener(this);
        this.findViewById(R.id.PreviousSessionButton).setOnTouchListener(this);
        this.findViewById(R.id.NextSessionButton).setOnTouchListener(this);
        this.findViewById(R.id.EndGraphButton).setOnClickListener(this);

        this.findViewById(R.id.ButtonShowSnapshotLimits).setOnClickListener(this);
        this.findViewById(R.id.ButtonAutoscroll).setOnClickListener(this);
        this.bindShareButton();

        limitsIcon = this.findViewById(R.id.limitIcon);
        updateLimitsIcon(limitsIcon, viewSettings);

        updateAutoscrollButton(viewSettings, (Button) findViewById(R.id.ButtonAutoscroll));

        scrollerView = this.findViewById(R.id.scroller);
        scrollerView.setOnTouchListener(new ScrollerTouchListener(this));

        final SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.SurfaceViewDynGraph);
        this.surfaceHolder = surfaceView.getHolder();
        final ViewSettings settings = app2.getViewSettings();
        // The surface callback receives the same ViewSettings object that the touch listener below
        // uses.
        surfaceHolder.addCallback(new SurfaceCallback(this, settings));

        // Picks one of two surface touch listener classes by platform API level.
        if (ApplicationMain.sdkVersion < 5) {
            surfaceView.setOnTouchListener(new LegacySurfaceTouchListener(this, settings));
        } else {
            surfaceView.setOnTouchListener(new SurfaceTouchListener(this, settings));
        }
    }

    /**
     * Maps valueType to a label followed by " : ". A value type with no case here keeps whatever
     * captionText held before.
     */
    private void updateCaption() {
        switch (valueType) {
            case LEVEL:
                captionText = getResources().getString(R.string.battery_level_label) + " : ";
                break;
            case TEMPERATURE:
                captionText = getResources().getString(R.string.battery_temperature_label) + " : ";
                break;
            case VOLTAGE:
                captionText = getResources().getString(R.string.battery_voltage_label) + " : ";
                break;
            case LOCATION:
                captionText = getResources().getString(R.string.battery_location_label) + " : ";
                break;
            case BURN_RATE:
                captionText = getResources().getString(R.string.battery_burn_rate_label) + " : ";
                break;
            case AWAKE_RATIO:
                captionText = getResources().getString(R.string.battery_awake_label) + " : ";
                break;
            case CURRENT_AVG:
                captionText = getResources().getString(R.string.battery_current_avg_label) + " : ";
                break;
            case POWER_AVG:
                captionText = getResources().getString(R.string.battery_power_avg_label) + " : ";
                break;
        }
        captionView.setText(captionText);
    }

    /**
     * Blue background means autoscroll is on and green means it is off. onPause calls this again
     * after saving the settings.
     */
    private void updateAutoscrollButton(final ViewSettings settings, final Button button) {
        if (settings.autoscroll) {
            button.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.color_blue_1));
        } else {
            button.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.color_green_1));
        }
    }

    /**
     * Stores the target speed and stamps lastFrameTime with the uptime clock, which does not jump
     * when the wall clock changes, before posting scrollRunnable on handler.
     */
    public final void setScrollSpeed(final float target) {
        scrollSpeed = target;
        lastFrameTime = SystemClock.uptimeMillis();
        handler.post(scrollRunnable);
    }

    public final void stopScroll() {
        handler.removeCallbacks(scrollRunnable);
    }

    /**
     * Unlike stopScroll, it also zeroes the offset directly, without going through
     * setScrollOffset.
     */
    public final void stopScrollAndReset() {
        scrollOffset = 0;
        handler.removeCallbacks(scrollRunnable);
    }

    /**
     * The value text depends on the status state: 0 gives the full-charge label, 1 a charge time,
     * 2 to 4 a remaining time, and any other state an empty string. The description joins the
     * formatted status and the status name with " - ".
     */
    static void updateValueViews(final Context context, final TextView valueView, final TextView descriptionView) {
        final ApplicationMain app2 = ApplicationMain.getInstance();
        final BatteryData data = app2.batteryData;
        final BatteryStatus status = ApplicationMain.getBatteryStatus();
        final String valueText;
        switch (status.getState()) {
            case 0:
                valueText = context.getString(R.string.battery_full_load_label);
                break;
            case 1:
                valueText = LabelFormatter.formatChargeTime(data.getEstimate(), context);
                break;
            case 2:
            case 3:
            case 4:
                valueText = LabelFormatter.formatRemainingTime(data.getEstimate(), context);
                break;
            default:
                valueText = "";
        }
        valueView.setText(valueText);
        descriptionView.setText(LabelFormatter.formatStatus(context, status) + " - " + batteryStatusName(context, status.getStatusCode()));
    }

    /**
     * Ignores the id and always builds the value-type dialog; the only caller shown is
     * showDialog(0) from the value selector.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected final Dialog onCreateDialog(final int id) {
        return new ValueTypeDialog(this);
    }

    /**
     * Does nothing for LOCATION. Otherwise it stops the load executor, waiting up to 500 ms, and
     * drops both the executor and the DataLoader, so getExecutor and getDataLoader rebuild them
     * for the new type. It then clears graphData, posts a redraw and updates the caption.
     */
    public final void reloadValueType() {
        final ValueType newValueType = ApplicationMain.getInstance().getValueType();
        if (newValueType == ValueType.LOCATION) {
            return;
        }
        this.getExecutor().shutdownNow();
        try {
            this.getExecutor().awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            ErrorLogger.logError(ErrorMessages.E0014 + "Switching value type", e);
        }
        // Cleared so getExecutor does not hand out the executor that was just shut down.
        this.executor2 = null;
        this.valueType = newValueType;
        if (dataLoader != null) {
            dataLoader.removeListener(this);
            dataLoader.release();
            dataLoader = null;
        }
        graphData = null;
        this.scheduleRedraw();
        this.updateCaption();
    }

    /**
     * Synchronized, so a cancel-then-submit sequence cannot interleave with another caller. The
     * arguments are passed to LoadCallable in a different order (span, end, now, positive,
     * negative) than they arrive in, and loadCurrentRange supplies showLimits as negative and
     * packLimits as positive.
     */
    public final synchronized void loadRange(final long endTime, final long timeSpan, final boolean negative, final boolean positive, final long now) {
        // Cancels the previous load only if it is still running, and never interrupts it
        // (cancel(false)).
        if (loadFuture != null && !loadFuture.isCancelled() && !loadFuture.isDone()) {
            loadFuture.cancel(false);
            loadFuture = null;
        }
        if (uptimeTimer != null) {
            final LoadRequest request = new LoadRequest(this, endTime, timeSpan);
            final DelayedTaskScheduler scheduler = this.uptimeTimer;
            // only the first pending request schedules a run; later ones just replace it
            if (scheduler.pendingTask.compareAndSet(null, request)) {
                // The scheduler's executor is created on first use as a one-thread scheduled pool,
                // and onPause shuts it down and clears it.
                if (scheduler.executor == null) {
                    scheduler.executor = Executors.newScheduledThreadPool(1, new NamedThreadFactory(scheduler));
                }
                // While pendingTask is non-null, later calls only overwrite it, so a burst of
                // range changes within 200 ms schedules just one DelayedTaskRunnable.
                scheduler.executor.schedule(new DelayedTaskRunnable(scheduler), 200, TimeUnit.MILLISECONDS);
            } else {
                scheduler.pendingTask.set(request);
            }
        }
        // The scroller range is updated even when no load is submitted.
        graphScroller.setRange(endTime, timeSpan);
        // Until the surface is ready, only the scroller and the delayed request see the new range.
        if (surfaceReady) {
            loadFuture = getExecutor().submit(new LoadCallable(this, timeSpan, endTime, now, positive, negative));
        }
    }

    public final ExecutorService getExecutor() {
        if (executor2 == null) {
            executor2 = Executors.newSingleThreadExecutor(threadFactory);
        }
        return executor2;
    }

    /**
     * Uses the wall clock for now.
     */
    public final void loadRangeNow(final long endTime, final long timeSpan, final boolean negative, final boolean positive) {
        loadRange(endTime, timeSpan, negative, positive, System.currentTimeMillis());
    }

    /**
     * Reloads the range and limit flags currently stored in the application's view settings.
     */
    public final void loadCurrentRange() {
        final long now = System.currentTimeMillis();
        final ViewSettings settings = app2.getViewSettings();
        loadRange(settings.endTime, settings.timeSpan, settings.showLimits, settings.packLimits, now);
    }

    /**
     * Unless the monitor is closing, frees the bitmap and drops the canvas, window and loader.
     * getDataLoader recreates the loader on its next call.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();

        if (!BatteryMonitor.getInstance().closing) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            canvas = null;
            graphWindow = null;
            dataLoader = null;
        }
    }

    /**
     * Built once on demand with anti-aliasing; applyCaptionSize sets its text size.
     */
    public final Paint getTextPaint() {
        if (textPaint == null) {
            this.textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
        return textPaint;
    }

    @Override
    public final boolean isGraphActivity() {
        return true;
    }

    /**
     * When the selected type differs from the current one, saves both names to preferences.
     * commit() is synchronous, so reloadValueType runs only after the write has finished.
     */
    public final void checkValueTypeChange() {
        final ApplicationMain app2 = ApplicationMain.getInstance();
        final SharedPreferences.Editor edit = app2.getPreferences().edit();
        boolean justSwitched = false;
        final ValueType nextValueType = app2.getSelectedValueType();
        final ValueType previousValueType = app2.getValueType();
        if (nextValueType != previousValueType) {
            justSwitched = true;
            edit.putString("previous_value_type", previousValueType.name());
            edit.putString("value_type", nextValueType.name());
            edit.commit();
        }
        if (justSwitched) {
            reloadValueType();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // Also called again in onResume, so a text-size change made while the activity was hidden
        // takes effect on return.
        this.applyCaptionSize();

        ApplicationMain.onActivityShown();
    }

    /**
     * Waits up to 10 seconds for the interrupted load to finish, then clears the field so the next
     * getExecutor call builds a new executor.
     */
    @Override
    protected final void onStop() {
        super.onStop();

        if (executor2 != null) {
            executor2.shutdownNow();
            try {
                executor2.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(logTag, ErrorMessages.E0056 + "Interrupted while awaiting end", e);
            }
            executor2 = null;
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // These three registrations are undone in onPause, which must stay balanced with them or
        // unregisterReceiver throws.
        this.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        this.registerReceiver(valueLabelReceiver, new IntentFilter(Actions.activityStatsUpdateAvailable));
        this.registerReceiver(snapshotInsertedReceiver, new IntentFilter(Actions.snapshotInserted));
        // Builds the loader if onPause or onLowMemory dropped it.
        this.getDataLoader().addRangeListener((RangeListener) this);

        {
            // Starts BatteryChangeService with the activity tick action.
            final Intent serviceIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
            serviceIntent.setAction(Actions.activityTickUpdateAction);
            startService(serviceIntent);
        }
        ApplicationMain.onActivityShown();
        applyCaptionSize();
        // A new scroller is built on every resume in dynamic mode, starting from the saved end
        // time and span.
        graphScroller = new GraphScroller(this, this, ScrollMode.DYNAMIC);
        graphScroller.setRange(viewSettings.endTime, viewSettings.timeSpan);
        graphScroller.start();
        ActivityBinder.bind(this);
        // Recreated on each resume because onPause discards it.
        if (uptimeTimer == null) {
            final UptimeHandler uptimeHandler = new UptimeHandler();
            uptimeTimer = new DelayedTaskScheduler("upt", uptimeHandler);
        }
        // Pairs with the unregister in onPause, which waits for onUnregistered.
        ActivityRegistry.getInstance().register(this);
        if (batteryMonitor != null) {
            batteryMonitor.resume();
        }
    }

    /**
     * Maps the preset name to a size, for example "medium" gives 12. On a density of 2.0 that is
     * 24 px of paint text and a captionHeight of 29. An unknown name keeps the previous
     * captionSize.
     */
    private void applyCaptionSize() {
        final String size = AppSettings.getInstance().textSize;
        if ("small".equals(size)) {
            captionSize = 10;
        } else if ("medium".equals(size)) {
            captionSize = 12;
        } else if ("big".equals(size)) {
            captionSize = 14;
        } else if ("bigger".equals(size)) {
            captionSize = 18;
        }
        float textSizePx = captionSize * ApplicationMain.getInstance().getResources().getDisplayMetrics().density;
        this.getTextPaint().setTextSize(textSizePx);
        // The cache is cleared right after the paint's text size changes.
        this.graphCache = null;
        captionHeight = (int) (5 + textSizePx);
        startDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);
        middleDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);
        endDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionSize);
    }

    @Override
    protected final void onDestroy() {
        // The scroll callback is removed here too, in case a post slipped in after onPause.
        super.onDestroy();
        this.stopScrollAndReset();
        // onActivityHidden is called only when the activity is not finishing.
        if (!isFinishing()) {
            ApplicationMain.onActivityHidden();
        }
        if (batteryMonitor != null) {
            batteryMonitor.destroy();
        }
    }

    /**
     * Undoes onResume in order: receivers, loader listener, registry membership, scroll, progress
     * and scheduler. It also saves the view settings.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        this.unregisterReceiver(tickReceiver);
        this.unregisterReceiver(valueLabelReceiver);
        this.unregisterReceiver(snapshotInsertedReceiver);
        if (dataLoader != null) {
            dataLoader.removeListener(this);
            // Dropping the loader makes onResume build a new one through getDataLoader.
            dataLoader = null;
        }
        // Removes any leftover permit, so the acquire below waits for this unregistration and not
        // an older one.
        this.removalSemaphore.drainPermits();
        ActivityRegistry.getInstance().unregister(this);
        try {
            // Blocks the UI thread until onUnregistered releases a permit.
            removalSemaphore.acquire();
        } catch (InterruptedException e) {
            ErrorLogger.logError(ErrorMessages.E0041 + "Interrupted while waiting for being removed from building notifications", e);
        }
        ApplicationMain.onActivityHidden();
        this.stopScrollAndReset();
        progressView.stop();
        final ViewSettings settings = app2.getViewSettings();
        // The settings are written to the default shared preferences so they survive the pause.
        settings.save(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        updateAutoscrollButton(settings, (Button) findViewById(R.id.ButtonAutoscroll));
        this.graphData = null;
        if (this.uptimeTimer != null) {
            if (uptimeTimer.executor != null) {
                // shutdown() does not cancel a delayed run already scheduled; under the default
                // ScheduledThreadPoolExecutor policy it still runs.
                uptimeTimer.executor.shutdown();
                uptimeTimer.executor = null;
            }
            this.uptimeTimer = null;
        }
        if (batteryMonitor != null) {
            batteryMonitor.pause();
        }
    }

    /**
     * Shows the none icon whenever limits are hidden; otherwise it shows packed or all, depending
     * on packLimits.
     */
    private void updateLimitsIcon(final View limitsIcon, final ViewSettings viewSettings) {
        if (!viewSettings.showLimits) {
            limitsIcon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.limits_none));
        } else {
            if (viewSettings.packLimits) {
                limitsIcon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.limits_packed));
            } else {
                limitsIcon.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.limits_all));
            }
        }
    }

    /**
     * Also called directly by onTouch on ACTION_DOWN for the four step buttons, and again by
     * TouchRepeater while they are held.
     */
    @Override
    public final void onClick(final View view) {
        final ViewSettings viewSettings = this.viewSettings;
        final int id = view.getId();
        switch (id) {
            case R.id.ButtonShowSnapshotDetails:
                // Opens the details screen, marks this one hidden and finishes it.
                Intent intent = new Intent(this, ActivityDetailsInstant.class);
                startActivity(intent);
                ApplicationMain.onActivityHidden();
                this.finish();
                break;
            case R.id.ButtonAutoscroll:
                // Autoscroll on sets speed 1, and off sets 0.96. The stamp reset makes the next
                // autoscroll step treat the time as unset.
                viewSettings.autoscroll = !viewSettings.autoscroll;
                this.lastAutoscrollTime = Long.MIN_VALUE;
                updateAutoscrollButton(viewSettings, (Button) this.findViewById(R.id.ButtonAutoscroll));
                if (viewSettings.autoscroll) {
                    this.setScrollSpeed(1);
                } else {
                    this.setScrollSpeed(0.96f);
                }
                break;
            case R.id.ButtonShowSnapshotLimits:
                // Encodes show as bit 1 and pack as bit 2, then counts upward, skipping values
                // whose two low bits are zero. From 0 it goes to 1, 2 and 3, and 3 wraps through 4
                // to 5, which decodes to show only. The cycle therefore repeats 1, 2, 3 after the
                // first press.
                int limits = (viewSettings.showLimits ? 1 : 0) + (viewSettings.packLimits ? 2 : 0);
                do {
                    limits++;
                } while ((limits & 3) == 0);
                viewSettings.showLimits = (limits & 1) != 0;
                viewSettings.packLimits = (limits & 2) != 0;
                this.updateLimitsIcon(limitsIcon, viewSettings);
                // Reloads at once so the new limit flags reach LoadCallable.
                this.loadRangeNow(viewSettings.endTime, viewSettings.timeSpan, viewSettings.showLimits, viewSettings.packLimits);
                break;
            case R.id.ValueSelector:
                this.showDialog(0);
                break;
            case R.id.StartGraphButton:
                // An end time in the past jumps to the last snapshot; otherwise it follows the
                // current time and clears manualScroll.
                this.userNavigated = true;
                if (viewSettings.endTime < System.currentTimeMillis()) {
                    this.startFromEnd();
                } else {
                    this.manualScroll = false;
                    this.startFromNow();
                }
                break;
            // Stepping is done on the loader's queue, starting from the selected time or, if there
            // is none, the window end.
            case R.id.PreviousSnapshotButton: {
                this.userNavigated = true;
                long anchor = this.selectedTime;
                if (anchor == Long.MIN_VALUE) {
                    anchor = viewSettings.endTime;
                }
                final long now = System.currentTimeMillis();
                final DataLoader loader = this.getDataLoader();
                loader.enqueue(new PreviousSnapshotTask(this, loader, anchor, now, viewSettings));
                break;
            }
            case R.id.PreviousSessionButton: {
                this.userNavigated = true;
                long anchor = this.selectedTime;
                if (anchor == Long.MIN_VALUE) {
                    anchor = viewSettings.endTime;
                }
                final long now = System.currentTimeMillis();
                // When the navigator has no sessions, the button falls back to the same jump that
                // the start button makes.
                final SessionNavigator navigator = ActivityRegistry.getInstance().state.sessionNavigator;
                if (!navigator.isEmpty()) {
                    final DataLoader loader = this.getDataLoader();
                    loader.enqueue(new PreviousSessionTask(this, anchor, now, navigator));
                } else if (viewSettings.endTime < System.currentTimeMillis()) {
                    startFromEnd();
                } else {
                    this.manualScroll = false;
                    this.startFromNow();
                }
                break;
            }
            case R.id.NextSnapshotButton: {
                this.userNavigated = true;
                long anchor = this.selectedTime;
                if (anchor == Long.MIN_VALUE) {
                    anchor = viewSettings.endTime;
                }
                final long now = System.currentTimeMillis();
                final DataLoader loader = this.getDataLoader();
                loader.enqueue(new NextSnapshotTask(this, loader, anchor, now, viewSettings));
                break;
            }
            case R.id.NextSessionButton: {
                this.userNavigated = true;
                long anchor = this.selectedTime;
                if (anchor == Long.MIN_VALUE) {
                    anchor = viewSettings.endTime;
                }
                final long now = System.currentTimeMillis();
                final DataLoader loader = this.getDataLoader();
                // When there are no sessions, an end time at or past the last snapshot follows the
                // current time; otherwise it jumps to the last snapshot.
                final SessionNavigator navigator = ActivityRegistry.getInstance().state.sessionNavigator;
                if (!navigator.isEmpty()) {
                    loader.enqueue(new NextSessionTask(this, anchor, now, navigator));
                } else if (viewSettings.endTime >= getLastSnapshotTime()) {
                    this.manualScroll = false;
                    this.startFromNow();
                } else {
                    this.startFromEnd();
                }
                break;
            }
            case R.id.EndGraphButton:
                this.userNavigated = true;
                // Same choice as the next-session fallback, but taken without checking for
                // sessions.
                if (viewSettings.endTime >= this.getLastSnapshotTime()) {
                    this.manualScroll = false;
                    this.startFromNow();
                } else {
                    this.startFromEnd();
                }
                break;
        }
    }

    /**
     * Removes tickRunnable before posting it, so only one tick chain runs. The window goes from
     * the current end time toward the last snapshot, which also becomes the selection.
     */
    private void startFromEnd() {
        final Handler handler = this.handler;
        handler.removeCallbacks(tickRunnable);
        final long lastSnapshotTime = getLastSnapshotTime();
        final ViewSettings viewSettings = this.viewSettings;
        this.setScrollOffset(0);
        final long startTime = viewSettings.endTime;
        this.graphWindow = new GraphWindow(startTime, lastSnapshotTime, viewSettings.timeSpan);
        this.selectedTime = lastSnapshotTime;
        this.windowPending = true;
        handler.post(tickRunnable);
    }

    /**
     * Same as startFromEnd, except the target and selection are the current wall-clock time.
     */
    private void startFromNow() {
        final Handler handler = this.handler;
        handler.removeCallbacks(tickRunnable);
        final ViewSettings viewSettings = this.viewSettings;
        final long currentTime = System.currentTimeMillis();
        this.setScrollOffset(0);
        final long startTime = viewSettings.endTime;
        this.graphWindow = new GraphWindow(startTime, currentTime, viewSettings.timeSpan);
        this.selectedTime = currentTime;
        this.windowPending = true;
        handler.post(tickRunnable);
    }

    /**
     * The start is nudged one millisecond toward the target. From 1000 toward 5000 it starts at
     * 1001, and with equal times 2000 and 2000 it starts at 1999, so start and end never match.
     */
    public final void seekTo(final long endTime) {
        final Handler handler = this.handler;
        handler.removeCallbacks(tickRunnable);
        final ViewSettings viewSettings = this.viewSettings;
        long startTime = viewSettings.endTime;
        this.setScrollOffset(0);
        startTime = endTime > startTime ? startTime + 1 : startTime - 1; // step one millisecond toward the target
        this.graphWindow = new GraphWindow(startTime, endTime, viewSettings.timeSpan);
        this.selectedTime = endTime;
        this.windowPending = true;
        handler.post(tickRunnable);
    }

    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        final TouchRepeater touchRepeater = this.touchRepeater;
        final Handler handler = this.handler;
        // Masking removes the pointer index bits, so multi-touch down and up events reach the
        // plain cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The step button fires once on press; the scroller view gets no click, only the
                // repeat timer and offset reset.
                if (view != scrollerView) {
                    this.onClick(view);
                    touchRepeater.target = view;
                }
                handler.removeCallbacks(touchRepeater);
                // The first repeat fires 400 ms after press and is removed on UP or CANCEL.
                handler.postDelayed(touchRepeater, 400);
                setScrollOffset(0);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacks(touchRepeater);
                break;
            }
        }
        // Returns false so the view's own touch handling still runs.
        return false;
    }

    /**
     * Clamps to between 30 seconds and 60 days. For example, 10,000 becomes 30,000, and 90 days
     * becomes 5,184,000,000 ms.
     */
    public static long clampWindowLength(final long timeSpan) {
        return timeSpan < 30 * 1000L ? 30 * 1000L : timeSpan > 60 * 24 * 60 * 60 * 1000L ? 60 * 24 * 60 * 60 * 1000L : timeSpan;
    }

    /**
     * Built for the current valueType with this activity as data and range listener; the progress
     * ratios are set before the loader is stored.
     */
    public final DataLoader getDataLoader() {
        if (dataLoader == null) {
            final DataLoader loader = DataLoaderFactory.create(valueType);
            loader.addDataLoadListener((DataLoadListener) this);
            loader.addRangeListener((RangeListener) this);
            updateRatios(loader);
            dataLoader = loader;
        }
        return dataLoader;
    }

    @Override
    public final void onDataInvalidated() {
        this.scheduleRedraw();
    }

    private void scheduleRedraw() {
        uiHandler.post(new RefreshRunnable(this));
    }

    @Override
    public final void onDataReloaded() {
        this.scheduleRedraw();
    }

    /**
     * Treats endTime as the centre of the visible range. With endTime 10,000 and span 4,000 the
     * range is 8,000 to 12,000, so a sample covering 11,000 to 13,000 overlaps it and triggers one
     * redraw. The loop stops at the first overlapping sample, but the progress ratios are updated
     * every time.
     */
    @Override
    public final void onSamplesLoaded(final DataLoader loader, final ArrayList samples) {
        final ViewSettings viewSettings = this.viewSettings;
        final long dataCenterTime = viewSettings.endTime;
        final long dataCenterDistance = viewSettings.timeSpan >>> 1;
        for (final BatterySample sample : (ArrayList<BatterySample>) samples) {
            final long firstTime = loader.getTimeline().times[sample.startIndex];
            // Reads the timeline entries from startIndex through startIndex + count - 1, so it
            // expects each sample to hold at least one entry.
            final long lastTime = loader.getTimeline().times[sample.startIndex + sample.count - 1];
            if (firstTime <= dataCenterTime + dataCenterDistance && lastTime >= dataCenterTime - dataCenterDistance) {
                this.scheduleRedraw();
                break;
            }
        }
        updateRatios(loader);
    }

    private void updateRatios(final DataLoader loader) {
        final int storedRatio = loader.getStoredRatio();
        final int syncRatio = loader.getSyncRatio();
        progressView.setRatios(storedRatio, syncRatio);
    }

    /**
     * Clamps to the range -100 to 100; for example, 150 is stored as 100.
     */
    public final void setScrollOffset(float value) {
        if (value > 100) {
            value = 100;
        } else if (value < -100) {
            value = -100;
        }
        this.scrollOffset = value;
    }

    @Override
    public final String getActivityName() {
        return this.getClass().getName();
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Below API level 5 the back key is routed to onBackPressed by hand; on newer platforms
        // super.onKeyDown handles it.
        if ((ApplicationMain.sdkVersion < 5) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public final void onBackPressed() {
        // Back opens the activity switcher and finishes this screen instead of returning to the
        // previous activity.
        Intent intent = new Intent(this, ActivitySwitcher.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public final boolean isDataEmpty() {
        return this.getDataLoader().getSnapshotCount() == 0;
    }

    @Override
    public final int getFirstPosition() {
        // Reads index 0 of the loader's position axis, building the loader if needed.
        return this.getDataLoader().getPositions().values[0];
    }

    @Override
    public final int getLastPosition() {
        TimeAxis ax = this.getDataLoader().getPositions();
        return ax.values[ax.size - 1];
    }

    @Override
    public final long getLastSnapshotTime() {
        // Reads index 0 of the timeline as the last snapshot time.
        return this.getDataLoader().getTimeline().times[0];
    }

    @Override
    public final void onBuildStarted() {

    }

    @Override
    public final void onBuildProgress() {
        // Reads the field without creating a loader, so progress reported after onPause cleared it
        // is ignored.
        final DataLoader loader = dataLoader;
        if (loader != null) {
            final int storedRatio = loader.getStoredRatio();
            final int syncRatio = loader.getSyncRatio();
            progressView.setRatios(storedRatio, syncRatio);
        }
    }

    @Override
    public final void onBuildFinished() {
        // Build completion may come from another thread, so the UI update is moved onto the UI
        // thread.
        runOnUiThread(new UiUpdateRunnable(this));
    }

    @Override
    public final void onUnregistered() {
        // Adds the permit that lets onPause return from acquire.
        removalSemaphore.release();
    }
}
