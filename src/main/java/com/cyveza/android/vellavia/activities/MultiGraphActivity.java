/*
 * Shows eight battery-level graphs that cover one day up to thirty days, all sharing one level
 * Chart and one GraphViewCollection. A mostly horizontal drag on any graph turns off page
 * scrolling and moves the time end of every graph together. A tap stores that graph's center time
 * and range in the preferences and opens the main graph screen. Data arrives through onDataChanged
 * only between onResume and onPause, while this activity is registered as a listener on the shared
 * Chart. The graphsReady flag keeps data and animation calls away until onCreate has set up all
 * the views.
 */
package com.cyveza.android.vellavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.battery.history.TimeRangeSettings;
import app.charts.Chart;
import app.charts.ChartListener;
import app.charts.SensorCache;

import lifecycle.LifecycleHelper;

import battery.BatteryMetric;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.NotScrollableScrollView;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.view.GraphImageView;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.BaseActivity;

import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;

/**
 * MultiGraphActivity displays battery level graphs over several time ranges,
 * scrolled together by dragging any of them horizontally.
 */
public class MultiGraphActivity extends BaseActivity implements ActivityHooks, ChartListener {

    private final static String logTag = MultiGraphActivity.class.getSimpleName();

	/**
	 * One view per time range, assigned in onCreate through setupGraph.
	 */
	private GraphImageView threeDaysGraph;
	private GraphImageView fourDaysGraph;
	private GraphImageView fiveDaysGraph;
	private GraphImageView dailyGraph;
    private GraphImageView twoDaysGraph;
	private GraphImageView weeklyGraph;
	private GraphImageView twoWeeksGraph;
    private GraphImageView oneMonthGraph;

    /**
     * Comes from createAdBanner and may be null, so each lifecycle call on it checks for null
     * first.
     */
    private LifecycleHelper updater;

	/**
	 * Set true only after all eight views exist, which guards onDataChanged and
	 * startGraphAnimations from null views.
	 */
	private boolean graphsReady;

	final long createdAtMillis = System.currentTimeMillis();

    public MultiGraphActivity() {
        super(logTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.graphs_layout);
        scrollView = (NotScrollableScrollView) this.findViewById(R.id.NotScrollableScrollView);
        ApplicationMain main = ApplicationMain.getInstance();

        updater = main.createAdBanner(this);
		// Slice lengths in milliseconds: 86,400,000 is one day, 604,800,000 is seven days, and
		// 2,592,000,000 is thirty days.
		this.dailyGraph = this.setupGraph(R.id.SurfaceViewDailyGraph, 86400000L);
		this.twoDaysGraph = this.setupGraph(R.id.SurfaceView2DaysGraph, 172800000L);
		this.threeDaysGraph = this.setupGraph(R.id.SurfaceView3DaysGraph, 259200000L);
		this.fourDaysGraph = this.setupGraph(R.id.SurfaceView4DaysGraph, 345600000L);
		this.fiveDaysGraph = this.setupGraph(R.id.SurfaceView5DaysGraph, 432000000L);
		this.weeklyGraph = this.setupGraph(R.id.SurfaceViewWeeklyGraph, 604800000L);
		this.twoWeeksGraph = this.setupGraph(R.id.SurfaceView2WeeksGraph, 1209600000L);
		this.oneMonthGraph = this.setupGraph(R.id.SurfaceView1MonthGraph, 2592000000L);
        // Cleared again in onDestroy.
        main.setBackIsMultiGraph(true);
		this.graphsReady = true;
    }

    /**
     * Keeps every graph view in insertion order so that a drag on one graph can move all of them.
     */
    public class GraphViewCollection {
    	private ArrayList views = new ArrayList();
    	
    	public void addView(GraphImageView v) {
    		views.add(v);
    	}

