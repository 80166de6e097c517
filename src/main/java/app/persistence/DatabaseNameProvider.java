/*
 * Stateless singleton factory that returns the database name from StoreBindings, refusing null.
 */
package app.persistence;

import app.inject.Checks;
import app.inject.InstanceFactory;

public final class DatabaseNameProvider implements InstanceFactory {

    @Override
    public String get() {
        return provideDatabaseName();
    }

    /**
     * Every call returns the same instance.
     */
    public static DatabaseNameProvider create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The static path lets callers get the name without a factory object, with the same null
     * check.
     */
    public static String provideDatabaseName() {
        String instance = (String) Checks.requireNonNull(StoreBindings.databaseName(), "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }

    // Holds the shared instance, created on first use
    private abstract static class InstanceHolder {
        private static final DatabaseNameProvider INSTANCE = new DatabaseNameProvider();
    }
}
