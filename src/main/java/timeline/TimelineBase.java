/*
 * Holds the id and time searches, listener bookkeeping and merge logic used by VectorTimeline.
 * Subclasses provide storage through insertItems and the Timeline accessors. computeRanges copies
 * another timeline's missing readings in through insertItems and findIndexById, and the dispatch
 * methods then pass the changed ranges to each listener. Listener snapshots are taken under the
 * object's monitor, the same one addListener holds, and callbacks run on the copy outside that
 * monitor. Both searches assume readings are sorted by id and by time.
 */
package timeline;

import app.collect.WeakSet;
import battery.BatteryReading;
import java.util.ArrayList;

/**
 * Base class for {@link MutableTimeline} implementations.
 * Holds shared state (listeners, cache) and implements the listener
 * and cache management methods.
 */
public abstract class TimelineBase implements MutableTimeline {

  /**
   * Registered listeners; read and changed only while holding this object's monitor.
   */
  protected final WeakSet listeners = new WeakSet();
  /**
   * Derived values for the current contents; invalidateCache sets this to null, and VectorTimeline
   * rebuilds it on demand.
   */
  protected TimelineCache cache = new TimelineCache();

  /** Trivial binary search by timestamp. */
  protected static int indexOfTime(long time, Timeline timeline) {
    // A time before the first reading gives Integer.MIN_VALUE; getFirst's result is dereferenced,
    // so the timeline must not be empty.
    if (time < timeline.getFirst().getTimestamp()) return Integer.MIN_VALUE;

    int max, min, middle;
    min = 0;
    max = timeline.size() - 1;
    // The loop keeps time(min) <= time < time(max); for times 10, 20, 30, 40 and time 25, min
    // moves to 1, then max to 2, and 1 is returned, the last reading at or before 25.
    if (timeline.getTimeAt(max) <= time) return max;

    while (max - min > 1) {
      middle = (max + min) >> 1;
      long readingTime = timeline.getEntryAt(middle).getTimestamp();
      if (time < readingTime) {
        max = middle;
      } else {
        min = middle;
      }
    }
    return min;
  }

  /**
   * Copying under the lock lets the dispatch loops call listeners without holding it, so a
   * callback may add or remove listeners.
   */
  protected TimelineListener[] snapshotListeners() {
    synchronized (this) {
      return (TimelineListener[]) listeners.toArray(new TimelineListener[listeners.size()]);
    }
  }

  /**
   * Inserts the content of a timeline from "other", returns a list of the inserted ranges.
   */
  protected ArrayList computeRanges(MutableTimeline other) {
    // Both timelines must be sorted by id; ids already present are skipped, and an empty other
    // still clears the cache.
    ArrayList list = new ArrayList();
    if (!other.isEmpty()) {
      if (isEmpty()) {
        insertItems(0, other, 0, other.size());
        list.add(new TimelineListener.Range(0, other.size()));
      } else {
        int s = other.size();
        int i = 0;
        while (i < s) {
          int index;
          int itemId = other.getIdAt(i);
          index = findIndexById(itemId);
          if (index >= 0) {
            // already an entry with the same id.
            i++;
          } else {
            index = ~index;
            if (index == size()) {
              // Every remaining id of other is above this timeline's last id, so all of them go in
              // as one range and the walk stops.
              int num = s - i;
              insertItems(index, other, i, num);
              list.add(new TimelineListener.Range(index, num));
              break;
            } else {
              // timeline has holes
              int limit = other.findIndexById(getIdAt(index));
              if (limit >= 0) {
                limit--;
              } else {
                limit = ~limit;
                limit--;
              }
              int num = limit - i + 1;
              insertItems(index, other, i, num);
              list.add(new TimelineListener.Range(index, num));
              i += num;
            }
          }
        }
      }
    }
    invalidateCache();
    return list;
  }

  protected void notifyInserted(int index, int count) {
    ArrayList<TimelineListener.Range> ranges = new ArrayList<TimelineListener.Range>(1);
    ranges.add(new TimelineListener.Range(index, count));
    dispatchInserted(ranges);
  }

  protected void dispatchInserted(ArrayList<TimelineListener.Range> ranges) {
    TimelineListener[] list = snapshotListeners();

    for (int i = 0, s = list.length; i < s; i++) {
      TimelineListener listener = list[i];
      if (listener != null) {
        listener.onInserted(this, ranges);
      }
    }
  }

  protected void notifyRemoved(int index, int count) {
    ArrayList<TimelineListener.Range> ranges = new ArrayList<TimelineListener.Range>(1);
    ranges.add(new TimelineListener.Range(index, count));
    dispatchRemoved(ranges);
  }

  protected void dispatchRemoved(ArrayList<TimelineListener.Range> ranges) {
    TimelineListener[] list = snapshotListeners();

    for (int i = 0, s = list.length; i < s; i++) {
      TimelineListener listener = list[i];
      if (listener != null) {
        listener.onRemoved(this, ranges);
      }
    }
  }

  protected void invalidateCache() {
    cache = null;
  }

  @Override public synchronized void addListener(TimelineListener listener) {
    listeners.add(listener);
  }

  /**
   * Returns a non-negative index position if the id is found or goes negative
   * if not. ~position is the negative inserting index point in the array.
   */
  @Override public int findIndexById(int id) {
    // short circuit
    BatteryReading entryAt = getFirst();
    // An empty timeline or an id below the first gives -1, that is insert point 0; an id above the
    // last gives ~size without searching.
    if (entryAt == null || id < entryAt.getId()) return -1;
    if (id > getLast().getId()) return ~size();

    int mid, low, high;
    low = 0;
    high = size() - 1;
    while (low <= high) {
      mid = (low + high) >>> 1;
      int midVal = getIdAt(mid);
      if (id < midVal) {
        high = mid - 1;
      } else {
        if (id <= midVal) return mid;
        low = mid + 1;
      }
    }

    // For ids 10, 20, 30 and id 25, the search ends with low at 2 and returns -3.
    return ~low;
  }

  /**
   * Copies count readings of other, starting at otherIndex, into this timeline at atIndex,
   * shifting later entries up.
   */
  abstract void insertItems(int atIndex, Timeline other, int otherIndex, int count);
}
