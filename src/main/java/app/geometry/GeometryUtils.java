package app.geometry;

/** A collection of mathematical functions to perform basic tasks. */
public abstract class GeometryUtils {
  /**
   * Determines if all elements in the array are equal.
   *
   * @param values provided array
   * @return {@code true} if all elements in the array are equal.
   */
  public static boolean allElementsEqual(final float[] values) {
    // Empty and single-element arrays count as all equal.
    if (values.length <= 1) return true;
    final float first = values[0];
    for (int i = 1; i < values.length; i++) {
      // NaN never equals itself, so a NaN in a longer array gives false. 0f and -0f compare equal.
      if (values[i] != first) return false;
    }
    return true;
  }

  /** Calculates the distance between two points in the plane. */
  public static float distance(float xa, float ya, float xb, float yb) {
    return (float) Math.hypot(xb - xa, yb - ya);
  }
}
