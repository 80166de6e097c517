package timeline;

import battery.BatteryReading;
import java.util.Collection;

public interface Timeline {

  /** Runs a read operation. Subclasses may hold a read lock, LockedTimeline for
   *  example. Others do not, VectorTimeline for example. */
  void runRead(Runnable runnable);

  /** Gets the first reading on the timeline, null if none. */
  BatteryReading getFirst();

  /** Returns the id of the item in the last position of the timeline */
  int getLastId();

  void addListener(TimelineListener listener);

  /**
   * Negative results are error codes, not insert points.
   */
  int findIndexAtTime(long startTime, long endTime);

  /** Computes and returns/caches, the duration of the longest run */
  long getLongestRunDuration();

  void removeListener(TimelineListener listener);

  /** Gets the id of an item in this timeline at the passed position. */
  int getIdAt(int whichOne);

  Collection getEntries();

  long getTimeAt(int position);

  /** Getter for a timeline entry using its id. This method does a binary search,
   * therefore runs in Log time O(Log n). */
  BatteryReading getEntryById(int id);

  /** Getter for a timeline entry using its position. */
  BatteryReading getEntryAt(int position);

  /** Returns the id of the item in the first position of the timeline */
  int getFirstId();

  /** Returns the number of items in the timeline */
  int size();

  /** Returns the id of the item just after the longest run started */
  int getLongestRunStartId();

  /** Produces a summary of this snapshot. */
  SnapshotStats getSummary();

  /** Computes and returns/caches, the time spent on the various states */
  StateDurations getStateDurations();

  BatteryReading getLast();

  boolean isEmpty();
}
