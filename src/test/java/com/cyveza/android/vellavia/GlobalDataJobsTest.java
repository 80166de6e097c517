/*
 * Runs the global-data jobs from their real entry points against a local ReplacementServer:
 * snapshot uploads from the minute alarm, the statistics pages, the device sharing screen, error
 * reports and widget pings. Each test starts the server on a free port, points the app at it
 * through a system property, clears the device ids and moves the shared clock on to a fresh whole
 * minute. Readings go in through AppHost. tick advances time until the app's alarm fires, then
 * runs BatteryChangeService with that alarm's intent, and drainExecutor waits for the background
 * work the service queued. Screens are read after waitUntil, because their fetches run on real
 * threads.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.cyveza.android.vellavia.activities.globaldata.ActivityGlobalData;
import com.cyveza.android.vellavia.activities.globaldata.ActivityShareGlobalData;
import com.cyveza.android.vellavia.services.BatteryChangeService;
import com.cyveza.android.vellavia.widgets.WidgetProvider;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.core.ErrorReporter;
import app.norlario.BatteryConfig;
import app.norlario.WidgetPingSender;
import app.norlario.WidgetRegistry;
import app.norlario.WidgetUpdater;
import server.ReplacementServer;
import snapshot.report.ServerUrls;
import snapshot.report.SnapshotReporter;
import start.AppHost;

/** Global data jobs from their entry points, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
// The app's own clock reads (System.currentTimeMillis) follow the host's clock in these packages.
@Config(instrumentedPackages = {"receivers", "snapshot.report", "app.core", "com.cyveza.android.vellavia.services"})
public class GlobalDataJobsTest {
	/** The app's clock: its rate limits keep static stamps across tests, so each test starts later, on a whole minute,
	 * so that the minute alarm falls at the same point of each test whichever tests ran before. */
	private static long clock;
	// Each test gets a new server, which stopServer stops.
	private ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		StartAndRecordingTest.newProcess();
		server = new ReplacementServer();
		// Port 0 lets the system choose a free port, which is read back through getPort.
		server.start(0);
		System.setProperty(ServerUrls.BASE_URL_PROPERTY, "http://localhost:" + server.getPort());
		// With the ids cleared, the test's first upload registers a new device.
		SnapshotReporter.uuid = null;
		SnapshotReporter.puuid = null;
		SnapshotReporter.setHistoryExportAllowed(true);
		// The clock is rounded down to its minute and an hour is added: 125,000 ms becomes 2
		// minutes plus 60, which is 3,720,000 ms.
		SystemClock.setCurrentTimeMillis(clock = (clock / 60000 + 60) * 60000);
		// The device is connected on mobile by default, so uploads are not held back for lack of a
		// network.
		network(ConnectivityManager.TYPE_MOBILE);
	}

	@After
	public void stopServer() throws Exception {
		StartAndRecordingTest.forgetProcess();
		server.stop();
		// The next test starts from where this test's clock ended, so its stamps always lie later.
		clock = SystemClock.uptimeMillis();
		// Clearing the property keeps later test classes from using the stopped server's address.
		System.clearProperty(ServerUrls.BASE_URL_PROPERTY);
	}

	static void advance(int minutes) {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
	}

	/** The active network the app sees (Robolectric's default one is not connected); -1: none. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; otherwise a connected network of the given
		// type is set.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void battery(int level, int status, int plugged) {
		AppHost.sendBattery(level, status, plugged, 3900, 280);
	}

	/** Waits for what the app queued on its one background executor. */
	static void drainExecutor() throws InterruptedException {
		// The countdown is queued after the app's own tasks, so await returns once the executor
		// reaches it, or after 10 seconds.
		CountDownLatch done = new CountDownLatch(1);
		WidgetPingSender.getExecutor().execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static void tick() throws Exception {
		tick(6);
	}

	/** Minutes on: the minute alarm the app armed fires, and its intent runs BatteryChangeService. */
	static void tick(int minutes) throws Exception {
		// Time passes in steps, and the alarm fires when due (Robolectric's own firing misses a sandbox's first test).
		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
		// There are three 20-second steps per minute, so tick() covers 6 minutes in 18 steps;
		// settling before the alarm check lets the work posted in the previous step run first.
		for (int step = 0; step < minutes * 3; step++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
			AppHost.settle();
			ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
			// Only the earliest scheduled alarm is looked at, and it fires only once its trigger
			// time is not later than uptime.
			if (due != null && due.triggerAtTime <= SystemClock.uptimeMillis()) alarms.fireAlarm(due);
		}
		Intent tick = null;
		// Firing records the service start instead of running it; the queue is drained and the
		// last intent carrying the periodic widget update extra is kept.
		for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
			if (i.hasExtra("EXTRA_PERIODIC_WIDGET_UPDATE")) tick = i;
		}
		// The service is then created and started once with that intent, under start id 1.
		Robolectric.buildService(BatteryChangeService.class, tick).create().startCommand(0, 1);
		// The upload runs on the executor, so the test waits for it and then for the main looper.
		drainExecutor();
		AppHost.settle();
	}

	/** A second device: the same store, uploaded under fresh ids (as after a reinstall elsewhere). */
	static void newDevice() {
		// Both the static ids and the stored UUID and PUUID preferences are removed, so neither
		// can restore the old ids.
		SnapshotReporter.uuid = null;
		SnapshotReporter.puuid = null;
		ApplicationMain.getInstance().getPreferences().edit().remove("UUID").remove("PUUID").commit();
	}

	/** Runs the loopers until the condition holds (the app's AsyncTasks run on real threads). */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of about 20 ms each, running the main looper's posted work between
		// checks; the final assert fails the test if the condition never holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			AppHost.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(View page, int id) {
		// The text is trimmed, so assertions compare the bare value.
		return ((TextView) page.findViewById(id)).getText().toString().trim();
	}

	static String get(String url) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter matches only the start of the input, so next returns the whole
			// reply; an empty reply throws NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void tickUploadsFieldsAndOnlyNewSnapshots() throws Exception {
		// Two readings half an hour apart go up in the first tick; the third, half an hour later,
		// goes up alone in the second tick.
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		advance(30);
		battery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		tick();
		assertEquals(2, server.getSnapshotCount(SnapshotReporter.uuid));
		advance(30);
		battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		tick();
		assertEquals(3, server.getSnapshotCount(SnapshotReporter.uuid));
		// Each id arrives exactly once, so the second tick sent only snapshot 3.
		assertEquals(Arrays.asList(1, 2, 3), server.getReceivedSnapshotIds());
		// The server keeps the fields with their values: its history of the device has them.
		String history = get(System.getProperty(ServerUrls.BASE_URL_PROPERTY) + "/snapshot_history/" + SnapshotReporter.puuid);
		// The history is CSV that starts with the snapshot columns, and level appears among the
		// field columns.
		assertTrue(history, history.startsWith("_id,created_date,elapsedTime,upTime,") && history.contains("level"));
	}

	@Test
	public void toggleUrlsAndTabsShowServerStatisticsOfTwoDevices() throws Exception {
		// Device A: 100 -> 90 % unplugged in an hour, awake all along.
		battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		advance(60);
		battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		tick();
		// Device B: its full history, then 90 -> 80 % (20 of 56 minutes in deep sleep) and a half-hour charge on AC.
		newDevice();
		// simulateDeepSleep passes time without uptime, which is what makes part of B's history
		// count as asleep.
		ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(20));
		advance(30);
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		advance(30);
		battery(90, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		// From the first reading to the last is 146 minutes, 20 of them asleep; B's last two
		// readings are a 10 % charge in 30 minutes on AC.
		tick();

		ActivityGlobalData screen = (ActivityGlobalData) AppHost.launch(new Intent(AppHost.app(), ActivityGlobalData.class));
		// f0, f1 and f2 are ViewPager2's default tags for the fragments at items 0, 1 and 2; each
		// value is awaited because the fetches run off the main thread.
		FragmentManager fragments = screen.getSupportFragmentManager();
		// Autonomy: B 100 % in 8 h (20 % in 1.6 h), second to A's 10 h, of 2 devices.
		waitUntil(() -> fragments.findFragmentByTag("f0") != null && text(fragments.findFragmentByTag("f0").getView(), R.id.unload_time).equals("8.0"));
		View autonomy = fragments.findFragmentByTag("f0").getView();
		assertEquals("2", text(autonomy, R.id.all_devices_rank));
		assertEquals("2", text(autonomy, R.id.all_devices_count));
		ViewPager2 pager = screen.findViewById(R.id.pager);
		// Loading, charger tab: 10 % in half an hour on AC, B alone.
		pager.setCurrentItem(1, false);
		// The loading page nests its own pager, whose page f0 is the charger tab; 10 % in half an
		// hour gives 5.0 hours for a full charge.
		waitUntil(() -> fragments.findFragmentByTag("f1") != null
				&& fragments.findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("f0") != null
				&& text(fragments.findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("f0").getView(), R.id.load_time).equals("5.0"));
		assertEquals("1", text(fragments.findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("f0").getView(), R.id.all_devices_count));
		// Awake ratio: B (126 of 146 minutes awake) first, before A, of 2; each device counted once in the histogram.
		pager.setCurrentItem(2, false);
		// 126 awake minutes out of 146 rounds to 0.863.
		waitUntil(() -> fragments.findFragmentByTag("f2") != null && text(fragments.findFragmentByTag("f2").getView(), R.id.awake_ratio).equals("0.863"));
		View awake = fragments.findFragmentByTag("f2").getView();
		assertEquals("1", text(awake, R.id.all_devices_rank));
		assertEquals("2", text(awake, R.id.all_devices_count));
		SharedPreferences prefs = ApplicationMain.getInstance().getPreferences();
		float devices = 0;
		// The twenty histogram buckets are stored as floats and sum to 2, one per device.
		for (int i = 0; i < 20; i++) devices += prefs.getFloat("AWAKE_RATIO_ALL_DEVICES_HISTOGRAM_" + i, 0);
		assertEquals(2f, devices, 0f);

		// The URLs carry the device's ids and lead to its uploaded history.
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		screen.findViewById(R.id.buttonGetHistoryDownloadUrl).performClick();
		String history = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(history.endsWith("/snapshot_history/" + SnapshotReporter.puuid));
		// A header line plus B's five snapshots makes six lines.
		assertEquals(6, get(history).split("\n").length);
		screen.findViewById(R.id.buttonGetDeviceWebPage).performClick();
		String page = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(page.endsWith("/device_history?device=" + SnapshotReporter.uuid));
		assertTrue(get(page).contains("<td>Snapshots</td><td>5</td>"));

		// The toggle stops uploads.
		ToggleButton toggle = screen.findViewById(R.id.toggle_data_upload);
		toggle.performClick();
		// The toggle writes the preference, and the explanation view becomes visible.
		assertFalse(prefs.getBoolean("ALLOW_HISTORY_EXPORT", true));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.explain_no_global).getVisibility());
		battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		tick();
		// The reading taken after the toggle is not uploaded, so the count stays at 5.
		assertEquals(5, server.getSnapshotCount(SnapshotReporter.uuid));

		// After a rotation the system re-creates the pages, the loading page with its power source.
		ActivityController<ActivityGlobalData> rotated = Robolectric.buildActivity(ActivityGlobalData.class).setup();
		((ViewPager2) rotated.get().findViewById(R.id.pager)).setCurrentItem(1, false);
		waitUntil(() -> rotated.get().getSupportFragmentManager().findFragmentByTag("f1") != null);
		// A separate screen is set up so that recreate can be driven on its controller; page 1 was
		// selected and awaited first, so the loading page exists before the rotation.
		rotated.recreate();
		FragmentManager again = rotated.get().getSupportFragmentManager();
		// The re-created loading page finds its charger tab and its value again without being
		// selected a second time.
		waitUntil(() -> again.findFragmentByTag("f1") != null
				&& again.findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("f0") != null
				&& text(again.findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("f0").getView(), R.id.load_time).equals("5.0"));
	}

	/** Fills the latest dialog's text field and presses its OK button. */
	static void answer(int field, String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	@Test
	public void shareCodePairsSecondDeviceListsRenamesAndRemovesIt() throws Exception {
		// Device A charges on USB and shares itself: the server hands out a code.
		battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		tick();
		ActivityShareGlobalData sharer = (ActivityShareGlobalData) AppHost.launch(new Intent(AppHost.app(), ActivityShareGlobalData.class));
		// The name read here is the one the paired device's row must show later.
		String name = ApplicationMain.getInstance().getPreferences().getString("MONITORING_NAME", null);
		sharer.findViewById(R.id.show_share_id).performClick();
		String code = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.codeText)).getText().toString();
		// The server hands out a code of six characters, which B enters below.
		assertEquals(6, code.length());

		// Device B: a wrong code says so; A's code pairs, and the list shows A with its level and state.
		newDevice();
		// newDevice keeps the same process and store, yet B's screen starts with an empty list of
		// followed devices.
		ActivityShareGlobalData follower = (ActivityShareGlobalData) AppHost.launch(new Intent(AppHost.app(), ActivityShareGlobalData.class));
		ListView list = follower.findViewById(R.id.device_view);
		assertEquals(0, list.getAdapter().getCount());
		follower.findViewById(R.id.add_shared_device).performClick();
		// A code the server does not know produces this toast and adds no row.
		answer(R.id.sharedCode, "ZZZZZ1");
		assertEquals("No device associated with code ZZZZZ1", ShadowToast.getTextOfLatestToast());
		follower.findViewById(R.id.add_shared_device).performClick();
		answer(R.id.sharedCode, code);
		assertEquals("New device paired", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(name, text(row, R.id.deviceLabel));
		assertEquals("60%", text(row, R.id.deviceLevel));
		assertEquals("USB", text(row, R.id.deviceState));
		follower.findViewById(R.id.add_shared_device).performClick();
		// Entering the same code twice is rejected, and the list keeps its one row.
		answer(R.id.sharedCode, code);
		assertEquals("Device already paired", ShadowToast.getTextOfLatestToast());

		// Rename the share name; remove the monitored device.
		follower.findViewById(R.id.edit_name).performClick();
		answer(R.id.followerName, "Kitchen tablet");
		assertEquals("Shared as Kitchen tablet", text(follower.findViewById(android.R.id.content), R.id.monitoring_name));
		// Removal asks for confirmation; the positive button removes the device, and settling
		// refreshes the list.
		row.findViewById(R.id.removeMonitored).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void errorReportsAtMostEveryFiveMinutesAndWidgetPingsReachServer() throws Exception {
		// E1 goes out; E2 comes within five minutes of it and is dropped; after six minutes E3
		// goes out with its exception's stack trace.
		ErrorReporter.report("Test", "E1 broken");
		ErrorReporter.report("Test", "E2 too soon");
		advance(6);
		ErrorReporter.reportException("Test", "E3 later", new IllegalStateException("boom"));
		// A widget configured, given another design, then deleted by the host.
		WidgetUpdater.applyDesignChange(5, new BatteryConfig("battery"), false);
		WidgetUpdater.applyDesignChange(5, new BatteryConfig("glass_battery"), false);
		// The host's delete broadcast goes straight to the onReceive of a new provider.
		new WidgetProvider().onReceive(AppHost.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		// get blocks until the registry answers, and drainExecutor then lets the pings queued on
		// the executor reach the server.
		WidgetRegistry.getInstance().hasDesign(5).get();
		drainExecutor();
		List<String> reports = server.getErrorReports();
		assertEquals(2, reports.size());
		assertTrue(reports.get(0), reports.get(0).startsWith("E1 broken\n\npackage: com.cyveza.android.vellavia\n"));
		assertTrue(reports.get(1), reports.get(1).startsWith("E3 later\njava.lang.IllegalStateException: boom"));
		// There is one ping per widget step: the add with its first design, the change naming the
		// old and new designs, and the delete naming the last design the widget had.
		assertEquals(Arrays.asList("/aw/battery", "/cw/battery/glass_battery", "/dw/glass_battery"), server.getWidgetPings());
	}

	@Test
	public void uploadWaitsForNetworkAndFiveMinutesAfterTheLastUpload() throws Exception {
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		network(-1);
		// A full tick with no network sends nothing.
		tick();
		assertEquals(0, server.getReceivedSnapshotIds().size());
		// A tick without network does not count as an upload: the next connected one sends.
		network(ConnectivityManager.TYPE_MOBILE);
		tick(1);
		battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// The tick(1) right after connecting sends snapshot 1; reading 2, four minutes later,
		// waits, because fewer than five minutes have passed since that upload.
		tick(4);
		assertEquals(Arrays.asList(1), server.getReceivedSnapshotIds());
		tick(2);
		// Two more minutes make six since the last upload, so snapshot 2 goes.
		assertEquals(Arrays.asList(1, 2), server.getReceivedSnapshotIds());
	}

	@Test
	public void uploadsBatchTwoThousandIdsOnMobileAndTenThousandOnWifi() throws Exception {
		// 2101 snapshots (2099 bare rows between two recorded ones): on mobile two uploads, on Wi-Fi one.
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		SQLiteDatabase db = ApplicationMain.getInstance().getDatabase();
		db.beginTransaction();
		// Bare rows holding only an id and a time fill ids 2 to 2100 in one transaction; ids 1 and
		// 2101 are the two recorded readings.
		for (int id = 2; id <= 2100; id++) {
			db.execSQL("insert into snapshots (_id, created_date) values (?, ?)", new Object[] {id, System.currentTimeMillis()});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		tick();
		// On mobile one tick sends at most 2000 ids, and the next tick, six minutes on, sends the
		// remaining 101.
		assertEquals(2000, server.getSnapshotCount(SnapshotReporter.uuid));
		tick();
		assertEquals(2101, server.getSnapshotCount(SnapshotReporter.uuid));
		newDevice();
		network(ConnectivityManager.TYPE_WIFI);
		tick();
		// Under fresh ids on Wi-Fi, one tick sends all 2101.
		assertEquals(2101, server.getSnapshotCount(SnapshotReporter.uuid));
	}

	@Test
	public void screensParseNoDataAndMissingReplies() throws Exception {
		// No upload yet: the autonomy page says so and hides its ranks.
		ActivityGlobalData screen = (ActivityGlobalData) AppHost.launch(new Intent(AppHost.app(), ActivityGlobalData.class));
		FragmentManager fragments = screen.getSupportFragmentManager();
		String noData = screen.getString(R.string.no_autonomy_data_yet).trim();
		// Before any upload the autonomy page shows the no-data text and hides the model rank
		// line.
		waitUntil(() -> fragments.findFragmentByTag("f0") != null && text(fragments.findFragmentByTag("f0").getView(), R.id.unload_time).equals(noData));
		assertEquals(View.GONE, fragments.findFragmentByTag("f0").getView().findViewById(R.id.model_rank_line).getVisibility());
		// The server out of reach: the device list says so, and a pairing does not claim success.
		server.stop();
		ActivityShareGlobalData share = (ActivityShareGlobalData) AppHost.launch(new Intent(AppHost.app(), ActivityShareGlobalData.class));
		// With the server stopped, opening the share screen fails its device fetch and shows this
		// toast.
		assertEquals("Problem while fetching devices", ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.add_shared_device).performClick();
		answer(R.id.sharedCode, "ABCDEF");
		// A pairing that fails shows no success toast.
		assertFalse(ShadowToast.showedToast("New device paired"));
	}
}
