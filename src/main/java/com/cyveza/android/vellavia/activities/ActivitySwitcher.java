/*
 * Shows the main menu of buttons and routes each tap to another screen, an external app, or the
 * system battery settings. onCreate finds every button and registers this activity as the single
 * click listener, and onClick tells them apart by object identity. onResume refreshes the
 * global-data icon and the external-app button label, then saves this screen through
 * ActivityUtils.saveLastActivity, the value ActivityLauncherProxy reads to reopen it. When the
 * starting intent carries the dyn-graph caller extra and isXtraPromptDue holds, onStart begins the
 * in-app review flow. The helper from createAdBanner follows this activity's pause, resume and
 * destroy.
 */
package com.cyveza.android.vellavia.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.norlario.WidgetRegistry;

import app.battery.history.BatterySnapshot;

import lifecycle.LifecycleHelper;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.globaldata.ActivityGlobalData;
import com.cyveza.android.vellavia.activities.globaldata.ActivityShareGlobalData;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetDetailedImageConfiguration;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.ui.BaseActivity;

import snapshot.report.SnapshotReporter;

import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;

/**
 * <code>ActivitySwitcher</code> shows the Battery Snap menu.
 */
public class ActivitySwitcher extends BaseActivity implements View.OnClickListener, ActivityHooks {

    /**
     * Passed to the BaseActivity constructor.
     */
    private final static String logTag = ActivitySwitcher.class.getSimpleName();

    /**
     * Comes from createAdBanner and may be null, so each lifecycle call on it checks for null
     * first.
     */
    private LifecycleHelper snapshotMonitor;
    private Button chooseWidgetButton;

	private ImageButton instantDetailsButton;

	private ImageButton historicalDetailsButton;

	private ImageButton graphsButton;

	private ImageButton dynGraphButton;

	private ImageButton globalDataButton;

	private Button systemInfoButton;

    private Button hideButton;

    private Button goXtraButton;

	private ImageButton shareDataButton;
    
    /**
     * Read only by removeSystemInfoButtonIfHidden; nothing shown here sets it, so it stays false
     * unless other code in the package assigns it.
     */
    boolean batteryButtonHidden;
    private ImageButton notificationsButton;

	public ActivitySwitcher() {
        super(logTag);
    }

    @Override
    public String getActivityName() {
        return this.getClass().getName();
    }

    /**
     * Requires systemInfoButton to be assigned already, so onCreate calls it only after finding
     * that button. It removes the view from its parent instead of hiding it.
     */
    void removeSystemInfoButtonIfHidden () {
    	if (this.batteryButtonHidden) {
	    	final ViewGroup parent = (ViewGroup) this.systemInfoButton.getParent();
	
            parent.removeView(this.systemInfoButton);
		}

    }

