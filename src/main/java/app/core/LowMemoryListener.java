package app.core;

/**
 * Listener notified when memory is low.
 */
public interface LowMemoryListener {

    /**
     * Called when the system reports low memory.
     */
    public void onLowMemory();
}
