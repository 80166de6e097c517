package app.charge;

import com.cyveza.android.vellavia.ApplicationMain;

import battery.BatteryRecord;
import battery.GeoPoint;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds information describing a charging period for the device.
 */
public class Charge {

	private final String tag = Charge.class.getSimpleName();

	/** The location information for this charge. */
	private final GeoPoint location;

	/** The first snapshot from the charge. */
	private final BatteryRecord firstSnapshot;

	/** The last snapshot of the charge. */
	private BatteryRecord lastSnapshot;

	/** The battery level at the start of the charge. */
	private int startLevel;

	/** The battery level at the end of the charge. */
	private int endLevel;

	/** True if the charge ends at snapshot. False if it's still going on. */
	private boolean endsAtSnapshot;

	/** The battery capacity for this charge. */
	private final short kind;

	/** The marker for this charge displayed on the map. */
	private Marker marker;

	/** A cached pixel density. */
	private float pixelDensity;

	/**
	 * Constructs a charge by copying location and kind fron the first snapshot
	 * in it.
	 * 
	 * @param first
	 */
	public Charge(BatteryRecord first) {
		// Location and kind are fixed from the first snapshot. continuesWith compares every later
		// snapshot against them.
		location = first.getLocation();
		this.firstSnapshot = first;
		kind = first.getChargeState();

		// endLevel stays 0 until setLastSnapshot runs, so getLevelDelta is -startLevel before
		// then.
		startLevel = first.getLevel();
	}

	/**
	 * Returns the current pixel density.
	 * 
	 * @return
	 */
	private float getDensity() {
		// Zero means not read yet. The density is fetched lazily on first use and then reused.
		if (pixelDensity == 0.0F) {
			pixelDensity = ApplicationMain.getInstance().getDisplayMetrics().density;
		}
		return pixelDensity;
	}

	/**
	 * Determines marker size based on device pixel density. Used when setting
	 * the charge marker.
	 * 
	 * @return The marker size as an integer.
	 */
	public int getMarkerSize() {
		// Reduce the diameter of markers for generic charges.
		final int dp = kind == 0 ? 50 : (35 + getLevelRange() / 2);
		// For example, a nonzero kind with a 30-point range gives 35 + 15 = 50 dp, or 100 px at
		// density 2.0. Kind 0 is always 50 dp. The cast truncates.
		return (int) (getDensity() * dp);
	}

	/**
	 * The charge duration in milliseconds.
	 * 
	 * @return
	 */
	public long getDuration() {
		// A finished charge runs to its last snapshot. An ongoing one is measured against the
		// current clock, so the result grows between calls.
		if (endsAtSnapshot) {
			return getLastSnapshot().getTimestamp()
					- getFirstSnapshot().getTimestamp();
		}
		return System.currentTimeMillis() - getFirstSnapshot().getTimestamp();
	}

	/**
	 * Returns the first snapshot which triggered this charge.
	 * 
	 * @return
	 */
	public BatteryRecord getFirstSnapshot() {
		return firstSnapshot;
	}

	/**
	 * Returns the last snapshot for this charge.
	 * 
	 * @return
	 */
	public BatteryRecord getLastSnapshot() {
		return lastSnapshot;
	}

	/**
	 * The difference between end level and start level.
	 * 
	 * @return
	 */
	public int getLevelDelta() {
		return endLevel - startLevel;
	}

	/**
	 * The absolute difference between end level and start level.
	 * 
	 * @return
	 */
	public short getLevelRange() {
		// The delta is negative when the level fell. Marker sizing needs the magnitude.
		return (short) Math.abs(getLevelDelta());
	}

	/**
	 * Returns the kind for this charge.
	 */
	public short getKind() {
		return kind;
	}

	/**
	 * Returns the geographical location for the charge.
	 * 
	 * @return
	 */
	public GeoPoint getLocation() {
		return location;
	}

	/**
	 * Returns the marker drawn on map for this charge.
	 * 
	 * @return
	 */
	public Marker getMarker() {
		return marker;
	}

	/**
	 * Indicates whether another snapshot goes on this charge.
	 * 
	 * @param snapshot
	 *            The snapshot to test.
	 * @return true if the snapshot record can be added to same charge.
	 */
	public boolean continuesWith(BatteryRecord snapshot) {
		// A snapshot continues the charge only at the same coordinates and with the same capacity
		// kind.
		return snapshot.getLocation().hasSameCoordinates(location)
				&& snapshot.getChargeState() == getKind();
	}

	/**
	 * Sets whether the charge ends at its last snapshot.
	 * 
	 * @param endsAtSnapshot
	 */
	public void setEndsAtSnapshot(boolean endsAtSnapshot) {
		this.endsAtSnapshot = endsAtSnapshot;
	}

	/**
	 * Sets the last snapshot and the end level for this charge.
	 * 
	 * @param lastSnapshot
	 */
	public void setLastSnapshot(BatteryRecord lastSnapshot) {
		this.lastSnapshot = lastSnapshot;
		this.endLevel = lastSnapshot.getLevel();
	}

	/**
	 * Sets the marker drawn on map for this charge.
	 * 
	 * @param marker
	 */
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public String toString() {
		// lastSnapshot is null until setLastSnapshot is called, so calling this earlier throws
		// NullPointerException.
		return "Charge [firstSnapshotId=" + firstSnapshot.getId()
				+ ", lastSnapshotId=" + lastSnapshot.getId() + ", startLevel="
				+ startLevel + ", endLevel=" + endLevel
				+ ", getLevelRange()=" + getLevelRange() + "]";
	}

}
