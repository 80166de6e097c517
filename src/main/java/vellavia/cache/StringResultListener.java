package vellavia.cache;

public interface StringResultListener {
    /**
     * Called on the decode thread, only when a value was found.
     */
    void onFieldLoaded(int id, String key, String value);
}
