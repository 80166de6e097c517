/*
 * Supplies a database name computed from an Android Context. Each get() call fetches a Context
 * from the injected source and then calls provideDatabaseName.
 */
package app.persistence;

import android.content.Context;

import app.inject.Checks;
import app.inject.InstanceFactory;
import app.provider.InstanceSource;

public final class ContextNameProvider implements InstanceFactory {

    private final InstanceSource contextProvider;

    public ContextNameProvider(InstanceSource contextProvider) {

        this.contextProvider = contextProvider;
    }

    @Override
    public String get() {
        // The cast fails with ClassCastException if the source yields a value that is not a
        // Context.
        return provideDatabaseName((Context) this.contextProvider.get());
    }

    public static ContextNameProvider create(InstanceSource contextProvider) {
        return new ContextNameProvider(contextProvider);
    }

    public static String provideDatabaseName(Context context) {
        // A null name from StoreBindings becomes an exception with this message, so callers never
        // receive null.
        String instance = (String) Checks.requireNonNull(StoreBindings.nameForContext(context), "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }
}
