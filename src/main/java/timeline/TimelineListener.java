package timeline;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * Interface implemented by objects for receiving event notifications from
 * timelines.
 */
public interface TimelineListener extends EventListener {
  /**
   * Called when a set of items are inserted in a timeline.
   */
  void onInserted(MutableTimeline timeline, ArrayList ranges);

  /**
   * Called when some items are removed from a timeline.
   */
  void onRemoved(MutableTimeline timeline, ArrayList ranges);

  /** Describe a range in a timeline. */
  class Range {
    /**
     * The end in toString is inclusive, so Range(4, 3) prints as [4,6].
     */
    public final int start;
    public final int length;

    public Range(int start, int length) {
      this.start = start;
      this.length = length;
    }

    public String toString() {
      return "[" + this.start + "," + (this.start + this.length - 1) + "]";
    }
  }
}
