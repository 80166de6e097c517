package app.snapshot;

import java.util.Date;

import app.battery.history.BatterySnapshot;

/**
 * Write access to snapshots, their field values and session markers.
 */
public interface SnapshotWriter {

    boolean hasSnapshotSince(Date timeWindow);

    /**
     * Delete a snapshot.
     *
     * @param id
     *            id to delete
     */
    void deleteSnapshot(int id);

    /**
     * Record the properties for a snapshot.
     *
     * @param s
     *            The snapshot object.
     */
    SqliteSnapshotStore.InsertResult saveSnapshot(BatterySnapshot s);

    /**
     * Add a snapshot session.
     */
    boolean addSnapshotSession(long timeIndex, int snapshotId);

    /**
     * Record a named value in the snapshot.
     *
     * @param snapshotId
     *            The snapshot which to save the value into.
     * @param name
     *            name to record
     * @param value
     *            corresponding value
     */
    void recordFieldValue(int snapshotId, String name, String value);
}
