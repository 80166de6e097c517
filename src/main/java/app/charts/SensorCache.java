/*
 * Keeps a small map from battery metric to chart, so repeated requests reuse a chart instead of
 * building and loading a new one. A chart that leaves the map, whether by eviction or by
 * clearCache, is terminated. On a hit, forType asks the chart to reload and returns it. On a miss,
 * it creates the matching chart, starts it asynchronously and stores it.
 */
package app.charts;

import android.util.Log;

import battery.BatteryMetric;
import vellavia.cache.LruMap;
import com.cyveza.android.vellavia.ApplicationMain;

import java.util.Iterator;
import java.util.Map;

public abstract class SensorCache {
	private final static String LOG_TAG = "m";

	/**
	 * The parent map decides eviction; this subclass only terminates the chart that leaves, both
	 * on eviction and on clear.
	 */
	private static LruMap cache = new LruMap(2) {
		@Override public void clear() {
			for (Iterator iterator = values().iterator(); iterator.hasNext(); ) {
				final Chart chart = (Chart)iterator.next();
				chart.terminate();
			}

			super.clear();
		}

		@Override protected boolean removeEldestEntry(Map.Entry eldest) {
			final boolean result = super.removeEldestEntry(eldest);

			if (result) {
				final Chart chart = (Chart)eldest.getValue();
				chart.terminate();
			}

			return result;
		}
	};

	public synchronized static Chart forType(final BatteryMetric type) {
		final Chart fromCache = (Chart)cache.get(type);

		if (fromCache != null) {
			// A cached chart is reloaded rather than rebuilt.
			fromCache.reload();
			return fromCache;
		}

		final Chart result;
		switch (type) {
			case LEVEL: {
				final LevelChart r;

				result = r = new LevelChart();
				r.startAsync();
				break;
			}

			case VOLTAGE: {
				final VoltageGraph r;

				result = r = new VoltageGraph();
				r.startAsync();
				break;
			}

			case TEMPERATURE: {
				final TemperatureGraph r;

				result = r = new TemperatureGraph();
				r.startAsync();
				// Only the temperature chart is also registered for application messages; its
				// onStatus recomputes the display bounds.
				ApplicationMain.getInstance().addMessageListener(r);
				break;
			}

			case BURN_RATE: {
				final BurnRateChart r;

				result = r = new BurnRateChart();
				r.startAsync();
				break;
			}

			case AWAKE_RATIO: {
				final AwakeRatioChart r;

				result = r = new AwakeRatioChart();
				r.startAsync();
				break;
			}

			case CURRENT_AVG: {
				final CurrentAvgChart r;

				result = r = new CurrentAvgChart();
				r.startAsync();
				break;
			}

			case CURRENT_NOW: {
				final CurrentNowChart r;

				result = r = new CurrentNowChart();
				r.startAsync();
				break;
			}

			case POWER_AVG: {
				final PowerAvgGraph r;

				result = r = new PowerAvgGraph();
				r.startAsync();
				break;
			}

			case POWER_NOW: {
				final PowerNowGraph r;

				result = r = new PowerNowGraph();
				r.startAsync();
				break;
			}

			default: {
				Log.e(LOG_TAG, "Bad value constant type" + type);
				// An unknown metric logs an error and falls back to the level chart, which is then
				// cached under the unknown key as well.
				result = forType(BatteryMetric.LEVEL);
			}
		}

		cache.put(type, result);
		return result;
	}

	public static void clearCache() {
		cache.clear();
	}
}
