/*
 * Callbacks for snapshot history: a general change, a full clear, and the addition, update or
 * removal of a range, with its timeline passed on add and update.
 */
package app.battery.history;

import java.util.EventListener;

import timeline.MutableTimeline;

public interface SnapshotListener extends EventListener
{
	void onSnapshotsChanged();

	void onDataCleared();

	void onRangeAdded(SnapshotRange range, MutableTimeline timeline);

	void onRangeUpdated(SnapshotRange range, MutableTimeline timeline);

	void onRangeRemoved(SnapshotRange range);
}
