package app.snapshot;

import java.util.ArrayList;
import java.util.TreeMap;

import app.battery.history.BatterySnapshot;
import app.battery.history.SnapshotRange;
import gnu.trove.list.array.TLongArrayList;

import battery.SampleBuffer;

import vellavia.cache.Validator;

import timeline.MutableTimeline;
import timeline.VectorTimeline;

/**
 * Read access to recorded snapshots, sessions, charts and histograms.
 */
public interface SnapshotStore {

    /**
     * Add a listener for events.
     *
     * @param listener
     *            The listener to add.
     */
    void addListener(SnapshotListener listener);

    void removeListener(SnapshotListener listener);

    MutableTimeline getChart(SnapshotRange range);

    int getSnapshotCount();

    VectorTimeline getStatistics(int unitId, int bucketCount);

    /**
     * Find an individual histogram bucket.
     *
     * @param valueCode
     *            The value code.
     * @return The bucket instance.
     */
    TLongArrayList getHistogramBucket(int valueCode);

    BatterySnapshot getSnapshotById(int id);

    BatterySnapshot getFirstSnapshot();

    BatterySnapshot getLastSnapshot();

    int getFirstSnapshotId();

    int getLastSnapshotId();

    /**
     * Takes a long though snapshot ids are returned as int elsewhere.
     */
    int getIdBefore(long startId);

    SqliteSnapshotStore.IdList getSummary();

    TreeMap getFieldNames();

    /**
     * Get a list of snapshots captured after this time.
     *
     * @param fromDate
     *            The cut off date.
     */
    ArrayList getSnapshotsSince(long fromDate);

    BatterySnapshot getNewestSnapshot();

    BatterySnapshot getCurrentSnapshot();

    MutableTimeline updateChart(SnapshotRange range, MutableTimeline timeline);

    /**
     * Returns a list of all the sessions in the database.
     */
    ArrayList getAllSessions();

    /**
     * Loads a validated value.
     *
     * @param id
     *            id to use for a snapshot.
     * @param fieldName
     *            field name to use for a snapshot.
     * @param resultIfAbsent
     *            The result to return if a field value cannot be retrieved.
     * @param validator
     *            validator to use
     */
    DatabaseTasks.TaskResponse loadValidatedValue(int id, String fieldName, int resultIfAbsent,
        Validator validator);

    DatabaseTasks.TaskResponse loadValidatedField(int timeIndex, Validator validator);

    int getFirstIdSince(long sinceTime);

    /**
     * Returns a series of samples for a particular field.
     *
     * @param fieldId
     *            internal ID of the field whose series we are retrieving.
     * @param dataType
     *            the type code for the data to retrieve.
     * @param startTimeInMillis
     *            The start time
     */
    SampleBuffer getDetailSeries(int fieldId, byte dataType, long startTimeInMillis);

    /**
     * Return the snapshot which follows a given snapshot ID.
     *
     * @param snapshotId
     */
    BatterySnapshot getNextSnapshot(int snapshotId);

    int getSnapshotIdAtTime(long timeInMilliseconds);
}
