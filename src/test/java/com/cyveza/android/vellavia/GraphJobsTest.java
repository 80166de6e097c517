/*
 * Drives the history graph and the multi-range graph screens under Robolectric with native
 * graphics, feeding battery readings through AppHost and checking pixels, captions and viewport
 * state. record sends a reading and returns the time stamp the app gave it. The screens are then
 * driven with synthetic touches and clicks, and waitFor polls until asynchronous drawing has
 * caught up. State lives in ApplicationMain and the stored preferences for the whole process, so
 * the @After hook drops it before the next test. In historyGraph each step starts from the
 * viewport the step before it left, so the order of its steps matters.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;
import com.cyveza.android.vellavia.activities.MultiGraphActivity;
import com.cyveza.android.vellavia.services.BatteryChangeService;
import com.cyveza.android.vellavia.view.GraphImageView;

import app.battery.history.TimeRangeSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphJobsTest {
	/**
	 * Short names for the platform status codes passed to record.
	 */
	static final int DIS = BatteryManager.BATTERY_STATUS_DISCHARGING, CHG = BatteryManager.BATTERY_STATUS_CHARGING;

	/** Records a snapshot as a device sends it and returns its time stamp. */
	static long record(int level, int status, int plugged) throws InterruptedException {
		// The pause spaces readings apart in time before each one is sent.
		Thread.sleep(100);
		// Voltage is 3900 plus the level. The 72 % reading gets 3972, which the end of
		// historyGraph expects to see as the caption "3.972V".
		AppHost.sendBattery(level, status, plugged, 3900 + level, 280);
		// The stamp is read back from the app's current level after sending, so it is the stamp
		// the app assigned, not a local clock reading.
		return ApplicationMain.getCurrentLevel().getTimestamp();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times, settling background work and sleeping 20 ms each round, so it
		// waits about two seconds before giving up.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			AppHost.settle();
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a condition that never came true fails the test
		// here.
		assertTrue(done.getAsBoolean());
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void touch(View v, int action, float x, float y, long down, long at) {
		// The caller passes downTime and eventTime, so the gap between events sets the gesture's
		// speed.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	/** Presses and releases a button, then lets the scroll animation run out. */
	static void press(DynGraphActivity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// Views with a click listener are clicked directly. Others get a down and up touch pair at
		// (5, 5), so buttons that handle touches themselves respond too.
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			touch(v, MotionEvent.ACTION_DOWN, 5, 5, t, t);
			touch(v, MotionEvent.ACTION_UP, 5, 5, t, t);
		}
		// Idling the main looper for one simulated second lets scroll animations finish before the
		// caller reads the viewport.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String text(DynGraphActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@After
	public void leaveProcess() throws Exception {
		// Forgetting the process after each test keeps one test's readings and charts from
		// reaching the next.
		StartAndRecordingTest.forgetProcess();
		AppHost.app().onLowMemory(); // the app's own release of its cached charts
	}

	@Test
	public void historyGraph() throws Exception {
		// A negative instantaneous current is set before any reading is sent, so the readings
		// carry current data.
		shadowOf((BatteryManager) AppHost.app().getSystemService(Context.BATTERY_SERVICE))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -400000);
		// The first two stamps are discharging readings. Slots 2 to 5 are filled below.
		long[] t = { record(80, DIS, 0), record(70, DIS, 0), 0, 0, 0, 0 };
		// a reboot after t[2]: the elapsed-time clock goes back, so t[3] starts a new session
		t[2] = t[1] + 50;
		// A stored snapshot at t[2] comes just before the simulated new process, so t[3] opens the
		// second session.
		StartAndRecordingTest.store(t[2], 10 * 3600000L, 60, 3960);
		StartAndRecordingTest.newProcess();
		t[3] = record(65, CHG, BatteryManager.BATTERY_PLUGGED_AC);
		t[4] = record(75, CHG, BatteryManager.BATTERY_PLUGGED_AC);
		t[5] = record(72, DIS, 0);
		// The graph takes its span and centre from the default shared preferences: a 30 000 ms
		// range centred on the newest reading, t[5].
		AppHost.app().getSharedPreferences(AppHost.app().getPackageName() + "_preferences", 0).edit()
				.putLong("dgad_time_range", 30000L).putLong("dgad_time_center", t[5]).commit();
		DynGraphActivity a = (DynGraphActivity) AppHost.launch(new Intent(AppHost.app(), DynGraphActivity.class));
		SurfaceView surface = a.findViewById(R.id.SurfaceViewDynGraph);
		// Robolectric creates no real surface, so each callback is told directly that the surface
		// is 1200 × 300, the size the pixel checks assume.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceChanged(surface.getHolder(), 0, 1200, 300);
		}
		// the bar of the newest snapshot (72 %) at the centre column, in the colour of discharging
		Bitmap bm = (Bitmap) field(a, "graphBitmap");
		// Drawing runs asynchronously. The wait ends once column 605 near the bottom is no longer
		// black and the caption shows the newest value.
		waitFor(() -> bm.getPixel(605, 290) != 0xff000000 && "72%".equals(text(a, R.id.TextViewGraphCaptionValue)));
		// level72 is the top row of the 72 % bar. If labelHeight were 30, it would be 299 - 72 *
		// 270 / 111 = 299 - 175 = 124.
		int lh = (int) field(a, "labelHeight"), level72 = 299 - 72 * (300 - lh) / 111;
		// Three rows below the bar top are coloured, and six rows above it are still black
		// background.
		assertNotEquals(0xff000000, bm.getPixel(605, level72 + 3));
		assertEquals(0xff000000, bm.getPixel(605, level72 - 6));
		// With a 30 000 ms range, the left edge is 15 000 ms before the centre, while the middle
		// caption shows t[5] itself.
		assertEquals(Formatter.formatDateTime(new Date(t[5] - 15000)), text(a, R.id.TextViewGraphCaptionStartDate));
		assertEquals(Formatter.formatDateTime(new Date(t[5])), text(a, R.id.TextViewGraphCaptionMiddleDate));

		// Previous and next snapshot move the centre exactly onto the stamps of neighbouring
		// readings.
		press(a, R.id.PreviousSnapshotButton);
		assertEquals(t[4], a.getViewport().getTimeCenter());
		waitFor(() -> "75%".equals(text(a, R.id.TextViewGraphCaptionValue)));
		press(a, R.id.PreviousSnapshotButton);
		assertEquals(t[3], a.getViewport().getTimeCenter());
		press(a, R.id.NextSnapshotButton);
		assertEquals(t[4], a.getViewport().getTimeCenter());
		// Start of graph goes to getFirstTime. Next session from there lands on t[3], the first
		// reading after the restart.
		press(a, R.id.StartOfGraphButton);
		assertEquals(a.getFirstTime(), a.getViewport().getTimeCenter());
		press(a, R.id.NextSessionButton);
		assertEquals(t[3], a.getViewport().getTimeCenter());
		press(a, R.id.NextSessionButton);
		// From the last session, next session can only move on, to t[5] or later.
		assertTrue(a.getViewport().getTimeCenter() >= t[5]);
		press(a, R.id.PreviousSessionButton);
		assertEquals(t[3], a.getViewport().getTimeCenter());
		press(a, R.id.PreviousSessionButton);
		// Previous session from t[3] lands on t[0], the first reading of the first session.
		assertEquals(t[0], a.getViewport().getTimeCenter());
		// end: first to now, then to the estimated empty time
		press(a, R.id.EndOfGraphButton);
		long now = System.currentTimeMillis();
		// The first end press centres on the wall clock, within 2 s.
		assertTrue(Math.abs(a.getViewport().getTimeCenter() - now) < 2000);
		press(a, R.id.EndOfGraphButton);
		// The second end press moves more than an hour past now.
		assertTrue(a.getViewport().getTimeCenter() > now + 3600000);
		// drag right by 120 px: 120 / 1200 of the span back
		a.getViewport().setTimeCenter(t[5]);
		long d = SystemClock.uptimeMillis();
		touch(surface, MotionEvent.ACTION_DOWN, 600, 150, d, d);
		touch(surface, MotionEvent.ACTION_MOVE, 640, 150, d, d + 10);
		touch(surface, MotionEvent.ACTION_MOVE, 720, 150, d, d + 400);
		touch(surface, MotionEvent.ACTION_UP, 720, 150, d, d + 900);
		// The centre moves back 2000 ms. In a 30 000 ms span over 1200 px that is 80 px, the
		// distance from 640 to 720.
		assertEquals(t[5] - 2000, a.getViewport().getTimeCenter());
		// vertical drag up zooms out
		d = SystemClock.uptimeMillis();
		touch(surface, MotionEvent.ACTION_DOWN, 600, 150, d, d);
		touch(surface, MotionEvent.ACTION_MOVE, 600, 110, d, d + 10);
		touch(surface, MotionEvent.ACTION_MOVE, 600, 80, d, d + 400);
		touch(surface, MotionEvent.ACTION_UP, 600, 80, d, d + 900);
		// Dragging 70 px up (150 to 80) widens the range from 30 000 to 45 000 ms.
		assertEquals(45000, a.getViewport().getTimeRange());
		// fling
		long c0 = a.getViewport().getTimeCenter();
		d = SystemClock.uptimeMillis();
		touch(surface, MotionEvent.ACTION_DOWN, 600, 150, d, d);
		touch(surface, MotionEvent.ACTION_MOVE, 640, 150, d, d + 10);
		touch(surface, MotionEvent.ACTION_MOVE, 800, 150, d, d + 20);
		touch(surface, MotionEvent.ACTION_UP, 820, 150, d, d + 25);
		// c1 is read before the looper runs, so it holds the drag alone, without any fling motion.
		long c1 = a.getViewport().getTimeCenter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// 6000 ms is 160 px at 37.5 ms per px (45 000 ms over 1200 px), the distance from 640 to
		// 800.
		assertEquals(c0 - 6000, c1);
		// After 500 ms of looper time, the fling has carried the centre further back than the drag
		// did.
		assertTrue(a.getViewport().getTimeCenter() < c1);
		// scroller bar
		View scroller = a.findViewById(R.id.scroller);
		d = SystemClock.uptimeMillis();
		// The scroller spans the display width. Dragging its thumb from the middle to near the
		// right end moves the centre past t[5].
		int w = a.getWindowManager().getDefaultDisplay().getWidth();
		touch(scroller, MotionEvent.ACTION_DOWN, w / 2, 5, d, d);
		touch(scroller, MotionEvent.ACTION_MOVE, w - 50, 5, d, d + 10);
		touch(scroller, MotionEvent.ACTION_UP, w - 50, 5, d, d + 20);
		assertTrue(a.getViewport().getTimeCenter() > t[5]);
		// limits: all, none, packed
		StringBuilder limits = new StringBuilder();
		// Each click moves to the next limits mode. The three reads give limits only, then packed
		// only, then both.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.ButtonShowSnapshotLimits).performClick();
			limits.append(a.getViewport().isShowLimits() ? 'L' : '-').append(a.getViewport().isPackedSnapshots() ? 'P' : '-');
		}
		assertEquals("L--PLP", limits.toString());
		// autoscroll: after a slow drag the view follows the new snapshots; the estimate shows
		assertTrue(a.getViewport().isAutoScrolled());
		// 100 px over 1.5 s is a slow drag.
		d = SystemClock.uptimeMillis();
		touch(surface, MotionEvent.ACTION_DOWN, 600, 150, d, d);
		touch(surface, MotionEvent.ACTION_MOVE, 560, 150, d, d + 500);
		touch(surface, MotionEvent.ACTION_MOVE, 500, 150, d, d + 1000);
		touch(surface, MotionEvent.ACTION_UP, 500, 150, d, d + 1500);
		// Robolectric does not run started services by itself, so runServices hands each queued
		// start intent to this controller.
		ServiceController<BatteryChangeService> service = Robolectric.buildService(BatteryChangeService.class).create();
		runServices(service);
		record(71, DIS, 0);
		runServices(service);
		long before = a.getViewport().getTimeCenter();
		long t7 = record(70, DIS, 0);
		runServices(service);
		// A new reading moved the centre forward, so the view follows while autoscroll is on.
		assertTrue(a.getViewport().getTimeCenter() > before);
		assertTrue(text(a, R.id.tvBatteryEstimate).startsWith(a.getString(R.string.battery_estimate_label)));
		// The autoscroll button turns following off again.
		a.findViewById(R.id.ButtonAutoscroll).performClick();
		assertFalse(a.getViewport().isAutoScrolled());
		// metric chooser: metrics without data hidden, voltage chosen
		a.getViewport().setTimeCenter(t[5]);
		a.findViewById(R.id.ValueSelector).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The average current and power entries are absent from the chooser, while instantaneous
		// power is offered.
		assertNull(chooser.findViewById(R.id.current_avg));
		assertNull(chooser.findViewById(R.id.power_avg));
		assertNotNull(chooser.findViewById(R.id.power_now));
		((RadioButton) chooser.findViewById(R.id.voltage)).setChecked(true);
		assertFalse(chooser.isShowing());
		waitFor(() -> text(a, R.id.TextViewGraphCaption).startsWith(a.getString(R.string.battery_voltage_label))
				&& text(a, R.id.TextViewGraphCaptionValue).equals("3.972V"));
	}

	@Test
	public void multiGraphs() throws Exception {
		// The newest reading is 57 %, charging over USB, which every range's rightmost column must
		// show.
		record(50, DIS, 0);
		record(57, CHG, BatteryManager.BATTERY_PLUGGED_USB);
		MultiGraphActivity a = (MultiGraphActivity) AppHost.launch(new Intent(AppHost.app(), MultiGraphActivity.class));
		// Two simulated seconds give all eight views time to draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int[] ids = { R.id.SurfaceViewDailyGraph, R.id.SurfaceView2DaysGraph, R.id.SurfaceView3DaysGraph, R.id.SurfaceView4DaysGraph,
				R.id.SurfaceView5DaysGraph, R.id.SurfaceViewWeeklyGraph, R.id.SurfaceView2WeeksGraph, R.id.SurfaceView1MonthGraph };
		for (int id : ids) {
			GraphImageView v = a.findViewById(id);
			// Each view is drawn into a bitmap of its own size so its pixels can be read.
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			int x = b.getWidth() - 1, h = b.getHeight();
			// the newest column: a bar up to 57 % in the colour of USB charging
			int c = b.getPixel(x, h - 57 * h / 110 + 2);
			// High red and green with low blue is the colour expected for USB charging.
			assertTrue(Color.red(c) > 0x60 && Color.green(c) > 0x60 && Color.blue(c) < 0x40);
			assertEquals(0xff000000, b.getPixel(x, h - 57 * h / 110 - 3));
		}
		GraphImageView daily = a.findViewById(R.id.SurfaceView2DaysGraph);
		// Clicking the two-day view opens the history graph and stores its viewport: centre one
		// day after the view's start, range two days (172 800 000 ms).
		daily.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DynGraphActivity.class.getName(), next.getComponent().getClassName());
		TimeRangeSettings view = ApplicationMain.getInstance().getPreferenceStore();
		assertEquals(daily.getTimeStart() + 86400000L, view.getTimeCenter());
		assertEquals(172800000L, view.getTimeRange());
	}

	/**
	 * Drains the queue of started service intents. Each one is delivered with start id 1, and
	 * settling after each lets its work finish before the next.
	 */
	static void runServices(ServiceController<BatteryChangeService> service) {
		for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
			service.withIntent(i).startCommand(0, 1);
			AppHost.settle();
		}
	}
}
