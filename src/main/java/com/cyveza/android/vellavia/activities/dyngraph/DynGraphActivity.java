/*
 * Shows a scrollable, zoomable history chart of one battery metric, drawn into an off-screen
 * bitmap and then copied onto a SurfaceView. Touch gestures, navigation buttons and broadcast
 * ticks change the shared TimeRangeSettings (center time and span) and then call renderGraph.
 * renderGraph cancels a render that has not yet started, schedules a throttled caption update, and
 * submits a render task to a single-thread executor; that task hands its drawing work to the data
 * series through postTask. Flings and animated seeks run as UI-handler Runnables in 16 ms frames.
 * Receivers and listeners are registered in onResume and removed in onPause, which also blocks
 * until the snapshot observer removal is confirmed.
 */
package com.cyveza.android.vellavia.activities.dyngraph;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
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

import com.cyveza.android.vellavia.AppSettings;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.activities.ActivityDetailsInstant;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;
import com.cyveza.android.vellavia.activities.MultiGraphActivity;
import com.cyveza.android.vellavia.services.BatteryChangeService;
import com.cyveza.android.vellavia.view.ProgressView;

import anim.ScrollAnimation;
import axis.AxisLabelFormat;
import axis.TimeAxis;
import app.ui.BaseActivity;
import battery.BatteryMetric;
import vellavia.cache.DelayedRunner;
import app.charts.Chart;
import app.charts.ChartConfig;
import app.charts.ChartListener;
import app.charts.Sample;
import app.charts.SensorCache;
import app.core.BackgroundUpdateManager;
import app.core.BroadcastActions;
import app.core.DataCode;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.core.LowMemoryListener;
import app.graph.BaseGraph;
import app.graph.OnUpdateListener;
import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.battery.history.SnapshotListener;
import app.battery.history.SnapshotRange;
import app.battery.history.TimeRangeSettings;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import lifecycle.LifecycleHelper;
import render.RenderResult;
import app.snapshots.SnapshotManager;
import timeline.MutableTimeline;
import timeline.TimelineListener;
import timeline.TimelineSpan;
import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Implements many callback interfaces so the activity itself can be passed as click and touch
 * listener, chart options (setOptions), chart and renderer listener, low-memory listener, timeline
 * span and snapshot observer.
 */
