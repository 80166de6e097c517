/*
 * Keeps one shared map of SDK version entries. Each call to getVersions stores the java entry
 * while holding the class lock, then returns the same live map rather than a copy.
 */
package review;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import playcore.Logger2;

/**
 * Reports the Play Core SDK versions in use.
 */
public abstract class PlayCoreVersions {
    private static final Map versions;

    static {
        new HashSet<>(Arrays.asList("native", "unity"));
        versions = new HashMap();
        new Logger2("PlayCoreVersion");
    }

    public static synchronized Map getVersions() {
        // This put runs on every call, and HashMap replaces an existing value, so repeated calls
        // still leave a single java entry.
        versions.put("java", 20002);
        return versions;
    }
}
