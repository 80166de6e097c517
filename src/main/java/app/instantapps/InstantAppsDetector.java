/*
 * Decides whether the app runs as an instant app and caches the answer in static fields, reusing
 * it only while callers pass the same application context.
 */
package app.instantapps;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppsDetector {

  private static Context appContext;
  private static Boolean isInstantApp;

  /** Returns whether we are running as an instant app; the result is cached per application context */
  public synchronized static boolean isInstantApp(Context context) {
    Context applicationContext = context.getApplicationContext();
    if (appContext != null && isInstantApp != null && appContext == applicationContext) {
      return isInstantApp;
    }

    // Cleared so that, if a lookup below throws, the next call fails the cache check and
    // recomputes.
    isInstantApp = null;
    if (PlatformVersion.isAtLeastO()) {
      isInstantApp = applicationContext.getPackageManager().isInstantApp();
    } else {
      try {
        // Before API 26, a successful load of this class is taken to mean an instant app.
        context
            .getClassLoader()
            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        isInstantApp = true;
      } catch (ClassNotFoundException e) {
        isInstantApp = false;
      }
    }

    appContext = applicationContext;
    return isInstantApp;
  }
}
