/*
 * Shows battery charge history on a Google map, with buttons to step through the charges and a
 * panel showing the first and last snapshot IDs and dates of the selected charge. When the map is
 * ready, a background task builds a ChargeList from a lazily cached timeline. Back on the UI
 * thread, the selection is restored from the time center kept in the preference store, and
 * setSnapshots rebuilds the map. Each navigation step writes the chosen charge's start time back
 * to that store, so the selection survives reloads triggered by snapshot range changes. onResume
 * registers the battery receiver, background updates and snapshot observer, and onPause removes
 * them.
 */
package com.cyveza.android.vellavia.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.activities.dyngraph.ValueChooserDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.lastactivity.ActivityHooks;
import app.lastactivity.ActivityUtils;
import app.ui.HasActiveState;
import app.battery.history.SnapshotListener;
import app.battery.history.SnapshotRange;
import app.charge.ChargeMarkerSet;
import app.charge.Charge;
import app.charge.SelectedChargeMarker;
import app.charge.ChargeList;
import app.collect.ReportedException;
import app.core.BackgroundUpdateManager;
import app.core.BroadcastActions;
import app.core.DataCode;
import app.core.LowMemoryListener;
import lifecycle.LifecycleHelper;
import app.snapshots.ConfigStore;
import app.snapshots.SnapshotManager;
import battery.BatteryRecord;
import battery.GeoPoint;
import timeline.MutableTimeline;

/**
 * Battery snapshots map.
 */
