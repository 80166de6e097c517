/*
 * Stores readings in a Vector kept in id and time order, and serves the Timeline queries by
 * searching or scanning it. Changes go through addEntry, append, insert, merge and the remove
 * methods, most of which tell listeners the affected positions. State durations, the longest
 * state-1 run and the summary are computed by a full scan on first request and kept in the cache
 * until invalidateCache drops it. runRead and runWrite run the action directly without any lock.
 */
package timeline;

import battery.BatteryReading;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A timeline that implements on top of a vector.
 */
public class VectorTimeline extends TimelineBase {
  /**
   * Backing store; getEntries hands out this same Vector, so callers can change the timeline
   * through it.
   */
  final Vector entries;
  Logger logger = Logger.getLogger(VectorTimeline.class.getSimpleName());

  public VectorTimeline() {
    this(10000);
  }

  /**
   * Each gap between neighbouring readings is charged to the earlier reading's charge state: for
   * readings at 0 (state 1), 10 (state 0) and 25, on gets 10 and off gets 15. The last reading
   * adds nothing, and states outside 0 to 4 are not counted.
   */
  private StateDurations computeStateDurations() {
    StateDurations durations = new StateDurations();
    int values = entries.size();
    BatteryReading item;
    short previous = -1;
    long previousTime = 0;
    boolean first = true;
    for (int i = 0; i < values; i++) {
      item = (BatteryReading) entries.get(i);
      long timestamp = item.getTimestamp();
      if (first) {
        previous = item.getChargeState();
        first = false;
      } else {
        long addPrevious = timestamp - previousTime;
        switch (previous) {
          case 2:
          case 3:
          case 4:
            durations.busyDuration += addPrevious;
            break;
          case 1:
            durations.onDuration += addPrevious;
            break;
          case 0:
            durations.offDuration += addPrevious;
            break;
        }

        previous = item.getChargeState();
      }
      previousTime = timestamp;
    }
    return durations;
  }

  /**
   * Finds the longest run in state 1 and caches its duration and start id.
   */
  private void computePeakRun(TimelineCache cache) {
    BatteryReading item;

    long addPrevious = 0;
    long previousTime = 0;
    // Durations are held in int, so each gap is cast and long gaps are truncated.
    int maxRunDuration = 0;
    int currentRunDuration = 0;

    // -1 matches no state until the first reading sets it.
    short previous = -1;

    int currentRunStart = -1;
    int peakRunStart = -1;

    boolean isOnline = false;
    boolean first = true;
    int values = entries.size();

    for (int i = 0; i < values; i++) {
      item = (BatteryReading) entries.get(i);

      if (first) {
        previousTime = item.getTimestamp();
        previous = item.getChargeState();
        first = false;
      } else {
        long timeStamp = item.getTimestamp();
        addPrevious = timeStamp - previousTime;
        // The gap after a state-1 reading extends the run; a gap after state 0, 2, 3 or 4 closes
        // it, and any other state leaves the run as it is.
        switch (previous) {
          case 1:
            if (isOnline) {
              currentRunDuration += addPrevious;
            } else {
              // The run starts at the earlier reading, the first one in state 1.
              currentRunStart = ((BatteryReading) entries.get(i - 1)).getId();
              currentRunDuration = (int) addPrevious;
              isOnline = true;
            }
            break;
          case 0:
          case 2:
          case 3:
          case 4:
            // For readings at 0 and 5 (state 1), 9 (state 0), 20 and 30 (state 1), the first run
            // closes at 9 with the first reading's id, and the second reaches 10 by the end.
            if (isOnline) {
              if (currentRunDuration > maxRunDuration) {
                maxRunDuration = currentRunDuration;
                peakRunStart = currentRunStart;
                currentRunDuration = 0;
              }
              isOnline = false;
            }
            break;
        }
        previous = item.getChargeState();
        previousTime = timeStamp;
      }
    }
    int finalRunDuration;
    int finalRunStart;

    // A run still open at the end already holds its last gap.
    if (isOnline && (finalRunDuration = currentRunDuration) > maxRunDuration) {
      finalRunStart = currentRunStart;
    } else {
      finalRunDuration = maxRunDuration;
      finalRunStart = peakRunStart;
    }

    // An empty timeline stores 0 and -1, which differ from the MIN_VALUE markers, so the scan does
    // not repeat.
    cache.longestRunDuration = finalRunDuration;
    cache.longestRunStartId = finalRunStart;
  }

