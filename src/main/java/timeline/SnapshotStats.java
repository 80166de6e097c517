/*
 * A plain holder that other code fills with a timeline's extremes and boundary levels; each id
 * stays -1 until a reading is assigned. The status duration is extrapolated from the last reading
 * rather than stored per moment.
 */
package timeline;

/**
 * Summary of a timeline: the extremes of level, temperature and voltage, and the levels where the
 * current state began, each with the id of the reading that holds it.
 */
public class SnapshotStats {

  public int minLevel;
  public int minLevelId = -1;
  public int maxLevel;
  public int maxLevelId = -1;
  public int minTemperature;
  public int minTemperatureId = -1;
  public int maxTemperature;
  public int maxTemperatureId = -1;
  public int minVoltage;
  public int minVoltageId = -1;
  public int maxVoltage;
  public int maxVoltageId = -1;
  /** Last lower level before the current state, and its reading. */
  public int startLevel;
  public int startLevelId = -1;
  /** Last higher level before the current state, and its reading. */
  public int endLevel;
  public int endLevelId = -1;
  /** Timestamp of the last reading. */
  public long lastTime;

  private long duration;

  /** Time the last reading's status had lasted when that reading was taken. */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  /** Time the current status has lasted at now. */
  public long getStatusDuration(long now) {
    // For example, a duration of 60000, lastTime 1000 and now 31000 give 90000; lastTime must be
    // set with setDuration for the sum to mean anything.
    return duration + now - lastTime;
  }
}
