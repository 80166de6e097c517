package app.snapshots;

/**
 * Marks an owner of the snapshot cache; listeners are handed it when they register.
 */
public interface CacheListener
{
}
