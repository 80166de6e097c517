/*
 * Holds values derived from a timeline; MIN_VALUE and null mark a value not yet computed.
 */
package timeline;

/**
 * Holds cached values
 */
public class TimelineCache {

  public StateDurations durations;
  public SnapshotStats summary;
  public long longestRunDuration = Long.MIN_VALUE;
  public int longestRunStartId = Integer.MIN_VALUE;
  long spareTimeA = Long.MIN_VALUE;
  long spareTimeB = Long.MIN_VALUE;
}
