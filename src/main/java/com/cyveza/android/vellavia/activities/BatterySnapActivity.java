/*
 * Base activity for the app's screens that builds the shared options menu and acts on its choices:
 * settings screens, the about dialog, data export, a dialog for deleting snapshots that need
 * fixing, and resetting usage statistics for snapshots older than a chosen age. The menu item ids
 * tie onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected together, so the three
 * must use matching ids. The SnapshotStore singleton acts as both repository and writer, reached
 * through two lazy getters. While resumed, the activity is registered as a listener with the
 * BatteryMonitor singleton.
 */
package com.cyveza.android.vellavia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveza.android.vellavia.ActiveAwareActivity;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import com.cyveza.android.vellavia.activities.preferences.PreferencesXtra;
import com.cyveza.android.vellavia.services.SnapshotHistoryExporterService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BatteryMonitor;
import unnamed.BatteryStatus;
import unnamed.CancelDeleteListener;
import unnamed.ConfirmDeleteListener;
import unnamed.DeleteOlderSnapshotsTask;
import unnamed.ErrorLogger;
import unnamed.ErrorMessages;
import unnamed.ExecutorThreadFactory;
import unnamed.ShareClickListener;
import unnamed.SnapshotListener2;
import unnamed.SnapshotRepository;
import unnamed.SnapshotStore;
import unnamed.SnapshotWriter;

/**
 * Declared abstract; concrete screens extend it and inherit the menu, the listener registration
 * and the share button binding.
 */
public abstract class BatterySnapActivity extends ActiveAwareActivity implements SnapshotListener2
{
    /**
     * Both fields start null and are cached on first use by the getters below, so read them only
     * through those getters.
     */
    private SnapshotWriter     snapshotWriter;
    private SnapshotRepository repository;
    /**
     * Kept so that onPrepareOptionsMenu can retitle the submenu's entries; it is null until
     * onCreateOptionsMenu runs.
     */
    public SubMenu            resetUsageMenu;
    /**
     * Replaced with a new executor on each onPrepareOptionsMenu call and shut down at the end of
     * that call.
     */
    private ExecutorService   executor;
    /**
     * The ApplicationMain singleton, fetched when the activity object is constructed.
     */
    public ApplicationMain     app       = ApplicationMain.getInstance();

   @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item ids (1, 12, 11, 3, 0, 13, 2) are the keys that onOptionsItemSelected switches
        // on; the third argument sets the display order from 1 to 7.
        menu.addSubMenu(1, 1, 1,  getString(R.string.menu_settings));
        menu.addSubMenu(1, 12, 2,  getString(R.string.menu_settings_alerts));
        menu.addSubMenu(1, 11, 3,  getString(R.string.menu_settings_xtra));
        menu.add(1, 3, 4,  getString(R.string.menu_export_data));
        // Id 0 is the submenu header itself; selecting it falls to the default case and resets
        // nothing.
        resetUsageMenu = menu.addSubMenu(1, 0, 5, getString(R.string.menu_reset_usage_statistics));

        menu.add(1, 13, 6,  getString(R.string.menu_fix_data));

        menu.add(1, 2, 7,  getString(R.string.menu_about));

        // Reset usage sub-menu entries; their titles are filled in onPrepareOptionsMenu
        SubMenu menuUsageStats = resetUsageMenu;
        // Ids 5 to 10 stand for ages of a day, a week, a month (30 days), six months (180 days), a
        // year (360 days) and two years (720 days), both here and in onOptionsItemSelected.
        menuUsageStats.add(1, 5, 2, "");
        menuUsageStats.add(1, 6, 3, "");
        menuUsageStats.add(1, 7, 4, "");
        menuUsageStats.add(1, 8, 5, "");
        menuUsageStats.add(1, 9, 6, "");
        menuUsageStats.add(1, 10, 7, "");

        // Id 4 resets with an age of 0, which covers every snapshot; it is listed last, at order
        // 8.
        menuUsageStats.add(1, 4, 8, "");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The total snapshot count, used as the denominator in each reset entry's title.
        int n = getRepository().getSnapshotCount();

        // A new single-thread executor, created on every call, runs the six tasks one after
        // another on a worker thread.
        executor = Executors.newSingleThreadExecutor(new ExecutorThreadFactory());

        // Each call passes the item id, its title string and the age in seconds (for example 86400
        // = 24 × 60 × 60 for one day) to a DeleteOlderSnapshotsTask, together with the total
        // count.
        scheduleDeleteOlderThan(5,  R.string.menu_select_older_that_a_day, 86400, n);
        scheduleDeleteOlderThan(6,  R.string.menu_select_older_that_a_week, 604800, n);
        scheduleDeleteOlderThan(7,  R.string.menu_select_older_that_a_month, 2592000, n);
        scheduleDeleteOlderThan(8,  R.string.menu_select_older_that_six_months, 15552000, n);
        scheduleDeleteOlderThan(9,  R.string.menu_select_older_that_a_year, 31104000, n);
        scheduleDeleteOlderThan(10,  R.string.menu_select_older_that_two_years, 62208000, n);

