/*
 * Mutable holder of summary values for a displayed stretch of history: start and end dates, peak
 * and low values, duration, interval length, sample count, and stats and state-duration objects.
 * Each field is set and read on its own, and nothing checks that the values agree with each other.
 */
package app.battery.history;

import java.util.Date;

import timeline.SnapshotStats;
import timeline.StateDurations;

public final class ViewState 
{
	/**
	 * Both dates and both statistics objects start non-null, so a fresh instance can be read
	 * before any setter runs.
	 */
	private Date startTime = new Date();

	private int peakValue;

	private SnapshotStats stats = new SnapshotStats();	

	private StateDurations summary = new StateDurations();
	
	private Date endTime = new Date();

	private int lowValue;

	private long duration;

	private int intervalMinutes;

	/**
	 * The numeric fields stay zero until they are set.
	 */
	private int sampleCount;

	public Date getStartTime() 
	{
		return this.startTime;
	}
	
	public int getPeakValue() 
	{
		return this.peakValue;
	}

	public SnapshotStats getStats() 
	{
		return this.stats;
	}

	public StateDurations getSummary() 
	{
		return this.summary;
	}

	public int getLowValue() 
	{
		return this.lowValue;
	}
	
	public int getIntervalMinutes()
	{
		return this.intervalMinutes;
	}
	
	public long getDuration() {
		return this.duration;
	}

	public int getSampleCount() 
	{
		return this.sampleCount;
	}

	public void setStartTime(Date value)
	{
		this.startTime = value;
	}
	
	public void setPeakValue(int value)
	{
		this.peakValue = value;
	}

	public void setStats(SnapshotStats stats) 
	{
		this.stats = stats;
	}
	
	public void setSummary(StateDurations summary) 
	{
		this.summary = summary;
	}

	public void setEndTime(Date value)
	{
		this.endTime = value;
	}

	public void setLowValue(int value)
	{
		this.lowValue = value;
	}

	public void setDuration(long value) 
	{
		this.duration = value;
	}

	public void setIntervalMinutes(int value)
	{
		this.intervalMinutes = value;
	}

	public void setSampleCount(int sampleCount) 
	{
		this.sampleCount = sampleCount;
	}
}
