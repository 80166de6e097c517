/*
 * Checks under Robolectric the rules behind the history graphs: tick spacing on the time and value
 * axes, and series that charts derive from snapshots recorded through simulated battery
 * broadcasts. derivedSeries drives the app end to end. It sets the current, sends four readings
 * and loads the full snapshot range. It then polls each chart cache until it holds one point per
 * stored snapshot before reading the value at now.
 */
package app.charts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;

import app.battery.history.SnapshotRange;

import axis.TimeAxis;
import battery.BatteryMetric;
import chart.ChartRange;

import com.cyveza.android.vellavia.ApplicationMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** The rules the history graphs rest on: axis ticks, series derived from the stored snapshots. */
@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {
	@Test
	public void axisTicks() {
		// 30 s over at most 10 ticks: every 5 s, on round seconds, labels with seconds
		TimeAxis axis = new TimeAxis(10);
		// The start lies off a round second, so the check that the first tick is a multiple of
		// 5000 proves rounding.
		long start = 1_700_000_001_234L;
		axis.setRange(start, start + 29_999);
		// The first multiple of 5000 at or after the start is 3766 ms later; five more ticks at 5
		// s reach 28766 ms, which is inside the 29999 ms span, so there are six ticks.
		assertEquals(6, axis.getTickCount());
		assertEquals(5000, axis.getTickTime(1) - axis.getTickTime(0));
		assertEquals(0, axis.getTickTime(0) % 5000);
		assertTrue(axis.getTickTime(0) >= start && axis.getTickTime(5) <= start + 29_999);
		// value ticks: 1, 2 or 5 times a power of ten, inside the bounds, negative ones too
		ChartRange volts = new ChartRange(3800, 4200);
		// The span from 3800 to 4200 is 400; a step of 100 gives the five ticks 3800, 3900, 4000,
		// 4100 and 4200.
		assertArrayEquals(new int[] { 3800, 100, 5 }, new int[] { volts.getStart(), volts.getStep(), volts.getCount() });
		ChartRange mixed = new ChartRange(-437, 1212);
		// From -437 to 1212 with a step of 500, the multiples inside the bounds are 0, 500 and
		// 1000; -500 is below -437.
		assertArrayEquals(new int[] { 0, 500, 3 }, new int[] { mixed.getStart(), mixed.getStep(), mixed.getCount() });
		ChartRange negative = new ChartRange(-1200, -300);
		// From -1200 to -300 with a step of 200, the ticks are -1200, -1000, -800, -600 and -400.
		assertArrayEquals(new int[] { -1200, 200, 5 }, new int[] { negative.getStart(), negative.getStep(), negative.getCount() });
	}

	/**
	 * Polls up to 100 times, 20 ms apart, running queued work each time. It returns the chart even
	 * if count was never reached, so the caller's size check fails instead of hanging.
	 */
	static Chart loaded(BatteryMetric type, int count) throws InterruptedException {
		Chart chart = SensorCache.forType(type);
		for (int i = 0; i < 100 && chart.getTimestamps().size() < count; i++) {
			AppHost.settle();
			Thread.sleep(20);
		}
		return chart;
	}

	@Test
	public void derivedSeries() throws Exception {
		// A current of -1500000 µA is 1500 mA drawn; the power check below multiplies it by the
		// last voltage.
		shadowOf((BatteryManager) AppHost.app().getSystemService(Context.BATTERY_SERVICE))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1500000);
		int[] levels = { 90, 89, 88, 88 };
		for (int i = 0; i < levels.length; i++) {
			// Sends voltages 4000, 3990, 3980 and 3970 mV; the last one gives 1500 × 3970 / 1000 =
			// 5955 mW.
			AppHost.sendBattery(levels[i], BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 4000 - i * 10, 300 + i);
			Thread.sleep(50);
		}
		int stored = ApplicationMain.getBatteryStatus().getSummary().ids.length;
		// the window the graphs load: once loaded, its ids are recorded as loaded, so loading stops
		SnapshotRange range = new SnapshotRange(ApplicationMain.getBatteryStatus().getFirstSnapshot().getId(),
				ApplicationMain.getBatteryStatus().getLastSnapshotId(), 20, null);
		// Loading from the first to the last snapshot id returns every stored snapshot.
		assertEquals(stored, ApplicationMain.getBatteryStatus().updateChart(range, null).size());
		assertTrue(range.isFull());
		long now = System.currentTimeMillis();
		Chart power = loaded(BatteryMetric.POWER_NOW, stored);
		assertEquals(stored, power.size());
		// power: current (1500 mA drawn) times voltage (3970 mV)
		assertEquals("-5955mW", power.formatValue(power.getSelection(now, now).getPosition()));
		// burn rate: positive while the level drops
		Chart burn = loaded(BatteryMetric.BURN_RATE, stored);
		assertEquals(stored, burn.size());
		String rate = burn.formatValue(burn.getSelection(now, now).getPosition());
		assertTrue(rate, rate.endsWith("%/h") && !rate.startsWith("-") && !rate.startsWith("0.0"));
		// a drop of 63 points stays positive too
		AppHost.sendBattery(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3700, 300);
		// Waits for one point more than before, which is the new reading.
		burn = loaded(BatteryMetric.BURN_RATE, stored + 1);
		// now is taken after the new reading arrives so that the selection lands on it.
		now = System.currentTimeMillis();
		rate = burn.formatValue(burn.getSelection(now, now).getPosition());
		assertTrue(rate, rate.endsWith("%/h") && !rate.startsWith("-"));
	}
}
