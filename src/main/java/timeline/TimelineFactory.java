/*
 * Every timeline made here is a LockedTimeline with the given initial capacity.
 */
package timeline;

/**
 * Creates timelines.
 */
public abstract class TimelineFactory {

  public static MutableTimeline create(int capacity) {
    return new LockedTimeline(capacity);
  }
}
