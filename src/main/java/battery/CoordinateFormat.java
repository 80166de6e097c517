/*
 * Writes micro-degree latitude and longitude and, when nonzero, altitude times 1000, all
 * space-separated, in the layout GeoPoint.parseInto reads.
 */
package battery;

public abstract class CoordinateFormat {

	public static String format(double latitude, double longitude, float altitude) {

		String coords = Math.round(latitude * 1e6)
				    + " "
				    + Math.round(longitude * 1e6)
				    + (0 != altitude ? (" " + Math.round(altitude * 1e3f)) : "")
		;
		return coords;
	}
}