        // Entry 4 covers every snapshot, so its title is set directly; with n = 120 it ends in
        // "(120/120)".
        resetUsageMenu.findItem(4).setTitle(getString(R.string.menu_select_older_that_now) + "  (" + n + "/" + n + ")");

        // shutdown lets the queued tasks finish but accepts no new ones; the field is overwritten
        // the next time the menu is prepared.
        executor.shutdown();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Call this only between the executor's creation and its shutdown in onPrepareOptionsMenu; it
     * queues one task, and a shut-down executor rejects new tasks.
     */
    private void scheduleDeleteOlderThan(int menuItem, int menuResources, int deltaTime, int totalSnapshots)
    {
        executor.execute(new DeleteOlderSnapshotsTask(this, totalSnapshots, deltaTime, menuItem, menuResources));
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored; this method decides its own return value.
        super.onOptionsItemSelected(item);

        // delta holds a snapshot age in seconds; the value -1 marks items that do not reset
        // statistics.
        int delta; // -1 for settings menu, other value for delta

        switch (item.getItemId())
        {
            // Settings menu
            case 1:
            {
                // The request code -1 is negative, so Android treats these launches like
                // startActivity and returns no result.
                startActivityForResult(new Intent(this, Preferences.class), -1);
                delta = -1;
                break;
            }
            case 11:
            {
                // Opens the extra preferences when ApplicationMain reports hasXtra; otherwise it
                // opens the screen for getting them.
                startActivityForResult((ApplicationMain.getInstance().hasXtra() ? new Intent(this, PreferencesXtra.class) : new Intent(this, ActivityGetXtra.class)), -1);
                delta = -1;
                break;
            }
            case 12:
            {
                // Opens the installed alerts app's settings through an implicit action; if no
                // activity handles it, the exception is dropped and nothing opens.
                if (ApplicationMain.getInstance().isAlertsInstalled())
                {
                    Intent i = new Intent("com.mideren.batterysnap.alerts.VIEW_SETTINGS");
                    try
                    {
                        startActivityForResult(i, -1);
                    }
                    catch (ActivityNotFoundException ignored)
                    {
                    }
                    delta = -1;
                }
                else
                {
                    // When the alerts app is not installed, the in-app screen for getting it is
                    // shown instead.
                    startActivityForResult(new Intent(this, ActivityGetAlerts.class), -1);
                    delta = -1;
                }
                break;
            }

            // About
            case 2:
            {
                final Dialog about = new Dialog(this);
                about.setContentView(R.layout.about);
                // Stays empty if the package lookup fails, so the title is still formatted, only
                // without a version.
                String ver = "";
                try
                {
                    ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException nnfe)
                {
                    // Fail silently
                    ErrorLogger.logError(ErrorMessages.E0040 + "Could not get application version", nnfe);
                }
                // The title resource is a format string that takes the version name.
                about.setTitle( String.format( getString( R.string.menu_about_dialog_title ), ver ) );

                about.show();

                delta = -1;

                break;
            }
            case 3:
            {
                // Export data
                Toast.makeText(this, R.string.menu_export_launched, Toast.LENGTH_LONG).show();

                // The export runs in SnapshotHistoryExporterService; the toast above only reports
                // that it started.
                Intent exportService = new Intent(this, SnapshotHistoryExporterService.class);
                startService(exportService);

                delta = -1;

                break;
            }

            // Reset Battery usage statistics
            case 4:
            {
                // An age of 0 selects every snapshot for the reset.
                delta = 0;
                break;
            }
            case 5:
            {
                // These ages in seconds must match the ones passed for the same ids in
                // onPrepareOptionsMenu, or the titles and the actions will disagree.
                delta = 86400;
                break;
            }
            case 6:
            {
                delta = 604800;
                break;
            }
            case 7:
            {
                delta = 2592000;
                break;
            }
            case 8:
            {
                delta = 15552000;
                break;
            }
            case 9:
            {
                delta = 31104000;
                break;
            }
            case 10:
            {
                delta = 62208000;
                break;
            }

            // Fix snapshots data
            case 13:
            {
                SnapshotRepository repository = getRepository();
                // Ids of the snapshots that the repository flags for fixing; the dialog reads the
                // first and the last, so the list's order decides which date is labelled older.
                ArrayList<Integer> res = repository.getSnapshotIdsToFix();

                 AlertDialog.Builder adb = new AlertDialog.Builder(this);
                 LayoutInflater adbLayoutInflater = getLayoutInflater();
                 View layout = adbLayoutInflater.inflate(R.layout.delete_snapshots, null);
                 adb.setView(layout);
                 // The confirm listener receives the same id list that the dialog describes.
                 adb.setPositiveButton(R.string.ok, new ConfirmDeleteListener(this, res));
                 adb.setNegativeButton(R.string.cancel, new CancelDeleteListener());
                 AlertDialog alertDialog = adb.create();

                 TextView oldest = (TextView)layout.findViewById(R.id.older_snapshot);
                 TextView youngest = (TextView)layout.findViewById(R.id.younger_snapshot);
                 // When ids are present, the dialog shows the dates of the first and last
                 // snapshots, and its title is formatted with the count (3 ids give a title built
                 // with 3).
                 if (!res.isEmpty())
                 {
                     BatteryStatus oldestSnapshot = repository.getSnapshot(res.get(0));
                     oldest.setText(String.format(getString(R.string.older_snapshot),
                             oldestSnapshot.getDate().toString()));
                     BatteryStatus youngestSnapshot = repository.getSnapshot(res.get(res.size()-1));
                     youngest.setText(String.format(getString(R.string.younger_snapshot),
                             youngestSnapshot.getDate().toString()));
                     alertDialog.setTitle(String.format(getString(R.string.menu_delete_old_snapshots_title),
                             res.size()));
                 }
                 else
                 {
                     // When nothing needs fixing, both date lines are removed from the layout and
                     // a no-snapshot title is used; the OK button still carries the empty list.
                     ViewGroup dialogLayout = (ViewGroup)layout.findViewById(R.id.dialog_fix_snapshot);
                     dialogLayout.removeView(oldest);
                     dialogLayout.removeView(youngest);
                     alertDialog.setTitle(getString(R.string.menu_delete_old_snapshots_no_snapshot_title));
                 }

                 alertDialog.show();
                 delta = -1;
                 break;
            }
            default:
            {
                delta = -1;
            }
        }

        boolean result;
        // Non-reset items return false, even when this method handled them.
        if (delta == -1)
        {
            // We processed a show settings, do nothing with the intent nor Batterymonitor
            result = false;
        }
        else
        {
            SnapshotWriter writer  = getSnapshotWriter();
            // The newest snapshot's timestamp and delta are passed to resetUsageStatistics; if
            // there is no snapshot at all, the reset is skipped.
            BatteryStatus bs = getRepository().getLastSnapshot();

            if(bs != null)
                writer.resetUsageStatistics(bs.timestamp, delta);

            // If the store is empty after the reset but a last snapshot was read earlier, that
            // snapshot is used to seed the statistics again.
            if (SnapshotStore.getInstance().getSnapshotCount() == 0 && bs != null)
            {
                writer.initializeUsageStatistics(bs); //init level value
            }

            // The toast appears even when no snapshot existed and nothing was reset.
            Toast.makeText(this, R.string.menu_reset_usage_statistics_done, Toast.LENGTH_LONG).show();
            result = true;
        }

        return result;
    }