public final class DynGraphActivity extends
		BaseActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        OnUpdateListener,
        ChartConfig,
        ChartListener,
        LowMemoryListener,
        ActivityHooks,
        TimelineSpan,
        SnapshotListener {
	/** Height of the time caption row in pixels. */
	static int labelHeight;

	/**
	 * Passed to the BaseActivity constructor and used as the tag in log calls and error reports.
	 */
	private static final String	logTag = DynGraphActivity.class.getSimpleName();

    /** Cached graph renderer. */
    private BaseGraph graphRenderer;
    /**
     * Built in onCreate with the estimate and level text views; registered and unregistered
     * together with the other receivers.
     */
    private GraphUpdateReceiver updateReceiver;

    /**
     * Cache key for measureLabelWidth; it is compared by reference, so a new but equal format
     * object still triggers a new measurement.
     */
    private AxisLabelFormat cachedLabelFormat;
    private int cachedLabelWidth;
    /**
     * Set to the firstIndex reported by the most recent buildSegments call in the render task.
     */
    protected int	renderTop;
    /**
     * Built lazily by getDataSeries; set to null by unregisterReceivers, onLowMemory and
     * switchValueType, so the next access builds a new series for the current value type.
     */
    private Chart dataSeries;
	/**
	 * When false and autoscroll is on, each stats broadcast moves the center forward by the
	 * elapsed time; when true, only an active estimate mode moves the center (to now plus the
	 * estimate).
	 */
	boolean	seekBackwards;
	/**
	 * Second half of the EndOfGraphButton state machine; together with estimateMode it decides
	 * which state the next press enters.
	 */
	boolean	estimateReset;
    /**
     * Set to true by the navigation buttons and cleared by any touch on the graph; scrollTask ends
     * its animation once this is false and refreshes the graph only while it is true.
     */
    protected boolean followLatest;
	/**
	 * True from the start of a seek animation until scrollTask ends it; GraphUpdateReceiver reads
	 * it to decide whether to skip a render.
	 */
	protected boolean	animating;
	/** Run once the current scroll animation has finished. */
	protected Runnable afterAnimation;
    private TextView startDateView;
    private TextView middleDateView;
    private TextView endDateView;
    private TextView captionView;
	/**
	 * Kept within -100..100 by setScrollVelocity; scrollFrame moves the center by range * velocity
	 * / 200 per frame, so 100 moves half a span each frame.
	 */
	float scrollVelocity;
    private TextView valueView;
    TextView batteryLevelView;
    TextView batteryEstimateView;
    /**
     * Created with the surface size in resizeBitmap, and wrapped by graphCanvas; recycleBitmap
     * releases both, and the render task draws nothing while graphCanvas is null.
     */
    Bitmap graphBitmap;
    Canvas graphCanvas;
    private Paint textPaint;
    private Rect clipRect;
    /**
     * A 200 ms DelayedRunner for caption updates, created in onResume and stopped in onPause;
     * renderGraph skips caption updates while it is null.
     */
    private DelayedRunner updateThrottle;
    /**
     * Built lazily by getTimeAxis; set back to null whenever the text size or the bitmap size
     * changes, so the tick count is computed again from the new label and plot widths.
     */
    TimeAxis timeTicks;
    ScrollAnimation scrollAnimation;
    Handler uiHandler;
    /**
     * Assigned from app.getPreferenceStore() in onCreate; holds the center time, span, limit flags
     * and autoscroll flag that all drawing reads.
     */
    TimeRangeSettings viewState;
    ApplicationMain app;
    private String valueLabel;
    private BatteryMetric valueType;
    View valueSelectorView;

    /**
     * Recreated in every onResume; renderGraph and updateCaptions redraw its cursor range.
     */
    HistoryScroller graphView;
    private View scrollerView;
    private View limitIconView;
    private Button detailsButton;

    /** Progress of getting history data. */
    ProgressView	progressView;

    private LifecycleHelper lifecycleHelper;

    private GraphOverlay graphOverlay;

	/** Execution thread for drawing the graph. */
    ExecutorService renderExecutor;
    /**
     * Future of the last submitted render; the next renderGraph cancels it without interrupting,
     * so only a render that has not started yet is dropped.
     */
    private Future pendingRender;

    /** Uptime of the next scroll frame. */
    long lastFrameTime;

    SurfaceHolder	surfaceHolder;
	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; renderGraph submits work and render
	 * tasks draw only while it is true.
	 */
	protected boolean	surfaceReady;

    /** Factory to produce threads with descriptive name. */
    static final class BackgroundThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "bs_dga");
		}
    }

    private final BackgroundThreadFactory threadFactory = new BackgroundThreadFactory();

    /** Friction applied when scrolling beyond the data range. */
    final static float	scrollFriction = (float) Math.pow(0.96f, 16);

    /**
     * Assigned in the constructor; posted by startFling and removed by stopFling and cancelScroll.
     */
    final Runnable scrollFrame;
	/**
	 * Friction base used by scrollFrame inside the data range: startFling sets 1 for autoscroll
	 * (no slowdown) and 0.96 for an ordinary fling.
	 */
	float scrollFactor = 1;
    /** Temporarily used date. */
    private final Date tempDate = new Date(0L);
	/**
	 * Wall time of the previous autoscroll step; Long.MIN_VALUE means there is no baseline yet, so
	 * the next broadcast only records the time and does not move the center.
	 */
	long autoscrollStart = Long.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE until resizeBitmap records the surface width; the touch listener divides
	 * by it to turn pixels into time.
	 */
	int plotWidth = Integer.MIN_VALUE;
    private int plotHeight = Integer.MIN_VALUE;

    /**
     * Five pixels drawn, five skipped; used for the dashed estimate lines.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);
    /**
     * Starts as density * 10, then applyTextSize replaces it with the dp size chosen in the
     * settings before scaling by density for the paint.
     */
    float textSizePx = ApplicationMain.getInstance().getDisplayMetrics().density * 10;

    private final BatteryStatus batteryData = ApplicationMain.getInstance().getLevelHistory();

    /** False while the renderer has not yet built the full graph. */
    boolean graphReady = true;

    /**
     * Turns raw touch events into pinch zoom, vertical-drag zoom, horizontal pan with fling, long
     * press and tap. gestureMode -1 means no direction chosen yet, 0 vertical zoom, 1 horizontal
     * pan; Float.MIN_VALUE in a position field means "not set".
     */
    private final class GraphTouchListener implements View.OnTouchListener {
        final String TAG = GraphTouchListener.class.getSimpleName();
        int gestureMode = -1;
        /**
         * Raw position at the previous move of a single-finger drag; Float.MIN_VALUE when no drag
         * is active, which disables the drag and fling branches.
         */
        float downX = Float.MIN_VALUE;
		private float velocityAverage = 0;
		private float downY = Float.MIN_VALUE;
        /**
         * Raw point where the finger went down; the direction choice, the long-press check and the
         * tap check all measure from it.
         */
        float pressX = Float.MIN_VALUE;
        float pressY = Float.MIN_VALUE;
		Timer longPressTimer;
		/**
		 * Time of the previous event of any kind, used as the time base for velocity samples.
		 */
		private long lastEventTime = System.currentTimeMillis();
		/**
		 * Distance between the two pointers at the previous event; Float.MIN_VALUE when no pinch
		 * is active.
		 */
		private float pinchSpan = Float.MIN_VALUE;
		/**
		 * Running sum and count behind velocityAverage; both are reset on press and release.
		 */
		private float velocitySum;
        private int velocitySamples;

		private final TimeRangeSettings	viewState;

        GraphTouchListener(TimeRangeSettings viewState) {
            this.viewState = viewState;
        }

		private void cancelLongPressTimer() {
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
		}

		/**
		 * Ends pinch and drag but keeps the velocity samples.
		 */
		private void resetGesture() {
			pinchSpan = Float.MIN_VALUE;
			downX = Float.MIN_VALUE;
			downY = Float.MIN_VALUE;
			pressX = Float.MIN_VALUE;
			pressY = Float.MIN_VALUE;
			gestureMode = -1;
		}

		/**
		 * Needs at least two pointers; for points (0,0) and (30,40) it returns 50.
		 */
		private float pointerDistance(MotionEvent event) {
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Keeps a running mean of all samples since the last reset. From a reset state, samples
		 * 0.5 and 1.5 give averages 0.5 and then 1.0. If the average has become infinite (a sample
		 * divided by a zero time step), the next sample starts the mean again.
		 */
		private void addVelocitySample(float value) {
			if (Float.isInfinite(velocityAverage)) {
				velocityAverage = value;
				velocitySum = value;
				velocitySamples = 1;
			}
			else {
				velocityAverage = (velocitySum += value) / ++velocitySamples;
			}
		}

		@Override
		public boolean onTouch(View view, final MotionEvent event) {
			final DynGraphActivity	scrollview = DynGraphActivity.this;
			scrollview.navigationTarget = Long.MIN_VALUE;
			int pointerCount = event.getPointerCount();
			long eventTime = event.getEventTime();
			int action = event.getAction();
			final float width = scrollview.plotWidth;
			final float ms = 3200 / width;
			switch (action & MotionEvent.ACTION_MASK) {
			// ***************************
			case MotionEvent.ACTION_DOWN:
				// The 600 ms timer fires on a Timer thread and opens the value dialog on the UI
				// thread only while a single-finger press is still active (downX set) and no drag
				// direction has been chosen.
				longPressTimer = new Timer();
				longPressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						longPressTimer = null;
						if (downX != Float.MIN_VALUE && // is still pressing
								Math.abs(event.getRawX() - pressX) < 40 &&
								Math.abs(event.getRawY() - pressY) < 40 &&
								gestureMode == -1) {
							// display the view selection dialog on long press
							runOnUiThread(() -> DynGraphActivity.this.showDialog(0));
						}
					}}, 600);
				// Any touch stops an animated seek from following; scrollTask ends it at its next
				// frame.
				scrollview.followLatest = false;
				// prepare for drag and pinch
				downX = event.getRawX();
				downY = event.getRawY();
				pressX = downX;
				pressY = downY;
				// Velocity starts fresh for each press, and stopFling halts a running fling so the
				// finger holds the graph still.
				velocitySum = velocitySamples = 0;
				velocityAverage = 0;
				gestureMode = -1;
				scrollview.stopFling();
				break;
			// ***************************
			case MotionEvent.ACTION_POINTER_DOWN:
				scrollview.followLatest = false;
				// no horizontal movement in case of multi touch
				if ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 1 && pointerCount == 2) {
					// second pointer is down: start pinching
					pinchSpan = pointerDistance(event);
					downX = Float.MIN_VALUE;
					downY = Float.MIN_VALUE;
					pressX = Float.MIN_VALUE;
					pressY = Float.MIN_VALUE;
					gestureMode = -1;
				}
				scrollview.stopFling();
				break;
			// ***************************
			case MotionEvent.ACTION_MOVE:
				scrollview.followLatest = false;
				// The span scales by the inverse ratio of pointer distances: fingers moving apart
				// from 100 to 200 px turn a 4 h span into 2 h, and the result is then clamped.
				if (pinchSpan != Float.MIN_VALUE) {
					// handle pinch change
					float newSpan = pointerDistance(event);
					final TimeRangeSettings	state = this.viewState;
					long oldSpan = state.getTimeRange();
					long newLimit = clampSpan((long) (oldSpan * pinchSpan / newSpan));
					state.setTimeRange(newLimit);
					pinchSpan = newSpan;
					scrollview.refreshFor(state.getTimeCenter(), newLimit, this.viewState.isShowLimits(), this.viewState.isPackedSnapshots());
				}
				else {
					long span = viewState.getTimeRange();
					if (downX != Float.MIN_VALUE) {
						// Removes any queued fling frame so the finger alone moves the graph.
						scrollview.cancelScroll();
						if (gestureMode != -1) {
							if (gestureMode == 0) {
								// ***** vertical movement ****
								float dragy = event.getRawY() - downY;
								scrollview.stopFling();
								// downY is refreshed on every move, so each event scales the span
								// by its own step: 6 px down gives a factor of 0.9, 6 px up gives
								// 1.1.
								span = clampSpan((int) ((1 - dragy / 60.f) * span));
								this.viewState.setTimeRange(span);
							}
							else if (gestureMode == 1) {
								// ***** horizontal movement ****
								int shift = (int) ((event.getRawX() - downX) * span / width);
								this.viewState.shiftCenter(shift);
								scrollview.seekBackwards = false;
								float	prevX = downX;
								long	prevT = lastEventTime;
								// Builds velocity samples from the batched historical points as
								// well, so fast moves with several points per event still feed the
								// average.
								for (int n = 0, hsize = event.getHistorySize(); n < hsize; ++n) {
									float	x = event.getHistoricalX(n);
									long	t = event.getHistoricalEventTime(n);
									addVelocitySample((x - prevX) / (t - prevT));
									prevX = x;
									prevT = t;
								}
								addVelocitySample((event.getRawX() - prevX) / (eventTime - prevT));
								// Sets the velocity only; the fling starts on release.
								float	velocity = -velocityAverage * ms;
								scrollview.setScrollVelocity(velocity);
							}
						}
						else {
							// see if we should follow horizontal or vertical
							final float dx = Math.abs(event.getRawX() - pressX);
							final float dy = Math.abs(event.getRawY() - pressY);
							if (dx > 2 * dy && dx > 30) {
								gestureMode = 1;
								downX = pressX;
								dismissOverlayOf(scrollview);
							}
							else if (dx * 2 < dy && dy > 30) {
								gestureMode = 0;
								downY = pressY;
							}
						}
						// Redraws with the span that the vertical branch may have changed and with
						// the center that the horizontal branch may have shifted.
						scrollview.refreshFor(this.viewState.getTimeCenter(), span,
								this.viewState.isShowLimits(), this.viewState.isPackedSnapshots());
					}

					// Stores the current position so the next move measures only the new movement.
					downX = event.getRawX();
					downY = event.getRawY();
				}
				break;
			// ***************************
			case MotionEvent.ACTION_POINTER_UP:
				// After one finger of a pinch lifts, the next move sets the drag start from the
				// remaining finger, with no direction chosen yet.
				resetGesture();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				cancelLongPressTimer();
				// A release within 200 ms and 20 px of the press counts as a tap and switches the
				// value type if the application asks for that; no fling is started.
				if (event.getEventTime() - event.getDownTime() < 200 &&
						downX != Float.MIN_VALUE &&
						Math.abs(event.getRawX() - pressX) < 20 &&
						Math.abs(event.getRawY() - pressY) < 20) {
					resetGesture();
					handleTypeSwitch(scrollview);
					break;
				}
				// The final sample covers the time since the last move. With autoscroll on, speeds
				// above 2 fling with factor 1; otherwise speeds above 3 fling with friction 0.96,
				// first damped by 0.9^(dt/100), so holding still for 500 ms before lifting keeps
				// about 0.59 of the speed.
				if (downX != Float.MIN_VALUE) {
					float	dx = event.getRawX() - downX;
					long dt = eventTime - lastEventTime;
					if (dt != 0)
						addVelocitySample(dx / dt);
					float	scrollLeftVelocity = -velocityAverage * ms;
					if (this.viewState.isAutoScrolled()) {
						// just the case that we have some fling
						if (Math.abs(scrollLeftVelocity) > 2) {
							scrollview.setScrollVelocity(scrollLeftVelocity);
							scrollview.startFling(1);
						}
						else {
							scrollview.seekBackwards = false;
							scrollview.setScrollVelocity(0);
						}
					}
					else if (Math.abs(scrollLeftVelocity) > 3) {
						scrollview.setScrollVelocity((float) (scrollLeftVelocity * Math.pow(0.9, dt / 100.0)));
						scrollview.startFling(0.96f);
					}
					else {
						scrollview.seekBackwards = false;
						scrollview.setScrollVelocity(0);
					}
				}
				// Clears the drag state so later moves without a new press do nothing until the
				// next down event.
				downX = Float.MIN_VALUE;
				velocityAverage = 0;
				velocitySum = velocitySamples = 0;
				downY = Float.MIN_VALUE;
			}
			// Updated for every event so the next velocity sample measures from this one.
			lastEventTime  = eventTime;
			return true;
		}
    }

	private final BatteryUpdateReceiver batteryReceiver = new BatteryUpdateReceiver();
	/** Target time of the last navigation animation. */
	long	navigationTarget = Long.MIN_VALUE;
	/**
	 * Cycled by EndOfGraphButton; chooses whether the view centers on no estimate, the
	 * remaining-time estimate, or the full-discharge estimate.
	 */
	enum EstimateMode {
		/** Normal time display - not for battery estimates. */
		TIME_IS_SET_ON_ESTIMATE_NONE,
		TIME_IS_SET_ON_ESTIMATE_ETA,
		TIME_IS_SET_ON_ESTIMATE_FULL_DISCHARGE
	}

	EstimateMode	estimateMode = EstimateMode.TIME_IS_SET_ON_ESTIMATE_NONE;

	/** Set up the overlay and the fling animation. */
    public DynGraphActivity() {
		super(logTag);
		this.graphOverlay = new GraphOverlay();
		final DynGraphActivity activity = this;
		this.scrollFrame = () -> {
			activity.lastFrameTime += 16;
			activity.cancelScroll();
			float	velocity = activity.getScrollVelocity();
			if (velocity != 0) {
				long	start = activity.viewState.getTimeCenter();
				long	delta = (long) (activity.viewState.getTimeRange() * velocity / 200.f);
				activity.viewState.setTimeCenter(delta + start);
				activity.refreshWithCurrentTime();
				float speed = Math.abs(velocity);
				// Reads as (autoscroll and speed > 1e-5) or speed > 0.002, so autoscroll keeps
				// much slower flings alive.
				if (activity.viewState.isAutoScrolled() && speed > 1e-05f || speed > 0.002f) {
					activity.uiHandler.postAtTime(activity.scrollFrame, activity.lastFrameTime);
				}
				else
					velocity = 0;

				long rightEdge = System.currentTimeMillis();

				// Past the newest data (center after now) or past the oldest (center before
				// getFirstTime), the fixed scrollFriction applies. Elsewhere the factor given to
				// startFling applies, and a factor of 1 means no slowdown.
				float friction = (float) (
					(velocity > 0 && start > rightEdge) ||
					(velocity < 0 && start < activity.getFirstTime()) ?
						Math.pow(scrollFriction, Math.abs(velocity / 8) + 1) :
							Math.pow(activity.scrollFactor, Math.abs(velocity / 8) + 1));
				// A stopped fling stores zero, so later frames do nothing until startFling posts
				// again.
				activity.setScrollVelocity(velocity * friction);
			}
		};
    }

	@Override
	public String getActivityName() {
		return DynGraphActivity.class.getName();
	}

	@Override
	public boolean isEmpty() {
		// Calling getDataSeries here also builds the series if it does not exist yet.
		return getDataSeries().size() == 0;
	}

	/**
	 * Called from onResume; unregisterReceivers in onPause undoes every registration made here.
	 */
	private void registerReceivers() {
		// update the ticks
		registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// graph and battery text updates
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.updateReceiver, new IntentFilter(BroadcastActions.activityStatsAction), Context.RECEIVER_EXPORTED);
			// update batteries only
			registerReceiver(this.batteryReceiver, new IntentFilter(BroadcastActions.snapshotInsertedAction), Context.RECEIVER_EXPORTED);
		}
		else {
			registerReceiver(this.updateReceiver, new IntentFilter(BroadcastActions.activityStatsAction));
			// update batteries only
			registerReceiver(this.batteryReceiver, new IntentFilter(BroadcastActions.snapshotInsertedAction));
		}
		// listen for data changes of the series
		getDataSeries().addListener(this);
	}

	/**
	 * Drops the canvas as well, so render tasks skip drawing until resizeBitmap builds a new
	 * bitmap.
	 */
	private void recycleBitmap() {
		Bitmap bitmap = this.graphBitmap;
		if (bitmap != null) {
			bitmap.recycle();
			this.graphBitmap = null;
		}
		this.graphCanvas = null;
	}

	/**
	 * Maps the font setting to dp and scales by density: "big" at density 2 gives 28 px text and a
	 * caption row of 33 px. An unknown setting keeps the previous textSizePx.
	 */
	private void applyTextSize() {
		String displaySize = AppSettings.getInstance().fontSize;

        if ("small".equals(displaySize)) {
			textSizePx = 10;
        }
        else if ("medium".equals(displaySize)) {
			textSizePx = 12;
        }
        else if ("big".equals(displaySize)) {
			textSizePx = 14;
        }
        else if ("bigger".equals(displaySize)) {
			textSizePx = 18;
        }

		float textSize = textSizePx * ApplicationMain.getInstance().getDisplayMetrics().density;
		// just recalculate ticks now:
		getTextPaint().setTextSize(textSize);
		// Forces getTimeAxis to recompute the tick count for the new label width.
		this.timeTicks = null;
		labelHeight = (int) (textSize + 5);
		this.startDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
		this.middleDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
		this.endDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
	}

	/**
	 * Pressed shows the blue background, otherwise the green one.
	 */
	private void setButtonHighlight(View button, boolean pressed) {
		if (pressed) {
			button.setBackgroundDrawable(getDrawable(com.cyveza.android.vellavia.R.drawable.color_blue_1));
			return;
		}
		button.setBackgroundDrawable(getDrawable(com.cyveza.android.vellavia.R.drawable.color_green_1));
	}

	/**
	 * Chooses between three icons: none when limits are hidden, packed or all when they are shown.
	 */
	private void updateLimitIcon(View iconView, TimeRangeSettings viewState) {
		if (viewState.isShowLimits()) {
			if (viewState.isPackedSnapshots()) {
				iconView.setBackgroundDrawable(getResources().getDrawable(com.cyveza.android.vellavia.R.drawable.limits_packed));
			}
			else {
				iconView.setBackgroundDrawable(getResources().getDrawable(com.cyveza.android.vellavia.R.drawable.limits_all));
			}
		}
		else {
			iconView.setBackgroundDrawable(getResources().getDrawable(com.cyveza.android.vellavia.R.drawable.limits_none));
		}
	}

	private void dismissOverlay() {
		if (this.graphOverlay.isShown()) {
			this.graphOverlay.fadeOut(this);
		}
	}

	/**
	 * Also detaches and drops the data series, so the next resume builds it again.
	 */
	private void unregisterReceivers() {
		unregisterReceiver(this.timeTickReceiver);
		unregisterReceiver(this.updateReceiver);
		unregisterReceiver(this.batteryReceiver);
		if (this.dataSeries != null) {
			this.dataSeries.removeListener(this);
			this.dataSeries = null;
		}
	}

	/** Format the estimate and the battery condition texts.
	 * @param estimateLabel Receives the remaining time or the full label.
	 * @param detailLabel Shows the battery condition and the elapsed time.
	 */
	public static void updateBatteryTexts(Context context, TextView estimateLabel, TextView detailLabel) {
		final BatteryStatus status = ApplicationMain.getInstance().getLevelHistory();
		BatterySnapshot data = ApplicationMain.getCurrentLevel();
		// no snapshot recorded yet: nothing to tell
		if (data == null) {
			estimateLabel.setText("");
			detailLabel.setText("");
			return;
		}
		String estimate;
		short statusCode = data.getChargeState();
		// State code 0 shows the full label, 1 the charge time, 2 through 4 the discharge time,
		// and any other code shows an empty string.
		switch (statusCode) {
		case 0:
			estimate = context.getString(com.cyveza.android.vellavia.R.string.battery_full_load_label);
			break;
		case 1:
			estimate = Formatter.formatChargeEstimate(status.getTimeRemaining(), context);
			break;
		case 2:
		case 3:
		case 4:
			estimate = Formatter.formatReloadEstimate(status.getTimeRemaining(), context);
			break;
		default:
			estimate = "";
			break;
		}
		estimateLabel.setText(estimate);
		// detail label contains the condition and elapsed time
		String batteryCondition = Formatter.formatBatteryLevel(context, data) + " - " + Formatter.formatDuration(context, data.getElapsedTime());
		detailLabel.setText(batteryCondition);
	}

	private void updateAutoscrollButton(TimeRangeSettings viewState, Button autoscrollButton) {
		// view scrolls automatically:
		setButtonHighlight(autoscrollButton, viewState.isAutoScrolled());
	}

    /**
     * Forwards each system time tick (sent once a minute) to BatteryChangeService as the tick
     * action.
     */
    protected static final class TimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				Intent notifyIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
				notifyIntent.setAction(BroadcastActions.activityTickAction);
				context.startService(notifyIntent);
			}
		}
    }

    /**
     * Refreshes the estimate and level texts on each stats broadcast; the graph activity
     * subclasses it to add rendering.
     */
    public static class BatteryTextReceiver extends BroadcastReceiver {
        TextView estimateView;
        TextView levelView;

        public BatteryTextReceiver(TextView estimate, TextView percent) {
			this.estimateView = estimate;
			this.levelView = percent;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadcastActions.activityStatsAction)) {
				updateBatteryTexts(context, this.estimateView, this.levelView);
			}
		}
    }

    /**
     * On each stats broadcast, advances autoscroll and renders; it passes only every tenth
     * broadcast (counter 0, 10, 20, ...) to the base class for the text update.
     */
    private final class GraphUpdateReceiver extends BatteryTextReceiver {
        int updateCounter;

        GraphUpdateReceiver(TextView estimate, TextView percent) {
			super(estimate, percent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadcastActions.activityStatsAction)) {
				long now = System.currentTimeMillis();
				// Skips rendering only while the graph is not ready and either now lies outside
				// the view or an animation runs; a running animation also clears the autoscroll
				// baseline.
				if (!isGraphReady() && (!isInVisibleRange(now) || animating)) {
					if (animating) {
						// time jump with animation, set autoscroll to nonactive
						autoscrollStart = Long.MIN_VALUE;
					}
				}
				else {
					final TimeRangeSettings viewState = DynGraphActivity.this.viewState;
					if (DynGraphActivity.this.scrollVelocity == 0 && viewState.isAutoScrolled()) {
						if (!DynGraphActivity.this.seekBackwards) {
							// advance in time
							long timeSinceStart = autoscrollStart;
							// Moves the center by the time since the previous broadcast: one
							// second later, the center moves forward by 1000 ms and the view keeps
							// pace with the clock.
							if (timeSinceStart != Long.MIN_VALUE) {
								// change the end time to move forward by time progression
								viewState.setTimeCenter(viewState.getTimeCenter() + now - timeSinceStart);
							}
							autoscrollStart = now;
						}
						else if (DynGraphActivity.this.estimateMode != EstimateMode.TIME_IS_SET_ON_ESTIMATE_NONE) {
							// center on the estimate
							if (DynGraphActivity.this.autoscrollStart != Long.MIN_VALUE) {
								// In estimate mode the center is put at now plus the remaining
								// time on every broadcast after the first.
								viewState.setTimeCenter(DynGraphActivity.etaMillisOf(DynGraphActivity.this) + now);
							}
							DynGraphActivity.this.autoscrollStart = now;
						}
					}
					// fast updates also need the scroll position
					renderForViewport(viewState, now);
				}

				// lower updates of the level display
				if (updateCounter++ % 10 == 0)
					super.onReceive(context, intent);
			}
		}
    }

    /**
     * Forwards each snapshot-inserted broadcast to BatteryChangeService as the database action.
     */
    protected static final class BatteryUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadcastActions.snapshotInsertedAction)) {
				Intent notifyIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
				notifyIntent.setAction(BroadcastActions.activityDbAction);
				// update the linked service
				context.startService(notifyIntent);
			}
		}
    }

    /** Clamp the span to between 30 seconds and 60 days. */
    static long clampSpan(long time) {
        if (time < 30 * 1000)
                return 30 * 1000;
        if (time > 60 * 60 * 1000 * 24 * 60L)
                return 60 * 60 * 1000 * 24 * 60L;
        return time;
    }

    /** Build a task for rendering the wanted data. */
    private Runnable buildRenderTask(final long centerTime, final long timeSpan, final
			boolean showLimits, final boolean showAll, final long now) {
    	final DynGraphActivity	activity = this;
		return () -> {
            if (activity.surfaceReady) {
                try {
					if (activity.graphCanvas != null) {
						activity.getDataSeries().postTask(() -> {
                            Bitmap bitmap = activity.graphBitmap;
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            Canvas canvas = activity.graphCanvas;
                            bitmap.eraseColor(0xff000000);
                            // scale is milliseconds per pixel: an 8 h span on 800 px gives 36,000.
                            // Rounding showStart down to a multiple of it (100,000 becomes 72,000)
                            // keeps columns on the same time grid while the center moves.
                            long	scale = timeSpan / w;

                            long	showStart = centerTime - (timeSpan >> 1);
                            // round to scale
                            showStart -= showStart % scale;

							Paint paint = activity.getTextPaint();
							Chart stream = activity.getDataSeries();
                            final long tempScale = scale;
							final long tempStart = showStart;

							// Draws the data columns at a height reduced by the caption row, and
							// copies readiness and the first index into activity fields.
							Runnable cbSetup = () -> {
								BaseGraph graph = activity.getRenderer(stream, h - labelHeight);
								RenderResult	renderData = graph.buildSegments(tempStart, tempScale, w, now,
										showAll);
								activity.graphReady = renderData.reachesNow;
								activity.renderTop = renderData.firstIndex;
								final int blockSize = graph.getBlockSize();
								final int blockShift = graph.getBlockShift();
								final int[] position = graph.getPositions();
								final int yMax = position[stream.getMinLimit()];
								final int maxVertical = position[stream.getMaxValue()];
								final int currentVertical = position[stream.getCurrentValue()];
								final int[][] rawPixelBuffer = renderData.layers;
								final int[] dimension = renderData.colors;
								final int[] heightPerDimension = renderData.slotCounts;
								final int[] linePerDimension = renderData.eventRuns;
								final int[] vertical = renderData.marks;
								final int ticks = renderData.markCount;
								final int count = renderData.segmentCount;
								// Each segment draws a vertical run between its value position and
								// currentVertical. With currentVertical 10, value 50 gives a
								// 41-row run from maxVertical - 50; value 5 gives a 5-row run from
								// maxVertical - 10, with the buffer offset taken from position 10.
								for (int j = 0; j < count; ++j) {
									int	size = dimension[j];
									if (size >= 0) {
										int	yHigh;
										int len;
										if (currentVertical <= size) {
											len = size + 1 - currentVertical;
											yHigh = maxVertical - size;
										}
										else {
											len = currentVertical - size;
											yHigh = maxVertical - currentVertical;
											size = currentVertical;
										}
										yHigh += labelHeight;
										int	heightLeft = heightPerDimension[j];
										int	linePosition = linePerDimension[j];
										int	x = size << blockShift;
										int[] lineBuffer = rawPixelBuffer[j];
										// heightLeft is split into blockSize-wide copies plus a
										// remainder: with blockSize 16, 40 gives two copies and an
										// 8-wide rest, and exactly 16 gives one copy in the
										// remainder branch. The negative stride makes each lower
										// bitmap row read the previous block of the buffer, and
										// every copy reads the same buffer rows.
										if (heightLeft > blockSize) {
											for (int n = heightLeft >> blockShift; --n >= 0; ) {
												bitmap.setPixels(lineBuffer, x, -blockSize, linePosition, yHigh, blockSize, len);
												linePosition += blockSize;
												heightLeft -= blockSize;
											}
										}
										if (heightLeft > 0) {
											bitmap.setPixels(lineBuffer, x, -blockSize, linePosition, yHigh, heightLeft, len);
										}
									}
								}
								// Draws a full-height line at each mark position reported by the
								// renderer.
								paint.setColor(0xff00ffff);
								for (int n = 0; n < ticks; ++n) {
									int xx = vertical[n];
									canvas.drawLine(xx, 0, xx, h, paint);
								}

								// maximum-current-minimum
								if (showLimits) {
									paint.setColor(0x888888ff);
									for (int j = 0; j < count; ++j)
										if (linePerDimension[j] > 0) {
											int	size = dimension[j];
											int	yHigh;
											int len;
											if (currentVertical <= size) {
												yHigh = maxVertical - size;
												len = size + 1 - currentVertical;
											}
											else {
												yHigh = maxVertical - currentVertical;
												len = currentVertical - size;
											}
											yHigh += labelHeight;
											canvas.drawLine(linePerDimension[j], yHigh, linePerDimension[j], yHigh + len, paint);
										}
								}
								// labels and horizontal lines
								final String[] labels = stream.getLabels();
								final int[] yValues = stream.getPixelPositions(h, labelHeight);
								final int labelCount = stream.getCount();
								final int rightEnd = w - 1;
								paint.setColor(0x88ffffff);
								for (int j = 0; j < labelCount; ++j) {
									final int yy = yValues[j];
									if (yy <= h && yy >= labelHeight * 2) {
										canvas.drawLine(0, yy, rightEnd, yy, paint);
									}
								}
								paint.setColor(0xffccccff);
								paint.setShadowLayer(2, 1, 1, 0xff000000);
								for (int i = 0; i < labelCount; i++) {
									int yy = yValues[i];
									if (yy <= h && yy >= labelHeight * 2) {
										final String value = labels[i];
										canvas.drawText(value, 1, yy - 4, paint);
									}
								}
								// A zero radius turns the label shadow off again for later drawing
								// with the shared paint.
								paint.setShadowLayer(0, 1, 1, 0xff000000);
							};

							// render the data columns on the series thread
							stream.postTask(cbSetup);

                            paint.setColor(0x88ffffff);

                            // Holds the end time of the view, not a duration; xPerMilli maps time
                            // to pixels, so with start 0, span 3,600,000 and width 720, a tick at
                            // 1,800,000 lands at about x 360.
                            long totalDuration = showStart + timeSpan - 1;
                            TimeAxis	timeAxis = activity.getTimeAxis();
							timeAxis.setRange(showStart, totalDuration);
							int tickCount = timeAxis.getTickCount();
							float xPerMilli = w / (float) (totalDuration - showStart);
							int yHi = labelHeight - 3;
							// vertical start bottom line
							for (int n = 0; n <= tickCount; ++n) {
								long time = timeAxis.getTickTime(n);
								int xx = (int) ((time - showStart) * xPerMilli);
								canvas.drawLine(xx, yHi, xx, h, paint);
							}

                            paint.setColor(0xffffffff);
							int	yLo = labelHeight - 4;
                            // half the width of a label
                            int hd = activity.measureLabelWidth(
                                    timeAxis.getLabelFormat(),
                                    paint);

							// Labels from one tick before to one after the range are drawn so
							// partly visible labels at both edges still appear; each is centered
							// by subtracting half the measured label width.
							for (int n = -1, max = tickCount + 1; n <= max; ++n) {
                                long time = timeAxis.getTickTime(n);
                                String format = timeAxis.formatTick(time);
                                int tickXReal = (int) ((time - showStart) * xPerMilli);
                                canvas.drawText(format, tickXReal - hd, yLo, paint);
                            }

                            paint.setColor(0xff88ff88);
                            // Marks the center time, which is the selected time shown in the
                            // middle caption.
                            canvas.drawLine(w / 2f, 0, w / 2f, h, paint);

                            // Positions now and the estimate ends in pixels and draws them only
                            // when the farther end is at least -5 and now is not past the right
                            // edge. With h 400, labelHeight 20 and level 55, yEnd is 20 + 380 *
                            // 0.5 = 210; when not charging the remaining-time end sits 38 px below
                            // the caption row.
                            if (activity.hasLevelEstimate()) {
								float factor = w / (float) timeSpan;
								float nowX = (now - showStart) * factor;
								long eta = activity.getEtaMillis();
								int statusCode = activity.batteryData.getStatusCode();
								boolean charging = statusCode == 1;
								float etaH = h;
								long fullCharge = activity.getFullDischargeMillis();
								float endTimeX = eta * factor + nowX;
								float endCapacityX = fullCharge * factor + nowX;
								if (-5 <= Math.max(endCapacityX, endTimeX) &&
										nowX <= w) {
									final int cap = activity.batteryData.getPercent();
									final int hCur = charging ? h : (labelHeight + (h - labelHeight) * 10 / 100);
									final float yEnd = labelHeight + (h - labelHeight) * (1 - cap / 110f);
									// add a little indicator when displaying charging or discharging
									float boxL = 5;
									float xx = nowX;
									float	dx = endTimeX - xx;
									float	dy = hCur - yEnd;
									// The dashed line begins boxL px right of now, with y
									// interpolated along the slope, and is drawn only when the end
									// lies more than boxL to the right; status codes 2, 3 and 4
									// pick their own start colors. When not charging, a second
									// line to the full-discharge point at the bottom is drawn with
									// its circle and label.
									if (dx > boxL) {
										int color = 0xff4444ff;
										switch (statusCode) {
										case 2:
											color = 0xffffff00;
											break;
										case 3:
											color = 0xffff0000;
											break;
										case 4:
											color = 0xffff00ff;
											break;
										}
										Shader gradient = new LinearGradient(xx + boxL, yEnd + dy * boxL / dx,
											endTimeX, hCur, color,
											0xffffffff,
											Shader.TileMode.CLAMP);
										paint.setShader(gradient);
										paint.setStrokeWidth(2);
										paint.setPathEffect(activity.dashEffect);
										paint.setAntiAlias(true);
										canvas.drawLine(xx + boxL, yEnd + dy * boxL / dx, endTimeX, hCur, paint);
										if (!charging) {
											gradient = new LinearGradient(xx + boxL, yEnd + dy * boxL / dx,
													endTimeX, hCur, 0xff4444ff,
													0xffffffff,
													Shader.TileMode.CLAMP);
											paint.setShader(gradient);
											canvas.drawLine(xx + boxL, yEnd + (etaH - yEnd) * boxL / (endCapacityX - xx), endCapacityX, etaH, paint);
											paint.setShader(null);
											canvas.drawCircle(endCapacityX, etaH, 5, paint);
											activity.graphOverlay.drawLabel(activity, canvas, paint, endCapacityX, h, true, now + fullCharge);
										}
										paint.setPathEffect(null);
										paint.setStrokeWidth(1);
										paint.setAntiAlias(false);
									}
									paint.setShader(null);
									canvas.drawCircle(endTimeX, hCur, 5, paint);
									activity.graphOverlay.drawLabel(activity, canvas, paint, endTimeX, hCur, charging, now + eta);
								}
							}
                            // lockCanvas can return null when the surface is not available, and
                            // the frame is then skipped.
                            Canvas c = activity.surfaceHolder.lockCanvas();
                            if (c != null) {
                                c.drawBitmap(bitmap, 0, 0, paint);
                                activity.surfaceHolder.unlockCanvasAndPost(c);
                            }
                        });
                    }
                } catch (Exception e) {
                    StringWriter stack = new StringWriter();
                    e.printStackTrace(new PrintWriter(stack));

                    if (e instanceof ArrayIndexOutOfBoundsException) {
                        BaseGraph renderer = activity.graphRenderer;
                        if (renderer != null)
                            renderer.flushHistory();
                    }
                    ErrorReporter.reportException(logTag, ErrorCode.E0018 + "Error while drawing graph", e);
                }
            }
        };
    }

    /**
     * Maps the center time to a series index and then to its value entry; a negative index is
     * returned unchanged and shows as "-" in the caption.
     */
    private int currentSnapshotIndex() {
		final TimeRangeSettings	state = this.viewState;
		long	now = System.currentTimeMillis();
		long	time = state.getTimeCenter();

		final Chart stream = getDataSeries();
		int	found = stream.getIndexForTime(time, now, false);
		if (found >= 0) {
			found = stream.getValues().get(found);
		}
		return found;
	}

	/** Milliseconds until the full discharge point. */
	private long	getFullDischargeMillis() {
		return this.batteryData.getTimeToFull();
	}

	/** Milliseconds until the estimated end point. */
	private long	getEtaMillis() {
		return this.batteryData.getTimeRemaining();
	}

	/**
	 * Shared seek pattern: remove a queued animation step, zero the fling velocity, build an
	 * animation from the current center to the target at the current span, record the target, and
	 * post scrollTask.
	 */
	private void	animateToNow() {
		Handler	handler = this.uiHandler;
		handler.removeCallbacks(this.scrollTask);
		final TimeRangeSettings	state = this.viewState;
		long now = System.currentTimeMillis();
		// just abort current movement!
		this.setScrollVelocity(0);
		this.scrollAnimation = new ScrollAnimation(state.getTimeCenter(), now, state.getTimeRange());
		this.navigationTarget = now;
		this.animating = true;
		handler.post(this.scrollTask);
	}

	/**
	 * The overlay fades in once the animation ends. Only ETA mode targets the remaining time;
	 * every other mode targets the time to full.
	 */
	private void	animateToEta() {
		Handler	handler = this.uiHandler;
		handler.removeCallbacks(this.scrollTask);
		this.afterAnimation = () -> graphOverlay.fadeIn(this);
		final TimeRangeSettings	state = this.viewState;
		long end = System.currentTimeMillis() + (this.estimateMode == EstimateMode.TIME_IS_SET_ON_ESTIMATE_ETA ? getEtaMillis() :
				getFullDischargeMillis());
		// just abort current movement!
		this.setScrollVelocity(0);
		this.scrollAnimation = new ScrollAnimation(state.getTimeCenter(), end, state.getTimeRange());
		this.navigationTarget = end;
		this.animating = true;
		handler.post(this.scrollTask);
	}

	private void	animateToStart() {
		Handler	handler = this.uiHandler;
		handler.removeCallbacks(this.scrollTask);
		long timeFirst = getFirstTime();
		final TimeRangeSettings	state = this.viewState;
		// just abort current movement!
		this.setScrollVelocity(0);
		this.scrollAnimation = new ScrollAnimation(state.getTimeCenter(), timeFirst, state.getTimeRange());
		this.navigationTarget = timeFirst;
		this.animating = true;
		handler.post(this.scrollTask);
	}

	/** Animate the view center to the given time; called from the series thread too. */
	void	seekTo(long target) {
		Handler	handler = this.uiHandler;
		handler.removeCallbacks(this.scrollTask);
		final TimeRangeSettings	state = this.viewState;
		// just abort current movement!
		this.setScrollVelocity(0);
		this.scrollAnimation = new ScrollAnimation(state.getTimeCenter(), target, state.getTimeRange());
		this.navigationTarget = target;
		this.animating = true;
		handler.post(this.scrollTask);
	}

	/**
	 * True only for the LEVEL metric with a non-zero status and either a level below 100% or
	 * status 1; status 2 at 100% gives false, status 1 at 100% gives true.
	 */
	private boolean	hasLevelEstimate() {
		final int statusCode = this.batteryData.getStatusCode();
		return this.valueType == BatteryMetric.LEVEL &&
				statusCode != 0 &&
				(this.batteryData.getPercent() < 100 ||
						statusCode == 1);
	}

	private void	switchTypeIfChanged() {
		if (ApplicationMain.getInstance().restorePreviousValueType())
			switchValueType();
	}

	static long etaMillisOf(DynGraphActivity activity) {
		return activity.getEtaMillis();
	}

	static void handleTypeSwitch(DynGraphActivity activity) {
		activity.switchTypeIfChanged();
	}

	/**
	 * Updates the scroller range from the settings and redraws it without rendering the chart.
	 */
	private void	refreshGraphView() {
		final TimeRangeSettings	settings = this.viewState;
		HistoryScroller scrollerView = this.graphView;
		scrollerView.updateRange(settings.getTimeCenter(), settings.getTimeRange());
		scrollerView.draw();
	}

	static void dismissOverlayOf(DynGraphActivity activity) {
		activity.dismissOverlay();
	}

	/**
	 * Any type without a case keeps the previous label text.
	 */
	private void	updateCaptionLabel() {
		switch (this.valueType) {
		case BURN_RATE:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_burn_rate_label) +
					" : ";
			break;
		case AWAKE_RATIO:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_awake_label) +
					" : ";
			break;
		case CURRENT_AVG:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_current_avg_label) +
					" : ";
			break;
		case CURRENT_NOW:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_current_now_label) +
					" : ";
			break;
		case LEVEL:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_level_label) +
					" : ";
			break;
		case LOCATION:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_location_label) +
					" : ";
			break;
		case POWER_AVG:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_power_avg_label) +
					" : ";
			break;
		case POWER_NOW:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_power_now_label) +
					" : ";
			break;
		case TEMPERATURE:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_temperature_label) +
					" : ";
			break;
		case VOLTAGE:
			this.valueLabel = getResources().getString(com.cyveza.android.vellavia.R.string.battery_voltage_label) +
					" : ";
			break;
		default:
			break;
		}
		this.captionView.setText(this.valueLabel);
	}

	/**
	 * Wires the surface lifecycle to rendering: a size change rebuilds the bitmap, marks the
	 * surface ready and draws the first frame; destruction marks it not ready and shuts the
	 * executor down, and the next getRenderExecutor builds a new one.
	 */
	private void	initSurface(SurfaceView surfaceView) {
		this.surfaceHolder = surfaceView.getHolder();
		final TimeRangeSettings	settings = this.app.getPreferenceStore();
		this.surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// SurfaceView just created, not much to do
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// bitmap next to the surface
				resizeBitmap(width, height);
				surfaceReady = true;

				// draw the initial view
				long	span = settings.getTimeRange();
				renderGraph(settings.getTimeCenter(), span,
						settings.isShowLimits(), settings.isPackedSnapshots(),
						System.currentTimeMillis());
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceReady = false;
				// make sure to shut down the buffer worker
				getRenderExecutor().shutdownNow();
				renderExecutor = null;
			}});

		// touch events
		surfaceView.setOnTouchListener(new GraphTouchListener(settings));
	}

	/** Repeats a click on a held button. */
	class RepeatClickRunnable implements Runnable {
		private View clickView;

		public void setClickView(View button) {
			clickView = button;
		}

		@Override
		public void run() {
			DynGraphActivity.this.onClick(this.clickView);
			DynGraphActivity.this.uiHandler.postDelayed(this, 100);
		}
	}

	private final RepeatClickRunnable repeatClicker = new RepeatClickRunnable();

	/**
	 * Each frame sets the center from the animation and reposts itself in 16 ms until the
	 * animation finishes or a touch clears followLatest; afterAnimation then runs once and is
	 * cleared. Removing its own callbacks first keeps only one copy queued.
	 */
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			final DynGraphActivity	main = DynGraphActivity.this;
			ScrollAnimation scrollAnimation = main.scrollAnimation;
			final TimeRangeSettings	settings = main.viewState;
			if (scrollAnimation != null) {
				settings.setTimeCenter(scrollAnimation.currentValue());
				Handler	handler = main.uiHandler;
				handler.removeCallbacks(this);
				if (scrollAnimation.isFinished() || !main.followLatest) {
					// stop refreshing on screen
					main.animating = false;
					main.autoscrollStart = Long.MIN_VALUE;
					if (main.afterAnimation != null) {
						main.afterAnimation.run();
						main.afterAnimation = null;
					}
				}
				else {
					handler.postDelayed(this, 16);
				}
				if (main.followLatest)
					main.refreshWithCurrentTime();
			}
		}};

	private final TimeTickReceiver timeTickReceiver =
			new TimeTickReceiver();

	/**
	 * Returns either to the activity switcher, passing a caller marker, or to the multi-graph
	 * screen; the multi-graph flag is cleared once used.
	 */
	@Override
	public void onBackPressed() {
		final ApplicationMain values = ApplicationMain.getInstance();
		if (!values.isBackIsMultiGraph()) {
			Log.d(logTag, DataCode.D0265 + "Back for ActivitySwitcher (getBackIsMultiGraph returns false)");
			Intent	intent = new Intent(this, ActivitySwitcher.class);
			intent.putExtra("com.cyveza.android.vellavia.callerIsDynGraph", 1);
			startActivity(intent);
			finish();
		}
		else {
			Log.d(logTag, DataCode.D0265 + "Back for MultiGraphActivity (getBackIsMultiGraph returns true)");
			values.setBackIsMultiGraph(false);
			Intent	intent = new Intent(this, MultiGraphActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public boolean isActive() {
		return true;
	}

    @Override
    public void onClick(View v) {
		final TimeRangeSettings	state = this.viewState;
		switch (v.getId()) {

	    case com.cyveza.android.vellavia.R.id.ButtonShowSnapshotDetails:
			startActivity(new Intent(this, ActivityDetailsInstant.class));
			openDetailsAndFinish();
			break;
		case com.cyveza.android.vellavia.R.id.ButtonShowSnapshotLimits: {
			// just move to the next limits state
			int	limitState = (state.isShowLimits() ? 1 : 0) +
					(state.isPackedSnapshots() ? 2 : 0);
			// skip the state with both flags cleared
			do {
				++limitState;
			} while ((limitState & 3) == 0);
			state.setShowLimits((limitState & 1) != 0);
			state.setPackedSnapshots((limitState & 2) != 0);
			updateLimitIcon(this.limitIconView, state);
			refreshFor(state.getTimeCenter(), state.getTimeRange(), state.isShowLimits(), state.isPackedSnapshots());
		}
			break;
		// Reached through onTouch, so a held button repeats. Starting from the pending target lets
		// repeated presses step past the snapshot still being animated to.
		case com.cyveza.android.vellavia.R.id.PreviousSnapshotButton: {
			dismissOverlay();
			this.followLatest = true;
			this.estimateReset = false;
			long from = (this.navigationTarget == Long.MIN_VALUE ? state.getTimeCenter() : this.navigationTarget);

			final long now = System.currentTimeMillis();
			final Chart stream = getDataSeries();
			stream.postTask(() -> {
                // On the series thread, the index is stepped with getXForIndex while its timestamp
                // equals the start time; falling below zero picks the first timestamp. Without an
                // index, a time before the data goes to the first time and anything else goes to
                // now.
                int	index = stream.getIndexForTime(from, now, state.isPackedSnapshots());
                long	value;
                if (index >= 0) {
                	// on snapshot, go backwards until time is smaller
                	while (index >= 0 && stream.getTimestamps().get(index) == from)
						index = stream.getXForIndex(index, state.isPackedSnapshots());
                	if (index < 0)
                		value = stream.getTimestamps().get(0);
                	else
						value = stream.getTimestamps().get(index);
				} else {
					value = from < getFirstTime() ? getFirstTime() : now;
                }
				seekBackwards = true;
				seekTo(value);
			});
		}
			break;
	    case com.cyveza.android.vellavia.R.id.NextSnapshotButton: {
			dismissOverlay();
			this.followLatest = true;
			this.estimateReset = false;
			long from = (this.navigationTarget == Long.MIN_VALUE ? state.getTimeCenter() : this.navigationTarget);
			long now = System.currentTimeMillis();
			final Chart stream = getDataSeries();
			stream.postTask(new Runnable() {

				@Override
				public void run() {
					// Mirrors the previous-snapshot search with getYForValue; reaching the end of
					// the series goes to now, and without an index a time before the first
					// timestamp goes to it, otherwise to now.
					int	index = stream.getIndexForTime(from, now, state.isPackedSnapshots());
					long	value;
					int	limit = stream.size();
					if (index >= 0) {
						// on snapshot, go forward until time is larger
						while (index < limit && stream.getTimestamps().get(index) == from)
							index = stream.getYForValue(index, state.isPackedSnapshots());
						if (index == limit)
							value = now;
						else
							value = stream.getTimestamps().get(index);
					} else {
						value = from < stream.getTimestamps().get(0) ?
								stream.getTimestamps().get(0) :
									now;
					}
					seekBackwards = true;
					seekTo(value);
				}});
		}
			break;
	    case com.cyveza.android.vellavia.R.id.PreviousSessionButton: {
			dismissOverlay();
			followLatest = true;
			estimateReset = false;
			long from = (navigationTarget == Long.MIN_VALUE ? state.getTimeCenter() : navigationTarget);
			long now = System.currentTimeMillis();
			// Session starts are searched with binarySearch, which expects them in ascending
			// order.
			final TLongArrayList statistics = SnapshotManager.getInstance().getStatistics();
			if (!statistics.isEmpty()) {
				getDataSeries().postTask(new Runnable() {

					@Override
					public void run() {
						long	value;
						if (from < now && from > getFirstTime()) {
							// With starts [100, 200, 300]: from 250 gives insertion point 2 and
							// goes to 200; from 200 goes to 100; from 400 goes to 300. Times
							// before the first data or not before now go to the first time or to
							// now instead.
							int ix = statistics.binarySearch(from);
							if (ix >= 0) {
								// on snapshot: go back
								if (ix == 0)
									value = statistics.get(0);
								else
									value = statistics.get(ix - 1);
							}
							else {
								int insert = ~ix;
								if (insert == 0)
									value = getFirstTime();
								else if (insert == statistics.size())
									value = statistics.get(statistics.size() - 1);
								else
									value = statistics.get(insert - 1);
							}
							seekBackwards = true;
						}
						else {
							value = from <= now ? getFirstTime() : now;
							seekBackwards = false;
						}
						seekTo(value);
					}});
			}
			else {
				// Without sessions, the button jumps to the start when the center lies in the past
				// and to now otherwise.
				if (state.getTimeCenter() < System.currentTimeMillis()) {
					animateToStart();
				}
				else {
					seekBackwards = false;
					animateToNow();
				}
			}
		}
			break;
		case com.cyveza.android.vellavia.R.id.NextSessionButton: {
			dismissOverlay();
			followLatest = true;
			estimateReset = false;
			long from = (navigationTarget == Long.MIN_VALUE ? state.getTimeCenter() : navigationTarget);
			long now = System.currentTimeMillis();
			final Chart stream = getDataSeries();
			final TLongArrayList statistics = SnapshotManager.getInstance().getStatistics();
			if (!statistics.isEmpty()) {
				stream.postTask(new Runnable() {

					@Override
					public void run() {
						long	value;
						if (from < now && from >= getFirstTime()) {
							// With starts [100, 200, 300]: from 250 goes to 300; from 200 goes to
							// 300; from 50 goes to 100. From 350 the last start is not ahead, so
							// the view goes to now.
							int ix = statistics.binarySearch(from);
							// Between two starts, ix becomes the earlier one, so ix + 1 is the next.
							if (ix < 0)
								ix = ~ix - 1;
							// don't exceed last index
							value = statistics.get(Math.min(statistics.size() - 1, ix + 1));
							if (from >= value) {
								value = now;
								seekBackwards = false;
							}
							else
								seekBackwards = true;
						}
						else {
							value = from > now ? now : getFirstTime();
						}
						seekTo(value);
					}});
			}
			else {
				// Without sessions, the button jumps to the start when the center lies before the
				// data, and otherwise to now.
				if (state.getTimeCenter() < getFirstTime()) {
					animateToStart();
				}
				else {
					seekBackwards = false;
					animateToNow();
				}
			}
		}
			break;
		case com.cyveza.android.vellavia.R.id.EndOfGraphButton:
			// When not charging, presses cycle NONE, ETA, FULL_DISCHARGE, NONE, using
			// estimateReset to mark the NONE state. When charging, presses alternate between NONE
			// and ETA.
			if (this.estimateReset) {
				estimateMode = EstimateMode.TIME_IS_SET_ON_ESTIMATE_ETA;
				estimateReset = false;
			}
			else if (this.batteryData.getStatusCode() == 1) {
				// charging: reset any estimate
				estimateMode = EstimateMode.TIME_IS_SET_ON_ESTIMATE_NONE;
				this.estimateReset = true;
			}
			else {
				// we are not charging. cycle through 3 states: none, remaining charge, 0% charge
				if (estimateMode == EstimateMode.TIME_IS_SET_ON_ESTIMATE_ETA) {
					estimateMode = EstimateMode.TIME_IS_SET_ON_ESTIMATE_FULL_DISCHARGE;
				}
				else {
					estimateMode = EstimateMode.TIME_IS_SET_ON_ESTIMATE_NONE;
					estimateReset = true;
				}
			}
			followLatest = true;
			// seekBackwards is set after the animation is posted, which is safe because scrollTask
			// reads state only on a later handler turn.
			if (state.getTimeCenter() >= getFirstTime()) {
				if (hasLevelEstimate()) {
					if (estimateMode != EstimateMode.TIME_IS_SET_ON_ESTIMATE_NONE) {
						animateToEta();
						seekBackwards = false;
					}
					else {
						animateToNow();
						dismissOverlay();
						seekBackwards = true;
					}
				}
				else {
					animateToNow();
					seekBackwards = true;
				}
			}
			else {
				animateToStart();
			}
			break;
		case com.cyveza.android.vellavia.R.id.StartOfGraphButton:
			dismissOverlay();
			followLatest = true;
			estimateReset = false;
			if (state.getTimeCenter() < System.currentTimeMillis()) {
				animateToStart();
			}
			else {
				seekBackwards = false;
				animateToNow();
			}
			break;
		// Toggling restarts the fling with the current velocity: factor 1 keeps autoscroll moving,
		// 0.96 lets it slow down.
		case com.cyveza.android.vellavia.R.id.ButtonAutoscroll:
			// view scrolls automatically:
			state.setAutoScrolled(!state.isAutoScrolled());
			autoscrollStart = Long.MIN_VALUE;
			updateAutoscrollButton(state, (Button) findViewById(com.cyveza.android.vellavia.R.id.ButtonAutoscroll));
			if (state.isAutoScrolled())
				this.startFling(1);
			else
				this.startFling(0.96f);
			break;
		case com.cyveza.android.vellavia.R.id.ValueSelector:
			dismissOverlay();
			showDialog(0);
			break;
		default:
			break;
		}
    }

    @Override
    protected void onCreate(Bundle bundle) {
		final ApplicationMain values = ApplicationMain.getInstance();
		this.app = values;
		BatteryMetric valueType = values.getValueType();
        // LOCATION is not shown here, so it is replaced by LEVEL and that choice is stored in the
        // application.
        if (valueType == BatteryMetric.LOCATION) {
            valueType = BatteryMetric.LEVEL;
			values.setValueType(valueType);
        }
		this.valueType = valueType;

		uiHandler = new Handler();

		setContentView(com.cyveza.android.vellavia.R.layout.dyn_graph_layout);

		super.onCreate(bundle);
		this.lifecycleHelper = values.createAdBanner(this);

		this.progressView = (ProgressView)
				findViewById(com.cyveza.android.vellavia.R.id.progressIndicator);
		this.progressView.setActivity(this);

		this.startDateView = (TextView)
			findViewById(com.cyveza.android.vellavia.R.id.TextViewGraphCaptionStartDate);
		this.startDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSizePx);

		this.middleDateView = (TextView)
			findViewById(com.cyveza.android.vellavia.R.id.TextViewGraphCaptionMiddleDate);
		this.middleDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSizePx);
		this.middleDateView.setTextColor(0xff88ff88);

		this.endDateView = (TextView)
			findViewById(com.cyveza.android.vellavia.R.id.TextViewGraphCaptionEndDate);
		this.endDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSizePx);

		// graph caption labels:
		this.captionView = (TextView)
				findViewById(com.cyveza.android.vellavia.R.id.TextViewGraphCaption);
		updateCaptionLabel();

		this.valueView = (TextView)
				findViewById(com.cyveza.android.vellavia.R.id.TextViewGraphCaptionValue);

		this.valueSelectorView = findViewById(com.cyveza.android.vellavia.R.id.ValueSelector);
		this.valueSelectorView.setOnClickListener(this);

		this.batteryLevelView = (TextView) findViewById(com.cyveza.android.vellavia.R.id.tvBatteryLevel);
		this.batteryLevelView.setTextColor(Color.argb(200, 255, 255, 255));
		this.batteryEstimateView = (TextView) findViewById(com.cyveza.android.vellavia.R.id.tvBatteryEstimate);

		this.updateReceiver = new GraphUpdateReceiver(this.batteryEstimateView, this.batteryLevelView);

		this.app.addLowMemoryListener(this);

		this.viewState = this.app.getPreferenceStore();
		this.setScrollVelocity(0);

		this.detailsButton = (Button) findViewById(com.cyveza.android.vellavia.R.id.ButtonShowSnapshotDetails);
		this.detailsButton.setOnClickListener(this);

		// add click event handlers
		findViewById(com.cyveza.android.vellavia.R.id.StartOfGraphButton).setOnClickListener(this);
    	// The four step buttons use onTouch for hold-to-repeat; the rest use plain clicks.
    	findViewById(com.cyveza.android.vellavia.R.id.PreviousSnapshotButton).setOnTouchListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.NextSnapshotButton).setOnTouchListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.PreviousSessionButton).setOnTouchListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.NextSessionButton).setOnTouchListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.EndOfGraphButton).setOnClickListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.ButtonShowSnapshotLimits).setOnClickListener(this);
		findViewById(com.cyveza.android.vellavia.R.id.ButtonAutoscroll).setOnClickListener(this);

		this.setupShareButton();

		// remember the limit symbol
		this.limitIconView = findViewById(com.cyveza.android.vellavia.R.id.limitIcon);
		updateLimitIcon(this.limitIconView, this.viewState);

		updateAutoscrollButton(this.viewState, (Button) findViewById(com.cyveza.android.vellavia.R.id.ButtonAutoscroll));

		this.scrollerView = findViewById(com.cyveza.android.vellavia.R.id.scroller);
		// Touching near the cursor keeps the center and only records the finger offset; touching
		// elsewhere moves the center to that pixel. While dragging, each move seeks again.
		this.scrollerView.setOnTouchListener(new View.OnTouchListener() {
			/** User is dragging the cursor. */
			boolean dragging;
			private void seekToPixel(int xx) {
				final DynGraphActivity main = DynGraphActivity.this;
				HistoryScroller view = main.graphView;
				long	time = view.timeAt(xx);
				main.viewState.setTimeCenter(time);
				view.setSelectedTime(time);
				view.draw();
				DynGraphActivity.this.refreshWithCurrentTime();
			}

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				final HistoryScroller view = DynGraphActivity.this.graphView;
				int	xx = (int) e.getX();
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// abort running animation
					DynGraphActivity.this.stopFling();
					view.setDarkTheme(true);
					if (view.isNearCursor(xx)) {
						// being *near* the cursor: don't drag it!
						view.setFocus(xx, view.getCursorX() - xx);
						view.draw();
					}
					else {
						seekToPixel(xx);
						view.setFocusX(xx);
					}
					dragging = true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					if (dragging) {
						view.setDarkTheme(false);
						view.clearFocus();
						view.draw();
					}
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						seekToPixel(xx);
					}
				}
				return true;
			}});

		initSurface((SurfaceView) findViewById(com.cyveza.android.vellavia.R.id.SurfaceViewDynGraph));
    }

	/**
	 * Every dialog id produces the value chooser.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new ValueChooserDialog(this);
	}

	/** Remove any resources before being destroyed. */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
		stopFling();

		if (!isFinishing())
			ApplicationMain.startSlowTicks();

		if (this.lifecycleHelper != null) {
			this.lifecycleHelper.destroy();
		}
    }

	/** Handle the back key on old platforms. */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ApplicationMain.sdkVersion < 5 && keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

    // Listening to memory problems
    @Override
    public void onLowMemory() {
		super.onLowMemory();
		if (!BackgroundUpdateManager.getInstance().isAttached()) {
			recycleBitmap();
			this.clipRect = null;
			// remove memory
			this.scrollAnimation = null;
			this.dataSeries = null;
		}
    }

	/**
	 * onPause drains it and then blocks until onSnapshotsChanged() releases a permit, which
	 * confirms the asynchronous observer removal.
	 */
	private final Semaphore	removalSemaphore = new Semaphore(0);

    @Override
    protected final void onPause() {
		super.onPause();
		unregisterReceivers();
		// make sure no progress is issued any more
		removalSemaphore.drainPermits();
		SnapshotManager.getInstance().removeObserverAsync(this);
		try {
			removalSemaphore.acquire();
		} catch (InterruptedException e) {
			ErrorReporter.reportException(logTag,  ErrorCode.E0041 + "Interrupted while waiting for being removed from building notifications", e);
		}

		ApplicationMain.startSlowTicks();
		stopFling();

		progressView.hide();

		final TimeRangeSettings settings = this.app.getPreferenceStore();
		// keep pan, zoom, limits and autoscroll for the next visit
		settings.save(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		updateAutoscrollButton(settings, (Button) findViewById(com.cyveza.android.vellavia.R.id.ButtonAutoscroll));

		// Dropping the renderer makes the next render build a new one and register again as its
		// listener.
		this.graphRenderer = null;
		// remove any currently not executed throttle update
		if (this.updateThrottle != null) {
			this.updateThrottle.stop();
			this.updateThrottle = null;
		}

		LifecycleHelper	helper = this.lifecycleHelper;
		if (helper != null)
			helper.pause();
    }

	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();

		// update the tick count
		Intent notifyIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
		notifyIntent.setAction(BroadcastActions.activityTickAction);
		startService(notifyIntent);

		ApplicationMain.startFastTicks();

		this.applyTextSize();

		this.graphView = new HistoryScroller(this, this,
				HistoryScroller.ScrollMode.TIME);
		this.refreshGraphView();

		registerBatteryListener();
		// start worker now
		this.startUpdateThrottle();
		SnapshotManager.getInstance().addObserverAsync(this);

		LifecycleHelper	helper = this.lifecycleHelper;
		if (helper != null)
			helper.resume();
	}

	@Override
    protected void onStart() {
        super.onStart();
		// just recalculate ticks for now:
		this.applyTextSize();
		ApplicationMain.startFastTicks();
    }

	@Override
    protected void onStop() {
        super.onStop();
		// Interrupts the render thread and waits up to 10 s for it; the next render creates a new
		// executor.
		ExecutorService	service = this.renderExecutor;
		if (service != null) {
			// got to stop since it might be an old page running in the executor running for a while
			service.shutdownNow();
			try {
				this.renderExecutor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(logTag, ErrorCode.E0056 + "Interrupted while awaiting end", e);
			}
			this.renderExecutor = null;
		}
    }

	/**
	 * The tick count is the plot width divided by the widest label and by 1.2: a width of 720 with
	 * 60 px labels gives 10 ticks.
	 */
	TimeAxis getTimeAxis() {
		if (this.timeTicks == null) {
			final Paint	paint = getTextPaint();
			String[] caption = TimeAxis.labelsFor(System.currentTimeMillis());
			float widest = 0;
			for (String string : caption) {
				widest = Math.max(paint.measureText(string), widest);
			}
			// standard size for a longest label, multiply by a slight factor
			this.timeTicks = new TimeAxis((int) (this.plotWidth / widest / 1.2f));
		}
		return this.timeTicks;
	}

	/**
	 * Render tasks and caption measurement share this paint and change its color, shader and
	 * stroke settings between draws.
	 */
	Paint getTextPaint() {
		if (this.textPaint == null) {
			this.textPaint = new Paint();
			this.textPaint.setAntiAlias(true);
		}
		return this.textPaint;
	}

	/** Avoid recalculation for static content. */
	int	measureLabelWidth(AxisLabelFormat format, Paint paint) {
		if (format != this.cachedLabelFormat) {
			this.cachedLabelWidth = (int) (paint.measureText(format.format(1234567890L)) / 2.f);
			this.cachedLabelFormat = format;
		}
		return this.cachedLabelWidth;
	}

	/** Return a renderer instance, use cached instance if possible. */
	BaseGraph getRenderer(Chart samples, int viewHeight) {
		BaseGraph	result = this.graphRenderer;
		if (result == null || viewHeight != result.getDivisions()) {
        	this.graphRenderer = BaseGraph.getGraph(samples, viewHeight);
			this.graphRenderer.addListener(this);
		}
		return this.graphRenderer;
    }

	/**
	 * A single thread keeps renders in order; it is rebuilt after shutdowns that null the field.
	 */
	ExecutorService getRenderExecutor() {
		if (this.renderExecutor == null) {
			// single drawing thread
			this.renderExecutor = Executors.newSingleThreadExecutor(this.threadFactory);
    	}
		return this.renderExecutor;
	}

	/**
	 * On press, clicks at once and starts repeating after 400 ms, then every 100 ms; returning
	 * false lets the view continue its own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		RepeatClickRunnable repeatClick = this.repeatClicker;
		Handler handler = this.uiHandler;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (v != this.scrollerView) {
				onClick(v);
				repeatClick.setClickView(v);
			}
			handler.removeCallbacks(repeatClick);
			// start click repeat timer in 400ms, every 100ms afterwards
			handler.postDelayed(repeatClick, 400);
			setScrollVelocity(0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(repeatClick);
			break;
		}
		return false;
	}

	/**
	 * Removes the next fling frame but keeps the velocity.
	 */
	void cancelScroll() {
		this.uiHandler.removeCallbacks(this.scrollFrame);
	}

    void openDetailsAndFinish() {
		ApplicationMain.startSlowTicks();
    	finish();
    }

    public void registerBatteryListener() {
    	ActivityUtils.saveLastActivity(this);
    }

    float getScrollVelocity() {
		return this.scrollVelocity;
	}

	/** Create the throttle for caption updates. */
	void startUpdateThrottle() {
		if (this.updateThrottle == null) {
			this.updateThrottle = new DelayedRunner("upt", new DelayedRunner.Callback() {
				@Override
				public void onResult(Object value) {
					execute((Runnable) value);
				}

				public void execute(Runnable value) {
					value.run();
				}}, 200L);
		}
	}

	@Override
	public int getFirstId() {
		return getDataSeries().getValues().get(0);
	}

	@Override
	public int getLastId() {
		TIntArrayList valueMap = getDataSeries().getValues();
		return valueMap.get(valueMap.size() - 1);
	}

	/** Return true if time is in the range we are currently displaying. */
	boolean	isInVisibleRange(long currentT) {
		final TimeRangeSettings	settings = app.getPreferenceStore();
		long	wideEnd = settings.getTimeRange() >> 1;
		long	mid = settings.getTimeCenter();
		return mid - wideEnd <= currentT && currentT <= mid + wideEnd;
	}

	@Override
	public void onDataCleared() {
	}

	@Override
	public long getFirstTime() {
		// The series loads in the background: until its first snapshot arrives the data starts now.
		if (isEmpty())
			return System.currentTimeMillis();
		return getDataSeries().getTimestamps().get(0);
	}

	@Override
	public void onSnapshotsChanged() {
		// Releases the permit that onPause waits for.
		removalSemaphore.release();
	}

	@Override
	public void onRangeRemoved(SnapshotRange range) {
		scheduleRedraw();
	}

	/**
	 * Only the progress scale is refreshed when the series exists; no redraw is scheduled here.
	 */
	@Override
	public void onRangeAdded(SnapshotRange range, MutableTimeline source) {
	    final Chart	stream = this.dataSeries;
	    if (stream != null)
			this.progressView.setScale(stream.getScaleX(), stream.getScaleY());
	}

	@Override
	public void onRangeUpdated(SnapshotRange range, MutableTimeline source) {
	}

	/** Display current data with current screen contents. */
	void refreshWithCurrentTime() {
		refreshAt(System.currentTimeMillis());
	}

	public TimeRangeSettings getViewport() {
		return this.viewState;
	}

    /** Use the current viewport settings and the new time to display new infos. */
    void renderForViewport(final TimeRangeSettings viewport, long now) {
		renderGraph(viewport.getTimeCenter(), viewport.getTimeRange(),
				viewport.isShowLimits(), viewport.isPackedSnapshots(), now);
    }

	/** Cancel any pending drawing and start a new one now. */
    synchronized void renderGraph(final long midTime, final long span, final boolean showLimits, final boolean showAll, long now) {
		Future pending = this.pendingRender;
		// cancel a pending drawing request
		if (pending != null && !pending.isCancelled() && !pending.isDone()) {
			pending.cancel(false);
			this.pendingRender = null;
		}

		// update the captions through the throttle
		if (this.updateThrottle != null) {
			final DynGraphActivity	main = this;
			Runnable captionUpdate = () -> main.runOnUiThread(() ->
                    main.updateCaptions(midTime, span));
			this.updateThrottle.schedule(captionUpdate);
		}
		// inform the graph where to draw the cursor.
		this.graphView.updateRange(midTime, span);
		if (this.surfaceReady) {
			// Remember: this renderer is cached!
			this.pendingRender = getRenderExecutor().submit(this.buildRenderTask(midTime, span, showLimits, showAll, now));
		}
	}

	void refreshAt(long now) {
		final TimeRangeSettings settings = this.app.getPreferenceStore();
		renderGraph(settings.getTimeCenter(), settings.getTimeRange(),
				settings.isShowLimits(), settings.isPackedSnapshots(), now);
	}

	void refreshFor(long center, long span, boolean showLimits, boolean showAll) {
		renderGraph(center, span, showLimits, showAll, System.currentTimeMillis());
	}

	/**
	 * Clamps to -100..100: 250 becomes 100.
	 */
	void setScrollVelocity(float pixels) {
		if (pixels > 100)
			pixels = 100;
		else if (pixels < -100)
			pixels = -100;
		this.scrollVelocity = pixels;
	}

	@Override
	public void onUpdate() {
		scheduleRedraw();
	}

	@Override
	public void invalidate() {
		scheduleRedraw();
	}

	@Override
	public void onDataChanged(final Chart series, ArrayList whichRanges) {
		// Redraws once if any changed range overlaps the view: center 10,000 and span 4,000 show
		// 8,000 to 12,000, so a change from 11,500 to 13,000 triggers a redraw.
		final long end = this.viewState.getTimeCenter();
		final long halfSpan = this.viewState.getTimeRange() >>> 1;
		// redraw when a changed range is visible
		for (Object entry : whichRanges) {
			TimelineListener.Range range = (TimelineListener.Range) entry;
			long rangeFirst = series.getTimestamps().get(range.start);
			long rangeLast = series.getTimestamps().get(range.start + range.length - 1);
			if (rangeFirst <= end + halfSpan &&
					rangeLast >= end - halfSpan) {
				scheduleRedraw();
				break;
			}
		}
		updateProgress(series);
	}

	/**
	 * Posting makes it callable from any thread; the refresh then runs on the handler's thread.
	 */
	protected void scheduleRedraw() {
		this.mainHandler.post(() -> refreshWithCurrentTime());
	}

	/**
	 * Bound to the thread that constructs the activity.
	 */
	private final Handler	mainHandler = new Handler();

	/** Draw the value, the snapshot index and the dates. */
	void updateCaptions(long mid, long span) {
		long	now = System.currentTimeMillis();
		final Chart dataSeries = getDataSeries();
		Sample sample = dataSeries.getSelection(mid, now);
		String valueString;
		if (sample != null) {
			valueString = dataSeries.formatValue(sample.getPosition());
			int color = sample.getValue();
			this.valueView.setTextColor(Formatter.getCachedColor(color));
		}
		else {
			this.valueView.setTextColor(0xFFCCCCCC);
			valueString = "-";
		}
		this.valueView.setText(valueString);

		int snapshotIndex = currentSnapshotIndex();
		String snapshotCaption = snapshotIndex > 0 ? String.valueOf(snapshotIndex) : "-";
		this.detailsButton.setText(getString(com.cyveza.android.vellavia.R.string.show_snapshot_details) + "\n" + snapshotCaption);
		final Date tempDate = this.tempDate;
		tempDate.setTime(mid - (span / 2));
		this.startDateView.setText(Formatter.formatDateTime(tempDate));
		tempDate.setTime(mid);
		this.middleDateView.setText(Formatter.formatDateTime(tempDate));
		tempDate.setTime(mid + (span / 2));
		this.endDateView.setText(Formatter.formatDateTime(tempDate));
		// draw the cursor onto the screen.
		this.graphView.draw();
	}

	/** Create a new backing bitmap when the surface size changed. */
	void resizeBitmap(int w, int h) {
		// Keeps the bitmap when the size is unchanged and it still exists, so a bitmap freed under
		// low memory is rebuilt even at the same size; RGB_565 has no alpha channel.
		if (w == plotWidth && h == plotHeight && this.graphBitmap != null) {
			return;
		}
		this.graphBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		this.graphCanvas = new Canvas(this.graphBitmap);
		this.plotHeight = h;
		this.plotWidth = w;
		this.clipRect = null;
		// also reset the ticks
		this.timeTicks = null;
	}

	/**
	 * Takes a range, unlike the no-argument callback that releases the pause semaphore.
	 */
	public void onSnapshotsChanged(SnapshotRange range) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// grey out the value selector
			    valueSelectorView.setBackgroundResource(com.cyveza.android.vellavia.R.drawable.color_grey_1);
			}});
	}

	Chart getDataSeries() {
		// Builds the series for the current value type, passes this activity as its options and
		// listener, and updates the progress view at once.
		if (this.dataSeries == null) {
			// build a specific time series based on wanted value
			Chart	series = SensorCache.forType(this.valueType);
			series.setOptions(this);
			series.addListener(this);
			// immediately update the progress infos
			updateProgress(series);
			this.dataSeries = series;
		}
		return this.dataSeries;
	}

    boolean isGraphReady() {
    	return this.graphReady;
    }

    public void updateProgress(Chart stream) {
    	this.progressView.setScale(stream.getScaleX(), stream.getScaleY());
    }

    /** Switch to the value type chosen in the application. */
    void switchValueType() {
		// LOCATION is ignored. The render thread is stopped with a 500 ms wait, the old series is
		// detached and invalidated, and the renderer is dropped so the next redraw builds both for
		// the new type.
		BatteryMetric value = ApplicationMain.getInstance().getValueType();
		if (value != BatteryMetric.LOCATION) {
			// restart value stream in background
			getRenderExecutor().shutdownNow();
			try {
				getRenderExecutor().awaitTermination(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				ErrorReporter.reportException(logTag,  ErrorCode.E0014 + "Switching value type", e);
			}
			this.renderExecutor = null;
			this.valueType = value;
			if (this.dataSeries != null) {
				this.dataSeries.removeListener(this);
				this.dataSeries.invalidate();
				this.dataSeries = null;
			}
			this.graphRenderer = null;

			scheduleRedraw();

			updateCaptionLabel();
		}
    }

	/** Start the fling animation with the given friction factor. */
	void startFling(float factor) {
    	this.scrollFactor = factor;
		// Uses the uptime clock because scrollFrame reschedules with postAtTime, which is based on
		// that clock.
		this.lastFrameTime = SystemClock.uptimeMillis();
		this.uiHandler.post(this.scrollFrame);
	}

	/**
	 * Unlike cancelScroll, this also zeroes the velocity, so the next frame started by startFling
	 * does not move.
	 */
	void stopFling() {
    	this.scrollVelocity = 0;
		this.uiHandler.removeCallbacks(this.scrollFrame);
	}
}
