/*
 * Builds a battery reading either from a bundle of battery extras or from a stored id with its
 * timestamps, and turns it into a charge state code, a debug listing or a CSV row. The bundle
 * constructor copies each non-null extra into the inherited properties map as a string. It then
 * queries the system battery manager for instantaneous and average current, but only for keys the
 * extras lack. getChargeState maps status and plug type to a small code. formatExtras and toCsv
 * both walk the same properties map to render it as text.
 */
package app.battery.history;

import android.os.BatteryManager;
import android.os.Bundle;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;

import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.collect.ReportedException;
import battery.BatteryReading;

import java.io.Serializable;
import java.util.Map;

public final class BatterySnapshot extends BatteryReading
{
	private static final String LOG_TAG = "c";

	/**
	 * Copies the battery extras and fills in current values the extras lack.
	 */
	public BatterySnapshot(Bundle extras, long time, long up, long elapsed)
	{
		// The three times are recorded first; with a null bundle nothing is copied and no current
		// values are queried.
		super(time, up, elapsed);

		if (extras != null)
		{
			// Copy all extras found:
			for (String key : extras.keySet())
			{
				// Every value is stored in its toString form, so int or boolean extras become
				// strings in the map.
				Serializable value = extras.getSerializable(key);
				if (value != null)
				{
					String stringValue = value.toString();

					this.properties.put(key, stringValue);
				}
			}

			// Values already present in the extras take precedence; the manager is asked only for
			// keys that are missing.
			BatteryManager manager = ApplicationMain.getInstance().getBatteryManager();

			//Integer.MIN_VALUE means the property is not available:
			if (!this.properties.containsKey(currentNowKey))
			{
				int currentNow = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
				if (currentNow != Integer.MIN_VALUE)
					this.properties.put(currentNowKey, String.valueOf(currentNow));
			}

			if (!this.properties.containsKey(currentAvgKey))
			{
				int currentAvg = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
				if (currentAvg != Integer.MIN_VALUE)
					this.properties.put(currentAvgKey, String.valueOf(currentAvg));
			}
		}
	}

	public BatterySnapshot(int id, long date, long up, long elapsed)
	{
		this(id, date, up, elapsed, true);
	}

	public BatterySnapshot(int id, long date, long up, long elapsed, boolean writeable)
	{
		super(id, date, up, elapsed, writeable);
	}

	/**
	 * Reports a parsing message through the error reporter, attaching a new exception so a stack
	 * trace is captured; nothing is thrown to the caller.
	 */
	@Override
	protected void onError(String msg)
	{
		ErrorReporter.reportException(LOG_TAG, ErrorCode.E0009 + "Error in value parsing : " + msg, new ReportedException());
	}

	@Override
	public short getChargeState()
	{
		// Charge state code from battery status and plug type:
		if (BatteryManager.BATTERY_STATUS_FULL == getStatus())
			return 0;

		// Full is checked first, so a full battery on AC still yields 0; any plug value other than
		// AC, USB or wireless, including unplugged, maps to 1.
		switch (getPlugged())
		{
			case BatteryManager.BATTERY_PLUGGED_AC: return 3;
			case BatteryManager.BATTERY_PLUGGED_USB: return 2;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS: return 4;
			default: return 1;
		}
	}

	/**
	 * Falls back to "{}" when the map is null; a key k with value 5 prints as [k,<5>].
	 */
	public String formatExtras()
	{
		if (this.properties != null)
		{
			StringBuilder ss = new StringBuilder("{");
			for (Map.Entry<String, String> item : this.properties.entrySet())
			{
				ss.append("[").append(item.getKey()).append(",<")
						.append(item.getValue()).append(">]");
			}
			ss.append("}");
			return ss.toString();
		}
		else
			return "{}";
	}

	/**
	 * Columns come in a fixed order: id, raw timestamp, formatted date, elapsed time raw and
	 * compact, up time raw and compact. After them come the property values in the map's iteration
	 * order, without their keys.
	 */
	public String toCsv()
	{
		ApplicationMain main = ApplicationMain.getInstance();

		StringBuilder sb = new StringBuilder();
		sb.append(this.id).append(",");
		sb.append(this.getTimestamp()).append(",");
		sb.append(Formatter.formatPreciseTimestamp(this.getDate())).append(",");
		sb.append(this.getElapsedTime()).append(",");
		sb.append(Formatter.formatDurationCompact(main, this.getElapsedTime())).append(",");
		sb.append(this.getUpTime()).append(",");
		sb.append(Formatter.formatDurationCompact(main, this.getUpTime()));

		for (String value: this.properties.values())
		{
			// A value containing a comma is wrapped in double quotes so it stays a single field.
			if (value.contains(","))
				value = "\"" + value + "\"";

			sb.append(",");
			sb.append(value);
		}

		// Each row ends with a newline so rows can be appended one after another.
		sb.append("\n");

		return sb.toString();
	}
}