	/**
	 * Every branch except the external-app and system-info ones finishes this menu after starting
	 * its target. The graph screen's back handling reopens this menu with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onClick(View src) {
        if (goXtraButton == src) {
            // Opens an explicit component of another package. If that package is absent,
            // startActivity throws ActivityNotFoundException and ActivityGetXtra is shown instead,
            // which links to the store page.
            Intent xtra = new Intent(Intent.ACTION_MAIN);
            xtra.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			xtra.setComponent(new ComponentName
					("com.cyveza.bsnapxtra", "com.cyveza.bsnapxtra.activities.HelloActivity"));
            try {
                startActivity(xtra);
            } catch (ActivityNotFoundException anf) {
            	// Xtra is not installed: show the page that offers it.
				Intent getXtra = new Intent(this, ActivityGetXtra.class);
				getXtra.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	this.startActivity(getXtra);
            }

        } else if (hideButton == src) {

            // Hides through the widget registry, then closes the menu.
            WidgetRegistry.getInstance().hide();

            finish();

        } else if (dynGraphButton == src) {

            ApplicationMain.openMainActivity(this, false);
            this.finish();

        } else if (graphsButton == src) {

            Intent serviceIntent = new Intent(this, MultiGraphActivity.class);
            // CLEAR_TOP removes any activities that sit above an existing MultiGraphActivity in
            // the task.
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        } else if (instantDetailsButton == src) {

            Intent serviceIntent = new Intent(this, ActivityDetailsInstant.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        } else if (globalDataButton == src) {

            Intent serviceIntent = new Intent(this, ActivityGlobalData.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        } else if (shareDataButton == src) {

            Intent serviceIntent = new Intent(this, ActivityShareGlobalData.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        } else if (historicalDetailsButton == src) {

            Intent serviceIntent = new Intent(this, ActivityDetailsHistorical.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        } else if (systemInfoButton == src) {

            // Tries three power-usage screens in order, and each success returns at once. The
            // first two are explicit Settings components that may not exist on a given device, and
            // the third is the public ACTION_POWER_USAGE_SUMMARY action. Only if all three throw
            // does the dialog open.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
		    try{
		      startActivity(intent);
		      return;
		    }
		    catch(ActivityNotFoundException activitynotfoundexception)
		    {
		    	// Try the older battery history screen next.
		    }
	
		    try{
			    // Reuses the same intent, so the flags and category set above are kept and only
			    // the component changes.
			    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.battery_history.BatteryHistory"));
			    startActivity(intent);
			    return;
		    } catch(ActivityNotFoundException activitynotfoundexception)
		    {
		    	// Try the public power usage action next.
		    }

		    try{
			    // A fresh intent, so it carries neither the no-animation flag nor the default
			    // category.
			    startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
		    	return;
		    }	catch(ActivityNotFoundException activitynotfoundexception)
		    {
		    	// Nothing available: show the system information dialog.
		    }
		    // The id is not checked by onCreateDialog, so every id builds the same system
		    // information dialog.
		    this.showDialog(0);
        } else if (chooseWidgetButton == src) {
        	
            Intent serviceIntent = new Intent(this, WidgetDetailedImageConfiguration.class);

		    this.startActivity(serviceIntent);
            this.finish();

        } else if (notificationsButton == src) {
    
            Intent serviceIntent = new Intent(this, ActivityAllowNotifications.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            this.startActivity(serviceIntent);
            this.finish();

        }
	}

	@Override
	public void onConfigurationChanged(Configuration conf)  {
		super.onConfigurationChanged(conf);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: globalDataButton must be found before updateLogo, and
		// systemInfoButton before removeSystemInfoButtonIfHidden.
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_switcher);

        restorePurchases();
        snapshotMonitor = ApplicationMain.getInstance().createAdBanner(this);

    	chooseWidgetButton = (Button) this.findViewById(R.id.ButtonChooseWidget);
    	chooseWidgetButton.setOnClickListener(this);

		instantDetailsButton = (ImageButton) this.findViewById(R.id.ButtonDisplayInstantDetails);
     	instantDetailsButton.setOnClickListener(this);

		historicalDetailsButton = (ImageButton) this.findViewById(R.id.ButtonDisplayHistoricalDetails);
     	historicalDetailsButton.setOnClickListener(this);

		graphsButton = (ImageButton) this.findViewById(R.id.ButtonDisplayGraphs);
     	graphsButton.setOnClickListener(this);

		dynGraphButton = (ImageButton) this.findViewById(R.id.ButtonDisplayDynGraph);
     	dynGraphButton.setOnClickListener(this);

		globalDataButton = (ImageButton) this.findViewById(R.id.ButtonShowGlobalData);
     	globalDataButton.setOnClickListener(this);

     	notificationsButton = (ImageButton) this.findViewById(R.id.ButtonAllowNotifications);
		// The entry stays visible only on API 33 and later while POST_NOTIFICATIONS is not
		// granted. The listener is attached either way.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| this.checkPermission(android.Manifest.permission.POST_NOTIFICATIONS,
					Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
			// No permission to ask for: hide the entry
			notificationsButton.setVisibility(View.GONE);
		}
		notificationsButton.setOnClickListener(this);

     	this.updateLogo();

		systemInfoButton = (Button) this.findViewById(R.id.ButtonDisplaySystemInfo);
     	systemInfoButton.setOnClickListener(this);

     	hideButton = (Button) this.findViewById(R.id.ButtonHide);
     	hideButton.setOnClickListener(this);

		shareDataButton = (ImageButton) this.findViewById(R.id.ButtonShareData);
     	shareDataButton.setOnClickListener(this);

     	goXtraButton = (Button) this.findViewById(R.id.ButtonGoXtra);
		this.removeSystemInfoButtonIfHidden();
        // Same label choice as updateDisplay; onResume repeats it, so the label changes if the
        // other package is installed while this screen is paused.
        if (ApplicationMain.getInstance().isXtraInstalled()) {
        	goXtraButton.setText(R.string.being_xtra_button_label);
        } else {
        	goXtraButton.setText(R.string.go_xtra_button_label);
        }
        goXtraButton.setOnClickListener(this);	
	}

    private void updateDisplay() {
        if (ApplicationMain.getInstance().isXtraInstalled()) {
        	goXtraButton.setText(R.string.being_xtra_button_label);
        } else {
        	goXtraButton.setText(R.string.go_xtra_button_label);
        }
    }

    private void updateLogo() {
        if (SnapshotReporter.isHistoryExportAllowed()) {
            this.globalDataButton.setImageResource(R.drawable.mosaiclogo);
        } else {
            this.globalDataButton.setImageResource(R.drawable.mosaiclogo_no);
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // With showDialog, the platform calls this once per id and reuses the dialog afterwards.
        // The version, memory and percent texts therefore keep the values from the first time the
        // dialog is created.
        final Dialog dialog = new Dialog(this);

        dialog.setTitle(R.string.system_information_title);
        dialog.setContentView(R.layout.dialog_system_info);
        
        try {
			// If the package lookup fails, the version field keeps whatever text the layout gives
			// it.
			final String versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            ((TextView)dialog.findViewById(R.id.battery_snap_version)).setText(" " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        ((TextView)dialog.findViewById(R.id.memory_available_for_history)).setText(" " + ApplicationMain.getInstance().getAvailableMemoryMb() + " Mb");
        ((TextView)dialog.findViewById(R.id.max_snapshot_count)).setText(" " + ApplicationMain.getInstance().getMemoryPercent());

        View.OnClickListener okListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
}};

        dialog.findViewById(R.id.button_ok).setOnClickListener(okListener);

        return dialog;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (snapshotMonitor != null) {
            snapshotMonitor.destroy();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
        if (snapshotMonitor != null) {
            snapshotMonitor.pause();
        }
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Both conditions must hold. Launch is long ago after 10 * 24 * 60 * 60 * 1000 = 864,000,000
	 * ms, which is ten days. With no stored first_launch_timestamp the default 0 makes the
	 * difference the whole current epoch time, so the age test passes and only the data test
	 * decides. Enough data means the latest snapshot exists and its id exceeds 2000: id 2001
	 * qualifies, while 2000 or a null reading does not.
	 */
	private boolean isXtraPromptDue() {
		final SharedPreferences prefs = ApplicationMain.getInstance().getPreferences();
		long firstLaunch = prefs.getLong("first_launch_timestamp", 0);
		boolean launchLongAgo =  (System.currentTimeMillis() - firstLaunch) > (10 * 24 * 60 * 60 * 1000L);
		BatterySnapshot lastReading = ApplicationMain.getCurrentLevel();
		boolean enoughDataGenerated = lastReading != null && lastReading.getId() > 2000;
		return launchLongAgo && enoughDataGenerated ;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        this.updateLogo();
        this.updateDisplay();
        if (snapshotMonitor != null) {
            snapshotMonitor.resume();
        }
        // Saves this menu as the last activity each time it resumes, so the next app start through
        // ActivityLauncherProxy reopens it.
        this.registerForUpdates();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Only the presence of the extra key is tested; its value is ignored.
		if (this.getIntent().hasExtra("com.cyveza.android.vellavia.callerIsDynGraph") && isXtraPromptDue()) {
			startDynGraphFlow();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void registerForUpdates () {
		ActivityUtils.saveLastActivity(this);
	}

	/**
	 * requestReviewFlow runs asynchronously. Only after it succeeds is launchReviewFlow started
	 * with this activity and the returned ReviewInfo. On failure the error code is read and
	 * discarded, so nothing is shown to the user.
	 */
	private void startDynGraphFlow() {
		// Proceed asynchronously:
		final ReviewManager reviewManager =	ReviewManagerFactory.create(this);
		final ActivitySwitcher switcher = this;
        Task<ReviewInfo> task = reviewManager.requestReviewFlow();
        task.addOnCompleteListener(task1 -> {
			if (task1.isSuccessful()) {
				ReviewInfo reviewInfo = task1.getResult();

				Task<Void> flow = reviewManager.launchReviewFlow(switcher, reviewInfo);
				flow.addOnCompleteListener(task11 -> {
					// The result of the flow is not used.
				});
			} else {
				try {
					((ReviewException)task1.getException()).getErrorCode();
				} catch (Throwable th) {
					// ignored
				}
			}
		});
	}
	
	/**
	 * Reports false, while MultiGraphActivity reports true.
	 */
	@Override
	public boolean isActive() {
		return false;
	}

}
