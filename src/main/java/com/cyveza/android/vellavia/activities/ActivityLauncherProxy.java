package com.cyveza.android.vellavia.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import app.core.BaseFragment;
import app.progress.WidgetConfigHolder;

import com.cyveza.android.vellavia.ApplicationMain;

import app.lastactivity.ActivityUtils;

/**
 * <code>ActivityLauncherProxy</code> launches the appropriate Battery Snap display options view
 * on application start.
 * <p>
 * {@code ActivityLauncherProxy} starts the last opened Activity using its saved class name,
 * or starts the {@code ActivitySwitcher} if there
 * is no matching saved {@code Activity}. This view starts the new Activity from {@link #onResume()}
 * and then quickly finishes itself, as it does not show
 * anything.
 */
public class ActivityLauncherProxy extends BaseFragment {
	/**
	 * Set when a new intent arrives in {@link #onNewIntent(Intent)}.
	 */
	private boolean intentReceived;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Zero is used when the launch intent carries no widget id.
		final int appWidgetId = 
			getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        WidgetConfigHolder.create(appWidgetId);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Marks that this proxy was brought back by a new launch rather than by returning from the
        // started screen.
        intentReceived = true;
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back without a new intent means the user left the restored screen, so the proxy
		// closes instead of relaunching it.
		if (!this.intentReceived) {
			this.finish();
		}
		// Reset so the next restart is judged on its own intent.
		this.intentReceived = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Skips the relaunch when onRestart has already finished this proxy.
        if (!isFinishing()) {
            Class<?> activity = null;
            try {
            	String lastSavedActivityName = ActivityUtils.getLastActivity();
            	final boolean isLocationInstalled = ApplicationMain.getInstance().isLocationInstalled();

                // ActivityChargeMap is only restored when location support is installed
                if (lastSavedActivityName != null && (isLocationInstalled || !lastSavedActivityName.equals("com.cyveza.android.vellavia.activities.ActivityChargeMap"))) {
                    // A stored name that no longer matches a class throws and lands on the
                    // switcher.
                    activity = Class.forName(lastSavedActivityName);
                }

        	} catch (ClassNotFoundException cnfe) {
                // Falls back to the switcher below.
        	}
            activity = (activity != null) ? activity : ActivitySwitcher.class;
            Intent intent = new Intent(this, activity);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target instead of
            // stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
            // The proxy shows nothing, so it leaves the back stack right after starting the
            // target.
            this.finish();
        }
	}

}
