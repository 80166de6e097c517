package app.snapshot;

import java.util.EventListener;

import app.battery.history.BatterySnapshot;

/**
 * Receives changes to the stored snapshot set.
 */
public interface SnapshotListener extends EventListener {

    /**
     * A snapshot has been recorded.
     *
     * @param newSnapshot
     *            The full snapshot object.
     */
    void onSnapshotRecorded(BatterySnapshot newSnapshot);

    /**
     * A snapshot has been deleted.
     *
     * @param id
     *            The ID of the snapshot being deleted.
     */
    void onSnapshotDeleted(int id);
}
