/*
 * Robolectric tests that drive the app the way a device does, through battery-changed broadcasts
 * and launcher intents, and then read the SQLite tables back as text. Before each test newProcess
 * clears the app's singletons and service statics by reflection and then schedules the service
 * alarm again, so each test begins like a new process while the database file stays. After each
 * test forgetProcess clears them again. query, details and inserted turn tables and sent
 * broadcasts into short strings that are easy to compare, and store writes a snapshot straight
 * through the app's writer at a chosen wall time and elapsed time.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Bundle;

import app.battery.history.BatterySnapshot;
import app.core.BackgroundUpdateManager;
import app.core.BroadcastActions;
import app.core.NotificationChannels;
import app.snapshot.SnapshotDatabase;
import app.snapshots.ConfigStore;
import com.cyveza.android.vellavia.activities.ActivityDetailsInstant;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;
import com.cyveza.android.vellavia.services.BatteryChangeService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import start.AppHost;

/** Start, recording and the rules the recording rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRecordingTest {
	/**
	 * This is status 3, the value the stored details show as status=3.
	 */
	static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

	/** A process restart as the app sees it: its singletons rebuilt, the database file kept. */
	static void newProcess() throws Exception {
		// Clearing comes first, so scheduleAlarm runs against reset statics such as nextAlarmTime
		// and registered, as it would in a new process.
		forgetProcess();
		BatteryChangeService.scheduleAlarm();
	}

	/** Drops the process-wide state a test left, so the next application starts clean. */
	static void forgetProcess() throws Exception {
		// Screens left attached are let go, and the detach task runs now rather than in a later test.
		BackgroundUpdateManager.getInstance().detach();
		// Three seconds of fake clock let delayed tasks fall due, and settle then runs them on
		// every looper.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		AppHost.settle();
		// Each pair is a class name and one of its static fields. Nulling an instance field makes
		// the next getInstance build a new object.
		String[][] statics = {{"app.snapshot.SnapshotDatabase", "instance"}, {"app.snapshot.SqliteSnapshotStore", "instance"},
				{"app.snapshots.ConfigStore", "instance"}, {"app.snapshots.SnapshotManager", "instance"}, {"com.cyveza.android.vellavia.AppSettings", "instance"},
				{"com.cyveza.android.vellavia.services.BatteryChangeService", "registered"},
				{"com.cyveza.android.vellavia.services.BatteryChangeService", "nextAlarmTime"},
				{"receivers.BatteryLevelReceiver", "lastPruneTime"}};
		for (String[] s : statics) {
			Field field = Class.forName(s[0]).getDeclaredField(s[1]);
			field.setAccessible(true);
			// Boolean fields get false, long fields get 0L and all others get null. Any other
			// primitive type would make set throw IllegalArgumentException.
			field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? (Object) 0L : null);
		}
		NotificationChannels.batteryChannel = null;
	}

	@Before
	public void freshProcess() throws Exception {
		newProcess();
	}

	@After
	public void leaveProcess() throws Exception {
		forgetProcess();
	}

	/**
	 * Columns of a row are joined with "=" and rows with one space, with no trailing space. For
	 * example, rows (level, 57) and (plugged, 0) give "level=57 plugged=0". An empty result gives
	 * "".
	 */
	static String query(String sql) {
		Cursor c = ApplicationMain.getInstance().getDatabase().rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				b.append(i == 0 ? "" : "=").append(c.getString(i));
			}
			b.append(c.isLast() ? "" : " ");
		}
		c.close();
		return b.toString();
	}

	/**
	 * Sorting by field name makes the text alphabetical, e.g. "level=57 plugged=0 present=true
	 * scale=100 status=3". A snapshot with no detail rows gives "".
	 */
	static String details(int snapshotId) {
		return query("select f.name, d.value from snapshot_details d join snapshot_fields f on f._id = d.snapshot_field_id"
				+ " where d.snapshot_id = " + snapshotId + " order by f.name");
	}

	/**
	 * Counts every snapshot-inserted broadcast the shadow application has recorded in this test.
	 */
	static int inserted() {
		int count = 0;
		for (Intent sent : shadowOf(AppHost.app()).getBroadcastIntents()) {
			count += BroadcastActions.snapshotInsertedAction.equals(sent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/** A snapshot stored through the app's writer, as the receiver stores one, at a chosen time. */
	static void store(long time, long elapsed, int level, int voltage) {
		// Unlike sendBattery, this sets no present, health, temperature or technology extras.
		// Scale is 100, the battery is unplugged and the status is discharging.
		Bundle extras = new Bundle();
		extras.putInt(BatteryManager.EXTRA_LEVEL, level);
		extras.putInt(BatteryManager.EXTRA_SCALE, 100);
		extras.putInt(BatteryManager.EXTRA_PLUGGED, 0);
		extras.putInt(BatteryManager.EXTRA_STATUS, DISCHARGING);
		extras.putInt(BatteryManager.EXTRA_VOLTAGE, voltage);
		// elapsed is passed for both of the constructor's last two arguments.
		ApplicationMain.getChargeStatus().saveSnapshot(new BatterySnapshot(extras, time, elapsed, elapsed));
	}

	@Test
	public void launcherOpensMainMenuThenTheLastScreen() throws Exception {
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		assertEquals(ActivitySwitcher.class, AppHost.launchApp().getClass());
		// Opening a screen directly makes the next launcher start end on that screen instead of
		// the main menu.
		AppHost.launch(new Intent(AppHost.app(), ActivityDetailsInstant.class));
		assertEquals(ActivityDetailsInstant.class, AppHost.launchApp().getClass());
	}

	@Test
	public void launcherFallsBackToMainMenu() throws Exception {
		String[] saved = {"com.cyveza.android.vellavia.activities.Gone", "com.cyveza.android.vellavia.activities.ActivityChargeMap"};
		for (String name : saved) {
			// commit rather than apply, so the value is written before launchApp reads it. The
			// assertion message is the name, so a failure shows which saved value did not fall
			// back.
			ApplicationMain.getInstance().getPreferences().edit().putString("last_activity", name).commit();
			assertEquals(name, ActivitySwitcher.class, AppHost.launchApp().getClass());
		}
	}

	@Test
	public void batteryBroadcastStoresTheFirstSnapshot() {
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		assertEquals("1", query("select count(*) from snapshots"));
		assertTrue(details(1), details(1).contains("level=57 plugged=0 present=true scale=100 status=3"));
		assertTrue(query("select snapshot_id from sessions").endsWith("1"));
		assertEquals(57, ApplicationMain.getInstance().getLevelHistory().getPercent());
		assertEquals(57, ApplicationMain.getCurrentLevel().getLevel());
		long remaining = ApplicationMain.getInstance().getLevelHistory().getTimeRemaining();
		// The bounds allow 864000 ms (14.4 minutes) per percent: 57 * 864000 = 49,248,000 ms,
		// about 13.7 hours, minus up to one minute.
		assertTrue(remaining + "", remaining > 57 * 864000L - 60000 && remaining <= 57 * 864000L);
		assertEquals(1, inserted());
		// The broadcast also starts the service carrying activityDbAction.
		assertEquals(BroadcastActions.activityDbAction, shadowOf(AppHost.app()).getNextStartedService().getAction());
	}

	@Test
	public void onlyChangedDetailsAreStored() {
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		AppHost.sendBattery(56, DISCHARGING, 0, 3900, 280);
		// The third broadcast repeats the second, so it must add no snapshot and no insert
		// broadcast.
		AppHost.sendBattery(56, DISCHARGING, 0, 3900, 280);
		assertEquals("2", query("select count(*) from snapshots"));
		assertEquals(2, inserted());
		assertEquals("level=56", details(2));
		BatterySnapshot current = ApplicationMain.getCurrentLevel();
		// Snapshot 2 stored only level, yet the current snapshot still reports voltage 3900, which
		// it carries over from snapshot 1.
		assertEquals(2, current.getId());
		assertEquals(3900, current.getVoltage());
		assertEquals(56, current.getLevel());
	}

	@Test
	public void sessionRowOnlyAfterAReboot() throws Exception {
		long now = System.currentTimeMillis();
		// Snapshot 1 is dated an hour ago but claims ten hours of elapsed time, so the first
		// broadcast after the restart counts as following a reboot and adds a session row.
		store(now - 3600000, 10 * 3600000L, 60, 3900);
		String sessions = query("select snapshot_id from sessions");
		newProcess();
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		// The new session row points at snapshot 2, the first one after that reboot.
		assertEquals(sessions + " 2", query("select snapshot_id from sessions"));
		newProcess();
		AppHost.sendBattery(56, DISCHARGING, 0, 3900, 280);
		// A restart without a reboot still stores snapshot 3 but adds no session row.
		assertEquals("3", query("select max(_id) from snapshots"));
		assertEquals(sessions + " 2", query("select snapshot_id from sessions"));
	}

	@Test
	public void keepDurationPrunesOlderHistoryAndKeepsTheCutOffState() {
		// With "week", snapshots 1 to 3 lie 30, 10 and 3 days back, and the broadcast adds
		// snapshot 4.
		ApplicationMain.getInstance().getPreferences().edit().putString("keep_duration", "week").commit();
		long day = 24 * 3600000L;
		long now = System.currentTimeMillis();
		store(now - 30 * day, 0, 90, 4100);
		store(now - 10 * day, 0, 80, 4100);
		store(now - 3 * day, 0, 70, 4000);
		AppHost.sendBattery(57, DISCHARGING, 0, 3900, 280);
		// Snapshot 1 is pruned. Snapshot 2 is older than a week but stays, because it is the last
		// state before the cut-off.
		assertEquals("2 3 4", query("select _id from snapshots order by _id"));
		// The kept cut-off snapshot holds its full state, level 80 and voltage 4100, and not only
		// the fields that changed.
		assertTrue(details(2), details(2).matches(".*level=80 .*voltage=4100"));
		assertEquals("", details(1));
	}

	@Test
	public void versionThreeDatabaseUpgrades() {
		// create(null) gives an in-memory database laid out in the version-3 schema.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("create table snapshots ( _id integer primary key, created_date integer not null )");
		old.execSQL("create table snapshot_fields ( _id integer primary key, name text )");
		old.execSQL("create table snapshot_details ( _id integer primary key, snapshot_id integer, snapshot_field_id integer, value text )");
		// level has no values yet; voltage repeats a NULL
		old.execSQL("insert into snapshot_fields values (1, 'level'), (2, 'voltage')");
		old.execSQL("insert into snapshots values (1, 1000), (2, 2000), (3, 3000)");
		old.execSQL("insert into snapshot_details (snapshot_id, snapshot_field_id, value) values (1, 2, null), (2, 2, null), (3, 2, '3900')");
		ConfigStore.getInstance().invalidate();
		// The upgrade from version 3 to version 14 runs on this old database and not on the app's
		// own file.
		SnapshotDatabase.getInstance().onUpgrade(old, 3, 14);
		// ifnull prints a NULL value as the text null, so the surviving rows read like "2=null".
		Cursor kept = old.rawQuery("select group_concat(snapshot_id || '=' || ifnull(value, 'null'), ' ') from snapshot_details", null);
		kept.moveToNext();
		// Of the two NULL voltage rows, only the one for snapshot 1 is dropped. The row for
		// snapshot 2 and the '3900' row remain.
		assertEquals("2=null 3=3900", kept.getString(0));
		kept.close();
	}
}
