/*
 * Saves the name reported by an ActivityHooks under the "last_activity" key in the application's
 * shared preferences, and reads it back; the read gives null if nothing was saved.
 */
package app.lastactivity;

import android.content.SharedPreferences;

import com.cyveza.android.vellavia.ApplicationMain;

public abstract class ActivityUtils {
	public static String getLastActivity() {
		return getPreferences().getString("last_activity", null);
	}
	public static void saveLastActivity(ActivityHooks activityHooks) {
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor spe = prefs.edit();
		spe.putString("last_activity", activityHooks.getActivityName());
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		spe.apply();
	}
	private static SharedPreferences getPreferences() {
		return ApplicationMain.getInstance().getPreferences();
	}
}
