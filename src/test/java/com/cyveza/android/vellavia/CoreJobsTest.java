/*
 * Exercises core behaviour end to end under Robolectric: the live status screen, deleting old
 * snapshots and fixing bad ones, the start warning and language, the WidgetInfoProvider query, the
 * discharge estimate, and recovery after low memory. Each test runs in a fresh simulated process
 * that StartAndRecordingTest creates before the test and tears down after it. Data arrives either
 * as battery broadcasts through AppHost or as rows written directly with store. Robolectric only
 * records started services, so runServices runs the ones the app queued before assertions read the
 * screen.
 */
package com.cyveza.android.vellavia;

import static com.cyveza.android.vellavia.StartAndRecordingTest.DISCHARGING;
import static com.cyveza.android.vellavia.StartAndRecordingTest.query;
import static com.cyveza.android.vellavia.StartAndRecordingTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.battery.history.BatteryStatus;
import com.cyveza.android.vellavia.activities.ActivityDetailsHistorical;
import com.cyveza.android.vellavia.activities.ActivityDetailsInstant;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.services.BatteryChangeService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import start.AppHost;

/** Live status, reset and fix, start warnings and language, the battery status provider, low memory; the estimates. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	/**
	 * Milliseconds in a day, kept as a long so that products such as 40 * DAY are computed in
	 * long.
	 */
	static final long DAY = 24 * 3600000L;

	@Before
	public void freshProcess() throws Exception {
		StartAndRecordingTest.newProcess();
	}

	@After
	public void leaveProcess() throws Exception {
		StartAndRecordingTest.forgetProcess();
	}

	/** The host runs the services the app started, as the system would. */
	static void runServices() {
		Intent intent;
		// Loops until no started service is left, since running one can start another. Only
		// BatteryChangeService is built and run; other intents are consumed without running.
		while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(BatteryChangeService.class.getName())) {
				Robolectric.buildService(BatteryChangeService.class, intent).create().startCommand(0, 1);
			}
			AppHost.settle();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void statusScreenShowsLevelAndEstimateRefreshedByTicks() throws Exception {
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsInstant.class));
		runServices();
		assertTrue(text(screen, R.id.tvBatteryLevel), text(screen, R.id.tvBatteryLevel).contains(" 57%"));
		BatteryStatus status = ApplicationMain.getInstance().getLevelHistory();
		// The expected estimate is built from the same status and formatter, so the text must
		// match exactly.
		assertEquals(Formatter.formatChargeEstimate(status.getTimeRemaining(), screen), text(screen, R.id.tvBatteryEstimate));

		AppHost.sendBattery(56, DISCHARGING, 0, 3900, 280);
		runServices();
		assertTrue(text(screen, R.id.tvBatteryLevel).contains(" 56%"));

		// A row written straight to the store does not show at once: the screen still reads 56%
		// until three seconds of looper time pass.
		store(System.currentTimeMillis(), 1000, 55, 3900);
		AppHost.settle();
		assertTrue(text(screen, R.id.tvBatteryLevel).contains(" 56%"));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		runServices();
		assertTrue(text(screen, R.id.tvBatteryLevel).contains(" 55%"));

		store(System.currentTimeMillis(), 1000, 54, 3900);
		// A time tick broadcast also refreshes the screen from the store without waiting on the
		// clock.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.settle();
		runServices();
		assertTrue(text(screen, R.id.tvBatteryLevel).contains(" 54%"));
	}

	static void selectMenuItem(Activity activity, int id) {
		// The activity's own create and prepare callbacks fill a PopupMenu's menu, and the item is
		// then selected by id as a user would.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		AppHost.settle();
		activity.onOptionsItemSelected(menu.findItem(id));
		AppHost.settle();
	}

	@Test
	public void resetOlderThanAWeekAndFixData() throws Exception {
		long now = System.currentTimeMillis();
		// Stored rows 40, 10 and 2 days old; the live reading below adds one more.
		store(now - 40 * DAY, 0, 90, 4100);
		store(now - 10 * DAY, 0, 80, 4100);
		store(now - 2 * DAY, 0, 70, 4000);
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsHistorical.class));
		selectMenuItem(screen, 6);
		// Menu item 6 leaves ids 2, 3 and 4, and id 2 still holds the 10-day-old row's level 80
		// and voltage 4100.
		assertEquals("2 3 4", query("select _id from snapshots order by _id"));
		assertTrue(StartAndRecordingTest.details(2).matches(".*level=80 .*voltage=4100"));

		// Adds one row with a fixed early timestamp and one dated two days ahead; after
		// confirmation, the fix option leaves only ids 2 to 4 again.
		store(1000000000000L, 0, 60, 4000);
		store(now + 2 * DAY, 0, 50, 4000);
		selectMenuItem(screen, 13);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The fix runs only once the dialog's positive button is pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals("2 3 4", query("select _id from snapshots order by _id"));
	}

	@Test
	public void weeklyBatteryWarningOnItsChannelAndChosenLanguage() throws Exception {
		ApplicationMain app = ApplicationMain.getInstance();
		// Ten seconds of looper time let the delayed start warning post.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("BatteryOptimizedWarning", posted.get(0).getChannelId());
		assertNotNull(manager.getNotificationChannel("BatteryOptimizedWarning"));

		// The stored language takes effect on the next start: the process is recreated and
		// onCreate runs again. After that the locale is "fr" and the warning is not posted a
		// second time.
		app.getPreferences().edit().putString("language", "fr").commit();
		StartAndRecordingTest.newProcess();
		app.onCreate();
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void providerAnswersFromTheLiveStatus() {
		AppHost.sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 4100, 300);
		String[] columns = {"remaining_duration", "state", "level", "temperature", "voltage", "unknown"};
		Cursor cursor = AppHost.app().getContentResolver().query(
				Uri.parse("content://com.cyveza.android.vellavia.providers.WidgetInfoProvider"), columns, null, null, null);
		assertTrue(cursor.moveToFirst());
		// The unknown column is left out, so five columns come back.
		assertEquals(5, cursor.getColumnCount());
		long remaining = cursor.getLong(0);
		// 43 is 100 minus the level 57; the value must fall within one minute below 43 × 36000 ms.
		assertTrue(remaining + "", remaining > 43 * 36000L - 60000 && remaining <= 43 * 36000L);
		// Values follow the requested column order: state, level, temperature, voltage.
		assertEquals("3 57 300 4100", cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3) + " " + cursor.getInt(4));
		cursor.close();
	}

	@Test
	public void dischargeEstimateLearnsFromStoredHistory() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			// Six rows an hour apart, with levels 60 down to 55, give a rate of one level per
			// hour.
			store(now - (6 - i) * 3600000L, 0, 60 - i, 3900);
		}
		AppHost.sendBattery(54, DISCHARGING, 0, 3900, 280);
		long remaining = ApplicationMain.getInstance().getLevelHistory().getTimeRemaining();
		// At 54% and one level per hour, the estimate lies within a minute below 54 hours.
		assertTrue(remaining + "", remaining > 54 * 3600000L - 60000 && remaining <= 54 * 3600000L);
	}

	@Test
	public void lowMemoryClearsCachesAndTheNextScreenStillWorks() throws Exception {
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		// Opening the graph screen fills the shared graph data.
		ActivityController<DynGraphActivity> graph = Robolectric.buildActivity(DynGraphActivity.class).setup();
		AppHost.settle();
		assertNotNull(ApplicationMain.getGraphData());
		graph.pause().stop();
		AppHost.settle(); // what the screen posted before it stopped runs before the system's call
		ApplicationMain.getInstance().onLowMemory();
		AppHost.settle();
		// onLowMemory cleared the shared graph data.
		assertNull(ApplicationMain.getGraphData());
		// The next screen still shows the level without the caches, and reopening the graph screen
		// builds the data again.
		Activity next = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsHistorical.class));
		assertTrue(text(next, R.id.tvBatteryLevel).contains(" 57%"));
		AppHost.launch(new Intent(AppHost.app(), DynGraphActivity.class));
		assertNotNull(ApplicationMain.getGraphData());
	}
}
