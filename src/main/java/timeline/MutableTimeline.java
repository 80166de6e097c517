package timeline;

import battery.BatteryReading;

/**
 * A {@link Timeline} that can be modified. Methods that return
 * positional indexes follow the convention: non-negative = found,
 * negative = insert point (bitwise complement).
 */
public interface MutableTimeline extends Timeline {

  /** Appends to the end of the current timeline. */
  void append(BatteryReading item);

  void runWrite(Runnable action);

  void removeRange(int rangeStart, int rangeEnd);

  void merge(MutableTimeline timeline);

  void clear();

  void trimBefore(long timeStamp, long range);

  /**
   * Returns the index by an item id. This method does a trivial binary search.
   * If the item is not in the set, a negative insert point is returned.
   * To convert this insert point to a insert position do ~position.
   *
   * @param id the id of the item.
   * @return index position or its inverse.
   */
  int findIndexById(int id);

  void removeAt(int index);

  /** Adds a new entry. */
  void addEntry(BatteryReading item);
}
