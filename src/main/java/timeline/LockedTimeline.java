package timeline;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A VectorTimeline with a lock for reads and another for writes.
 * runRead and runWrite wrap larger operations in these locks. For
 * example: iterating a Vector explicitly.
 */
public class LockedTimeline extends VectorTimeline {

  private final ReentrantReadWriteLock.ReadLock readLock;
  private final ReentrantReadWriteLock.WriteLock writeLock;

  public LockedTimeline(int capacity) {
    super(capacity);
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
  }

  @Override public void runRead(Runnable r) {
    readLock.lock();
    try {
      r.run();
    } finally {
      readLock.unlock();
    }
  }

  @Override public void runWrite(Runnable r) {
    writeLock.lock();
    try {
      r.run();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Thread-safe merge: holds the write lock during the mutation phase
   * so that no concurrent read or write can observe a partially-merged state.
   * Listeners are then notified under the read lock.
   */
  @Override public void merge(MutableTimeline other) {
    writeLock.lock();
    boolean writeLockHeld = true;
    try {
      ArrayList ranges = computeRanges(other);
      // Downgrade to the read lock before notifying listeners.
      readLock.lock();
      writeLock.unlock();
      writeLockHeld = false;
      try {
        dispatchInserted(ranges);
      } finally {
        readLock.unlock();
      }
    } finally {
      // Releases the write lock only when the exception came before the downgrade.
      if (writeLockHeld) {
        writeLock.unlock();
      }
    }
  }

}
