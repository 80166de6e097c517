package app.math;

import com.google.common.base.Preconditions;

/**
 * Math utility methods for integers.
 */
public abstract class IntMath {

	/**
	 * Return value clamped between min and max.
	 */
	public static int clamp(int value, int min, int max) {
		// Requires min <= max, so an empty range such as clamp(5, 10, 0) is rejected rather than
		// answered.
		Preconditions.checkArgument(min <= max,
				"min (%s) must be less than or equal to max (%s)", min, max);
		// Lower bound first, then upper: clamp(-3, 0, 10) gives 0 and clamp(42, 0, 10) gives 10.
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Returns the {@code int} nearest in value to {@code value}.
	 */
	public static int saturatedCast(long value) {
		// Out-of-range values saturate instead of wrapping.
		if (value > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (value < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int) value;
	}

}
