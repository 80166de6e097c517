/*
 * Stores sample pairs in two parallel int lists, together with a start time, a start level, an
 * offset and a dirty flag. ChargeEstimator reads the pairs through getSample and its starting
 * point through the start getters.
 */
package battery;

public class SampleBuffer {

	/**
	 * Index i in both lists forms one sample; addSample appends to both, keeping their lengths
	 * equal.
	 */
	gnu.trove.list.array.TIntArrayList firstSeries = new gnu.trove.list.array.TIntArrayList(20, Integer.MIN_VALUE);
	gnu.trove.list.array.TIntArrayList secondSeries = new gnu.trove.list.array.TIntArrayList(20, Integer.MIN_VALUE);

	private boolean dirty;
	private long offset;
	private int startLevel = 50;
	/**
	 * Until setTiming or mergeFrom replaces them, the start time is the construction time and the
	 * start level is 50.
	 */
	private long startTime = System.currentTimeMillis();

	public void addSample(int val1, int val2) {

		firstSeries.add(val1);
		secondSeries.add(val2);
	}

	public ValuePair getSample(int index) {

		return new ValuePair(firstSeries.get(index), secondSeries.get(index));
	}

	public long getOffset() {

		return offset;
	}

	public long getStartTime() {

		return startTime;
	}

	public int getStartLevel() {

		return startLevel;
	}

	public boolean isDirty() {

		return dirty;
	}

	/**
	 * Our startTime and startLevel are taken from the other buffer only when ours is empty.
	 */
	public void mergeFrom(SampleBuffer buffer) {

		if (0 == size()) {
			startTime = buffer.startTime;
			startLevel = buffer.startLevel;
		}

		// Older samples from the other buffer go in front of ours.
		if (0 != buffer.size()) {
			firstSeries.insert(0, buffer.firstSeries.toArray());
			secondSeries.insert(0, buffer.secondSeries.toArray());
		}

		// The other buffer's dirty flag replaces this one's, even clearing it.
		dirty = buffer.dirty;
	}

	public void markDirty() {

		dirty = true;
	}

	public void setTiming(long time, int startLevel, long offset) {

		this.startTime = time;
		this.startLevel = startLevel;
		this.offset = offset;
	}

	public int size() {

		return firstSeries.size();
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < size(); i++)
			buff.append("(" + secondSeries.get(i) + "," + firstSeries.get(i) + ")");

		return buff.toString();
	}
}
