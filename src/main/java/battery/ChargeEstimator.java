/*
 * Keeps a smoothed rate in milliseconds per level step. The constructor seeds the rate from the
 * buffer's pairs, or from a default when the buffer is empty. update takes consecutive readings
 * and resets on a plug change or a missing last reading. The next call after a reset only stores a
 * starting point, and later level changes are blended into the rate.
 */
package battery;

public final class ChargeEstimator {

	private final SmoothedValue accumulator = new SmoothedValue();
	private boolean ready = true;
	int updateCount;
	private int previousLevel;

	private long previousTime;

	public ChargeEstimator(SampleBuffer buffer, short chargeState) {
		super();

		updateCount = buffer.size();
		for (int i = 0; i < updateCount; i++) {
			ValuePair sample = buffer.getSample(i);
			addSample(sample.val1, sample.val2);
		}
		// With no samples the rate starts from a default that depends on chargeState: 72000 for
		// states 2 and 4, 36000 for state 3, and 864000 otherwise.
		if (updateCount == 0) {
			switch (chargeState) {
			case 2:
				accumulator.setValue(18000 << 2);
				break;
			case 3:
				accumulator.setValue(36000);
				break;
			case 4:
				accumulator.setValue(18000 << 2);
				break;
			default:
				accumulator.setValue(216000 << 2);
			}
		}

		// Seeds the previous level from the buffer's start level.
		previousLevel = buffer.getStartLevel();
		previousTime = buffer.getStartTime();
		// An empty buffer holds no reading to start from.
		ready = updateCount != 0;
	}

	/**
	 * Integer division, so 7 and 2 give 3; a zero val2 throws ArithmeticException.
	 */
	private void addSample(int val1, int val2) {

		accumulator.update(val1 / val2);
	}

	private void rememberReading(BatteryReading reading) {

		previousLevel = reading.getLevel();
		previousTime = reading.getTimestamp();
	}

	public SmoothedValue getAccumulator() {
		return accumulator;
	}

	public long getRate() {

		return accumulator.getValue();
	}

	public void update(BatteryReading current, BatteryReading last) {

		int plugged = -1;
		if (null == last
		    || (plugged = last.getPlugged()) != current.getPlugged()) {

			ready = false;
			return;
		}
		
		if (!ready) {
			ready = true;
			rememberReading(current);
			return;
		}

		short newLevel = current.getLevel();
		short scale = current.getScale();
		plugged = current.getPlugged();
		int previousLevel = this.previousLevel;

		// Skips readings where either level equals the scale or the level has not changed; the
		// unchanged case also keeps the division below from dividing by zero.
		if (newLevel == scale
		    || previousLevel == scale
		    || newLevel == previousLevel)
			return;

		// Milliseconds per level step since the last remembered reading.
		long t_ms = current.getTimestamp() - previousTime;
		// For example, 600000 ms while the level falls from 50 to 48 gives -300000; when plugged
		// is 0 the sign flips to 300000.
		t_ms /= newLevel - previousLevel;

		if (0 == plugged)
			t_ms = -t_ms;

		accumulator.update(t_ms);
		updateCount++;

		rememberReading(current);
	}
}
