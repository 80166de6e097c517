/*
 * Keeps app-wide state for the battery-monitoring app and starts its background work when the
 * process is created. onCreate stores the singleton, registers screen, battery and package
 * receivers, schedules delayed ad and battery-optimization checks, and starts a repeating tick on
 * the main-thread handler. Each tick either starts BatteryChangeService or reschedules its alarm,
 * re-aligns itself to the wall clock and refreshes the registered tick listeners. Preferences, the
 * database, package-presence checks and companion-service bindings are looked up lazily and cached
 * in fields. Many static helpers call getInstance(), so they only work after onCreate has run
 * initMemoryStats.
 */
package com.cyveza.android.vellavia;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;

import ads.AdsInitializer;
import lifecycle.LifecycleHelper;
import battery.BatteryMetric;
import battery.ChargeStates;
import vellavia.cache.LowMemoryEvent;
import app.collect.WeakSet;
import app.core.BackgroundUpdateManager;
import app.core.BroadcastActions;
import app.core.DataCode;
import app.core.LowMemoryListener;
import app.core.Refreshable;
import app.core.StatusListener;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import app.graph.BaseGraph;
import app.battery.history.BatteryEstimator;
import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.battery.history.TimeRangeSettings;
import app.battery.history.ViewState;
import location.LocationService;
import app.core.NotificationChannels;
import app.notification.BatteryNotifications;
import receivers.BatteryLevelReceiver;
import receivers.ScreenStateReceiver;
import remote.AlertService;
import remote.XtraService;
import app.charts.SensorCache;
import app.snapshot.SnapshotDatabase;
import app.snapshot.SqliteSnapshotStore;
import app.snapshot.SnapshotStore;
import app.snapshot.SnapshotWriter;
import app.snapshot.WidgetStyles;
import app.snapshot.WidgetStylesDb;
import app.snapshots.SnapshotManager;
import timeline.MutableTimeline;
import app.norlario.WidgetRegistry;

import com.cyveza.android.vellavia.receivers.PackageInstallReceiver;
import com.cyveza.android.vellavia.activities.ActivityChargeMap;
import com.cyveza.android.vellavia.activities.ActivityGetLocation;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.activities.preferences.PreferencesXtra;
import com.cyveza.android.vellavia.services.BatteryChangeService;

import java.util.EventListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Also serves as the process-wide singleton: the instance is stored by initMemoryStats at the
 * start of onCreate and handed out by getInstance().
 */
public class ApplicationMain extends Application implements EventListener {
    static final String logTag = ApplicationMain.class.getSimpleName();
    /**
     * Build.VERSION.SDK is the API level as a string, parsed once when the class is initialized.
     */
    public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
    private static ApplicationMain instance;
    private static Class chargeMapClass;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes the class. The
     * tick runnable and the delayed startup tasks are all posted here.
     */
    static final Handler mainHandler = new Handler();

    private static final String xtraServiceName = XtraService.class.getName();
    private static final String locationServiceName = LocationService.class.getName();
    private static final String alertServiceName = AlertService.class.getName();

    /**
     * Filled on first use by getCachedStatus and cleared by clearCachedStatus and onLowMemory, so
     * the next read reloads it from the snapshot store.
     */
    private BatterySnapshot cachedStatus;
    private TimeRangeSettings preferenceStore;

