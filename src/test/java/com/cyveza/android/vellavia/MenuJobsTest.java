package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cyveza.android.vellavia.activities.ActivityAllowNotifications;
import com.cyveza.android.vellavia.activities.ActivityDetailsHistorical;
import com.cyveza.android.vellavia.activities.ActivityDetailsInstant;
import com.cyveza.android.vellavia.activities.ActivityGetAlerts;
import com.cyveza.android.vellavia.activities.ActivityGetXtra;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;
import com.cyveza.android.vellavia.activities.MultiGraphActivity;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.activities.globaldata.ActivityGlobalData;
import com.cyveza.android.vellavia.activities.globaldata.ActivityShareGlobalData;
import com.cyveza.android.vellavia.activities.preferences.Preferences;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetDetailedImageConfiguration;
import com.cyveza.android.vellavia.services.SnapshotHistoryExporterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** J4: each switcher button opens its screen; system info falls back to the dialog; Go Xtra to the offer page. */
	@Test
	public void mainMenuButtons() throws Exception {
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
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
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), started(menu));
		}
		menu.findViewById(R.id.ButtonDisplaySystemInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) info.findViewById(R.id.memory_available_for_history)).getText().toString().endsWith(" Mb"));
		info.findViewById(R.id.button_ok).performClick();
		assertFalse(info.isShowing());
	}

	/** J5: the options menu items of BaseActivity. */
	@Test
	public void optionsMenu() throws Exception {
		AppHost.sendBattery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		Activity screen = AppHost.launchApp();
		screen.openOptionsMenu();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(14).isVisible());
		screen.onOptionsItemSelected(menu.findItem(1));
		assertEquals(Preferences.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(12));
		assertEquals(ActivityGetAlerts.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(11));
		assertEquals(ActivityGetXtra.class.getName(), started(screen));
		screen.onOptionsItemSelected(menu.findItem(3));
		Intent service;
		do {
			service = shadowOf(AppHost.app()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(SnapshotHistoryExporterService.class.getName()));
		screen.onOptionsItemSelected(menu.findItem(2));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.AboutView)).getText().toString().contains("history statistics"));
		screen.onOptionsItemSelected(menu.findItem(13));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		screen.onOptionsItemSelected(menu.findItem(14));
		assertFalse(ApplicationMain.getInstance().isNoAdsPurchased());
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE));
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
	}
}
