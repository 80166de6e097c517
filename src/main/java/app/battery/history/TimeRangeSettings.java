/*
 * Holds the history view's time window, as a range length and a center, plus three display flags.
 * The constructor loads them from shared preferences and only save writes them back. Setters and
 * shiftCenter change memory alone, so save must be called to persist their changes.
 */
package app.battery.history;

import android.content.SharedPreferences;

/**
 * Stores currently used time range and other persisted UI settings.
 */
public final class TimeRangeSettings
{
	private static String RANGE_KEY = "dgad_time_range";
	private static String CENTER_KEY = "dgad_time_center";
	private static String SHOW_LIMITS_KEY = "dgad_show_limits";
	private static String PACKED_KEY = "dgad_packed_snapshots";
	private static String AUTOSCROLL_KEY = "dgad_autoscrolled";

	private long timeRange;

	private long timeCenter;

	private boolean showLimits = true;
	private boolean packedSnapshots = true;
	private boolean autoScrolled;

	public TimeRangeSettings(SharedPreferences prefs)
	{
		//Try to read time range as long:
		try
		{
			// The default range is five minutes in milliseconds, 5 * 60 * 1000 = 300000.
			this.timeRange = prefs.getLong(RANGE_KEY, 5 * 60 * 1000);
		}
		catch (ClassCastException ignore)
		{
			//The key was stored as int, so read it that way and drop it:
			this.timeRange = prefs.getInt(RANGE_KEY, 5 * 60 * 1000);
			// The value just read stays in memory, and save later writes it back under the same
			// key as a long.
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove(RANGE_KEY);
			edit.apply();
		}
		// Without a stored center, the window is centred on the current time.
		this.timeCenter = prefs.getLong(CENTER_KEY, System.currentTimeMillis());
		this.showLimits = prefs.getBoolean(SHOW_LIMITS_KEY, true);
		this.packedSnapshots = prefs.getBoolean(PACKED_KEY, true);
		// The field starts false, but a missing key reads as true here.
		this.autoScrolled = prefs.getBoolean(AUTOSCROLL_KEY, true);
	}

	/**
	 * Subtracts the delta, so a positive delta moves the centre back; for example centre 1000 with
	 * delta 200 gives 800.
	 */
	public void shiftCenter(long delta)
	{
		this.timeCenter -= delta;
	}

	public long getTimeCenter()
	{
		return timeCenter;
	}

	public long getTimeRange()
	{
		return timeRange;
	}

	public boolean isAutoScrolled()
	{
		return autoScrolled;
	}

	public boolean isShowLimits()
	{
		return showLimits;
	}

	public boolean isPackedSnapshots()
	{
		return packedSnapshots;
	}

	public void save(SharedPreferences prefs)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(CENTER_KEY, timeCenter);
		edit.putLong(RANGE_KEY, timeRange);
		edit.putBoolean(SHOW_LIMITS_KEY, showLimits);
		edit.putBoolean(PACKED_KEY, packedSnapshots);
		edit.putBoolean(AUTOSCROLL_KEY, autoScrolled);
		edit.apply();
	}

	public void setAutoScrolled(boolean autoScrolled)
	{
		this.autoScrolled = autoScrolled;
	}

	public void setShowLimits(boolean showLimits)
	{
		this.showLimits = showLimits;
	}

	public void setTimeCenter(long center)
	{
		this.timeCenter = center;
	}

	public void setTimeRange(long timeRange)
	{
		this.timeRange = timeRange;
	}

	public void setPackedSnapshots(boolean packedSnapshots)
	{
		this.packedSnapshots = packedSnapshots;
	}
}
