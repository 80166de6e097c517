/*
 * Drives the app under Robolectric to check how it reacts to its three add-ons. Install and
 * removal broadcasts set its installed flags, and each offer page links to its add-on's store
 * page. Level changes and the share button go through Alerts once it is present. The main menu's
 * ad banner follows the first-launch, purchase and Xtra rules. SettingsJobsTest installs packages
 * and AppHost sends battery broadcasts and runs queued work; each step settles before its
 * assertion so that broadcasts and posted tasks have run.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.webkit.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyveza.android.vellavia.activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.snapshot.SqliteSnapshotStore;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AddOnJobsTest {
	/**
	 * Sends a package broadcast whose data is a package: URI for the name, then runs the queued
	 * work so that app state can be checked at once.
	 */
	static void packageBroadcast(String action, String addOn) {
		AppHost.app().sendBroadcast(new Intent(action, Uri.parse("package:" + addOn)));
		AppHost.settle();
	}

	/** The add-on state follows package installs and removals. */
	@Test
	public void addOnStateFollowsInstalls() {
		// A reading is sent first so the app has a current level to send to Xtra once it appears.
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		ApplicationMain app = ApplicationMain.getInstance();
		assertFalse(app.isXtraInstalled() || app.isAlertsInstalled() || app.isLocationInstalled());
		// The returned list collects what reaches the installed Xtra; its first entry is checked
		// after the install broadcast.
		List<String> xtraShown = SettingsJobsTest.installXtra();
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.cyveza.bsnapxtra");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.mideren.batterysnap.alerts");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.mideren.batterysnap.location");
		assertTrue(app.isXtraInstalled() && app.isAlertsInstalled() && app.isLocationInstalled());
		// An installed Xtra gets the current level at once.
		assertTrue(xtraShown.get(0), xtraShown.get(0).startsWith("60%"));
		// Only Xtra is removed from the package manager; the other two flags clear from their
		// removal broadcasts alone, as they were set by broadcasts alone.
		shadowOf(AppHost.app().getPackageManager()).deletePackage("com.cyveza.bsnapxtra");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.cyveza.bsnapxtra");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.mideren.batterysnap.alerts");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.mideren.batterysnap.location");
		assertFalse(app.isXtraInstalled() || app.isAlertsInstalled() || app.isLocationInstalled());
	}

	/** Each offer page shows its text and opens the store page of its add-on. */
	@Test
	public void offerPages() throws Exception {
		Class<?>[] pages = {ActivityGetXtra.class, ActivityGetAlerts.class, ActivityGetLocation.class};
		int[] views = {R.id.WebViewGetXtra, R.id.WebViewGetAlerts, R.id.WebViewGetLocation};
		int[] buttons = {R.id.ButtonGetXtra, R.id.ButtonGetAlerts, R.id.ButtonGetLocation};
		String[] addOns = {"com.cyveza.bsnapxtra", "com.mideren.batterysnap.alerts", "com.mideren.batterysnap.location"};
		// The four arrays are parallel: index i gives one add-on's page, web view, button and
		// package name.
		for (int i = 0; i < pages.length; i++) {
			Activity page = AppHost.launch(new Intent(AppHost.app(), pages[i]));
			// The page text is read from the HTML last loaded into its WebView; a paragraph tag
			// shows that text was loaded.
			String html = shadowOf((WebView) page.findViewById(views[i])).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("<p>"));
			page.findViewById(buttons[i]).performClick();
			Intent store = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// The store page is opened through a market: URI carrying the add-on's package id.
			assertEquals("market://details?id=" + addOns[i], store.getDataString());
			page.findViewById(R.id.ButtonBack).performClick();
			assertTrue(page.isFinishing());
		}
	}

	/** Level notifications and the share button go to the Alerts add-on when present, else to its offer page. */
	@Test
	public void levelNotificationThroughAlerts() throws Exception {
		AppHost.sendBattery(55, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Activity details = AppHost.launch(new Intent(AppHost.app(), ActivityDetailsInstant.class));
		// Before Alerts is installed, share opens the Alerts offer page.
		details.findViewById(R.id.btn_share).performClick();
		assertEquals(ActivityGetAlerts.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		SettingsJobsTest.installPackage("com.mideren.batterysnap.alerts");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.mideren.batterysnap.alerts");
		// The drop from 55 to 54 after Alerts is installed makes the app broadcast a LEVEL intent
		// to it.
		AppHost.sendBattery(54, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Intent sent = null;
		// Keeps the last matching broadcast, so the newest LEVEL intent is checked; if none was
		// sent, sent stays null and the next line throws.
		for (Intent broadcast : shadowOf(AppHost.app()).getBroadcastIntents()) {
			if ("com.mideren.batterysnap.alerts.LEVEL".equals(broadcast.getAction())) {
				sent = broadcast;
			}
		}
		// The level extra is read as a short.
		assertEquals(54, sent.getShortExtra("level", (short) 0));
		assertEquals("down", sent.getStringExtra("direction"));
		assertFalse(sent.getBooleanExtra("is_manual", true));
		// With Alerts present, share starts its notification activity flagged as manual.
		details.findViewById(R.id.btn_share).performClick();
		Intent manual = shadowOf(details).getNextStartedActivity();
		assertEquals("com.mideren.batterysnap.alerts.activities.NotificationActivity", manual.getComponent().getClassName());
		assertTrue(manual.getBooleanExtra("is_manual", false));
	}

	/**
	 * Reports "removed" when the screen has no ad view, "banner" when the placeholder text is
	 * visible, and "empty" otherwise.
	 */
	static String banner(Activity screen) {
		ViewGroup ad = screen.findViewById(R.id.ad);
		return ad == null ? "removed" : AppHost.visibleTexts(screen).contains("Ad placeholder") ? "banner" : "empty";
	}

	/** The banner stand-in shows on the main menu only when every rule of createAdBanner allows it. */
	@Test
	public void adBannerRules() throws Exception {
		// A long-used install: snapshot ids past 1000.
		ApplicationMain.getInstance().getDatabase().execSQL("insert into snapshots (_id, created_date, up_time, elapsed_time) values (?, 0, 0, 0)",
				new Object[] {1000 + SqliteSnapshotStore.getInstance().getMaxSnapshotId()});
		// The row inserted above has an id 1000 past the current maximum, so the install looks
		// long used before this reading is stored.
		AppHost.sendBattery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		ApplicationMain app = ApplicationMain.getInstance();
		long day = 24L * 3600 * 1000;
		// A first launch 31 days ago puts the install past the 30-day trial.
		app.getPreferences().edit().putLong("first_launch_timestamp", System.currentTimeMillis() - 31 * day).commit();
		Intent menu = new Intent(AppHost.app(), ActivitySwitcher.class);
		// Not within five minutes of the start.
		assertEquals("removed", banner(AppHost.launch(menu)));
		// Advancing the main looper six minutes passes the five-minute window, so the next launch
		// shows the banner.
		ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
		assertEquals("banner", banner(AppHost.launch(menu)));
		// The trial: 30 days from the first launch.
		app.getPreferences().edit().putLong("first_launch_timestamp", System.currentTimeMillis() - 29 * day).commit();
		assertEquals("removed", banner(AppHost.launch(menu)));
		// With no first-launch time stored, launching the menu stores the current time, which
		// starts a fresh trial and hides the banner.
		app.getPreferences().edit().remove("first_launch_timestamp").commit();
		assertEquals("removed", banner(AppHost.launch(menu)));
		assertTrue(app.getPreferences().getLong("first_launch_timestamp", 0) > System.currentTimeMillis() - day);
		// Restores a date past the trial so that only the purchase rules below decide.
		app.getPreferences().edit().putLong("first_launch_timestamp", System.currentTimeMillis() - 31 * day).commit();
		// The menu restores purchases: none held clears the flag, a held remove-ads purchase (the test's own call)
		// sets it, a later pending one clears it again; or Xtra present.
		app.setNoAdsPurchased(true);
		// The flag set just above is cleared by the menu's restore because no purchase is held, so
		// the banner shows.
		assertEquals("banner", banner(AppHost.launch(menu)));
		BillingClient.addTestPurchase(new Purchase("com.mideren.battery_snap.remove_ads", "inapp", Purchase.PurchaseState.PURCHASED, "t1"));
		assertEquals("removed", banner(AppHost.launch(menu)));
		BillingClient.addTestPurchase(new Purchase("com.mideren.battery_snap.remove_ads", "inapp", Purchase.PurchaseState.PENDING, "t2"));
		assertEquals("banner", banner(AppHost.launch(menu)));
		SettingsJobsTest.installXtra();
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.cyveza.bsnapxtra");
		assertEquals("removed", banner(AppHost.launch(menu)));
		// createAdBanner itself returns null for another activity, the Xtra offer page, with Xtra
		// installed.
		assertNull(app.createAdBanner(AppHost.launch(new Intent(AppHost.app(), ActivityGetXtra.class))));
	}
}