    private final ViewState valueStore = new ViewState();
    private final LowMemoryEvent lowMemoryEvent = new LowMemoryEvent();
    /**
     * Listener collections walked by notifyLowMemory, notifyTickListeners and
     * notifyMessageListeners. Entries are added and removed through the add and remove methods
     * below.
     */
    private final WeakSet lowMemoryListeners = new WeakSet();
    private final WeakSet tickListeners = new WeakSet();
    private final WeakSet messageListeners = new WeakSet();
    private final BatteryEstimator history = new BatteryEstimator();
    /**
     * With a single-thread executor, posted events reach subscribers on one background thread
     * named bs_eb, in posting order and never on the poster's thread.
     */
    private final EventBus eventBus = new AsyncEventBus("ApplicationEventBus",
            Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, "bs_eb");
        }
    }));
    private SQLiteDatabase database;
    private BatteryManager batteryManager;
    private SharedPreferences preferences;
    private String timeZoneId;

    /**
     * Each checked flag memoizes a package lookup, so PackageManager is queried at most once per
     * flag unless a setter overrides the result.
     */
    private boolean alertsChecked = false;
    private boolean alertsInstalled = false;
    private boolean xtraInstalled;
    private boolean xtraChecked;
    private boolean locationInstalled;
    private boolean locationChecked;
    private boolean showAds = true;

    /**
     * Set when the market link under the ad container cannot be opened. From then on
     * createAdBanner removes the container and shows no banners.
     */
    protected boolean adClickFailed;

    /**
     * Shared by all callers through the static accessors and passed to the ad banner when it is
     * shown.
     */
    static Location lastLocation;

    LocationService locationService;
    XtraService xtraService;
    AlertService alertService;
    /**
     * Built in the constructor. Their callbacks fill and clear the service fields above, which
     * stay null until a bind has connected.
     */
    final ServiceConnection alertConnection;
    private final ServiceConnection locationConnection;
    private final ServiceConnection xtraConnection;
    private boolean locationBound;
    private boolean xtraBound;

    public boolean isBackIsMultiGraph() {
        return this.backIsMultiGraph;
    }

    public void setBackIsMultiGraph(boolean backIsMultiGraph) {
        Log.d(logTag, DataCode.D0265 + "setBackIsMultiGraph(" + backIsMultiGraph + ").");
        this.backIsMultiGraph = backIsMultiGraph;
    }

    private boolean backIsMultiGraph;

    private boolean screenOn = true;
    /**
     * Starts at the smallest short value and is replaced by the level reported after each
     * successful send in sendLevelToXtra.
     */
    int lastLevel = -32768;

    private int savedScrollX;
    private int savedScrollY;

    /**
     * Stays null until the weekly battery-optimization check has run once in this process.
     */
    private Boolean batteryOptimizationIgnored;

    /**
     * getBatteryStatus and getChargeStatus return the same SqliteSnapshotStore singleton, seen
     * through the reader and writer interfaces.
     */
    public static SnapshotStore getBatteryStatus() {
        return SqliteSnapshotStore.getInstance();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast. The receiver registered with this filter in
     * onCreate gets the current state at once and then every change.
     */
    private static IntentFilter createBatteryFilter() {
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        return batteryFilter;
    }

    /**
     * Schedules the service alarm, then after 10 seconds runs a check at most once a week. The
     * check posts a notification that opens the battery-optimization settings when the app is not
     * exempt.
     */
    private void scheduleWhiteListCheck() {
        BatteryChangeService.scheduleAlarm();
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = ApplicationMain.getInstance().getPreferences();
                final String LAST_NOTIFICATION_DATE = "last_white_list_notification_date";
                // With no stored date the default is 0, so on the first run now minus 0 is far
                // above a week and the check goes ahead.
                long lastNotificationDate = prefs.getLong(LAST_NOTIFICATION_DATE, 0);
                long now = System.currentTimeMillis();
                // 1000 * 3600 * 24 * 7 = 604,800,000 ms. This still fits in an int, so the int
                // arithmetic does not overflow.
                final long ONE_WEEK = 1000 * 3600 * 24 * 7;
                if (now - lastNotificationDate > ONE_WEEK) {
                    // The date is saved before the check, so even a failed or declined check waits
                    // a full week before it can notify again.
                    prefs.edit().putLong(LAST_NOTIFICATION_DATE, now).apply();

                    BatteryOptimizationChecker bt = new BatteryOptimizationChecker();
                    batteryOptimizationIgnored = bt.isIgnoringBatteryOptimizations();
                    if (!batteryOptimizationIgnored) {
                        ApplicationMain app = ApplicationMain.getInstance();
                        Intent intent = new Intent();
                        intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                app, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                        // Both channel helpers run before the notification is built. On API 26 and
                        // later, a notification posted to a channel that was never created is not
                        // shown.
                        NotificationManager manager =
                                (NotificationManager) ApplicationMain.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationChannels.createChannels(manager);
                        BatteryNotifications.createBatteryWarningChannel(manager);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "BatteryOptimizedWarning");
                        builder.setContentText(app.getString(R.string.notify_not_on_doze_white_list));
                        builder.setSmallIcon(R.drawable.icon);
                        builder.setContentIntent(pendingIntent);
                        builder.setSound(null);
                        builder.setNumber(3);

                        builder.setCategory("sys");
                        builder.setGroup("Main group");

                        // A fixed id of 3 means a later warning replaces the earlier one instead
                        // of stacking.
                        manager.notify(3, builder.build());
                    }
                    // The re-post only happens inside the weekly branch, so a run that finds the
                    // week not yet over posts nothing further.
                    ApplicationMain.getMainHandler().postDelayed(this, ONE_WEEK);
                }
            }
        }, 10 * 1000);
    }

    /**
     * Ad initialization is held back 20 seconds after process start, keeping it out of the startup
     * path.
     */
    private void scheduleStartupTask() {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // prepare ads
                AdsInitializer.getInstance().initialize();
            }
        }, 20 * 1000);
    }

    public static SnapshotWriter getChargeStatus() {
        return SqliteSnapshotStore.getInstance();
    }

    public static WidgetStyles getSettings() {
        return WidgetStylesDb.getInstance();
    }

    public long getStartTime() {
        return this.startElapsed;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    public static void releaseResources() {
    }

    /**
     * The three tick modes differ only in first delay and period. Normal waits 5 s and then ticks
     * every 5 min, slow waits 5 min with the same period, and fast waits 1 s and then ticks every
     * 2 s.
     */
    private static void startNormalTicks() {
        scheduleTicks(5 * 1000, 5 * 60 * 1000);
    }

    public static void setLastLocation(Location location) {
        ApplicationMain.lastLocation = location;
    }


    public static int getLastSnapshotId() {
        return getBatteryStatus().getLastSnapshotId();
    }

    public static void startSlowTicks() {
        scheduleTicks(5 * 60 * 1000, 5 * 60 * 1000);
    }

    public static void onIdle() {
    }

    public static void onThreadStart(Thread thread) {
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public BatteryStatus getLevelHistory() {
        return this.history;
    }

    public static void startFastTicks() {
        scheduleTicks(1 * 1000, 2 * 1000);
    }

    /**
     * Removes any pending tick first, so only one tick chain exists. The interval and the uptime
     * base stored here are read by tickRunnable to compute each following tick.
     */
    private static void scheduleTicks(long delay, long interval) {
        Handler handler = mainHandler;
        Runnable runnable = tickRunnable;
        handler.removeCallbacks(runnable);
        ApplicationMain.tickInterval = interval;
        ApplicationMain.lastTickTime = SystemClock.uptimeMillis();
        handler.postAtTime(runnable, ApplicationMain.lastTickTime + delay);
    }

    public ViewState getValueStore() {
        return this.valueStore;
    }

    /**
     * Picks the first screen. For the LOCATION metric, the charge map opens when the location
     * add-on is installed. Otherwise askForLocation chooses between the location prompt and the
     * graph. Every other metric opens the graph.
     */
    public static void openMainActivity(Activity activity, boolean askForLocation) {
        ApplicationMain app = ApplicationMain.getInstance();
        Intent intent;
        if(app.getValueType() == BatteryMetric.LOCATION) {
            if(askForLocation) {
                if(app.isLocationInstalled()) {
                    intent =  new Intent(activity, ApplicationMain.getChargeMapClass());
                } else {
                    intent = new Intent(activity, ActivityGetLocation.class);
                }
            } else {
                if(app.isLocationInstalled()) {
                    intent =  new Intent(activity, ApplicationMain.getChargeMapClass());
                } else {
                    intent = new Intent(activity, DynGraphActivity.class);
                }
            }
        } else {
            intent = new Intent(activity, DynGraphActivity.class);
        }
        // A missing activity is ignored, so the call then does nothing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    public static ApplicationMain getInstance() {
        return instance;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static int getFirstSnapshotId() {
        return getBatteryStatus().getFirstSnapshotId();
    }

    public static BatterySnapshot getCurrentLevel() {
        return getBatteryStatus().getNewestSnapshot();
    }

    public static BatterySnapshot getLastReading() {
        return getBatteryStatus().getCurrentSnapshot();
    }

    /**
     * Calls each registered listener synchronously on the caller's thread and skips null entries.
     */
    private void notifyLowMemory() {
        Iterator iterator = this.lowMemoryListeners.iterator();
        while (iterator.hasNext()) {
            LowMemoryListener lowMemoryListener = (LowMemoryListener) iterator.next();
            if (lowMemoryListener != null) {
                lowMemoryListener.onLowMemory();
            }
        }
    }

    public BatteryEstimator getHistory() {
        return this.history;
    }

    public static MutableTimeline getGraphData() {
        return SnapshotManager.peekData();
    }

    /**
     * Must run first in onCreate because it publishes the singleton. The memory figures are read
     * only here, so getMemoryPercent and getAvailableMemoryMb report values from process creation.
     */
    private void initMemoryStats() {
        ApplicationMain.instance = this;

        Runtime rt = Runtime.getRuntime();
        this.maxMemory = rt.maxMemory();
        this.freeMemory = rt.freeMemory();
        this.totalMemory = rt.totalMemory();
        this.memoryPercent = (int) (20000 * (maxMemory - (totalMemory - freeMemory)) / 1024 / 12000);
    }

    /**
     * Saves the scroll offset of the layout's parent, which must be a View. restoreScrollPosition
     * applies it to the same parent.
     */
    public void saveScrollPosition(View activityMainLayout) {
        this.savedScrollX = ((View) activityMainLayout.getParent()).getScrollX();
        this.savedScrollY = ((View) activityMainLayout.getParent()).getScrollY();
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Marks the value as checked, so isAlertsInstalled trusts it and skips the package lookup.
     */
    public void setAlertsInstalled(boolean alertsInstalled) {
        this.alertsChecked = true;
        this.alertsInstalled = alertsInstalled;
    }

    public void addTickListener(Refreshable tickListener) {
        this.tickListeners.add(tickListener);
    }

    /**
     * Created lazily over the default shared preferences of the application context and reused
     * afterwards.
     */
    public TimeRangeSettings getPreferenceStore() {
        if(this.preferenceStore == null) {
            this.preferenceStore = new TimeRangeSettings(PreferenceManager.
                    getDefaultSharedPreferences(getApplicationContext()));
        }
        return this.preferenceStore;
    }

    /**
     * A true value also binds the location service right away.
     */
    public void setLocationInstalled(boolean locationInstalled) {
        this.locationChecked = true;
        this.locationInstalled = locationInstalled;
        if (locationInstalled) bindLocationService();
    }

    /**
     * Does not set xtraChecked, so the first isXtraInstalled call still queries PackageManager and
     * overwrites this value.
     */
    public void setXtraInstalled(boolean xtraInstalled) {
        this.xtraInstalled = xtraInstalled;
    }


    /**
     * Written under the key that isNoAdsPurchased reads. apply() saves asynchronously.
     */
    public void setNoAdsPurchased(boolean purchased) {
        final SharedPreferences prefs = getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NO_ADS_IN_APP_PURCHASE_OWNED", purchased);
        editor.apply();
    }

    /**
     * Acts only on a real change. Turning the screen on schedules a widget refresh. The state is
     * saved with commit(), which writes synchronously on the calling thread.
     */
    public void setScreenOn(boolean screenOn) {
        if(this.screenOn != screenOn) {
            this.screenOn = screenOn;
            if(screenOn) {
                WidgetRegistry.getInstance().scheduleWidgetUpdate();
            }
            final SharedPreferences settings = getPreferences();
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_screen_on", screenOn);
            editor.commit();
        }
    }

    public boolean isAlertsInstalled() {
        if(!this.alertsChecked) {
            this.alertsInstalled = checkAlertsInstalled();
            this.alertsChecked = true;
        }
        return this.alertsInstalled;
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and the absence is
     * reported as false.
     */
    private boolean checkAlertsInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.mideren.batterysnap.alerts", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean isLocationInstalled() {
        if(!this.locationChecked) {
            this.locationInstalled = checkLocationInstalled();
            this.locationChecked = true;
            if (this.locationInstalled) bindLocationService();
        }
        return this.locationInstalled;
    }

    private boolean checkLocationInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.mideren.batterysnap.location", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * The old metric is saved as previous only when it is not LOCATION. This lets
     * restorePreviousValueType return to the last non-location metric.
     */
    public void setValueType(BatteryMetric value) {
        final SharedPreferences prefs = getPreferences();
        final BatteryMetric valueType = getValueType();
        final SharedPreferences.Editor editor = prefs.edit();
        if(valueType != BatteryMetric.LOCATION) {
            editor.putString("previous_value_type", valueType.name());
        }
        editor.putString("value_type", value.name());
        editor.commit();
    }

    /**
     * A missing key passes null to valueOf, which throws, and an unknown name throws too. Both
     * cases fall back to LEVEL.
     */
    private BatteryMetric readPreviousValueType() {
        final SharedPreferences prefs = getPreferences();

        BatteryMetric value;

        try {
            value = BatteryMetric.valueOf(prefs.getString("previous_value_type", null));
        } catch(Exception ex) {
            value = BatteryMetric.LEVEL;
        }
        return value;
    }

    /**
     * The first call stores the launch time, so the trial starts when this method first runs
     * rather than at install.
     */
    private boolean isWithinTrialPeriod() {
        final SharedPreferences prefs = getPreferences();
        final String FIRST_LAUNCH_TIMESTAMP = "first_launch_timestamp";
        final long currentTimeMillis = System.currentTimeMillis();
        if(!prefs.contains(FIRST_LAUNCH_TIMESTAMP)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(FIRST_LAUNCH_TIMESTAMP, currentTimeMillis);
            editor.apply();
        }
        long firstLaunchMillis = prefs.getLong(FIRST_LAUNCH_TIMESTAMP, 0);
        // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the 1000L
        // literal keeps the product in long arithmetic.
        long trialPeriodMillis = 1000L*3600*24*30;
        return currentTimeMillis - firstLaunchMillis < trialPeriodMillis;
    }

    private boolean checkXtraInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.cyveza.bsnapxtra", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean isXtraInstalled() {
        if(!this.xtraChecked) {
            this.xtraInstalled = checkXtraInstalled();
            this.xtraChecked = true;
        }
        return this.xtraInstalled;
    }

    public boolean isScreenOn() {
        return this.screenOn;
    }

    /**
     * Swaps the current and previous metrics. For example, with current LOCATION and previous
     * LEVEL, the value type becomes LEVEL and previous becomes LOCATION, and the method returns
     * true. It returns false when the two are equal.
     */
    public boolean restorePreviousValueType() {
        final SharedPreferences prefs = getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        BatteryMetric previousValueType = readPreviousValueType();
        BatteryMetric currentValueType = getValueType();
        if(previousValueType != currentValueType) {
            editor.putString("previous_value_type", currentValueType.name());
            editor.putString("value_type", previousValueType.name());
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds to the add-on's service by explicit component. locationBound holds bindService's
     * result, while the service proxy itself arrives later through locationConnection.
     */
    public boolean bindLocationService() {
        if(!this.locationBound) {
            if (isLocationInstalled()) {
                Intent intent = new Intent(locationServiceName);
                intent.setComponent(new ComponentName("com.mideren.batterysnap.location",
                        "com.mideren.batterysnap.location.LocationProviderService"));
                this.locationBound = bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
            }
        }
        return this.locationBound;
    }

    /**
     * A constant false, so this clause never blocks the ad banner in createAdBanner.
     */
    public static boolean isPremiumBuild() {
        return false;
    }

    /**
     * Explicit-component bind to the add-on's main service. xtraService stays null until
     * xtraConnection's onServiceConnected runs.
     */
    public boolean bindXtraService() {
        if (!this.xtraBound) {
            if (isXtraInstalled()) {
                Intent intent = new Intent();
                intent.setAction(xtraServiceName);
                intent.setComponent(new ComponentName("com.cyveza.bsnapxtra",
                        "com.cyveza.bsnapxtra.services.MainService"));
                this.xtraBound = this.bindService(intent, xtraConnection, BIND_AUTO_CREATE);
            }
        }

        return this.xtraBound;
    }

    public int getLastLevel() {
        return this.lastLevel;
    }

    /**
     * Unbind errors are only logged. The flag and proxy are cleared either way, so the next
     * bindLocationService call binds again.
     */
    public void unbindLocationService() {
        if (this.locationBound) {
            try {
                unbindService(locationConnection);
            } catch (Exception e) {
                Log.d(ApplicationMain.logTag, "unbindLocationService : problem in unbinding :", e);
            }
            this.locationBound = false;
            this.locationService = null;
        }
    }

    /**
     * Clears the bound flag and proxy even when nothing was bound.
     */
    public void unbindXtraService() {
        if (this.xtraBound) {
            try {
                unbindService(xtraConnection);
            } catch (Exception exception_0) {
                Log.d(ApplicationMain.logTag, "unbindXtra : problem in unbinding :", exception_0);
            }
        }

        this.xtraBound = false;
        this.xtraService = null;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }

    public LocationService getLocationService() {
        return this.locationService;
    }

    public void clearCachedStatus() {
        cachedStatus = null;
    }

    public String getMarketUrl() {
        return this.getResources().getString(R.string.market_url);
    }

    public int getMemoryPercent() {
        return this.memoryPercent;
    }

    /**
     * Builds the preference file once. setDefaultValues with readAgain set to true writes any
     * missing defaults from both preference XML files before the SharedPreferences are cached.
     */
    public SharedPreferences getPreferences() {
        if (this.preferences == null) {
            PreferenceManager.setDefaultValues(this, R.xml.battery_snap_preferences, true);
            try {
                PreferenceManager.setDefaultValues(this, R.xml.battery_snap_xtra_preferences, true);
            } catch (ClassCastException e0) {
                // older versions stored these flags as strings; convert them to booleans
                SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // For example, a stored string "true" becomes boolean true. A missing key uses the
                // given default string, and a string other than "true" parses to false.
                boolean notifyInDrawerEnabled = Boolean.parseBoolean(oldPrefs.getString("level_notifications", "true"));
                boolean lowAlertEnabled = Boolean.parseBoolean(oldPrefs.getString("low_level_alert", "false"));
                boolean highAlertEnabled = Boolean.parseBoolean(oldPrefs.getString("high_level_alert", "false"));
                SharedPreferences.Editor editor = oldPrefs.edit();
                editor.remove("low_level_alert");
                editor.remove("high_level_alert");
                editor.remove("level_notifications");
                editor.putBoolean("low_level_alert", lowAlertEnabled);
                editor.putBoolean("high_level_alert", highAlertEnabled);
                editor.putBoolean("level_notifications", notifyInDrawerEnabled);
                editor.apply();
                // Defaults are applied again after conversion, now that the three keys hold
                // booleans.
                PreferenceManager.setDefaultValues(this, R.xml.battery_snap_xtra_preferences, true);
            }

            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return this.preferences;
    }

    /**
     * Loads the first snapshot from the store on first use. It stays null if the store returns
     * null, so it is re-read on the next call.
     */
    public BatterySnapshot getCachedStatus() {
        if (this.cachedStatus == null) {
            this.cachedStatus = ApplicationMain.getBatteryStatus().getFirstSnapshot();
        }
        return this.cachedStatus;
    }

    /**
     * Opened writable on first use and reused afterwards.
     */
    public SQLiteDatabase getDatabase() {
        if (this.database == null) {
            this.database = SnapshotDatabase.getInstance().getWritableDatabase();
        }
        return this.database;
    }

    public void addMessageListener(StatusListener statusListener) {
        this.messageListeners.add(statusListener);
        return;
    }

    public void addLowMemoryListener(LowMemoryListener lowMemoryListener) {
        this.lowMemoryListeners.add(lowMemoryListener);
    }

    /**
     * Captured on first call. Later time-zone changes are not seen until the field is cleared.
     */
    public String getTimeZoneId() {
        if (this.timeZoneId == null) {
            this.timeZoneId = TimeZone.getDefault().getID();
        }
        return this.timeZoneId;
    }

    /**
     * Falls back to LEVEL when the stored name is missing or is not a BatteryMetric constant.
     */
    public BatteryMetric getValueType() {
        final SharedPreferences prefs = getPreferences();

        BatteryMetric value;

        try {
            value = BatteryMetric.valueOf(prefs.getString("value_type", null));
        } catch (Exception e) {
            value = BatteryMetric.LEVEL;
        }

        return value;
    }

    public XtraService getXtraService() {
        return this.xtraService;
    }

    /**
     * When a fixed app language is set and the incoming locale is null or of another language, the
     * base context's resources are updated to that language before the superclass handles the
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        String language = AppSettings.getInstance().language;
        if (!language.equals("system")) {
            Locale locale = newConfig.locale;
            if (locale == null || !newConfig.locale.getLanguage().equals(language)) {
                Resources resources = getBaseContext().getResources();
                Configuration configuration =  new Configuration();
                configuration.locale = new Locale(language);
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Runs before the receivers and scheduled tasks below, so their callbacks can rely on
        // getInstance().
        initMemoryStats();

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver(this);
        this.registerReceiver(screenStateReceiver, screenStateFilter);

        scheduleStartupTask();
        scheduleWhiteListCheck();

        Configuration configuration = getResources().getConfiguration();
        String new_language = AppSettings.getInstance().language;
        screenOn = AppSettings.getInstance().screenOn;
        // Applies the saved app language at startup when it differs from the system configuration.
        // The value "system" means no override.
        if(!new_language.equals("system") && !configuration.locale.getLanguage().equals(new_language)) {
            configuration = new Configuration();
            configuration.locale = new Locale(new_language);
            getResources().updateConfiguration(configuration, null);
        }

        // Starts the first tick chain in normal mode: 5 s delay, then every 5 min.
        startNormalTicks();

        // On API 26 and later, registerReceiver is given RECEIVER_EXPORTED so the receivers accept
        // broadcasts sent by the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(new BatteryLevelReceiver(), createBatteryFilter(),
                    Context.RECEIVER_EXPORTED);
            // From API 26 package broadcasts no longer reach the manifest's receiver.
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addDataScheme("package");
            registerReceiver(new PackageInstallReceiver(), packageFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(new BatteryLevelReceiver(), createBatteryFilter());
        }
        BatteryChangeService.scheduleAlarm();
    }


    /**
     * Skipped while BackgroundUpdateManager reports itself attached. Otherwise it drops the cached
     * snapshot, notifies bus subscribers and listeners, then shuts down snapshot data, SQLite
     * caches, graph state and the sensor cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(!BackgroundUpdateManager.getInstance().isAttached()) {
            this.cachedStatus = null;
            this.eventBus.post(this.lowMemoryEvent);
            notifyLowMemory();
            SnapshotManager.shutdown();
            SQLiteDatabase.releaseMemory();
            BaseGraph.reset();
            SensorCache.clearCache();
        }
    }

    /**
     * Releases SQLite memory for every trim level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Sends the newest snapshot through the manual path, which opens a notification activity
     * instead of sending a broadcast.
     */
    public void sendManualLevelNotification(Context context) {
        sendLevelNotification(getCurrentLevel(), context, true);
    }

    /**
     * Returns a shown banner helper only when all conditions hold. Otherwise it removes the ad
     * container from its parent and returns null. Without an ad container it returns null and
     * changes nothing.
     */
    public LifecycleHelper createAdBanner(Activity activity) {
        final ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.ad);
        if(adContainer != null) {
            BatterySnapshot lastSnapshot = getBatteryStatus().getLastSnapshot();
            // This holds the last snapshot's id, not a battery level. It is 0 when the store is
            // empty, which fails the 1000 threshold below.
            int level = (lastSnapshot == null) ? 0 : lastSnapshot.getId();

            // The conditions are: no add-on, at least 5 minutes since process start, a snapshot id
            // of 1000 or more, no earlier click failure, no purchase, trial over, the switcher
            // activity, banners enabled and not a premium build.
            if(!isXtraInstalled()
                    && SystemClock.elapsedRealtime() - this.startElapsed >= 5 * 60 * 1000
                    && level >= 1000 && !adClickFailed
                    &&  !isNoAdsPurchased()
                    && !isWithinTrialPeriod()
                    && activity.getClass().equals(ActivitySwitcher.class)
                    && LifecycleHelper.enabled
                    && !isPremiumBuild() )
            {
                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String baseUrl = ApplicationMain.getInstance().getMarketUrl();
                        // Tapping opens the market URL with the add-on's package name appended.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + "com.cyveza.bsnapxtra"));
                        try {
                            activity.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            adClickFailed = true;
                            ViewGroup parent = (ViewGroup)adContainer.getParent();
                            parent.removeView(adContainer);
                        }
                    }
                });
                LifecycleHelper adBanner = new LifecycleHelper(activity);
                adBanner.show(adContainer, lastLocation);
                return adBanner;
            } else {
                ViewGroup parent = (ViewGroup)adContainer.getParent();
                parent.removeView(adContainer);
            }
        }
        return null;
    }

    /**
     * Uses the figures from process creation. For example, with max 256 MB, total 64 MB and free
     * 16 MB, this returns 256 minus 48, which is 208 MB.
     */
    public long getAvailableMemoryMb() {
        return (maxMemory - (totalMemory - freeMemory)) / 1024 / 1024;
    }

    /**
     * Resolves the charge map activity class once and caches it in a static field.
     */
    private static Class getChargeMapClass()
    {
        if(ApplicationMain.chargeMapClass == null)
        {
            // reading a static field makes sure the activity class is loaded and initialized
            int loadMarker = ActivityChargeMap.historyLimit;
            ApplicationMain.chargeMapClass = ActivityChargeMap.class;
        }
        return ApplicationMain.chargeMapClass;
    }

    /**
     * Does nothing unless the alerts add-on is present. The charge state chooses the duration
     * text: state 1 gives a charge estimate, 0 the full label, and 2 to 4 a reload estimate.
     * Estimates need a history snapshot, and any other state leaves the text null.
     */
    public void sendLevelNotification(BatterySnapshot snapshot, Context context, boolean isManual) {
        if(isAlertsInstalled()) {
            Intent intent = new Intent("com.mideren.batterysnap.alerts.LEVEL");
            intent.putExtra("level", snapshot.getLevel());
            intent.putExtra("language", AppSettings.getInstance().language);
            BatteryEstimator history = getHistory();
            String duration = null;
            short load = snapshot.getChargeState();
            switch(load) {
                case 1:
                    if(history.hasSnapshot()) {
                        duration = Formatter.formatChargeEstimate(history.getTimeRemaining(), this);
                    }
                    break;
                case 0:
                    duration = getString(R.string.battery_full_load_label);
                    break;
                case 2:
                case 3:
                case 4:
                    if(history.hasSnapshot()) {
                        duration = Formatter.formatReloadEstimate(history.getTimeRemaining(), this);
                    }
                    break;
            }
            intent.putExtra("duration", duration);
            intent.putExtra("load_state", load);
            String direction = "up";
            // Only state 1 is sent as "down". Every other state, including unknown ones, is sent
            // as "up".
            if(load == 1) {
                direction = "down";
            }
            intent.putExtra("direction", direction);
            intent.putExtra("is_manual", isManual);
            intent.putExtra("language", AppSettings.getInstance().language);
            // A manual request starts the add-on's activity through the caller's context, while an
            // automatic one is sent as an explicit broadcast.
            if(isManual) {
                intent.setComponent(new ComponentName("com.mideren.batterysnap.alerts", "com.mideren.batterysnap.alerts.activities.NotificationActivity"));
                context.startActivity(intent);
            } else {
                intent.setComponent(new ComponentName("com.mideren.batterysnap.alerts", "com.mideren.batterysnap.alerts.TwitterNotificationService"));
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Calls each message listener synchronously on the caller's thread, in the order the set
     * iterates.
     */
    public void notifyMessageListeners(String message) {
        Iterator iterator = this.messageListeners.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }

            StatusListener listener = (StatusListener) iterator.next();
            listener.onStatus(message);
        }
    }

    /**
     * The work runs on BatteryLevelReceiver's handler. It binds the add-on service, pushes a level
     * line to it, runs the low and high level alerts, records lastLevel and then unbinds. A null
     * snapshot does nothing.
     */
    public void sendLevelToXtra(final BatterySnapshot snapshot) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(snapshot != null) {
                    short level = snapshot.getLevel();
                    if (bindXtraService()) {
                        XtraService service = null;
                        int i = 0;
                        // Polls for the connection callback. Each miss sleeps 100 ms, and the loop
                        // stops after the attempt with i = 6, so it makes at most 7 checks and
                        // waits about 700 ms.
                        while (true) {
                            try {
                                service = getXtraService();
                                if (service == null) {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                            }
                            if (i >= 6 || service != null)
                                break;
                            i++;
                        }

                        if (service != null) {
                            AppSettings prefs = AppSettings.getInstance();
                            // extraFlag is set for the duration of the remote call and reset in
                            // finally, so a send that starts while it is set skips showLevel.
                            if (prefs.levelNotifications && !prefs.extraFlag) {
                                try {
                                    prefs.extraFlag = true;
                                    StringBuilder b = new StringBuilder(32);
                                    // For example: "57%  temperature  voltage   time left". The
                                    // temperature, voltage and remaining time are each formatted
                                    // by Formatter.
                                    b.append(level).append("%").append("  ").
                                            append(Formatter.formatTemperature(snapshot.getTemperature())).append("  ").
                                            append(Formatter.formatVoltage(snapshot.getVoltage())).append("   ").
                                            append(Formatter.formatDurationShort(ApplicationMain.this,
                                                    getLevelHistory().getTimeRemaining()));
                                    // The charge state is used directly as an index into
                                    // ChargeStates.NAMES.
                                    service.showLevel(level, ChargeStates.NAMES[snapshot.getChargeState()],
                                            b.toString());
                                } catch (Exception e) {
                                } finally {
                                    prefs.extraFlag = false;
                                }
                            }
                            PreferencesXtra.checkLowLevelAlert(level);
                            PreferencesXtra.checkHighLevelAlert(level);
                            lastLevel = level;
                            unbindXtraService();
                        }
                    }
                }
            }
        };
        BatteryLevelReceiver.handler.post(task);
    }

    /**
     * Runs from tickRunnable on the main handler. It calls refresh on each registered listener and
     * skips null entries.
     */
    void notifyTickListeners() {
        Iterator iterator = this.tickListeners.iterator();
        while (true) {
            if (!iterator.hasNext())
                break;
            Refreshable refreshable = (Refreshable)iterator.next();
            if (refreshable != null) {
                refreshable.refresh();
            }
        }
    }

    public void removeTickListener(Refreshable tickListener) {
        this.tickListeners.remove(tickListener);
    }

    public void restoreScrollPosition(View activityMainLayout) {
        ((View)activityMainLayout.getParent()).scrollTo(this.savedScrollX, this.savedScrollY);
    }

    public Boolean getBatteryOptimizationIgnored() {
        return batteryOptimizationIgnored;
    }

    /**
     * Defaults to false when no purchase has been recorded through setNoAdsPurchased.
     */
    public boolean isNoAdsPurchased() {
        final SharedPreferences prefs = getPreferences();
        final String NO_ADS_IN_APP_PURCHASE_OWNED = "NO_ADS_IN_APP_PURCHASE_OWNED";
        return prefs.getBoolean(NO_ADS_IN_APP_PURCHASE_OWNED, false);
    }

    /**
     * Looked up from the system on first use and then cached.
     */
    public BatteryManager getBatteryManager() {
        if (this.batteryManager == null) {
            this.batteryManager = (BatteryManager)this.getSystemService(BATTERY_SERVICE);
        }
        return this.batteryManager;
    }

    /**
     * Runs on an AsyncTask thread. It binds the add-on, waits for the proxy, asks it to refresh
     * its data and unbinds, whether or not the proxy arrived.
     */
    public void startXtraDataTask() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return refreshXtra();
            }

            protected Void refreshXtra(Void... params) {
                if (bindXtraService()) {
                    XtraService xtraSvc = null;
                    int i = 0;
                    // Polls with 1 s sleeps and stops after the attempt with i = 10, so it waits
                    // at most about 11 seconds for the connection.
                    while (true) {
                        try {
                            xtraSvc = getXtraService();
                            if (xtraSvc == null) {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                        }
                        if (i >= 10 || xtraSvc != null)
                            break;
                        i++;
                    }
                    if (xtraSvc != null) {
                        try {
                            xtraSvc.refreshData();
                        } catch (RemoteException e) {}
                    }
                    unbindXtraService();
                }

                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Wraps the PowerManager query that decides whether the weekly reminder is posted.
     */
    private class BatteryOptimizationChecker {

        private boolean isIgnoringBatteryOptimizations() {
            PowerManager pm = (PowerManager)ApplicationMain.this.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(ApplicationMain.this.getPackageName());
        }
    }
    /**
     * lastTickTime is the uptime of the next scheduled tick and tickInterval its period. Both are
     * set by scheduleTicks and advanced by tickRunnable.
     */
    static long lastTickTime;
    static long tickInterval;
    static final Runnable tickRunnable;
    /**
     * Elapsed-realtime at construction. getStartTime returns it, and createAdBanner measures its
     * 5-minute delay from it.
     */
    public final long startElapsed = SystemClock.elapsedRealtime();
    private long freeMemory;
    private long totalMemory;
    private long maxMemory;
    private int memoryPercent;

    static {
        // On each tick, either asks BatteryChangeService for an activity tick while
        // BackgroundUpdateManager is attached, or reschedules its alarm. It then schedules the
        // next aligned tick and refreshes the listeners.
        tickRunnable = new Runnable() {
            @Override
            public void run()
            {
                ApplicationMain app = ApplicationMain.getInstance();
                if(BackgroundUpdateManager.getInstance().isAttached()) {
                    Intent intent;
                    intent = new Intent(app, BatteryChangeService.class);
                    intent.setAction(BroadcastActions.activityTickAction);
                    app.startService(intent);
                } else {
                    BatteryChangeService.scheduleAlarm();
                }

                // Drops any duplicate pending copy before posting the next one, so exactly one
                // tick stays queued.
                mainHandler.removeCallbacks(this);
                long curr_uptime = SystemClock.uptimeMillis();
                long curr_time = System.currentTimeMillis();
                long start = ApplicationMain.lastTickTime;
                // Steps forward whole intervals from the last tick to the first time at or after
                // now. For example, last 10,000, interval 2,000 and now 13,500 give 14,000.
                while(start < curr_uptime) {
                    start += ApplicationMain.tickInterval;
                }

                // millisecond position of the tick within the wall-clock second
                long delta = ((curr_time - curr_uptime) % 1000 + start) % 1000;

                // move the tick to 200 ms after a wall-clock second boundary
                long next_time = start + ((delta > 400 ? 1200 : 200) - delta);
                // With a wall-clock offset whose remainder mod 1000 is 300, start 14,000 gives
                // delta 300 and next_time 13,900, which falls 200 ms into a wall-clock second. A
                // delta of 700 would add 500 instead, landing at 200 ms of the following second.
                mainHandler.postAtTime(this, next_time);
                ApplicationMain.lastTickTime = next_time;
                // Listeners are refreshed after the next tick is queued, so a slow or throwing
                // listener does not stop the chain.
                app.notifyTickListeners();
            }
        };

    }

    /**
     * Creates the three service connections. Each stores the Stub proxy when connected and clears
     * it when the service disconnects.
     */
    public ApplicationMain() {
        super();
        this.locationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                locationService = LocationService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                locationService = null;
            }
        };
        this.xtraConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                xtraService = XtraService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg1) {
                xtraService = null;
            }
        };
        this.alertConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                alertService = AlertService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg1) {
                alertService = null;
            }
        };
    }
}