    /* REPOSITORY */
    /**
     * Gets the {@link SnapshotRepository} repository
     *
     * @return {@link SnapshotRepository}
     */
    public final SnapshotRepository getRepository()
    {
        // Caches the SnapshotStore singleton on first call; getSnapshotWriter returns the same
        // object.
        if(repository == null)
        {
            repository = SnapshotStore.getInstance();
        }

        return repository;
    }

    /**
     * Gets the {@link SnapshotWriter} writer
     *
     * @return {@link SnapshotWriter}
     */
    public final SnapshotWriter getSnapshotWriter()
    {
        // The same singleton as getRepository, cached separately under its writer type.
        if(snapshotWriter == null)
        {
            snapshotWriter = SnapshotStore.getInstance();
        }

        return snapshotWriter;
    }

    /**
     * Gets the battery status represented to the user as a string
     *
     * @param ctx    application Context
     *
     * @param status The battery status as found in snapshot records
     *
     * @return String version of the Battery status, or null for an unknown value
     *
     * @see android.os.BatteryManager
     */
    public static String batteryStatusName(Context ctx,
                                           int status)
    {
        // Status codes other than the five BatteryManager constants leave this null, so callers
        // must handle a null name.
        String statusName = null;
        switch(status)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING :
                statusName = ctx.getString(R.string.BATTERY_STATUS_CHARGING);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING :
                statusName = ctx.getString(R.string.BATTERY_STATUS_DISCHARGING);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING :
                statusName = ctx.getString(R.string.BATTERY_STATUS_NOT_CHARGING);
                break;
            case BatteryManager.BATTERY_STATUS_FULL :
                statusName = ctx.getString(R.string.BATTERY_STATUS_FULL);
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN :
                statusName = ctx.getString(R.string.BATTERY_STATUS_UNKNOWN);
                break;
            default :
                break;
        }

        return statusName;
    }


    @Override
    @SuppressWarnings("EmptyMethod")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // super.onResume first marks the screen as on through ActiveAwareActivity; registering
        // here and unregistering in onPause keep this activity a battery listener only while it is
        // in the foreground.
        BatteryMonitor.getInstance().registerListener(this);
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume.
        BatteryMonitor.getInstance().unregisterListener();
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Attach Share button.
     */
    protected final void bindShareButton()
    {
        // Requires a layout containing R.id.btn_share already set through setContentView;
        // otherwise findViewById returns null and setting the listener fails.
        ImageButton shareButton = (ImageButton)findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new ShareClickListener(this));
    }
}
