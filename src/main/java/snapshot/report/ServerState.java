/*
 * Plain holder for the values parsed from the fields reply. A lastSnapshotId of -1 asks for the
 * full history, and a maxKeepDurationMs of -1 means the server gave no retention limit.
 */
package snapshot.report;

/**
 * Upload state returned by the report server.
 */
public class ServerState {
    final int lastSnapshotId;
    final long maxKeepDurationMs;
    final boolean sharesState;

    public ServerState(int lastSnapshotId, long maxKeepDurationMs, boolean sharesState) {
        this.lastSnapshotId = lastSnapshotId;
        this.maxKeepDurationMs = maxKeepDurationMs;
        this.sharesState = sharesState;
    }
}
