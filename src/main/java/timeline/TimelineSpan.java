package timeline;

/**
 * Id range and first time of a timeline.
 */
public interface TimelineSpan {
  /** Returns the id of the item in the first position of the timeline */
  int getFirstId();

  long getFirstTime();

  /** Returns the id of the item in the last position of the timeline */
  int getLastId();

  boolean isEmpty();
}
