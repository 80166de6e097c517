package battery;

public final class SmoothedValue implements Cloneable {

	/**
	 * Long.MIN_VALUE marks that no measure has been seen yet.
	 */
	private long value = Long.MIN_VALUE;

	public void update(long measure) {

		long prev = value;
		// Blend the new measure into the previous value, weighting the previous one twice as much.
		if (Long.MIN_VALUE != prev)
			value = (long) ((prev + measure * 0.5f) * 0.6666667f);
		else
			value = measure;			
	}

	@Override
	public SmoothedValue clone() {

		try {
			// Shallow copy is enough because the only field is a primitive.
			return (SmoothedValue) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {

		this.value = value;
	}
}
