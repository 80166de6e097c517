/*
 * Timeline listener that is also handed a CacheListener and told when a MutableTimeline of a given
 * size is ready.
 */
package app.snapshots;

import timeline.MutableTimeline;
import timeline.TimelineListener;

public interface SnapshotListener extends TimelineListener
{
    void onRegistered(CacheListener cache);
    void onDataReady(MutableTimeline source, int size);
}
