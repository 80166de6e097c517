/*
 * Checks the main menu screen, the review prompt and the options menu by launching activities
 * through AppHost and reading what they started from Robolectric's shadows. Started activities and
 * services go into queues on the shadow application. started takes one activity off that queue,
 * and startedService discards services until it reaches the wanted class. Each test sends a
 * battery reading first, so the screens have a current level to show.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.cyveza.android.vellavia.activities.*;
import com.cyveza.android.vellavia.activities.dyngraph.*;
import com.cyveza.android.vellavia.activities.globaldata.*;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import com.cyveza.android.vellavia.activities.widgetconfiguration.*;
import com.cyveza.android.vellavia.services.SnapshotHistoryExporterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.snapshot.SqliteSnapshotStore;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * Each call takes one entry off the queue of started activities. It returns null when nothing
	 * was started.
	 */
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static Intent startedService(Class<?> type) {
		Intent service;
		// Services started earlier, for instance at app start, remain queued, so the loop discards
		// them until the wanted class appears.
		do {
			service = shadowOf(AppHost.app()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(type.getName()));
		return service;
	}

	/** Each switcher button opens its screen; system info falls back to the dialog; Go Xtra to the offer page. */
	@Test
	public void mainMenuButtons() throws Exception {
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		// With activity checking on, starting an intent that resolves to no activity throws
		// ActivityNotFoundException instead of being queued.
		shadowOf(AppHost.app()).checkActivities(true);
		Activity menu = AppHost.launchApp();
		assertTrue(menu instanceof ActivitySwitcher);
		int[] ids = {R.id.ButtonDisplayInstantDetails, R.id.ButtonDisplayHistoricalDetails, R.id.ButtonDisplayGraphs,
				R.id.ButtonDisplayDynGraph, R.id.ButtonShowGlobalData, R.id.ButtonShareData, R.id.ButtonChooseWidget,
				R.id.ButtonAllowNotifications, R.id.ButtonGoXtra};
		Class<?>[] screens = {ActivityDetailsInstant.class, ActivityDetailsHistorical.class, MultiGraphActivity.class,
				DynGraphActivity.class, ActivityGlobalData.class, ActivityShareGlobalData.class,
				WidgetDetailedImageConfiguration.class, ActivityAllowNotifications.class, ActivityGetXtra.class};
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ButtonAllowNotifications).getVisibility());
		assertEquals("Get Xtra", ((TextView) menu.findViewById(R.id.ButtonGoXtra)).getText().toString());
		// Hide is checked first: it finishes the menu and queues nothing, which leaves the queue
		// empty for the loop below.
		menu.findViewById(R.id.ButtonHide).performClick();
		assertTrue(menu.isFinishing());
		assertNull(started(menu));
		// ids and screens are parallel arrays. Each click must queue exactly the screen at the
		// same index.
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), started(menu));
		}
		menu.findViewById(R.id.ButtonDisplaySystemInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		// The version text carries a leading space.
		assertEquals(" 1.0", ((TextView) info.findViewById(R.id.battery_snap_version)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.memory_available_for_history)).getText().toString().endsWith(" Mb"));
		info.findViewById(R.id.button_ok).performClick();
		assertFalse(info.isShowing());
		// The notification entry asks for the permission; once granted the entry is gone.
		shadowOf(AppHost.app()).checkActivities(false);
		Activity ask = AppHost.launch(new Intent(AppHost.app(), ActivityAllowNotifications.class));
		ask.findViewById(R.id.allow_notifications).performClick();
		// The allow button asks for the notification permission as the first one requested.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The result is delivered by hand with request code 1, because the shadow does not call
		// back. The activity then starts the intent that is launched next.
		ask.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
		Activity again = AppHost.launch(shadowOf(ask).getNextStartedActivity());
		assertEquals(View.GONE, again.findViewById(R.id.ButtonAllowNotifications).getVisibility());
	}

	/** The review prompt needs the graph as caller, ten days since the first launch and over 2000 snapshots. */
	@Test
	public void reviewPromptConditions() throws Exception {
		// A long-used install: snapshot ids past 2000.
		ApplicationMain.getInstance().getDatabase().execSQL("insert into snapshots (_id, created_date, up_time, elapsed_time) values (?, 0, 0, 0)",
				new Object[] {2500 + SqliteSnapshotStore.getInstance().getMaxSnapshotId()});
		AppHost.sendBattery(37, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		// The boolean extra marks the history graph as the caller.
		Intent fromGraph = new Intent(AppHost.app(), ActivitySwitcher.class).putExtra("com.cyveza.android.vellavia.callerIsDynGraph", true);
		long day = 24L * 3600 * 1000;
		// Each case holds a caller intent, a time since first launch and the expected outcome.
		// Only the graph caller at 11 days is prompted, while 9 days or a plain launch is not.
		Object[][] cases = {{fromGraph, 11 * day, true}, {fromGraph, 9 * day, false}, {new Intent(AppHost.app(), ActivitySwitcher.class), 11 * day, false}};
		for (Object[] c : cases) {
			// Clearing the log per case keeps an earlier launch's request from counting.
			ShadowLog.clear();
			// The first launch is moved back by the case's age just before each launch.
			ApplicationMain.getInstance().getPreferences().edit().putLong("first_launch_timestamp", System.currentTimeMillis() - (Long) c[1]).commit();
			AppHost.launch((Intent) c[0]);
			boolean asked = false;
			// The prompt is detected by a log line under the "PlayCore" tag that mentions
			// requestInAppReview.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
				asked |= item.msg.contains("requestInAppReview");
			}
			assertEquals(c[2], asked);
		}
	}

	/** The options menu items of BaseActivity. */
	@Test
	public void optionsMenu() throws Exception {
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launchApp();
		screen.openOptionsMenu();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		// The ads stand-in starts 20 s after the application: then the offer to remove them shows.
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		// Preparing the menu again makes item visibility reflect the state after the idle.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(14).isVisible());
		// Items are looked up by numeric id. Each selection is checked by the screen it starts,
		// the service it queues or the dialog it shows.
		screen.onOptionsItemSelected(menu.findItem(1));
		assertEquals(Preferences.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(12));
		assertEquals(ActivityGetAlerts.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(11));
		assertEquals(ActivityGetXtra.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(3));
		assertNotNull(startedService(SnapshotHistoryExporterService.class));
		screen.onOptionsItemSelected(menu.findItem(2));
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("About Vellavia 1.0", shadowOf(about).getTitle().toString());
		assertTrue(((TextView) about.findViewById(R.id.AboutView)).getText().toString().contains("history statistics"));
		screen.onOptionsItemSelected(menu.findItem(13));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Selecting item 14 completes no purchase here, so the item stays visible after the menu
		// is prepared again.
		screen.onOptionsItemSelected(menu.findItem(14));
		assertFalse(ApplicationMain.getInstance().isNoAdsPurchased());
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(14).isVisible());
		// An id with no entry and the home item are selected without any check on their result.
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE));
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
	}
}
