/*
 * Five fixed charge-state names, with COUNT equal to the array length.
 */
package battery;

public abstract class ChargeStates {

	public static final String[] NAMES;
	public static final int COUNT;

	static {
		NAMES = new String[] {
			"full",
			"unload",
			"usb",
			"ac",
			"wireless"
		};
		COUNT = NAMES.length;
	}
}
