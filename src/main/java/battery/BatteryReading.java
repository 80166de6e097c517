/*
 * Represents one battery sample with its id, timestamp, uptime and elapsed time, and quantities
 * that come either from a string property map or from setters. Each quantity is parsed lazily: its
 * field holds a "not loaded" marker until its getter reads the matching map entry. The getter then
 * caches either the parsed value or an "absent" marker: -2 for level, scale, status and plugged,
 * Short.MIN_VALUE + 1 for temperature, voltage and the currents, and Integer.MIN_VALUE + 1 for the
 * location latitude. applyProperty parses one value straight into a field. resolveAll forces every
 * getter and then drops the map, and mergeFrom fills gaps from another reading. Subclasses supply
 * onError and getChargeState.
 */
package battery;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public abstract class BatteryReading implements BatteryRecord {

	/**
	 * Keys for the property map; each constant's name is the key string, so current_avg is looked
	 * up as "current_avg".
	 */
	public static enum PropertyKey {
		level, plugged, scale, status, voltage, health, temperature, current_avg, current_now, location
	}

	/**
	 * Raw map from key string to PropertyKey, filled in the static block below and used by
	 * applyProperty to dispatch on a name, which is why it needs a cast.
	 */
	static final HashMap KEYS_BY_NAME = new HashMap();

	public static final String levelKey;

	public static final String pluggedKey;

	public static final String scaleKey;

	public static final String statusKey;

	public static final String voltageKey;

	public static final String healthKey;

	public static final String temperatureKey;

	public static final String currentAvgKey;

	public static final String currentNowKey;

	public static final String locationKey;

	static {
		PropertyKey[] values = PropertyKey.values();
		for (PropertyKey key : values) {
			KEYS_BY_NAME.put(key.name(), key);
		}

		// The key strings equal the enum constant names, so the map keys and the enum cannot drift
		// apart.
		levelKey = PropertyKey.level.name();
		pluggedKey = PropertyKey.plugged.name();
		scaleKey = PropertyKey.scale.name();
		statusKey = PropertyKey.status.name();
		voltageKey = PropertyKey.voltage.name();
		healthKey = PropertyKey.health.name();
		temperatureKey = PropertyKey.temperature.name();
		currentAvgKey = PropertyKey.current_avg.name();
		currentNowKey = PropertyKey.current_now.name();
		locationKey = PropertyKey.location.name();
	}

	/**
	 * Maps a raw plugged value to a code: 1 gives 0, 3 gives 1, 4 gives 4, and every other value,
	 * including 2, gives 2.
	 */
	public static byte toPluggedCode(short plugged) {
		byte pluggedCode;
		switch (plugged) {
		case 1:
			pluggedCode = 0;
			break;
		case 3:
			pluggedCode = 1;
			break;
		case 4:
			pluggedCode = 4;
			break;
		default:
			pluggedCode = 2;
			break;
		}
		return pluggedCode;
	}

	/**
	 * Parses an integer and drops trailing digits until its magnitude is below 10000, so it fits a
	 * short; for example "1234567" becomes 1234. Division truncates toward zero, and non-numeric
	 * text throws NumberFormatException.
	 */
	public static short parseCurrent(String val) {

		int value = Integer.parseInt(val);
		for (int magnitude = 10000; Math.abs(value) >= magnitude; value /= 10)
			;

		return (short) value;
	}

	/**
	 * First drops digits until the magnitude is below 15000, then multiplies nonzero values by 10
	 * while the magnitude is at most 800; for example "42" becomes 4200 and "4200000" becomes
	 * 4200, while zero stays zero.
	 */
	public static short parseVoltage(String val) {

		int value = Integer.parseInt(val);
		for (int magnitude = 15000; Math.abs(value) >= magnitude; value /= 10)
			;

		// Scale small readings up so that the value is always expressed in millivolts.
		if (0 != value)
			for (int magnitude = 800; Math.abs(value) <= magnitude; value *= 10)
				;

		return (short) value;
	}

	/**
	 * Stays -1 when built through the three-argument constructor until setId is called.
	 */
	protected int id = -1;

	private short scale = -1;
	private short level = -1;
	/**
	 * Short.MIN_VALUE means not yet loaded for temperature, voltage and the currents; the lazy
	 * getter replaces it with the parsed value, or with Short.MIN_VALUE + 1 when the key is
	 * missing or unparseable.
	 */
	private short temperature = Short.MIN_VALUE;
	private short voltage = Short.MIN_VALUE;
	private short currentAvg = Short.MIN_VALUE;
	private short currentNow = Short.MIN_VALUE;
	private byte plugged = -1;
	private byte status = -1;
	/**
	 * Integer.MIN_VALUE in the latitude alone marks the location as not loaded; 0x80000001, which
	 * is Integer.MIN_VALUE + 1, marks it absent.
	 */
	private int locationLatE6 = Integer.MIN_VALUE;
	private int locationLonE6 = Integer.MIN_VALUE;
	private int locationAlt = Integer.MIN_VALUE;
	private byte currentNowState = -2;
	/**
	 * Null when built without properties or after resolveAll; getPropertyKeys, putProperty and
	 * getHeader use it without a null check, so they need it present.
	 */
	protected TreeMap<String, String> properties;
	/**
	 * Epoch milliseconds, as getDate passes it straight to Date.
	 */
	protected final long timestamp;
	protected long upTime;

	protected long elapsedTime;

	/**
	 * With withProperties false there is no property map, so the lazy getters fall back to their absent
	 * markers.
	 */
	public BatteryReading(int id, long date, long elapsed, long uptime,
			boolean withProperties) {

		super();

		if (withProperties)
			properties = new TreeMap();

		this.id = id;
		timestamp = date;
		upTime = uptime;
		elapsedTime = elapsed;
	}

	private String getTemperatureString() {

		if (null == properties)
			return null;

		return properties.get(temperatureKey);
	}

	// Drops trailing digits until the value is below the given magnitude.
	private static short parseScaled(String value, int magnitude) {

		int scaled = Integer.parseInt(value);
		while (Math.abs(scaled) >= magnitude)
			scaled /= 10;

		return (short) scaled;
	}

	private String getVoltageString() {

		if (null == properties)
			return null;

		return properties.get(voltageKey);
	}

	/**
	 * Null input records the absent marker silently, while unparseable text records the same
	 * marker and reports through onError; the current_now, temperature and voltage loaders follow
	 * the same pattern.
	 */
	private void loadCurrentAvg(String val) {

		if (null == val) {
			currentAvg = Short.MIN_VALUE + 1;
			return;
		}

		try {
			currentAvg = parseCurrent(val);
		} catch (NumberFormatException nfe) {
			currentAvg = Short.MIN_VALUE + 1;
			onError("Error in current_avg parsing : " + val);
		}
	}

	private void loadCurrentNow(String val) {

		if (null == val) {
			currentNow = Short.MIN_VALUE + 1;
			return;
		}

		try {
			currentNow = parseCurrent(val);
		} catch (NumberFormatException nfe) {
			currentNow = Short.MIN_VALUE + 1;
			onError("Error in current_now parsing : " + val);
		}
	}

	/**
	 * A missing location sets all three fields to Integer.MIN_VALUE + 1. Otherwise GeoPoint.parse
	 * starts from a zeroed point, so any missing parts become 0.
	 */
	private void loadLocation(String val) {

		if (null == val) {
			locationLatE6 = 0x80000001;
			locationLonE6 = 0x80000001;
			locationAlt = 0x80000001;
			return;
		}

		GeoPoint geoPoint = GeoPoint.parse(val);

		locationLatE6 = geoPoint.getLatitudeE6();
		locationLonE6 = geoPoint.getLongitudeE6();
		locationAlt = geoPoint.getAltitude();
	}

	/**
	 * A missing scale becomes -2, but unparseable text falls back to 100 and is reported through
	 * onError, unlike the other loaders.
	 */
	private void loadScale(String val) {

		if (null == val) {
			scale = (short) -2;
			return;
		}

		try {
			scale = Short.valueOf(val);
		} catch (NumberFormatException nfe) {
			scale = 100;
			onError("Error in scale parsing : " + val);
		}
	}

	private void loadTemperature(String val) {

		if (null == val) {
			temperature = Short.MIN_VALUE + 1;
			return;
		}

		try {
			temperature = parseScaled(val, 1000);
		} catch (NumberFormatException nfe) {
			temperature = Short.MIN_VALUE + 1;
			onError("Error in temperature parsing : " + val);
		}
	}

	private void loadVoltage(String val) {

		if (null == val) {
			voltage = Short.MIN_VALUE + 1;
			return;
		}

		try {
			voltage = parseVoltage(val);
		} catch (NumberFormatException nfe) {
			voltage = Short.MIN_VALUE + 1;
			onError("Error in voltage parsing : " + val);
		}
	}

	/**
	 * Called by the loaders when a stored string fails to parse; the field already holds its
	 * fallback when this runs.
	 */
	protected abstract void onError(String details);

	private String getLevelString() {

		if (null == properties)
			return null;

		return properties.get(levelKey);
	}

	/**
	 * Resolves the location at most once. When the key is missing, only the latitude gets the
	 * absent marker, which is enough because only the latitude is tested here and in mergeFrom.
	 */
	private void ensureLocation() {

		if (Integer.MIN_VALUE != locationLatE6)
			return;

		String val = getLocationString();
		if (null == val) {
			locationLatE6 = 0x80000001;
			return;
		}

		loadLocation(val);
	}

	private final void clearProperties() {

		properties = null;
	}

	private String getCurrentAvgString() {

		if (null == properties)
			return null;

		return properties.get(currentAvgKey);
	}

	private String getCurrentNowString() {

		if (null == properties)
			return null;

		return properties.get(currentNowKey);
	}

	private String getLocationString() {

		if (null == properties)
			return null;

		return properties.get(locationKey);
	}

	private String getPluggedString() {

		if (null == properties)
			return null;

		return properties.get(pluggedKey);
	}

	private String getScaleString() {

		if (null == properties)
			return null;

		return properties.get(scaleKey);
	}

	private String getStatusString() {

		if (null == properties)
			return null;

		return properties.get(statusKey);
	}

	/**
	 * Loads on the first call and caches the result, so later calls return the field even after
	 * the map has been dropped.
	 */
	public final short getTemperature() {

		if (Short.MIN_VALUE == temperature)
			loadTemperature(getTemperatureString());

		return temperature;
	}

	public final long getElapsedTime() {

		return elapsedTime;
	}

	public final short getVoltage() {

		if (Short.MIN_VALUE == voltage)
			loadVoltage(getVoltageString());

		return voltage;
	}

	/**
	 * Returns false when there is no map rather than throwing.
	 */
	public final boolean hasProperty(String key) {

		return null != properties && properties.containsKey(key);
	}

	/**
	 * Every getter runs first so each value is cached in a field; dropping the map beforehand
	 * would make them record absent markers instead.
	 */
	public final void resolveAll() {

		getLevel();
		getScale();
		getStatus();
		getPlugged();
		getVoltage();
		getTemperature();
		getLocation();
		getCurrentAvg();
		getCurrentNow();

		// Release useless references to the data source for this record.
		clearProperties();
	}

	public final Set getPropertyKeys() {

		return properties.keySet();
	}

	/**
	 * Replacing the level entry resets the cached level so that getLevel parses it again; other
	 * cached fields keep their values.
	 */
	public final String putProperty(String name, String value) {

		if (name.equals(levelKey)) {
			level = -1;
			currentNowState = -2;
		}

		return properties.put(name, value);
	}

	/**
	 * Parses one named value directly into its field without storing it in the map. Level, plugged
	 * and status use valueOf, so bad text for them throws NumberFormatException uncaught.
	 */
	public final void applyProperty(String name, String value) {

		PropertyKey key = (PropertyKey) KEYS_BY_NAME.get(name);

		// A name that is not a PropertyKey gives null here and throws NullPointerException.
		switch (key) {
		case current_avg:
			loadCurrentAvg(value);
			break;

		case current_now:
			loadCurrentNow(value);
			break;

		case level:
			level = Short.valueOf(value);
			break;

		case location:
			loadLocation(value);
			break;

		case plugged:
			plugged = Byte.valueOf(value);
			break;

		case status:
			status = Byte.valueOf(value);
			break;

		case temperature:
			loadTemperature(value);
			break;

		case voltage:
			loadVoltage(value);
			break;

		case scale:
			loadScale(value);
			break;
		}
	}

	public final void setCurrentAvg(short value) {

		currentAvg = value;
	}

	public final void setCurrentNow(short curNow) {

		currentNow = curNow;
	}

	/**
	 * Resets scale, status, level and plugged so they are re-read from the new map; temperature,
	 * voltage and the currents keep whatever they already cached.
	 */
	public final void setProperties(TreeMap props) {

		scale = -1;
		status = -1;
		level = -1;
		plugged = -1;
		locationLatE6 = -1;
		currentNowState = -2;
		properties = props;
	}

	public void setId(int id) {

		this.id = id;
	}

	public final void setLevel(short value) {

		level = value;
	}

	/**
	 * Resolves the source's location first. A present source copies all three fields; an absent
	 * one leaves only this reading's latitude marked absent.
	 */
	public void copyLocation(BatteryReading from) {

		from.ensureLocation();
		int val = from.locationLatE6;
		if (0x80000001 != val) {
			locationLatE6 = val;
			locationLonE6 = from.locationLonE6;
			locationAlt = from.locationAlt;
		} else {
			locationLatE6 = 0x80000001;
		}
	}

	public final void setPlugged(byte value) {

		plugged = value;
	}

	public final void setScale(short value) {

		scale = value;
	}

	public final void setStatus(byte value) {

		status = value;
	}

	/**
	 * -1 means not looked up yet. A missing key caches -2, and non-numeric text throws
	 * NumberFormatException with the field left at -1.
	 */
	@Override
	public final short getLevel() {

		if (-1 != level)
			return level;

		String val = getLevelString();
		if (null != val)
			level = Short.valueOf(val);
		else
			level = -2;

		return level;
	}

	public final void setTemperature(short value) {

		temperature = value;
	}

	@Override
	public abstract short getChargeState();

	@Override
	public GeoPoint getLocation() {

		ensureLocation();
		return new GeoPoint(locationLatE6, locationLonE6, locationAlt);
	}

	public final void setVoltage(short value) {

		voltage = value;
	}

	@Override
	public final long getTimestamp() {

		return timestamp;
	}

	/**
	 * Null marks the location absent through the latitude alone.
	 */
	@Override
	public void setLocation(GeoPoint location) {

		if (null != location) {
			locationLatE6 = location.getLatitudeE6();
			locationLonE6 = location.getLongitudeE6();
			locationAlt = location.getAltitude();
		} else
			locationLatE6 = 0x80000001;
	}

	@Override
	public final Date getDate() {

		return new Date(timestamp);
	}

	/**
	 * Copies from newR only the values this reading lacks, and each check triggers the lazy load
	 * on both readings. Tests for a negative value catch both the -1 and -2 markers. Temperature
	 * and the currents can be negative, so they are compared against Short.MIN_VALUE + 2 instead:
	 * an absent temperature takes newR's 250, but a reading of -50 is kept.
	 */
	public final void mergeFrom(BatteryReading newR) {

		if (getScale() < 0)
			setScale(newR.getScale());

		if (getLevel() < 0)
			setLevel(newR.getLevel());

		if (getStatus() < 0)
			setStatus(newR.getStatus());

		if (getPlugged() < 0)
			setPlugged(newR.getPlugged());

		if (getTemperature() < Short.MIN_VALUE + 2)
			setTemperature(newR.getTemperature());

		if (getVoltage() < 0)
			setVoltage(newR.getVoltage());

		if (getCurrentAvg() < Short.MIN_VALUE + 2)
			setCurrentAvg(newR.getCurrentAvg());

		if (getCurrentNow() < Short.MIN_VALUE + 2)
			setCurrentNow(newR.getCurrentNow());

		// Resolves this reading's own location first, so only a truly absent one is replaced.
		ensureLocation();
		if (locationLatE6 < Integer.MIN_VALUE + 2)
			copyLocation(newR);
	}

	@Override
	public final int getId() {

		return id;
	}

	/**
	 * Builds a CSV header with seven fixed columns followed by one column per property key in the
	 * map's sorted order. With the keys level and voltage, the line ends ",formatted elapsed
	 * time,level,voltage" followed by a newline.
	 */
	public String getHeader() {

		StringBuffer header = new StringBuffer("id");
		header.append(",date");
		header.append(",formatted date");
		header.append(",up time");
		header.append(",formatted up time");
		header.append(",elapsed time");
		header.append(",formatted elapsed time");

		Iterator i = properties.keySet().iterator();
		while (i.hasNext())
			header.append("," + (String) i.next());

		header.append("\n");
		return header.toString();
	}

	public final String getProperty(String string) {

		if (null == properties)
			return null;

		return properties.get(string);
	}

	public final short getCurrentAvg() {

		if (Short.MIN_VALUE == currentAvg)
			loadCurrentAvg(getCurrentAvgString());

		return currentAvg;
	}

	public final short getCurrentNow() {

		if (Short.MIN_VALUE == currentNow)
			loadCurrentNow(getCurrentNowString());

		return currentNow;
	}

	public final long getUpTime() {

		return upTime;
	}

	/**
	 * Same lazy pattern as getLevel, with byte parsing.
	 */
	public final byte getPlugged() {

		if (-1 != plugged)
			return plugged;

		String val = getPluggedString();
		if (null != val)
			plugged = Byte.valueOf(val);
		else
			plugged = -2;

		return plugged;
	}

	/**
	 * With a map it prints the raw strings, which StringBuffer shows as "null" when a key is
	 * missing; without a map it prints the cached numbers.
	 */
	@Override
	public final String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{[id:");
		buff.append(id);
		buff.append("][date:");
		buff.append(getTimestamp());
		if (null != properties) {
			buff.append("][level:");
			buff.append(getLevelString());
			buff.append("][scale:");
			buff.append(getScaleString());
			buff.append("][plugged:");
			buff.append(getPluggedString());
			buff.append("][status:");
			buff.append(getStatusString());
		} else {
			buff.append("][level:");
			buff.append((int) getLevel());
			buff.append("][scale:");
			buff.append((int) getScale());
			buff.append("][plugged:");
			buff.append((int) getPlugged());
			buff.append("][status:");
			buff.append((int) getStatus());
		}

		buff.append("]}");
		return buff.toString();
	}

	/**
	 * Same lazy pattern as getLevel, but parsing goes through loadScale, so bad text yields 100
	 * instead of throwing.
	 */
	public final short getScale() {

		if (-1 != scale)
			return scale;

		loadScale(getScaleString());
		return scale;
	}

	public final byte getStatus() {

		if (-1 != status)
			return status;

		String val = getStatusString();
		if (null != val)
			status = Byte.valueOf(val);
		else
			status = -2;

		return status;
	}

	/**
	 * Always creates a map and leaves id at -1.
	 */
	protected BatteryReading(long date, long elapsed, long uptime) {
		super();

		properties = new TreeMap();
		timestamp = date;
		upTime = uptime;
		elapsedTime = elapsed;
	}
}