  /** Lazily allocates the cache(s) as needed. */
  private TimelineCache ensureCache() {
    // Needed because invalidateCache leaves the field null.
    if (cache == null) cache = new TimelineCache();
    return cache;
  }

  private BatteryReading getEntryOrNull(int position) {
    // Negative or too-large positions give null, which is how getEntryById reports a missing id.
    if (position < entries.size() && position >= 0) {
      return (BatteryReading) entries.get(position);
    } else {
      return null;
    }
  }

  @Override void insertItems(int atIndex, Timeline other, int otherIndex, int count) {
    // In computeRanges, count equals other's size only when otherIndex is 0, so the whole
    // collection can be added in other's order.
    if (count != other.size()) {
      // partial
      Vector otherEntries = new Vector(count);
      for (int i = otherIndex; i < otherIndex + count; i++) {
        otherEntries.add(other.getEntryAt(i));
      }
      entries.addAll(atIndex, otherEntries);
    } else {
      // full
      entries.addAll(atIndex, other.getEntries());
    }
  }

  public void add(BatteryReading item) {
    // Notifies listeners of one insert at the old size.
    insert(item, size());
  }

  public void insert(BatteryReading item, int atIndex) {
    entries.add(atIndex, item);
    notifyInserted(atIndex, 1);
  }

  public void fillMissingTags() {
    BatteryReading signature, item;

    // firstElement throws on an empty Vector, so this needs at least one reading; its property
    // keys are the ones filled.
    signature = (BatteryReading) entries.firstElement();
    int values = entries.size();
    Set properties = signature.getPropertyKeys();
    if (properties != null) {
      String value;
      for (int i = 1; i < values; i++) {
        item = (BatteryReading) entries.get(i);
        for (Iterator iterator = properties.iterator(); iterator.hasNext(); ) {
          String key = (String) iterator.next();
          value = item.getProperty(key);
          if (value == null) {
            // Walks back to the nearest earlier reading that has the key; since earlier readings
            // were filled first, a run of readings missing a key all take the value from the
            // reading before the run.
            int search = i - 1;
            while (value == null) {
              value = ((BatteryReading) entries.get(search)).getProperty(key);
              search--;
            }
            item.putProperty(key, value);
          }
        }
      }
    }
  }

