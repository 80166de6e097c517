/*
 * Converts between the app's GeoPoint and Android's Location, and formats a Location as a string
 * with CoordinateFormat. Both methods return null for null input.
 */
package app.core;

import android.location.Location;

import battery.CoordinateFormat;
import battery.GeoPoint;

public abstract class LocationUtils {

    private static GeoPoint locationData=new GeoPoint();

    /**
     * Convert a GeoPoint into an android Location.
     */
    public static Location toLocation(GeoPoint geopoint) {
        if(geopoint!=null) {
            Location location=new Location("stored");
            location.setLatitude(geopoint.getLatitudeDegrees());
            location.setLongitude(geopoint.getLongitude());
            // Accuracy is set only for a nonzero altitude. Otherwise the Location keeps its
            // default of no accuracy.
            if(geopoint.getAltitude()!=0) {
                location.setAccuracy(geopoint.getAltitudeMeters());
            }
            return location;
        }else return null;
    }

    /**
     * Convert an android Location into a location String.
     */
    public static String toLocationString(Location location) {
        if(location!=null) {
            // When no accuracy was set, getAccuracy returns 0.0, and that value is what gets
            // formatted.
            return CoordinateFormat.format(location.getLatitude(),location.getLongitude(),location.getAccuracy());
        }else return null;
    }
}
