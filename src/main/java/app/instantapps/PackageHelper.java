/*
 * Wraps one Context's PackageManager calls so callers can check permissions, read application and
 * package info, and tell whether the process calling in over Binder is an instant app. Lookup
 * methods pass NameNotFoundException through unchanged.
 */
package app.instantapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import androidx.core.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

/** Package helper using {@link PackageManager}. */
public class PackageHelper {

  protected final Context context;

  public PackageHelper(Context context) {
    this.context = context;
  }

  /**
   * During a Binder call this checks the calling process, otherwise this app; returns
   * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
   */
  public int checkSelfPermission(String permission) {
    return context.checkCallingOrSelfPermission(permission);
  }

  /**
   * info is passed to PackageManager.checkPermission as the package name whose grant is checked.
   */
  public int checkPackagePermission(String permission, String info) {
    return context.getPackageManager().checkPermission(permission, info);
  }

  public ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, flags);
  }
  
  public CharSequence getApplicationLabel(String appId)
          throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationLabel(
        context.getPackageManager().getApplicationInfo(appId, 0));
  }

  public Pair<CharSequence, Drawable> getAppLabelAndIcon(String appId)
           throws PackageManager.NameNotFoundException {
      // One ApplicationInfo lookup with flags 0 serves both the label and the icon.
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(appId, 0);
      return Pair.create(
          context.getPackageManager().getApplicationLabel(info),
          context.getPackageManager().getApplicationIcon(info));
  }

  public PackageInfo getPackageInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flags);
  }

  public boolean isCallerInstantApp() {
    // Equal uids mean the call comes from this app itself or is not inside a Binder transaction,
    // so the cached self check in InstantAppsDetector answers.
    if (Binder.getCallingUid() == Process.myUid()) {
      return InstantAppsDetector.isInstantApp(context);
    }

    if (PlatformVersion.isAtLeastO()) {
      PackageManager pm = context.getPackageManager();
      // getNameForUid can return null for an unknown uid; that case, and platforms below API 26,
      // report false.
      String packageName = pm.getNameForUid(Binder.getCallingUid());
      if (packageName != null) {
        return pm.isInstantApp(packageName);
      }
    }

    return false;
  }

}
