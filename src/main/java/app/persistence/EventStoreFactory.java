/*
 * Stateless singleton factory that supplies the StoreConfig from StoreBindings, failing instead of
 * returning null.
 */
package app.persistence;

import app.inject.Checks;
import app.inject.InstanceFactory;

public final class EventStoreFactory implements InstanceFactory {

    @Override
    public StoreConfig get() {
        return provideEventStore();
    }

    /**
     * Every call returns the same instance.
     */
    public static EventStoreFactory create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This static method does the work, and get() delegates to it.
     */
    public static StoreConfig provideEventStore() {
        StoreConfig instance = (StoreConfig) Checks.requireNonNull(StoreBindings.storeConfig(), "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }

    // Holds the shared instance, created on first use
    private abstract static class InstanceHolder {
        private static final EventStoreFactory INSTANCE = new EventStoreFactory();
    }
}
