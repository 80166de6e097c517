/*
 * Drives the settings and Xtra settings screens and checks the alert, export and retention rules
 * against readings sent through AppHost. tap and choose work preference dialogs the way a user
 * would, settling after each step so summaries update. installXtra registers the add-on package
 * and binds a fake service, which records each call into a synchronized list for the test to
 * inspect. posted reads notifications by id from the shadow notification manager. restoreSettings
 * resets the shared AppSettings after every test.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.net.*;
import android.os.*;
import android.preference.*;
import android.widget.*;

import com.cyveza.android.vellavia.activities.*;
import com.cyveza.android.vellavia.activities.dyngraph.*;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import com.cyveza.android.vellavia.activities.preferences.PreferencesXtra;
import com.cyveza.android.vellavia.numberpicker.NumberPicker;
import com.cyveza.android.vellavia.services.SnapshotHistoryExporterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import app.battery.history.BatterySnapshot;
import app.core.NotificationChannels;
import remote.XtraService;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/** AppSettings is one object for the process: give the next test the defaults back. */
	@After
	public void restoreSettings() {
		AppSettings settings = AppSettings.getInstance();
		settings.setTemperatureUnit("celsius");
		settings.setTimeFormat("24");
		settings.setFontSize("medium");
		settings.setLanguage("system");
		settings.setLevelNotificationsOn(true);
	}

	/** Taps the preference at position of screen, as the list of a preference screen does. */
	static Preference tap(PreferenceScreen screen, String key) {
		// A linear search by key. The click is given position i as the list would, and a key that
		// is not found fails with the key as message.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i).getKey().equals(key)) {
				screen.onItemClick(null, null, i, i);
				return screen.getPreference(i);
			}
		}
		throw new AssertionError(key);
	}

	/** Opens the list preference key and picks its entry at index. */
	static String choose(PreferenceActivity settings, String key, int index) {
		// tap opens the dialog, and settling lets it show. After the entry is clicked, settling
		// again lets the summary update before it is read.
		Preference list = tap(settings.getPreferenceScreen(), key);
		AppHost.settle();
		shadowOf((AlertDialog) ((DialogPreference) list).getDialog()).clickOnItem(index);
		AppHost.settle();
		return list.getSummary().toString();
	}

	/** Each setting shows its choice and changes what the screens show. */
	@Test
	public void settingsChangeDisplays() throws Exception {
		// Two readings give the historical screen data to show.
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		AppHost.sendBattery(59, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		PreferenceActivity settings = (PreferenceActivity) AppHost.launch(new Intent(AppHost.app(), Preferences.class));
		assertEquals("Fahrenheit", choose(settings, "temperature_display", 1));
		assertEquals("12 hours", choose(settings, "time_display", 1));
		assertEquals("Bigger", choose(settings, "font_size", 3));
		assertEquals("French", choose(settings, "language", 2));
		assertEquals("One day", choose(settings, "keep_duration", 0));
		String shown = AppHost.visibleTexts(AppHost.launch(new Intent(AppHost.app(), ActivityDetailsHistorical.class))).toString();
		// The 280 sent with each reading appears as 82.4 ℉, that is 28 °C times 1.8 plus 32. Times
		// must end in AM or PM.
		assertTrue(shown, shown.contains("82.4\u2109") && shown.matches(".*:\\d\\d [AP]M.*"));
		Activity graph = AppHost.launch(new Intent(AppHost.app(), DynGraphActivity.class));
		TextView start = graph.findViewById(R.id.TextViewGraphCaptionStartDate);
		// With font "Bigger", the start caption is 18 units times the display density, in px.
		assertEquals(18 * graph.getResources().getDisplayMetrics().density, start.getTextSize(), 0.01);
		// The language applies at the configuration change the settings screen forces.
		ApplicationMain.getInstance().onConfigurationChanged(new Configuration(AppHost.app().getResources().getConfiguration()));
		// The "French" choice becomes the "fr" locale once the configuration change is handled.
		assertEquals("fr", AppHost.app().getResources().getConfiguration().locale.getLanguage());
		// The "One day" entry is stored as "day".
		assertEquals("day", ApplicationMain.getInstance().getPreferences().getString("keep_duration", null));
	}

	static void installPackage(String name) {
		// A package with a bare ApplicationInfo is enough for the package manager to know the
		// add-on by name.
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = name;
		addOn.applicationInfo = new ApplicationInfo();
		addOn.applicationInfo.packageName = name;
		shadowOf(AppHost.app().getPackageManager()).installPackage(addOn);
	}

	/** The Xtra add-on as a test installs it: its package and its service's binder, which keeps each level line. */
	static List<String> installXtra() {
		final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		installPackage("com.cyveza.bsnapxtra");
		// The intent names the service interface as action and carries an explicit component,
		// which the shadow maps to the stub below.
		Intent bind = new Intent(XtraService.class.getName())
				.setComponent(new ComponentName("com.cyveza.bsnapxtra", "com.cyveza.bsnapxtra.services.MainService"));
		shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new XtraService.Stub() {
			@Override
			public void showLevel(short level, String state, String text) {
				// showLevel records only the text. The level and state are dropped.
				shown.add(text);
			}

			@Override
			public void refreshData() {
				shown.add("refresh");
			}
		});
		// onServiceConnected is then called inside bindService, so binding completes at once.
		shadowOf(AppHost.app()).setBindServiceCallsOnServiceConnectedDirectly(true);
		return shown;
	}

	static Notification posted(int id) {
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** Sets the alert of group (low/high) on with threshold through the Xtra settings screen. */
	static void setAlert(PreferenceActivity xtra, String group, int threshold) {
		PreferenceScreen screen = (PreferenceScreen) xtra.findPreference(group + "_level_screen");
		tap(screen, group + "_level_alert");
		DialogPreference chooser = (DialogPreference) tap(screen, group + "_level_thresold");
		AppHost.settle();
		((NumberPicker) chooser.getDialog().findViewById(R.id.pref_num_picker)).setCurrent(threshold);
		((AlertDialog) chooser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** Behind the Xtra check, alerts set in the Xtra settings fire on crossing, levels reach Xtra, its launcher hides. */
	@Test
	public void xtraSettingsAndAlerts() throws Exception {
		// Clears the static channel field that an earlier test in the same process may have set.
		NotificationChannels.batteryChannel = null;
		List<String> shown = installXtra();
		AppHost.sendBattery(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Activity menuScreen = AppHost.launchApp();
		menuScreen.openOptionsMenu();
		// With the add-on installed, item 11, which opened ActivityGetXtra in MenuJobsTest, opens
		// PreferencesXtra here.
		menuScreen.onOptionsItemSelected(shadowOf(menuScreen).getOptionsMenu().findItem(11));
		PreferenceActivity xtra = (PreferenceActivity) AppHost.launch(shadowOf(menuScreen).getNextStartedActivity());
		assertTrue(xtra instanceof PreferencesXtra);
		setAlert(xtra, "low", 20);
		setAlert(xtra, "high", 22);
		// Only the low group's summary is checked: "Enabled : 20%, ".
		assertEquals("Enabled : 20%, ", xtra.findPreference("low_level_screen").getSummary().toString());
		// Going from 25 to 20 reaches the low threshold, posting notification 103. The high one,
		// 104, is still absent.
		AppHost.sendBattery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Notification low = posted(103);
		assertEquals("BatteryLevelReached", low.getChannelId());
		assertEquals("Low battery level reached : 20%", shadowOf(low).getContentText().toString());
		assertNull(posted(104));
		// Charging at 22 reaches the high threshold of 22, posting 104.
		AppHost.sendBattery(22, BatteryManager.BATTERY_STATUS_CHARGING, 1, 3900, 280);
		assertEquals("High battery level reached : 22%", shadowOf(posted(104)).getContentText().toString());
		// Three level texts reached the add-on, one per reading. The second, for 20 %, begins with
		// the level and two spaces.
		assertEquals(3, shown.size());
		assertTrue(shown.get(1), shown.get(1).startsWith("20%  28"));
		// Enabling the hide option disables the add-on's launcher activity through the package
		// manager.
		assertEquals("Enabled", choose(xtra, "hide_xtra_launcher", 0));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.app().getPackageManager().getComponentEnabledSetting(
				new ComponentName("com.cyveza.bsnapxtra", "com.cyveza.bsnapxtra.activities.HelloActivity")));
	}

	/** Turning level notifications off in the Xtra settings has the data task ask the bound Xtra to refresh. */
	@Test
	public void levelNotificationsOffRefreshesXtra() throws Exception {
		List<String> shown = installXtra();
		AppHost.sendBattery(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		PreferenceActivity xtra = (PreferenceActivity) AppHost.launch(new Intent(AppHost.app(), PreferencesXtra.class));
		tap(xtra.getPreferenceScreen(), "level_notifications");
		// Turning notifications off must lead, asynchronously, to a refreshData call on the bound
		// stub.
		GlobalDataJobsTest.waitUntil(() -> shown.contains("refresh"));
	}

	/** Menu export runs the exporter: a zipped CSV of the snapshots in the app's files, shared through the FileProvider. */
	@Test
	public void exportHistory() throws Exception {
		// Existing snapshots are deleted, so the export holds only the three readings sent below:
		// 60, 59 and 58.
		for (int id : ApplicationMain.getBatteryStatus().getSummary().ids) {
			ApplicationMain.getChargeStatus().deleteSnapshot(id);
		}
		for (int level = 60; level > 57; level--) {
			AppHost.sendBattery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		}
		Activity menuScreen = AppHost.launchApp();
		menuScreen.openOptionsMenu();
		menuScreen.onOptionsItemSelected(shadowOf(menuScreen).getOptionsMenu().findItem(3));
		Intent export = MenuJobsTest.startedService(SnapshotHistoryExporterService.class);
		// The exporter keeps the application of its first load in a static: give it this test's.
		Field context = SnapshotHistoryExporterService.class.getDeclaredField("appContext");
		context.setAccessible(true);
		context.set(null, AppHost.app());
		// The service runs with the intent the menu queued. Settling lets its work finish before
		// the notification is read.
		Robolectric.buildService(SnapshotHistoryExporterService.class, export).create().startCommand(0, 1);
		AppHost.settle();
		Notification done = posted(2);
		assertEquals("HistoryExport", done.getChannelId());
		// The notification's content intent holds the share intent. Its stream URI carries the
		// FileProvider authority.
		Intent share = shadowOf(done.contentIntent).getSavedIntent();
		Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.mideren.batterysnap", zip.getAuthority());
		File[] zips = AppHost.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".zip"));
		// Exactly one zip must be in the files directory, and its name must match the shared URI's
		// last segment.
		assertEquals(1, zips.length);
		assertEquals(zips[0].getName(), zip.getLastPathSegment());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
			assertTrue(in.getNextEntry().getName().matches("export-.*\\.csv"));
			String[] lines = new String(in.readAllBytes()).trim().split("\n");
			// One header line and a row for each snapshot, oldest first; column 8 is the level.
			assertEquals(4, lines.length);
			for (int row = 1; row < lines.length; row++) {
				// Row 1 is 60, row 2 is 59 and row 3 is 58: 61 minus the row.
				assertEquals(String.valueOf(61 - row), lines[row].split(",")[8]);
			}
		}
	}

	/** Alert rules: the first reading never alerts; an alert fires on the crossing reading only, and only while on. */
	@Test
	public void alertThresholds() {
		NotificationChannels.batteryChannel = null;
		// The returned list is not needed here.
		installXtra();
		ApplicationMain.getInstance().getPreferences().edit().putBoolean("low_level_alert", true).putInt("low_level_thresold", 20)
				.putBoolean("high_level_alert", true).putInt("high_level_thresold", 80).commit();
		// Tracing the readings: 10 is the first reading and does not alert. 21 is above 20, so
		// nothing fires. 20 reaches low and fires 103, while 19 stays below. 80 reaches high and
		// fires 104, while 81 stays above. From reading 6 low alerts are off, so 21 and then 20
		// fire nothing.
		int[] levels = {10, 21, 20, 19, 80, 81, 21, 20};
		int[] alert = {0, 0, 103, 0, 104, 0, 0, 0};
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < levels.length; i++) {
			if (i == 6) {
				ApplicationMain.getInstance().getPreferences().edit().putBoolean("low_level_alert", false).commit();
			}
			// Cancelling first means the count covers only this reading's notification.
			manager.cancelAll();
			AppHost.sendBattery(levels[i], BatteryManager.BATTERY_STATUS_CHARGING, 1, 3900, 280);
			assertEquals("reading " + i, alert[i] == 0 ? 0 : 1, shadowOf(manager).size());
			assertTrue("reading " + i, alert[i] == 0 || posted(alert[i]) != null);
		}
	}

	/** Retention rule: each keep_duration choice of the settings drops what is older than its age, but the cut-off state. */
	@Test
	public void retentionChoices() {
		// Ages below are in days before now.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		for (int id : ApplicationMain.getBatteryStatus().getSummary().ids) {
			ApplicationMain.getChargeStatus().deleteSnapshot(id);
		}
		int[] ages = {1000, 800, 400, 200, 40, 10, 2, 0};
		for (int i = 0; i < ages.length; i++) {
			Bundle extras = new Bundle();
			// Every extra of snapshot i is 10 + i.
			for (String key : new String[] {"level", "scale", "status", "health", "plugged", "voltage", "temperature", "present", "technology"}) {
				extras.putInt(key, 10 + i);
			}
			ApplicationMain.getChargeStatus().saveSnapshot(new BatterySnapshot(extras, now - ages[i] * day, 1000 + i, 1000 + i));
		}
		String[] choices = AppHost.app().getResources().getStringArray(R.array.keep_duration_value_list);
		// Choices are taken from index 5 down to 0. After step s, 7 - s snapshots remain: step 0
		// drops the 1000-day one, and step 5 leaves the 2-day and 0-day ones.
		int[] order = {5, 4, 3, 2, 1, 0};
		for (int step = 0; step < order.length; step++) {
			ApplicationMain.getInstance().getPreferences().edit().putString("keep_duration", choices[order[step]]).commit();
			// The result is not used. The count is read after this call.
			ApplicationMain.getChargeStatus().hasSnapshotSince(new Date(now));
			assertEquals(choices[order[step]], ages.length - 1 - step, ApplicationMain.getBatteryStatus().getSnapshotCount());
		}
	}
}
