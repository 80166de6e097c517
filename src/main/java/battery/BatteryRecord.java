/*
 * Read access to a reading's level, charge state, location, time and id, plus a location setter.
 */
package battery;

import java.util.Date;

public interface BatteryRecord {

    short getLevel();

    short getChargeState();

    GeoPoint getLocation();

    long getTimestamp();

    void setLocation(GeoPoint location);

    Date getDate();

    int getId();
}
