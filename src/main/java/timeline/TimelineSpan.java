package timeline;

/**
 * Id range and last time of a timeline.
 */
public interface TimelineSpan {
  /** Returns the id of the item in the first position of the timeline */
  int getFirstId();

  long getLastTime();

  /** Returns the id of the item in the last position of the timeline */
  int getLastId();

  boolean isEmpty();
}