  public SnapshotStats computeSummary() {
    SnapshotStats summary = new SnapshotStats();
    // An empty timeline returns the stats object untouched.
    if (this.isEmpty()) return summary;

    Vector l = this.entries;
    int items = l.size();

    BatteryReading reading, state;
    short value;
    int minLevel = Integer.MAX_VALUE;
    int maxLevel = Integer.MIN_VALUE;
    int minTemperature = Integer.MAX_VALUE;
    int maxTemperature = Integer.MIN_VALUE;
    int minVoltage = Integer.MAX_VALUE;
    int maxVoltage = Integer.MIN_VALUE;
    int minLevelPosition = -1;
    int maxLevelPosition = -1;
    int minTempPosition = -1;
    int maxTempPosition = -1;
    int minVoltagePosition = -1;
    int maxVoltagePosition = -1;

    for (int i = 0; i < items; i++) {
      reading = (BatteryReading) l.elementAt(i);

      value = reading.getLevel();
      // Strict comparisons keep the earliest reading on ties, and the Position variables hold
      // reading ids, not indexes.
      if (value < minLevel) {
        minLevelPosition = reading.getId();
        minLevel = value;
      }
      if (value > maxLevel) {
        maxLevelPosition = reading.getId();
        maxLevel = value;
      }

      value = reading.getTemperature();
      if (value < minTemperature) {
        minTempPosition = reading.getId();
        minTemperature = value;
      }
      if (value > maxTemperature) {
        maxTempPosition = reading.getId();
        maxTemperature = value;
      }

      value = reading.getVoltage();
      if (value > maxVoltage) {
        maxVoltagePosition = reading.getId();
        maxVoltage = value;
      }
      if (value < minVoltage) {
        minVoltagePosition = reading.getId();
        minVoltage = value;
      }
    }

    summary.minLevel = minLevel;
    summary.minLevelId = minLevelPosition;
    summary.maxLevel = maxLevel;
    summary.maxLevelId = maxLevelPosition;
    summary.minTemperature = minTemperature;
    summary.minTemperatureId = minTempPosition;
    summary.maxTemperature = maxTemperature;
    summary.maxTemperatureId = maxTempPosition;
    summary.minVoltage = minVoltage;
    summary.minVoltageId = minVoltagePosition;
    summary.maxVoltage = maxVoltage;
    summary.maxVoltageId = maxVoltagePosition;

    //
    // Duration.
    //
    // Scroll from last backwards; the duration covers the readings with the same status
    // as the last one.
    //
    // For the stats on the state in effect, will start with values in the last tuple, then will look for
    // the first increase or decrease (falling edge on the start, rising edges on the end).
    //

    BatteryReading last = getLast();
    byte status = last.getStatus();
    short beginlevel = last.getLevel();
    int startLevelPosition = last.getId();
    int endLevelPosition = last.getId();

    int i;
    BatteryReading other = last;

    long duration = 0;
    boolean enableEnd = false, enableStart = false, statusRunEnded = false, endtoggle = false, starttoggle =
        false;
    short endLevel = beginlevel;
    short startLevel = endLevel;
    // Walks back from the second-to-last reading; other ends at the earliest reading of the
    // trailing run whose status equals the last one, so statuses A, B, B, B at times 0, 10, 20 and
    // 30 give duration 20.
    for (i = items - 2; i >= 0; i--) {
      state = (BatteryReading) l.get(i);

      if (state.getStatus() == status && !statusRunEnded) {
        other = state;
      } else {
        statusRunEnded = true;
      }

      value = state.getLevel();
      // Negative levels are skipped and do not move beginlevel, which always holds the level of
      // the next later reading that has one.
      if (value >= 0) {
        if (value < beginlevel && !endtoggle) {
          startLevelPosition = state.getId();
          startLevel = value;
          enableStart = true;
        }
        if (value > beginlevel && !starttoggle) {
          endLevelPosition = state.getId();
          endLevel = value;
          enableEnd = true;
        }

        // Once a level above the later one follows a drop, startLevel is frozen; levels 50, 40,
        // 45, 60 end with startLevel 40 and endLevel 50.
        if (enableStart && value > beginlevel) endtoggle = true;
        if (enableEnd && value < beginlevel) starttoggle = true;

        beginlevel = value;
      }

      // Stops early once the status run and both level searches are settled.
      if (statusRunEnded && endtoggle && starttoggle) break;
    }

    long lastTime = last.getTimestamp();
    duration = lastTime - other.getTimestamp();

    summary.setDuration(duration);
    summary.lastTime = lastTime;
    summary.endLevel = endLevel;
    summary.endLevelId = endLevelPosition;
    summary.startLevel = startLevel;
    summary.startLevelId = startLevelPosition;
    return summary;
  }

  @Override public void runRead(Runnable r) {
    r.run();
  }

  @Override public BatteryReading getFirst() {
    if (!entries.isEmpty()) return ((BatteryReading) entries.firstElement());
    return null;
  }

  @Override public int getLastId() {
    BatteryReading last = ((BatteryReading) entries.lastElement());
    return last.getId();
  }

  @Override public void append(BatteryReading item) {
    addEntry(item);
    notifyInserted(size() - 1, 1);
  }

  @Override public int findIndexAtTime(long startTime, long endTime) {
    // Errors are -1 for no readings, -2 for reversed bounds and -3 for a start before the first
    // reading; endTime is used only for that check.
    if (entries == null || entries.isEmpty()) return -1;
    if (startTime > endTime) return -2;
    if (startTime < ((BatteryReading) entries.firstElement()).getTimestamp()) return -3;
    // Returns the last reading at or before startTime; the -3 check keeps indexOfTime's MIN_VALUE
    // result from reaching callers.
    return indexOfTime(startTime, this);
  }

  @Override public void runWrite(Runnable r) {
    r.run();
  }

  @Override public long getLongestRunDuration() {
    TimelineCache cache = ensureCache();
    // computePeakRun fills both the duration and the start id, so either getter caches both.
    if (cache.longestRunDuration == Long.MIN_VALUE) computePeakRun(cache);
    return cache.longestRunDuration;
  }

