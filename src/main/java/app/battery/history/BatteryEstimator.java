package app.battery.history;

import com.cyveza.android.vellavia.ApplicationMain;

import java.util.HashMap;

import app.snapshot.SnapshotStore;
import battery.BatteryReading;
import battery.ChargeEstimator;
import battery.SampleBuffer;
import battery.SmoothedValue;

public final class BatteryEstimator implements BatteryStatus
{
	// Active snapshot:
	private BatterySnapshot current;

	private final HashMap<Short,ChargeEstimator> estimators = new HashMap<Short,ChargeEstimator>();

	/**
	 * Multiplies a per-percent duration by the percents remaining. With level 40, scale 100 and
	 * plugged, delta 1 gives 60 steps and delta 2 gives 59; unplugged, it gives 40 or 39.
	 */
	private long scaleDuration(long value, boolean adjustFor1Percent)
	{
		int delta = 1;

		if (adjustFor1Percent) delta = 2;

		// When plugged, count the percents left up to the scale, otherwise the percents left down to zero:
		if (this.current.getPlugged() != 0)
		{
			return value * (this.current.getScale() - current.getLevel() - delta + 1);
		}
		else
		{
			return value * (current.getLevel() - delta + 1);
		}
	}

	/**
	 * Estimators are cached per state code, so the history series for each code is loaded only
	 * once.
	 */
	private ChargeEstimator getEstimator(BatterySnapshot snapshot)
	{
		Short key = snapshot.getChargeState();

		ChargeEstimator result = this.estimators.get(key);
		if (result == null)
		{
			SnapshotStore context = ApplicationMain.getBatteryStatus();
			// Series up to just before this snapshot:
			long pointer = snapshot.getTimestamp() - 1;
			SampleBuffer series = context.getDetailSeries(
					8,
					BatteryReading.toPluggedCode(key), pointer);
			result = new ChargeEstimator(series, key);
			this.estimators.put(key, result);
		}
		return result;
	}

	private ChargeEstimator getEstimatorFor(short capacity)
	{

		ChargeEstimator result = this.estimators.get(capacity);
		if (result == null)
		{
			SnapshotStore context = ApplicationMain.getBatteryStatus();
			long pointer = System.currentTimeMillis();
			SampleBuffer series = context.getDetailSeries(
					8,
					BatteryReading.toPluggedCode(capacity), pointer);
			result = new ChargeEstimator(series, capacity);
			this.estimators.put(capacity, result);
		}
		return result;
	}

	@Override
	public int getPercent()
	{
		// Without a snapshot the percent is a fixed 50.
		if (current != null)
			return current.getLevel() * 100 / current.getScale();
		else
			return 50;
	}

	@Override
	public BatterySnapshot getSnapshot()
	{
		return this.current;
	}

	@Override
	public int getStatusCode()
	{
		return (current != null) ? current.getChargeState() : 0;
	}

	@Override
	public short getVoltage()
	{
		return (current != null) ? current.getVoltage() : 3700;
	}

	@Override
	public short getTemperature()
	{
		return (current != null) ? current.getTemperature() : 9 * 28;
	}

	public boolean hasSnapshot()
	{
		return this.current != null;
	}

	@Override
	public boolean isSynthetic()
	{
		return false;
	}

	@Override
	public long getTimeRemaining()
	{
		BatterySnapshot snapshot = this.current;
		if (snapshot != null)
		{
			long now = System.currentTimeMillis();
			long elapsed = now - snapshot.getTimestamp();

			ChargeEstimator estimator = getEstimator(snapshot);
			long rate = estimator.getRate();
			// Without a rate yet, the estimate is the same one day as without a snapshot.
			if (rate == Long.MIN_VALUE)
				return 86400000L;
			// While the elapsed time is within one rate step, the nominal rate is used less the
			// time already spent.
			if (elapsed <= rate)
			{
				// Keep the nominal rate and subtract the time already spent.
				return scaleDuration(rate, false) - elapsed;
			}
			else
			{
				// Longer than the rate already: update a copy of the accumulator with the elapsed time.
				SmoothedValue copy = estimator.getAccumulator().clone();
				copy.update(elapsed);
				long predicted = copy.getValue();
				return scaleDuration(predicted, true);
			}
		}
		// Without a snapshot the estimate is 86400000 ms, one day.
		return 86400000L;
	}

	@Override
	public long getTimeToFull()
	{
		// Status code 1 is the unplugged state code; otherwise the charging rate comes from the
		// estimator for code 1.
		if (1 == getStatusCode())
		{
			return getTimeRemaining();
		}
		else
		{
			if (current != null)
			{
				ChargeEstimator estimator = getEstimatorFor((short) 1);
				long rate = estimator.getRate();
				if (rate == Long.MIN_VALUE)
					return 86400000L;
				return scaleDuration(rate, false);
			}
			else
				return 86400000L;
		}
	}

	public long getSnapshotTime()
	{
		return (current != null) ? current.getTimestamp() : System.currentTimeMillis();
	}

	public void setSnapshot(BatterySnapshot value)
	{
		// The estimator must be updated while current still holds the previous snapshot, which
		// update receives as its second argument.
		ChargeEstimator estimator = getEstimator(value);
		estimator.update(value, this.current);
		this.current = value;
	}
}