    	/**
    	 * The dragged view is only invalidated. The other views are refreshed and then redrawn
    	 * after a 200 ms delay.
    	 */
    	public void setTimeEndForAll(GraphImageView current, long timeEnd) {
    			for (Iterator i = views.iterator(); i.hasNext();) {
    				GraphImageView next = (GraphImageView) i.next();
    				next.setTimeEnd(timeEnd);
    				if (current == next) {
    					next.invalidate();
    				} else {
    					next.refresh();
    					next.postInvalidateDelayed(200);
    				}
    			}
    	}
   }
    
	/**
	 * Finds the view, attaches the click and drag listeners, registers the view in the shared
	 * collection, and gives it the shared level chart and its slice length.
	 */
	private GraphImageView setupGraph(int resource, final long sliceDuration) {
		final GraphImageView graphView = (GraphImageView) this.findViewById(resource);    	
    	graphView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	ApplicationMain main = ApplicationMain.getInstance();
		        TimeRangeSettings config = main.getPreferenceStore();
		        // Centers the stored range on the middle of the shown slice. For a weekly slice
		        // the center is timeStart + 302,400,000.
		        config.setTimeCenter(graphView.getTimeStart() + graphView.getSliceDuration() / 2);
		        config.setTimeRange(sliceDuration);
                BatteryMetric valueType = main.getValueType();
                // Forces the level metric, so the main screen opens on the same metric these
                // graphs show.
                if (valueType != BatteryMetric.LEVEL) {
                    main.setValueType(BatteryMetric.LEVEL);
                }

				ApplicationMain.openMainActivity(MultiGraphActivity.this, false);
			}});
    	graphView.setOnTouchListener(new View.OnTouchListener() {
    		
    		// Null means the drag direction is not decided yet, TRUE means vertical, and FALSE
    		// means a horizontal time drag.
    		Boolean verticalDrag;
    		float downRawX;
    		float downRawY;
    		float lastRawX;
    		float lastRawY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					if (verticalDrag == null) {
						float xDiff = event.getRawX() - downRawX;
						float yDiff = event.getRawY() - downRawY;
						// Decides once per gesture, after the moved distance exceeds 10 px. For
						// example, x 8 and y 6 give 14; 8 × 1.5 = 12 is not less than 6, so the
						// drag is horizontal and scrolling locks.
						if ((Math.abs(xDiff) + Math.abs(yDiff)) > 10) {
							// True means a mostly vertical move (y more than 1.5 times x); false
							// is the horizontal drag that locks page scrolling.
							verticalDrag = Math.abs(xDiff) * 1.5f < Math.abs(yDiff);
							if (!verticalDrag) {
								MultiGraphActivity.getScrollView(MultiGraphActivity.this).setEnableScrolling(false);
							}
						}
					}
					// Autoboxing of a boolean yields the cached Boolean.FALSE, so this identity
					// test matches a horizontal decision.
					if (verticalDrag == Boolean.FALSE) {
						float x = event.getRawX();
						float xDiff = x - lastRawX;
						lastRawX = x;
						// The drag is turned into a fraction of the view width. For example, 40 px
						// on a 400 px view with a one-day slice gives 0.1, so the new end is
						// timeStart + 86,400,000 − 8,640,000.
						float diffInFraction = xDiff / graphView.getWidth();
						GraphViewCollection others = getGraphViews(MultiGraphActivity.this);
						others.setTimeEndForAll(graphView,
								(long) (graphView.getTimeStart() - diffInFraction * graphView.getSliceDuration())
										+ graphView.getSliceDuration());
						// Consuming the move keeps the scroll view and the click logic from acting
						// on it.
						return true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					// Only the primary pointer starts a gesture.
					if (event.getActionIndex() == 0) {
						lastRawX = event.getRawX();
						lastRawY = event.getRawY();
						downRawX = lastRawX;
						downRawY = lastRawY;
						verticalDrag = null;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (event.getActionIndex() == 0) {
						verticalDrag = null;
						// If the gesture locked scrolling, this turns scrolling back on and
						// consumes the release, so the view's own touch handling, and with it the
						// tap, does not fire after a drag.
						if (!getScrollView(MultiGraphActivity.this).isScrollEnabled()) {
							getScrollView(MultiGraphActivity.this).setEnableScrolling(true);
							return true;
						}
					}
					break;
				}
				return false;
			}});
    	getOrCreateGraphViews().addView(graphView);
    	graphView.setValueConstants(this.getGraphConfig());
    	graphView.setSliceDuration(sliceDuration);
		graphView.setDrawingLock(this);
		return graphView;
	}

	/**
	 * Created lazily because setupGraph runs before anything else assigns the field.
	 */
	private GraphViewCollection getOrCreateGraphViews() {
		if (graphViews == null) {
			graphViews = new GraphViewCollection();
		}
		return graphViews;
	}
	
    /**
     * Every graph and the data listener share this single level chart.
     */
    private Chart getGraphConfig() {
        if (graphConfig == null) {
        	graphConfig = SensorCache.forType(BatteryMetric.LEVEL); 
        }
        return graphConfig;
    }

    private NotScrollableScrollView scrollView;
	private GraphViewCollection graphViews;

	private Chart graphConfig;

	/**
	 * Staggers the start of each graph's animation in milliseconds. It does nothing before
	 * onCreate completes.
	 */
	private void startGraphAnimations() {
		if (this.graphsReady) {
			this.dailyGraph.setAnimationDelay(0);
			this.twoDaysGraph.setAnimationDelay(400);
			this.threeDaysGraph.setAnimationDelay(600);
			this.fourDaysGraph.setAnimationDelay(800);
			this.fiveDaysGraph.setAnimationDelay(1000);
			this.weeklyGraph.setAnimationDelay(200);
			this.twoWeeksGraph.setAnimationDelay(1200);
			this.oneMonthGraph.setAnimationDelay(1400);
		}
	}

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivitySwitcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDataChanged(Chart config, ArrayList data) {
        if (this.graphsReady) {
			this.dailyGraph.updateData(data, 0);
			this.twoDaysGraph.updateData(data, 200);
			this.threeDaysGraph.updateData(data, 600);
			this.fourDaysGraph.updateData(data, 800);
			this.fiveDaysGraph.updateData(data, 1000);
			this.weeklyGraph.updateData(data, 1200);
			this.twoWeeksGraph.updateData(data, 1400);
			this.oneMonthGraph.updateData(data, 1600);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplicationMain.getInstance().setBackIsMultiGraph(false);
        if (updater != null) {
            updater.destroy();
        }
    }

    /**
     * Below SDK 5 the platform does not dispatch onBackPressed, so the back key is routed to it
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	/*
    	 * Older platforms have no onBackPressed() dispatch, so route the back key here.
    	 */
    	if (ApplicationMain.sdkVersion < 5) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            onBackPressed();
	            return true;
	        }
    	}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so data updates reach this activity only while it is
        // in the foreground.
        this.getGraphConfig().removeListener(this);
        if (updater != null) {
            updater.pause();
        }
    }

    public void registerForUpdates () {
		ActivityUtils.saveLastActivity(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
    	this.registerForUpdates();
        this.getGraphConfig().addListener(this);
        this.startGraphAnimations();
        if (updater != null) {
            updater.resume();
        }
    }

	@Override
	public String getActivityName() {
		return this.getClass().getName();
	}

	@Override
	public boolean isActive() {
		return true;
	}

    /**
     * Static accessors used by the anonymous listeners to reach this activity's scroll view and
     * graph collection.
     */
    static NotScrollableScrollView getScrollView(MultiGraphActivity multiGraphActivity) {
        return multiGraphActivity.scrollView;
    }

	static MultiGraphActivity.GraphViewCollection getGraphViews(MultiGraphActivity activity) {
		return activity.getOrCreateGraphViews();
	}

}
