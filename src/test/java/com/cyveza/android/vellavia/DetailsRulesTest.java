/*
 * Builds an in-memory timeline of six hourly readings and checks the charge grouping and the
 * summary figures computed from it, with no database or screen. ChargeList groups the readings
 * into charges, and the timeline itself yields the extreme values, the state durations and the
 * longest discharge.
 */
package com.cyveza.android.vellavia;

import static org.junit.Assert.assertEquals;

import app.battery.history.BatterySnapshot;
import app.charge.Charge;
import app.charge.ChargeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timeline.MutableTimeline;
import timeline.SnapshotStats;
import timeline.StateDurations;
import timeline.TimelineFactory;

/** The rules the charge map and the history statistics rest on: charge grouping, timeline statistics. */
@RunWith(RobolectricTestRunner.class)
public class DetailsRulesTest {
	static final long HOUR = 3600000L;
	static final long START = System.currentTimeMillis() - 10 * HOUR;

	/** Readings an hour apart as the store loads them: level, status, plugged, temperature, voltage, location ("" none). */
	static MutableTimeline timeline() {
		// Status 2 is charging and 3 is discharging; a place is given as two integers, and reading
		// 1 has none.
		String[][] readings = {{"30", "3", "0", "250", "3700", ""}, {"40", "2", "1", "270", "3800", "48850000 2350000"},
				{"50", "2", "1", "300", "4100", "48850000 2350000"}, {"55", "3", "0", "240", "4000", "48850000 2350000"},
				{"50", "3", "0", "260", "3600", "45760000 4840000"}, {"60", "2", "2", "280", "3900", "45760000 4840000"}};
		String[] keys = {"level", "status", "plugged", "temperature", "voltage", "location"};
		MutableTimeline timeline = TimelineFactory.create(10);
		for (int id = 1; id <= readings.length; id++) {
			BatterySnapshot reading = new BatterySnapshot(id, START + (id - 1) * HOUR, 0, 0);
			for (int k = 0; k < keys.length; k++) {
				// An empty value is not applied, so reading 1 carries no location property.
				if (readings[id - 1][k].length() > 0)
					reading.applyProperty(keys[k], readings[id - 1][k]);
			}
			timeline.append(reading);
		}
		return timeline;
	}

	@Test
	public void chargesGroupReadingsBySamePlaceAndKind() {
		ChargeList list = new ChargeList(timeline());
		StringBuilder charges = new StringBuilder();
		for (Charge charge : list.getCharges())
			charges.append(charge.getFirstSnapshot().getId()).append("-").append(charge.getLastSnapshot().getId())
					.append(":").append(charge.getLevelDelta()).append(" ");
		// A charge runs from the first reading of a group with the same place and kind to the
		// first reading of the next group. Readings 2 and 3 charge at one place and 4 ends them, a
		// delta of 55 - 40 = 15; charge 6 is still open, with delta 0.
		assertEquals("2-4:15 4-5:-5 5-6:10 6-6:0 ", charges.toString());
		assertEquals(2 * HOUR, list.getCharges().get(0).getDuration());
		long ongoing = list.getCharges().get(3).getDuration();
		// The open charge lasts until now, that is now minus reading 6's time of START + 5 hours,
		// within a second.
		assertEquals(System.currentTimeMillis() - START - 5 * HOUR, ongoing, 1000);

		long[] times = {START + HOUR + 1, START + 3 * HOUR, START + 4 * HOUR + 1, System.currentTimeMillis(), START};
		StringBuilder found = new StringBuilder();
		for (long time : times)
			found.append(list.findChargeIndex(time)).append(" ");
		// A time on a charge boundary, START + 3 hours, falls in the later charge; a time before
		// the first charge gives Integer.MIN_VALUE.
		assertEquals("0 1 2 3 " + Integer.MIN_VALUE + " ", found.toString());
	}

	@Test
	public void timelineStatisticsFollowTheReadings() {
		MutableTimeline timeline = timeline();
		SnapshotStats stats = timeline.getSummary();
		int[] figures = {stats.minLevel, stats.minLevelId, stats.maxLevel, stats.maxLevelId, stats.minTemperature, stats.minTemperatureId,
				stats.maxTemperature, stats.maxTemperatureId, stats.minVoltage, stats.minVoltageId, stats.maxVoltage, stats.maxVoltageId,
				stats.startLevel, stats.startLevelId, stats.endLevel, stats.endLevelId};
		// Each extreme comes with the id of the reading that holds it, such as the lowest level 30
		// at reading 1 and the lowest voltage 3600 at reading 5.
		assertEquals("[30, 1, 60, 6, 240, 4, 300, 3, 3600, 5, 4100, 3, 50, 5, 55, 4]", java.util.Arrays.toString(figures));
		long now = System.currentTimeMillis();
		assertEquals(now - START - 5 * HOUR, stats.getStatusDuration(now));

		StateDurations durations = timeline.getStateDurations();
		assertEquals("0 3 2", durations.offDuration / HOUR + " " + durations.onDuration / HOUR + " " + durations.busyDuration / HOUR);
		// The longest discharge runs from its first discharging reading to the reading that ends it.
		assertEquals(2 * HOUR, timeline.getLongestRunDuration());
		// Readings 4 and 5 discharge and reading 6 ends the run: from START + 3 hours to START + 5
		// hours, two hours, starting at id 4.
		assertEquals(4, timeline.getLongestRunStartId());

		// Removing the lowest reading (a prune) gives the lowest level of the readings that remain.
		timeline.removeRange(1, 2);
		// Only reading 1 goes, since reading 2, at level 40, is then the lowest.
		assertEquals("40 2", timeline.getSummary().minLevel + " " + timeline.getSummary().minLevelId);
	}
}
