package timeline;

/**
 * Time spent in each state.
 */
public class StateDurations {

  /**
   * Time spent in states 0, 1 and 2 to 4, in timestamp units.
   */
  public long offDuration;
  public long onDuration;
  public long busyDuration;
}
