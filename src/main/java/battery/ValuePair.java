/*
 * Immutable pair of ints; SampleBuffer returns one per stored sample.
 */
package battery;

public class ValuePair {

	public ValuePair(int val1, int val2) {
		super();

		this.val1 = val1;
		this.val2 = val2;
	}

	public final int val1;
	public final int val2;
}
