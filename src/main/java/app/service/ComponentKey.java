/*
 * Value key for a service component, built from a package name, an action and a bind-to-service
 * flag. equals and hashCode both use the package, action, component name and bind flag, so equal
 * keys collide in hash maps as required. The component name is always null from the constructor,
 * so toString returns the package name.
 */
package app.service;

import android.content.ComponentName;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Key identifying a component by package name and action.
 */
public final class ComponentKey {
    private final String packageName;
    private final String action;
    private final ComponentName componentName;
    private final int flags;
    private final boolean bindToService;

    public ComponentKey(String packageName, String action, int flags, boolean bindToService) {
        // checkNotEmpty rejects a null or empty package name or action before it is stored, so
        // every key has both.
        Preconditions.checkNotEmpty(packageName);
        this.packageName = packageName;
        Preconditions.checkNotEmpty(action);
        this.action = action;
        componentName = null;
        this.flags = 4225;
        this.bindToService = bindToService;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getAction() {
        return action;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }

    public final boolean isBindToService() {
        return bindToService;
    }

    @Override
    public final boolean equals(Object obj) {
        // The identity case returns true at once; otherwise all four compared fields must match.
        if (this != obj) {
            if (!(obj instanceof ComponentKey)) {
                return false;
            }
            ComponentKey other = (ComponentKey) obj;
            if (!Objects.equal(packageName, other.packageName) || !Objects.equal(action, other.action) || !Objects.equal(componentName, other.componentName) || bindToService != other.bindToService) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(packageName, action, componentName, 4225, bindToService);
    }

    @Override
    public final String toString() {
        if (packageName == null) {
            Preconditions.checkNotNull(componentName);
            return componentName.flattenToString();
        }
        return packageName;
    }
}
