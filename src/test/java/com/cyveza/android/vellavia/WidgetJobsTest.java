/*
 * Robolectric tests that drive the battery widget from start to end. A battery broadcast supplies
 * the values, the provider draws a bitmap into each widget's views, an alarm fed to the service
 * redraws it, and the configuration screens pass control through started intents and returned
 * results until a design string is saved for the widget id. Before each test, static state is
 * cleared by reflection and through reset calls, so no test sees state left by another. Tests tell
 * a newly drawn bitmap from a reused one by its identity hash, and read what was drawn from its
 * shadow description.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.cyveza.android.vellavia.activities.ActivityGetXtra;
import com.cyveza.android.vellavia.activities.ActivityLauncherProxy;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetConfiguration;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetDetailedImageConfiguration;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetDetailedTextConfiguration;
import com.cyveza.android.vellavia.activities.widgetconfiguration.WidgetInitialConfiguration;
import com.cyveza.android.vellavia.services.BatteryChangeService;
import com.cyveza.android.vellavia.widgets.WidgetProvider;

import app.core.BackgroundUpdateManager;
import app.norlario.WidgetRegistry;
import app.progress.WidgetConfigHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	/**
	 * Shadow of the app's AppWidgetManager, fetched anew before each test; it creates and binds
	 * widget ids and hands back the views last applied to each one.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void freshRegistry() throws Exception {
		// Each test is a fresh process for the registry and the alarm of the minute tick.
		fresh(WidgetRegistry.class, "instance", null);
		fresh(BatteryChangeService.class, "nextAlarmTime", 0L);
		WidgetConfigHolder.reset();
		BackgroundUpdateManager.getInstance().detach();
		widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
	}

	/**
	 * Writes a static field by reflection: the null target only works for static fields, and
	 * setAccessible lets it reach private ones. If a field is renamed, getDeclaredField throws,
	 * and setup fails for every test.
	 */
	private static void fresh(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Waits for the registry thread to draw, then gives the widget's bitmap and its drawing. */
	private String drawn(int id) throws Exception {
		AppHost.settle();
		// The get() call blocks until the registry's work is done, so the views read next already
		// hold its drawing.
		WidgetRegistry.getInstance().loadAllDesigns().get();
		// The casts require WidgetButton to be an ImageView showing a BitmapDrawable; any other
		// view or drawable throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.WidgetButton)).getDrawable()).getBitmap();
		// The identity hash shows whether a new bitmap object was handed over, and Robolectric's
		// bitmap description lists the draw calls, so tests can match the drawable name and its
		// offset.
		return System.identityHashCode(bitmap) + " " + shadowOf(bitmap).getDescription();
	}

	@Test
	public void widgetShowsLiveValuesOnTicksAndOpensApp() throws Exception {
		// The voltage is in millivolts and the temperature in tenths of a degree, as the checks
		// below show: 3900 becomes "3.9 V" and 280 becomes "28.0℃".
		AppHost.sendBattery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		int id = widgets.createWidget(WidgetProvider.class, R.layout.battery_snap_widget);
		String first = drawn(id);
		// The default design, cut at the level: 72 px * (100 - 57) / 100.
		assertTrue(first, first.contains("drawable/widget_battery with ColorMatrixColorFilter at (0,30)"));
		SharedPreferences shown = ApplicationMain.getInstance().getPreferences();
		assertEquals(57, shown.getInt("widget-text-view-percentage", 0));
		assertEquals("3.9 V", shown.getString("widget-text-view-voltage", ""));
		assertEquals("28.0℃", shown.getString("widget-text-view-temperature", ""));
		assertFalse(shown.getString("widget-text-view-remaining-1", "").isEmpty());
		// A saved setting is the design name followed by '?' and its parameters.
		assertTrue(ApplicationMain.getSettings().loadAll().get(id).toString().startsWith("battery?"));

		// A new snapshot, then the app's tick, which sets the minute alarm, and that alarm.
		AppHost.sendBattery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 4100, 300);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		AppHost.settle();
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// Robolectric does not fire alarms on its own, so the intent saved in the next alarm's
		// PendingIntent is taken out and sent to the service by hand.
		Intent tick = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(BatteryChangeService.class, tick).create().startCommand(0, 1);
		String second = drawn(id);
		// A different identity hash means a new bitmap was drawn, rather than the old one being
		// changed in place.
		assertNotEquals(first.split(" ")[0], second.split(" ")[0]);
		// At level 80 the cut is 72 * (100 - 80) / 100 = 14.4, which is drawn at row 14.
		assertTrue(second, second.contains("at (0,14)"));
		assertEquals(80, shown.getInt("widget-text-view-percentage", 0));
		assertEquals("4.1 V", shown.getString("widget-text-view-voltage", ""));

		// A tap opens the app for this widget.
		widgets.getViewFor(id).findViewById(R.id.WidgetButton).performClick();
		Intent tap = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(ActivityLauncherProxy.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(ActivityLauncherProxy.class, tap).create();
		// Creating the proxy with the tap intent records the tapped widget's id as the current
		// one.
		assertEquals(id, WidgetConfigHolder.getCurrent().getWidgetId());

		// Deleted by the host: the design goes.
		new WidgetProvider().onReceive(AppHost.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse((Boolean) WidgetRegistry.getInstance().hasDesign(id).get());
		assertEquals(null, ApplicationMain.getSettings().loadAll().get(id));
	}

	@Test
	public void eachWidgetGetsViewsOfItsOwn() throws Exception {
		AppHost.sendBattery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.battery_snap_widget, 2);
		String first = drawn(ids[0]);
		// Both widgets show the same battery values, so the strings differ only through their
		// bitmap objects; the two widgets share no bitmap.
		assertNotEquals(first, drawn(ids[1]));
		// The views handed for the first widget, applied anew, still hold its own picture and tap.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(ids[0]);
		assertEquals(first, drawn(ids[0]));
		widgets.getViewFor(ids[0]).findViewById(R.id.WidgetButton).performClick();
		Intent tap = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(ids[0], tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void configuringWidgetSavesItsDesignAndRedrawsIt() throws Exception {
		AppHost.sendBattery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3900, 280);
		// A fixed id is bound by hand, as a host does before it sends the configure intent.
		int id = 7;
		widgets.bindAppWidgetId(id, new ComponentName(AppHost.app(), WidgetProvider.class));
		ActivityController<WidgetInitialConfiguration> initial = Robolectric.buildActivity(WidgetInitialConfiguration.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		// The first screen does not configure anything itself; it starts the image screen for a
		// result.
		Intent toImage = shadowOf(initial.get()).getNextStartedActivityForResult().intent;
		Activity image = Robolectric.buildActivity(WidgetDetailedImageConfiguration.class, toImage).setup().get();
		((SeekBar) image.findViewById(R.id.seek_bar_level_contrast)).setProgress(70);

		// The design picker: the Xtra designs stay behind the add-on, then a plain design is chosen.
		Intent toDesigns = shadowOf(image).getNextStartedActivityForResult().intent;
		ActivityController<WidgetConfiguration> picker = Robolectric.buildActivity(WidgetConfiguration.class, toDesigns).setup();
		Activity designs = picker.get();
		designs.findViewById(R.id.ButtonXtraWidgets).performClick();
		assertEquals(ActivityGetXtra.class.getName(), shadowOf(designs).getNextStartedActivity().getComponent().getClassName());
		((TableLayout) designs.findViewById(R.id.widget_styles)).getChildAt(1).performClick();
		picker.pause();
		// Passes the picker's result back to the image screen, as the system would when the picker
		// closes.
		shadowOf(image).receiveResult(toDesigns, shadowOf(designs).getResultCode(), shadowOf(designs).getResultIntent());

		// The text settings, whose screen answers the placement when left.
		Intent toText = shadowOf(image).getNextStartedActivity();
		Activity text = Robolectric.buildActivity(WidgetDetailedTextConfiguration.class, toText).setup().get();
		text.findViewById(R.id.CheckBoxDisplayVoltage).performClick();
		// Returning OK from the image step lets the first screen finish with its own result for
		// the host.
		shadowOf(initial.get()).receiveResult(toImage, Activity.RESULT_OK, null);

		assertEquals(Activity.RESULT_OK, shadowOf(initial.get()).getResultCode());
		assertEquals(id, shadowOf(initial.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		String saved = ApplicationMain.getSettings().loadAll().get(id).toString();
		// The contrast bar was set to 70 and is stored as lc=30, that is 100 - 70. Row 1 of the
		// styles table gives glass_battery, and the voltage checkbox gives dv=y.
		assertTrue(saved, saved.startsWith("glass_battery?") && saved.contains("&lc=30&") && saved.contains("&dv=y&"));
		String drawn = drawn(id);
		assertTrue(drawn, drawn.contains("drawable/widget_glass_battery"));
	}

	@Test
	public void xtraDesignsComeFromTheAddOn() throws Exception {
		PackageInfo xtra = new PackageInfo();
		// With this package installed, the picker takes the add-on path instead of sending the
		// user to the ActivityGetXtra screen.
		xtra.packageName = "com.cyveza.bsnapxtra";
		shadowOf(AppHost.app().getPackageManager()).installPackage(xtra);
		// This activity is started without an intent, so the current holder is created here for
		// widget id 0.
		WidgetConfigHolder.create(0);
		ActivityController<WidgetConfiguration> picker = Robolectric.buildActivity(WidgetConfiguration.class).setup();
		Activity designs = picker.get();
		designs.findViewById(R.id.ButtonXtraWidgets).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(designs).getNextStartedActivityForResult();
		assertEquals("com.cyveza.bsnapxtra.activities.AZodiac", pick.intent.getComponent().getClassName());
		shadowOf(designs).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE", "xtra_gold?lc=40"));
		assertEquals("xtra_gold", WidgetConfigHolder.getCurrent().getConfig().getName());
		// After a design is chosen, the picker points its result at the text settings screen.
		assertEquals(WidgetDetailedTextConfiguration.class.getName(), shadowOf(designs).getResultIntent().getComponent().getClassName());
		picker.pause();
	}
}
