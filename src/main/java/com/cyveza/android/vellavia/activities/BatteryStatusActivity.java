package com.cyveza.android.vellavia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.services.BatteryChangeService;

import app.ui.BaseActivity;
import app.core.BroadcastActions;
import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;

/**
 * Base class for all Battery Status activities of VellaVia application.
 * 
 * Handles automatic refresh of status by means of {@link BatteryChangeService}
 * and broadcast receivers registered while the activity is visible.
 */
public abstract class BatteryStatusActivity extends BaseActivity implements	ActivityHooks {

	// Receiver for current status refresh actions.
	protected final class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the stats action is acted on; other actions are ignored.
			if (action.equals(BroadcastActions.activityStatsAction)) {
				refreshStatus();
			}
		}
		
	}

	// Any update of UI normally occurs:
	// 	1) when new data is received from BatteryChangeService
	// 	2) when time widgets shall update text according new time
	// The second reason occurs in this Receiver.
	protected static final class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each minute tick asks the service to recompute, and the refresh then comes back
			// through RefreshReceiver.
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				Intent serviceIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
				serviceIntent.setAction(BroadcastActions.activityTickAction);
				context.startService(serviceIntent);
			}
		}
		
	}

	// Forwards snapshot insertion broadcasts to BatteryChangeService.
	public static final class ServiceStarterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A newly inserted snapshot triggers a database-driven recompute in the service.
			if (action.equals(BroadcastActions.snapshotInsertedAction)) {
				Intent serviceIntent = new Intent(ApplicationMain.getInstance(), BatteryChangeService.class);
				serviceIntent.setAction(BroadcastActions.activityDbAction);
				context.startService(serviceIntent);
			}
		}
		
	}

	/**
	 * Redefine it to update UI state when value of battery status changes.
	 */
	protected abstract void refreshStatus();
	
	protected TextView batteryLevelView;
	protected TextView batteryEstimateView;
	protected TableLayout detailsTable;
	
	private final RefreshReceiver refreshReceiver = new RefreshReceiver();
	private final TimeTickReceiver timeTickReceiver = new TimeTickReceiver();
	private final ServiceStarterReceiver serviceReceiver = new ServiceStarterReceiver();

	protected BatteryStatusActivity(String screenName) {
		super(screenName);
	}
	
	/**
	 * Subclasses bind their views before super.onCreate, so the status can be shown at once.
	 */
	protected void initLayout() {
		refreshStatus();
	}

	/*
	 * Helps inheriting classes to capture back button presses
	 * in the consistent manner
	 */
	@Override
	public void onBackPressed() {
		// Back always leads to the switcher activity and closes this screen instead of returning
		// to the previous activity.
		startActivity(new Intent(this, ActivitySwitcher.class));
		finish();
	}

	@Override
	public String getActivityName() {
		return this.getClass().getName();
	}

	/*
	 * Saves this activity as the last one shown.
	 */
	public void applyPrefs() {
		ActivityUtils.saveLastActivity(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        batteryLevelView = (TextView) findViewById(R.id.tvBatteryLevel);
        batteryEstimateView = (TextView) findViewById(R.id.tvBatteryEstimate);
        // Text is white at alpha 0xC8 (200 of 255), so slightly translucent.
        batteryLevelView.setTextColor(Color.argb(0xC8, 0xFF, 0xFF, 0xFF));
        setupShareButton();

        initLayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy that is not a finish (for example a configuration change) leaves the slow tick
		// rate running in case no activity resumes.
		if (!isFinishing()) {
			ApplicationMain.startSlowTicks();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The explicit back-key handling only applies below API level 5; newer platforms route the
		// back key to onBackPressed() themselves, so handling it here too would open the switcher
		// twice.
		if (ApplicationMain.sdkVersion < 5		//API level 5 and above have their own onBackPressed()
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Receivers registered in onResume must be unregistered here, keeping each
		// register/unregister pair balanced; unregistering a receiver that is not registered
		// throws.
		unregisterReceivers();		//not visible, do not refresh listeners
		// While the activity is hidden, status keeps refreshing but at the slow rate.
		ApplicationMain.startSlowTicks();	//force status refresh at slow rate
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens on every resume and is undone in onPause, so broadcasts reach this
		// activity only while it is visible.
		registerReceivers();
		
        //Refresh UI when activity is restarted, there is no status most probably.
        Intent serviceIntent = new Intent(getBaseContext(), BatteryChangeService.class);
        serviceIntent.setAction(BroadcastActions.activityTickAction);
        startService(serviceIntent);
        
		// Fast ticks are started after the service request; onPause switches back to slow ticks.
		ApplicationMain.startFastTicks();	//in anticipation of forthcoming updates
		applyPrefs();
	}

    private void registerReceivers() {
        //Register UI refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK), Context.RECEIVER_EXPORTED);
            registerReceiver(refreshReceiver, new IntentFilter(BroadcastActions.activityStatsAction), Context.RECEIVER_EXPORTED);
            registerReceiver(serviceReceiver, new IntentFilter(BroadcastActions.snapshotInsertedAction), Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            registerReceiver(refreshReceiver, new IntentFilter(BroadcastActions.activityStatsAction));
            registerReceiver(serviceReceiver, new IntentFilter(BroadcastActions.snapshotInsertedAction));
        }
    }
	
	private void unregisterReceivers() {
		//Remove UI refresh.
		unregisterReceiver(timeTickReceiver);
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(serviceReceiver);
	}

}