  @Override public void removeRange(int startId, int endId) {
    Vector reference = this.entries;
    int index, index2;

    // Missing ids become insert points; the range is start-inclusive and end-exclusive, so for ids
    // 1 to 4, removeRange(2, 4) removes ids 2 and 3.
    index = findIndexById(startId);

    if (index < 0) index = ~index;

    index2 = findIndexById(endId);
    if (index2 < 0) index2 = ~index2;

    List subList = reference.subList(index, index2);
    MutableTimeline buffer = TimelineFactory.create(index2 - index + 1);

    int s = subList.size();
    for (int i = 0; i < s; i++) {
      buffer.append((BatteryReading) subList.get(i));
    }
    // Clearing the sub-list view removes those entries from the backing Vector.
    subList.clear();
    invalidateCache();
    // Listeners get the position where the removed range started.
    notifyRemoved(index, s);
  }

  @Override public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override public synchronized void removeListener(TimelineListener listener) {
    listeners.remove(listener);
  }

  @Override public int getIdAt(int whichOne) {
    return ((BatteryReading) entries.get(whichOne)).getId();
  }

  @Override public Collection getEntries() {
    return entries;
  }

  @Override public void merge(MutableTimeline other) {
    // Runs without locking; LockedTimeline overrides this to hold its write lock while inserting.
    ArrayList ranges = computeRanges(other);
    dispatchInserted(ranges);
  }

  @Override public long getTimeAt(int position) {
    return ((BatteryReading) entries.get(position)).getTimestamp();
  }

  @Override public void clear() {
    // The count is taken before clearing so listeners learn how many positions went.
    int s = entries.size();
    entries.clear();
    invalidateCache();
    notifyRemoved(0, s);
  }

  @Override public BatteryReading getEntryById(int id) {
    // A missing id gives a negative index, so null is returned.
    int index = findIndexById(id);
    return getEntryAt(index);
  }

  @Override public BatteryReading getEntryAt(int position) {
    return getEntryOrNull(position);
  }

  @Override public void trimBefore(long time, long range) {
    // Drops readings older than time minus range; for 1000 and 300 it keeps readings stamped
    // 700 or later.
    time -= range;
    Vector source = entries;
    int i;
    int values = source.size();
    // Scans forward to the first reading at or after the cutoff; the readings must be in time
    // order.
    for (i = 0; i < values; i++) {
      BatteryReading readAt = (BatteryReading) source.get(i);
      if (readAt.getTimestamp() < time) continue;
      break;
    }
    List expired = source.subList(0, i);
    int s = expired.size();
    expired.clear();
    // Listeners are notified even when nothing was removed, with a count of 0.
    notifyRemoved(0, s);
  }

  @Override public int getFirstId() {
    // Throws on an empty timeline, since firstElement has no element to return.
    return ((BatteryReading) entries.firstElement()).getId();
  }

  @Override public int size() {
    return entries.size();
  }

  @Override public int getLongestRunStartId() {
    TimelineCache cache = ensureCache();
    if (cache.longestRunStartId == Integer.MIN_VALUE) computePeakRun(cache);
    return cache.longestRunStartId;
  }

  @Override public SnapshotStats getSummary() {
    TimelineCache cache = ensureCache();
    if (cache.summary == null) cache.summary = computeSummary();
    return cache.summary;
  }

  @Override public void removeAt(int index) {
    Vector l = this.entries;
    int items = l.size();
    // Out-of-range indexes are ignored, with no notification.
    if (index >= 0 && index < items) {
      l.subList(index, index + 1).clear();
      notifyRemoved(index, 1);
    }
  }

  @Override public StateDurations getStateDurations() {
    TimelineCache cache = ensureCache();
    if (cache.durations == null) cache.durations = computeStateDurations();
    return cache.durations;
  }

  @Override public void addEntry(BatteryReading item) {
    BatteryReading last;
    Vector list = this.entries;

    if (list.size() != 0) {
      last = (BatteryReading) list.lastElement();
      // The new reading merges from the current last reading before it is added; no listener is
      // told here, which append does.
      item.mergeFrom(last);
    }

    list.add(item);
    invalidateCache();
  }

  @Override public BatteryReading getLast() {
    if (!entries.isEmpty()) return ((BatteryReading) entries.lastElement());
    return null;
  }

  public VectorTimeline(int initialCapacity) {
    // The Vector grows by 1000 slots each time it fills rather than doubling.
    entries = new Vector(initialCapacity, 1000);
  }
}
