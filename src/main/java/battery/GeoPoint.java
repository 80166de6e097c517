/*
 * Holds a position as integer micro-degrees of latitude and longitude plus altitude in
 * millimetres. parse builds a point from space-separated text, and the getters convert the values
 * to degrees or metres. equals, hashCode and hasSameCoordinates compare the raw integer fields.
 */
package battery;

import java.util.StringTokenizer;

public final class GeoPoint {

	private int altitudeMm;
	private int latitudeE6;
	private int longitudeE6;

    public GeoPoint(int latE6, int lonE6, int altMm) {
        super();
        latitudeE6 = latE6;
        longitudeE6 = lonE6;
        altitudeMm = altMm;
    }

	public static GeoPoint parse(String value) {

		// Starts from a zeroed point, so "48856613 2352222" yields altitude 0.
		return parseInto(value, new GeoPoint());
	}

	// Reads "latitudeE6 longitudeE6 altitudeMm"; missing or malformed parts keep their previous values.
	public static GeoPoint parseInto(String value, GeoPoint p) {

		StringTokenizer toks = new StringTokenizer(value);

        if (toks.hasMoreTokens()) {
            try {
                // A bad token ends parsing at that point; fields parsed before it keep their new
                // values.
                p.latitudeE6 = Integer.parseInt(toks.nextToken());
                if (toks.hasMoreTokens()) {
                	p.longitudeE6 = Integer.parseInt(toks.nextToken());
                	if (toks.hasMoreTokens()) {
                        p.altitudeMm = Integer.parseInt(toks.nextToken());
                	}
                }
            } catch (NumberFormatException nfe) {
            }
        }
        
        return p;
	}

	public float getAltitudeMeters() {

		// For example, 1500 mm gives 1.5.
		return altitudeMm / 1000f;
	}

	public int getAltitude() {

		return altitudeMm;
	}

	public float getLatitudeDegrees() {

		return latitudeE6 / 1e6f;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (null == obj)
			return false;

		Class cls = obj.getClass();
		if (GeoPoint.class != cls)
			return false;

		final GeoPoint other = (GeoPoint) obj;

		if (altitudeMm != other.altitudeMm)
			return false;

		if (latitudeE6 != other.latitudeE6)
			return false;

		if (longitudeE6 != other.longitudeE6)
			return false;

		return true;
	}

	public int getLatitudeE6() {

		return latitudeE6;
	}

	public float getLongitude() {

		return longitudeE6 / 1e6f;
	}

    public int getLongitudeE6() {

    	return longitudeE6;
	}

    @Override
	public int hashCode() {

		// Uses the same three fields as equals, so equal points hash alike.
		return ((altitudeMm + 31)* 31 + latitudeE6) * 31 + longitudeE6;
	}

	/**
	 * Checks only latitude and longitude against Integer.MIN_VALUE; altitude is ignored.
	 */
	public boolean isValid() {

		return latitudeE6 != Integer.MIN_VALUE
		&& longitudeE6 != Integer.MIN_VALUE;
	}

	/**
	 * Ignores altitude; a null point throws NullPointerException.
	 */
	public boolean hasSameCoordinates(GeoPoint point) {

		if (latitudeE6 != point.latitudeE6)
			return false;

		if (longitudeE6 != point.longitudeE6)
			return false;

		return true;
	}

	@Override
	public String toString() {

		return "(" + (latitudeE6 / 1e6)
			 + "," + (longitudeE6 / 1e6) + ")";
	}

	public GeoPoint() {
	}
}
