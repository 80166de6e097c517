/*
 * Drives the snapshot details table, the history statistics screen and the charge map through
 * their real activities, after feeding battery readings through the app's broadcast path or
 * straight into its snapshot writer. Each test starts from a fresh process with two cached
 * singletons reset. Actions alternate with tick, which lets queued work and started services run
 * before the screen is read. Small readers (row, statistics, details, map) turn what a screen
 * shows into strings or lists, so assertions compare whole rows at once. The map reader reaches
 * private fields by reflection through field and place.
 */
package com.cyveza.android.vellavia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.battery.history.BatterySnapshot;
import app.snapshots.ConfigStore;
import battery.BatteryMetric;
import com.cyveza.android.vellavia.activities.ActivityChargeMap;
import com.cyveza.android.vellavia.activities.ActivityDetailsHistorical;
import com.cyveza.android.vellavia.activities.ActivityDetailsInstant;
import com.cyveza.android.vellavia.activities.ActivityGetLocation;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import location.LocationService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import start.AppHost;

/** Snapshot details, history statistics, charge map. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
	/**
	 * Every unplugged reading passes this status; the charging readings below use the literal 2
	 * and the full one uses 5, the platform's values for those states.
	 */
	static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

	@Before
	public void freshProcess() throws Exception {
		// newProcess runs first, then the singletons are reset: both classes keep a static
		// "instance" that could otherwise carry an earlier test's snapshots into this one when
		// tests share a sandbox.
		StartAndRecordingTest.newProcess();
		for (String type : new String[] {"app.snapshots.SnapshotManager", "vellavia.cache.SnapLoader"}) {
			Field field = Class.forName(type).getDeclaredField("instance");
			field.setAccessible(true);
			// A static field is set with a null owner, leaving instance null for the test to start
			// from.
			field.set(null, null);
		}
	}

	@After
	public void leaveProcess() throws Exception {
		StartAndRecordingTest.forgetProcess();
	}

	/** Two seconds on, in two steps (work queued in the first runs in the second), then the services the app started. */
	static void tick() {
		// Each step moves the shadow clock before settling, so work posted with a delay of up to a
		// second runs in the following step.
		for (int step = 0; step < 2; step++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			AppHost.settle();
		}
		CoreJobsTest.runServices();
	}

	/** The texts of the value cells of the details row labelled key, null when no such row shows. */
	static List<String> row(Activity screen, String key) {
		TableLayout table = screen.findViewById(R.id.TableDetail);
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			List<String> texts = new ArrayList<>();
			// Value cells sit at even indexes and the odd children between them are skipped, so a
			// row of key, 56, 55 and two blanks yields [level, 56, 55, "", ""] before the key is
			// cut off.
			for (int c = 0; c < row.getChildCount(); c += 2) {
				View cell = row.getChildAt(c);
				// A cell is either a TextView or a layout whose first child is the TextView.
				texts.add(((TextView) (cell instanceof ViewGroup ? ((ViewGroup) cell).getChildAt(0) : cell)).getText().toString());
			}
			// The first text is the row's key; only the first matching row is returned, as a view
			// onto texts from index 1.
			if (texts.get(0).equals(key))
				return texts.subList(1, texts.size());
		}
		// A null result lets tests assert that the filter hid a row.
		return null;
	}

	static void press(Activity screen, int id) {
		View arrow = screen.findViewById(id);
		// The arrow is pressed with a raw touch down and touch up, both at time 0 and position
		// 0,0; tick then lets the table reload.
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		tick();
	}

	@Test
	@Config(qualifiers = "w120dp-h480dp")
	public void detailsTableNavigatesFiltersAndDeletes() throws Exception {
		// Six readings, ids 1 to 6, at levels 60 down to 55, with a voltage of 3900 plus the
		// level, so level 58 gives 3958 and shows as 3.958V.
		for (int level = 60; level > 54; level--)
			AppHost.sendBattery(level, DISCHARGING, 0, 3900 + level, 280);
		// setup runs create, start and resume; the controller is kept so the screen can be
		// destroyed later and the saved filter and position checked on a new one.
		ActivityController<ActivityDetailsInstant> controller = Robolectric.buildActivity(ActivityDetailsInstant.class).setup();
		Activity screen = controller.get();
		tick();
		// The narrow qualifier leaves four value columns: the table opens on the newest readings,
		// 5 and 6, with two blank columns after them.
		assertEquals(asList("5", "6", "", ""), row(screen, "Id"));
		assertEquals(asList("56", "55", "", ""), row(screen, "level"));
		// Each press moves the window one column back, so two presses show ids 3 to 6.
		press(screen, R.id.PreviousSnapshotButton);
		press(screen, R.id.PreviousSnapshotButton);
		assertEquals(asList("3", "4", "5", "6"), row(screen, "Id"));
		assertEquals(asList("58", "57", "56", "55"), row(screen, "level"));
		assertEquals(asList("3.958V", "3.957V", "3.956V", "3.955V"), row(screen, "voltage"));

		// A click on the table opens the filter dialog, whose rows pair a field name with a
		// checkbox; ticking the voltage box hides that row once the dialog is dismissed.
		screen.findViewById(R.id.TableDetail).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		TableLayout choices = filter.findViewById(R.id.valuesTable);
		for (int r = 0; r < choices.getChildCount(); r++) {
			TableRow choice = (TableRow) choices.getChildAt(r);
			if (((TextView) choice.getChildAt(0)).getText().toString().contains("voltage"))
				((CheckBox) choice.getChildAt(1)).performClick();
		}
		filter.dismiss();
		assertNull(row(screen, "voltage"));
		controller.pause().stop().destroy();

		// A new screen keeps both the hidden voltage row and the window at ids 3 to 6, so both
		// outlive the destroyed activity.
		screen = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsInstant.class));
		tick();
		assertNull(row(screen, "voltage"));
		assertEquals(asList("3", "4", "5", "6"), row(screen, "Id"));
		// Child 6 of the Id row is its third value cell (key at 0, values at 2, 4 and 6), which
		// holds id 5; a long click asks to delete that snapshot.
		TableLayout table = screen.findViewById(R.id.TableDetail);
		((TableRow) table.getChildAt(0)).getChildAt(6).performLongClick();
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(AppHost.app().getString(R.string.delete_snapshot) + " 5", shadowOf(delete).getMessage().toString());
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick();
		// After the delete the ids are 1 2 3 4 6, yet the level row keeps a blank column where
		// snapshot 5 stood.
		assertEquals("1 2 3 4 6", StartAndRecordingTest.query("select _id from snapshots"));
		assertEquals(asList("58", "57", "", "55"), row(screen, "level"));
		// The next press shifts the window forward by one, so the blank column moves to second
		// place and a new blank column appears last.
		press(screen, R.id.NextSnapshotButton);
		assertEquals(asList("57", "", "55", ""), row(screen, "level"));
		// the selected snapshot is the deleted one: its level key still opens the graph of levels
		ArrayList<View> keys = new ArrayList<>();
		// findViewsWithText matches substrings and ignores case, so the exact "level" key is
		// picked out before its row is clicked.
		screen.getWindow().getDecorView().findViewsWithText(keys, "level", View.FIND_VIEWS_WITH_TEXT);
		for (View key : keys)
			if (((TextView) key).getText().toString().equals("level"))
				((View) key.getParent()).performClick();
		// Opening the graph finishes the details screen and starts DynGraphActivity.
		assertTrue(screen.isFinishing());
		assertEquals(DynGraphActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A snapshot stored through the app's writer at a chosen time, hours after start. */
	static void save(long start, int hours, int level, int status, int plugged, int voltage, int temperature) {
		Bundle extras = new Bundle();
		// Scale 100 makes the level a percentage; values and extra keys are paired by index.
		int[] values = {level, 100, status, plugged, voltage, temperature};
		String[] keys = {BatteryManager.EXTRA_LEVEL, BatteryManager.EXTRA_SCALE, BatteryManager.EXTRA_STATUS,
				BatteryManager.EXTRA_PLUGGED, BatteryManager.EXTRA_VOLTAGE, BatteryManager.EXTRA_TEMPERATURE};
		for (int k = 0; k < keys.length; k++)
			extras.putInt(keys[k], values[k]);
		// The hours are widened by the long constant before multiplying: 3 hours gives start plus
		// 10,800,000 ms, and the same offset fills the last two constructor arguments.
		long time = start + hours * 3600000L;
		// The snapshot goes straight to the charge status writer, with no broadcast, so its time
		// is the chosen one rather than the clock's.
		ApplicationMain.getChargeStatus().saveSnapshot(new BatterySnapshot(extras, time, time - start, time - start));
	}

	/** The statistics screen's values of the rows labelled labels, each followed by "|". */
	static String statistics(Activity screen, String... labels) {
		// Each label's value is the visible text right after it, so the screen must list a label
		// and then its value.
		List<String> texts = AppHost.visibleTexts(screen);
		StringBuilder shown = new StringBuilder();
		for (String label : labels)
			shown.append(texts.get(texts.indexOf(label) + 1)).append("|");
		return shown.toString();
	}

	@Test
	public void historyStatisticsMatchTheSnapshots() throws Exception {
		// Seven hourly readings from ten hours ago: charging (status 2) at hours 0 and 1, full (5)
		// at 2, discharging from 3 to 5, and charging again at 6.
		long start = System.currentTimeMillis() - 10 * 3600000L;
		save(start, 0, 50, 2, 1, 3800, 250);
		save(start, 1, 70, 2, 1, 3900, 270);
		save(start, 2, 100, 5, 1, 4200, 300);
		save(start, 3, 90, DISCHARGING, 0, 4100, 290);
		save(start, 4, 60, DISCHARGING, 0, 3950, 280);
		save(start, 5, 55, DISCHARGING, 0, 3700, 240);
		save(start, 6, 65, 2, 2, 3850, 260);
		Activity screen = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsHistorical.class));
		tick();
		// State shares are shares of time, each reading's state lasting until the next reading:
		// charging for 2 of 6 hours is 33.33%, full for 1 hour is 16.67% and discharging for 3
		// hours is 50.00%. The longest discharge runs from hour 3 to hour 6. Temperatures in
		// tenths give 24.0℃ to 30.0℃, and millivolts give 3.700V to 4.200V.
		assertEquals(Formatter.formatDateTime(new Date(start)) + "|" + Formatter.formatDateTime(new Date(start + 6 * 3600000L))
				+ "|7|33.33%|16.67%|50.00%|50%|100%|3 hrs 00 min 00 sec|55%|100%|24.0℃|30.0℃|3.700V|4.200V|",
				statistics(screen, "Started", "Last snapshot", "Snapshots", "Charging", "Full", "Discharging", "Lowest level",
						"Highest level", "Longest discharge", "Last lower level", "Last higher level", "Lowest temperature",
						"Highest temperature", "Lowest voltage", "Highest voltage"));

		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, "Longest discharge", View.FIND_VIEWS_WITH_TEXT);
		// Clicking the label opens the graph centred on the start of that discharge, three hours
		// after the first reading.
		found.get(0).performClick();
		assertEquals(DynGraphActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(start + 3 * 3600000L, ApplicationMain.getInstance().getPreferenceStore().getTimeCenter());
	}

	/** With one day kept, a reading a day on prunes the oldest one; history and statistics start at the kept cut-off. */
	@Test
	// The receiver's clock reads follow the host's clock.
	@Config(instrumentedPackages = "receivers")
	public void pruneKeepsTheCutOffInTheStatistics() throws Exception {
		// The first keep_duration entry is picked before any reading is stored.
		SettingsJobsTest.choose((PreferenceActivity) AppHost.launch(new Intent(AppHost.app(), Preferences.class)), "keep_duration", 0);
		long cutOff = System.currentTimeMillis() - 26 * 3600000L;
		// Reading 1 lands a minute before the cut-off and reading 2 exactly on it; both are more
		// than a day old when reading 3 arrives 25 hours later.
		SystemClock.setCurrentTimeMillis(cutOff - 60000);
		AppHost.sendBattery(90, DISCHARGING, 0, 4100, 300);
		SystemClock.setCurrentTimeMillis(cutOff);
		AppHost.sendBattery(60, DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsHistorical.class));
		// The statistics screen is already open when the pruning reading arrives, so the check
		// covers a screen that was showing during the prune.
		tick();
		SystemClock.setCurrentTimeMillis(cutOff + 25 * 3600000L);
		AppHost.sendBattery(50, DISCHARGING, 0, 3800, 270);
		tick();
		// Only reading 1 is removed, although reading 2 is older than a day too; the statistics
		// then start at the cut-off with levels 50 to 60, and the 90 is gone.
		assertEquals("2 3", StartAndRecordingTest.query("select _id from snapshots"));
		assertEquals(Formatter.formatDateTime(new Date(cutOff)) + "|50%|60%|", statistics(screen, "Started", "Lowest level", "Highest level"));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found here.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** Where the maps stand-in's camera points and where its markers stand, two decimals each. */
	static String map(Activity screen) throws Exception {
		// The object that getGoogleMap returns holds its camera target and markers in fields that
		// are read by reflection.
		Object google = ((ActivityChargeMap) screen).getGoogleMap();
		StringBuilder shown = new StringBuilder(place(field(google, "cameraTarget")) + " |");
		for (Object marker : (List<Object>) field(google, "markers"))
			shown.append(" ").append(place(field(marker, "position")));
		return shown.toString();
	}

	static String place(Object latLng) throws Exception {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 43.3
		// prints as 43.30.
		return String.format(java.util.Locale.ROOT, "%.2f,%.2f", (Double) field(latLng, "latitude"), (Double) field(latLng, "longitude"));
	}

	/** The first and last snapshot ids of the selected charge, as the map screen shows them. */
	static String details(Activity screen) {
		List<String> texts = AppHost.visibleTexts(screen);
		// Indexes 2 and 4 of the visible texts hold the first and last ids, so this depends on the
		// order of the screen's layout.
		return texts.get(2) + "-" + texts.get(4);
	}

	@Test
	public void chargeMapNeedsTheAddOnThenShowsChargesAsMarkers() throws Exception {
		ApplicationMain app = ApplicationMain.getInstance();
		// With location as the value type, openMainActivity starts ActivityGetLocation while the
		// add-on is absent.
		app.setValueType(BatteryMetric.LOCATION);
		AppHost.sendBattery(30, DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launchApp();
		ApplicationMain.openMainActivity(screen, true);
		assertEquals(ActivityGetLocation.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// place is what the bound service reports; the loop below changes it before each reading.
		final double[] place = new double[2];
		String addOn = "com.mideren.batterysnap.location";
		// Binding to the add-on's service component yields this stub; the gps flag only selects
		// the provider name of the reported location.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(addOn, addOn + ".LocationProviderService"),
				new LocationService.Stub() {
					@Override
					public Location getLocation(int precision, int maxTime, boolean gps, boolean network) {
						Location location = new Location(gps ? "gps" : "network");
						location.setLatitude(place[0]);
						location.setLongitude(place[1]);
						return location;
					}
				});
		PackageInfo info = new PackageInfo();
		info.packageName = addOn;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The system's package broadcast, delivered to the receivers the manifest registers.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + addOn));
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added))
			receiver.onReceive(app, added);
		app.getPreferences().edit().putBoolean("active_gps_location", true).commit();
		AppHost.settle();
		// Each row holds latitude, longitude, level and plugged; plugged 0 sends a discharging
		// status, while 1 or 2 sends status 2. These readings get ids 2 to 6, after the first
		// reading.
		double[][] readings = {{48.85, 2.35, 41, 1}, {48.85, 2.35, 50, 1}, {45.76, 4.84, 45, 0}, {43.3, 5.37, 47, 2}, {43.3, 5.37, 60, 2}};
		for (double[] r : readings) {
			place[0] = r[0];
			place[1] = r[1];
			AppHost.sendBattery((int) r[2], r[3] == 0 ? DISCHARGING : 2, (int) r[3], 3900, 280);
		}
		// Only readings whose place differs from the previous one store a location, as the degrees
		// times 1,000,000 (48.85 is stored as 48850000), so ids 3 and 6 have none.
		assertEquals("2=48850000 2350000 4=45760000 4840000 5=43300000 5370000", StartAndRecordingTest.query("select d.snapshot_id, d.value"
				+ " from snapshot_details d join snapshot_fields f on f._id = d.snapshot_field_id where f.name = 'location'"));

		ApplicationMain.openMainActivity(screen, true);
		// Now that the add-on is present, the second open starts the charge map.
		Activity charges = AppHost.launch(shadowOf(app).getNextStartedActivity());
		tick();
		// The map opens on the last charge, ids 5 to 6; the markers stand at the three charge
		// places plus one more at the selected charge.
		assertEquals("5-6", details(charges));
		assertTrue(map(charges).endsWith(" | 48.85,2.35 45.76,4.84 43.30,5.37 43.30,5.37"));
		// Going back selects charge 4-5: the camera and the extra marker both move to its place.
		press(charges, R.id.PreviousSnapshotButton);
		assertEquals("4-5", details(charges));
		assertEquals("45.76,4.84 | 48.85,2.35 45.76,4.84 43.30,5.37 45.76,4.84", map(charges));
		// Start of graph jumps to the first charge, 2-4, at the first place.
		charges.findViewById(R.id.StartOfGraphButton).performClick();
		assertEquals("48.85,2.35 | 48.85,2.35 45.76,4.84 43.30,5.37 48.85,2.35", map(charges));
		assertEquals("2-4", details(charges));
		charges.findViewById(R.id.ButtonShowSnapshotDetails).performClick();
		assertEquals(ActivityDetailsInstant.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The details button centres the instant details screen on the selected charge's first
		// snapshot, id 2.
		assertEquals(ConfigStore.getReadingAt(2).getTimestamp(), app.getPreferenceStore().getTimeCenter());
	}
}