@TargetApi(5)
public class ActivityChargeMap extends FragmentActivity
    implements OnMapReadyCallback, View.OnClickListener, View.OnTouchListener, SnapshotListener, LowMemoryListener, ActivityHooks,
    HasActiveState {

    /** Logger tag. */
    private static final String TAG = ActivityChargeMap.class.getSimpleName();

    public static int historyLimit = 10;

    private TextView firstIdView;
    private TextView firstDateView;
    private TextView lastIdView;
    private TextView lastDateView;
    /**
     * Created in onCreate on the UI thread, so repeat callbacks posted here run on that thread and
     * may touch views.
     */
    Handler handler;
    /**
     * One instance serves both held buttons. onTouch resets its target on each press.
     */
    private final ActivityChargeMap.RepeatingClickRunnable repeatRunnable = new ActivityChargeMap.RepeatingClickRunnable();
    /**
     * Index into the current charge list. Integer.MIN_VALUE means nothing has been chosen yet, and
     * loadSnapshotsAsync also checks for this value after findChargeIndex.
     */
    int selectedIndex = Integer.MIN_VALUE;
    private ChargeMarkerSet snapshotAdapter;
    private SelectedChargeMarker snapshotLookup;
    /**
     * Set after the first setSnapshots, so the camera is fitted to all charges only once. Later
     * reloads leave the camera where the user moved it.
     */
    private boolean initialSelectionDone;
    private GoogleMap googleMap;
    private View startButton;
    private View previousButton;
    private View nextButton;
    private View endButton;
    private Button detailsButton;
    private TextView batteryLevelView;
    private TextView batteryEstimateView;
    private View captionView;
    private DynGraphActivity.BatteryTextReceiver batteryReceiver;
    private LifecycleHelper lifecycleHelper;
    private int mapState;
    /**
     * Filled lazily by getDataSource on a background thread and dropped by onLowMemory.
     */
    private MutableTimeline dataSource;

    /*
     * Activity methods
     */

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ActivitySwitcher.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        // The details button bypasses navigation and leaves for ActivityDetailsInstant.
        if (view == detailsButton) {
            openInstantDetails();
        } else {
            // Until the first load completes there are no charges to step through, so only the
            // caption can still open its dialog.
            if (snapshotAdapter == null) {
                if (view == captionView) {
                    //noinspection deprecation
                    showDialog(0);
                }
                return;
            }
            int count = snapshotAdapter.size();

            if (view == nextButton) {
                // The pre-decrement turns count into the last index. With 5 charges, index 3
                // advances to 4, and index 4 stays at 4.
                if (selectedIndex < --count) {
                    selectedIndex++;
                }
            } else if (view == previousButton) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (view == endButton) {
                // End jumps to size - 1, the last index.
                selectedIndex = --count;
            } else if (view == startButton) {
                selectedIndex = 0;
            } else if (view == captionView) {
                //noinspection deprecation
                showDialog(0);
            }
            // Remember the newly selected snapshot
            applySnapshot(snapshotAdapter.getCharge(selectedIndex));
        }
        // Moves the camera and refreshes the panel for the index chosen above.
        selectSnapshot(selectedIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onLowMemory drop the cached timeline.
        ApplicationMain.getInstance().addLowMemoryListener(this);

        setContentView(R.layout.charge_map);

        // The helper may be null, so onPause, onResume and onDestroy each check it before use.
        lifecycleHelper = ApplicationMain.getInstance().createAdBanner(this);

        detailsButton = (Button) findViewById(R.id.ButtonShowSnapshotDetails);
        detailsButton.setOnClickListener(this);

        startButton = findViewById(R.id.StartOfGraphButton);
        startButton.setOnClickListener(this);

        previousButton = findViewById(R.id.PreviousSnapshotButton);
        // Previous and next get touch listeners rather than click listeners, so onTouch can both
        // step once and start the hold-to-repeat.
        previousButton.setOnTouchListener(this);

        nextButton = findViewById(R.id.NextSnapshotButton);
        nextButton.setOnTouchListener(this);

        endButton = findViewById(R.id.EndOfGraphButton);
        endButton.setOnClickListener(this);

        firstIdView = findViewById(R.id.firstSnapshotId);
        firstDateView = findViewById(R.id.firstSnapshotDate);
        lastIdView = findViewById(R.id.lastSnapshotId);
        lastDateView = findViewById(R.id.lastSnapshotDate);

        batteryLevelView = findViewById(R.id.tvBatteryLevel);
        batteryLevelView.setTextColor(Color.argb(200, 255, 255, 255));
        batteryEstimateView = findViewById(R.id.tvBatteryEstimate);

        // Built here but registered only between onResume and onPause, where it updates these two
        // views.
        batteryReceiver = new DynGraphActivity.BatteryTextReceiver(batteryEstimateView, batteryLevelView);

        // Fills both texts now instead of waiting for the first broadcast.
        DynGraphActivity.updateBatteryTexts(this, batteryEstimateView, batteryLevelView);

        captionView = findViewById(R.id.TextViewGraphCaption);
        captionView.setOnClickListener(this);

        // The map arrives asynchronously in onMapReady, and only then are charges loaded, because
        // setSnapshots needs googleMap.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_view);
        ((SupportMapFragment) fragment).getMapAsync(this);

        handler = new Handler();
    }

    /*
     * Dialog methods
     */

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets a ValueChooserDialog, and the caption always asks for id 0.
        return new ValueChooserDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed exists only from API 5 on, so on older systems the back key is routed to
        // it by hand.
        if (ApplicationMain.sdkVersion < 5 && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The next getDataSource call reloads the timeline with a blocking refresh and re-adds the
        // observer.
        dataSource = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBatteryReceiver();
        // Paired with startFastTicks in onResume.
        ApplicationMain.startSlowTicks();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); // save the app preferences
        // Persists the preference store, including the time center that applySnapshot sets.
        getApplicationMain().getPreferenceStore().save(settings);
        // Stops range callbacks while paused. onResume re-adds the observer only when a timeline
        // is still cached.
        SnapshotManager.getInstance().removeObserverAsync(this);
        unregisterBatteryListener();

        if (lifecycleHelper != null) {
            lifecycleHelper.pause();
        }
    }

    @Override
    protected void onResume() {
        // Each registration here is undone in onPause, so the two methods must stay in step.
        registerBatteryListener();
        registerBatteryReceiver();
        ApplicationMain.startFastTicks();
        // onPause removed the observer; getDataSource adds it only while nothing is cached.
        if (dataSource != null) {
            SnapshotManager.getInstance().addObserverAsync(this);
        }
        super.onResume();
        // Records this activity as the last one shown.
        initTracking();
        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == nextButton || v == previousButton) {
            switch (event.getAction()) {
                // long press causes the selected item to progress, but only until the user lifts her finger
                case MotionEvent.ACTION_DOWN:
                    // Retargets the shared runnable, and removeCallbacks drops any chain still
                    // pending, so only one repeat sequence runs at a time.
                    repeatRunnable.setTarget(v);
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, 500);
                    // One step happens at once. Holding for just under 800 ms then gives further
                    // steps at 500, 600 and 700 ms, four moves in all.
                    onClick(v);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_UP or ACTION_CANCEL stops the repeat.
                    handler.removeCallbacks(repeatRunnable);
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    /*
     * Snapshot observation
     */

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onRangeAdded(SnapshotRange range, MutableTimeline m) {
        long currentTimeMillis = System.currentTimeMillis();
        // lastRefreshMillis starts at 0, so the first range always reloads. With ranges at t, t+2
        // s and t+6 s, reloads happen at t and t+6 s only.
        if (currentTimeMillis - lastRefreshMillis > 5000) {
            lastRefreshMillis = currentTimeMillis;
            refreshSnapshots();
        }
    }

    @Override
    public void onRangeRemoved(SnapshotRange range) {
        // Removals reload every time, without the throttle.
        refreshSnapshots();
    }

    @Override
    public void onRangeUpdated(SnapshotRange range, MutableTimeline m) {
    }

    @Override
    public void onSnapshotsChanged() {
    }

    /*
     * Shared utility methods
     */

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void initTracking() {
        ActivityUtils.saveLastActivity(this);
    }

    @Override
    public String getActivityName() {
        return getClass().getName();
    }

    public void unregisterBatteryListener() {
        // Pairs with registerBatteryListener, which onResume calls.
        BackgroundUpdateManager.getInstance().detach();
    }

    public void registerBatteryListener() {
        BackgroundUpdateManager.getInstance().attach(this);
    }

    /*
     * Google Maps
     */

    protected void setSnapshots(ArrayList<Charge> historyEntries) {
        // Charges can only be shown once onMapReady has stored the map. A call before that is
        // logged and ignored.
        if (googleMap == null) {
            Log.e(TAG,
                    DataCode.D0246 + "GoogleMap is null",
                    new ReportedException());
            return;
        }

        // Clears the old markers before new marker objects are built for the fresh list.
        googleMap.clear();
        snapshotAdapter = new ChargeMarkerSet(this, historyEntries);
        snapshotLookup = new SelectedChargeMarker(this, historyEntries);
        // The panel is refreshed on every load, but the camera moves only on the first.
        showSnapshotDetails(selectedIndex);
        if (!initialSelectionDone) {
            // Fits the camera to the visible charges, then centers it on the restored selection.
            zoomToBounds(snapshotAdapter.getVisibleCharges());
            selectSnapshot(selectedIndex);
            initialSelectionDone = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before loading starts, because setSnapshots requires a map.
        this.googleMap = googleMap;
        loadSnapshotsAsync();
        // A remembered index means the map was recreated while this activity lived, so that charge
        // is shown again.
        if (selectedIndex != Integer.MIN_VALUE) {
            // If a snapshot was remembered, select it
            selectSnapshot(selectedIndex);
        } else {
            // Otherwise, show the last known location
            Location lastLocation = ApplicationMain.getLastLocation();
            if (lastLocation != null) {
                // Without any selection, the camera starts at the last known device location, if
                // there is one.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(toLatLng(lastLocation)));
            }
        }
        mapState = 1;
    }

    void openInstantDetails() {
        // Leaves for the instant details screen, switching to slow ticks because finish() means
        // onResume will not run again here.
        startActivity(new Intent(this, ActivityDetailsInstant.class));
        ApplicationMain.startSlowTicks();
        finish();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /*
     * Snapshot reading & navigating
     */

    private static void applySnapshot(Charge entry) {
        // A null entry leaves the stored time center unchanged. Otherwise the charge's start time
        // is saved, so loadSnapshotsAsync can find the same charge after a reload.
        if (entry != null)
            getApplicationMain()
                .getPreferenceStore()
                .setTimeCenter(
                    entry.getFirstSnapshot()
                        .getTimestamp());
    }

    /** Time of the last throttled refresh. */
    long lastRefreshMillis;

    private static LatLng toLatLng(Location l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    private static LatLng snapshotToLatLng(GeoPoint g) {
        return new LatLng(g.getLatitudeDegrees(), g.getLongitude());
    }

    private static ApplicationMain getApplicationMain() {
        return ApplicationMain.getInstance();
    }

    private MutableTimeline getDataSource() {
        // Runs inside doInBackground, so refreshBlocking does not block the UI thread. Later calls
        // reuse the cached timeline until onLowMemory clears it.
        if (dataSource == null) {
            SnapshotManager snapMan = SnapshotManager.getInstance();

            // The observer is added only when the timeline is built, which is why onResume re-adds
            // it for an already cached timeline.
            snapMan.addObserverAsync(this);
            dataSource = snapMan.refreshBlocking();
        }
        return dataSource;
    }

    private synchronized void refreshSnapshots() {
        loadSnapshotsAsync();
    }

    private void loadSnapshotsAsync() {
        new AsyncTask<MutableTimeline, Void, ChargeList>() {

            @Override
            protected ChargeList doInBackground(MutableTimeline... dataSource) {
                // execute() passes no arguments, so the timeline comes from getDataSource instead
                // of the varargs.
                return new ChargeList(getDataSource());
            }

            @Override
            protected void onPostExecute(ChargeList result) {
                // Runs on the UI thread, so fields and views can be updated here.
                ArrayList<Charge> entries = result.getCharges();

                long timeMillis = ApplicationMain.getInstance()
                    .getPreferenceStore()
                    .getTimeCenter();

                // Looks up the charge that matches the stored time center, so a reload keeps the
                // user's selection.
                selectedIndex = result.findChargeIndex(timeMillis);
                if (selectedIndex == Integer.MIN_VALUE) {
                    // With no match the newest charge is chosen. For example, 12 entries give
                    // index 11.
                    selectedIndex = entries.size() - 1;
                }

                // Rebuilds the map and panel from the fresh list.
                setSnapshots(entries);
            }

        }.execute();
    }

    private void zoomToBounds(List<Charge> historyEntries) {
        // Build bounds covering all snapshot locations
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        // LatLngBounds.Builder.build throws when nothing was included: no charge, no move.
        if (historyEntries.isEmpty()) {
            return;
        }

        // Adds one point per charge location, so the bounds cover every charge passed in.
        for (Charge s : historyEntries) {
            bounds.include(new LatLng(s.getLocation().getLatitudeDegrees(),
                s.getLocation().getLongitude()));
        }
        final LatLngBounds latLngBounds = bounds.build();
        // 30 is the padding around the bounds.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 30));
    }

    private void selectSnapshot(int i) {
        // Navigation can arrive before the first load has built the marker set.
        if (snapshotAdapter == null) {
            return;
        }
        Charge entry = snapshotAdapter.getCharge(i);
        // An index with no charge leaves the camera and panel as they were.
        if (entry == null) {
            return;
        }

        LatLng location = snapshotToLatLng(entry.getLocation());
        if (location != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        }

        showSnapshotDetails(i);
    }

    private void showSnapshotDetails(int i) {
        // Both helpers are told the same index, so they must be built from the same list, as
        // setSnapshots does.
        snapshotAdapter.select(i);
        snapshotLookup.select(i);
        Charge entry = snapshotLookup.getCharge(i);
        if (entry == null) {
            return;
        }

        int snapshotId = entry.getFirstSnapshot().getId();
        firstIdView.setText(String.valueOf(snapshotId));

        BatteryRecord record = entry.getLastSnapshot();
        lastIdView.setText(String.valueOf(record.getId()));

        firstDateView.setText(Formatter.formatDateTime(entry.getFirstSnapshot().getDate()));
        Date date;
        // When the last record's id equals ConfigStore's current id, the end shown is the present
        // time instead of the record's own date.
        if (record.getId() == ConfigStore.getInstance().getCurrentId()) {
            date = new Date();
        } else {
            date = record.getDate();
        }
        lastDateView.setText(Formatter.formatDateTime(date));

        // The button shows its label and the first snapshot id on two lines, for example the
        // label, then a line with 42.
        String shortInfo = getString(R.string.show_snapshot_details) + "\n" + snapshotId;
        detailsButton.setText(shortInfo);
    }

    private final void registerBatteryReceiver()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Declare the receiver as not exported
            registerReceiver(batteryReceiver, new IntentFilter(BroadcastActions.activityStatsAction), RECEIVER_NOT_EXPORTED);
        } else {
            // The overload that takes flags exists only from API 26 on, so older systems use the
            // two-argument form.
            registerReceiver(batteryReceiver, new IntentFilter(BroadcastActions.activityStatsAction));
        }
    }

    private void unregisterBatteryReceiver() {
        // Must follow a matching registerBatteryReceiver, because unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver);
    }

    /*
     * Repeat runnable
     */

    /**
     * Repeats clicks on a held navigation button.
     */
    private class RepeatingClickRunnable implements Runnable {
        private View target;


        RepeatingClickRunnable() {
        }

        /**
         * Called on every ACTION_DOWN, so the repeats go to whichever button is currently held.
         */
        public void setTarget(View target) {
            this.target = target;
        }

        @Override
        public void run() {
            // The next repeat is posted before the click. It keeps repeating every 100 ms until
            // ACTION_UP or ACTION_CANCEL removes it from the handler.
            handler.postDelayed(this, 100);
            onClick(target);
        }
    }
}
