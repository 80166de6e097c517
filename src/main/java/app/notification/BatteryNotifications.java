/*
 * Registers the battery-optimization warning notification channel. Channels exist only from
 * Android 8.0 (API 26), so the public method checks the SDK level and only then calls into a
 * nested class holding the API-26-only calls. Creation happens once: later calls find the channel
 * by id and return without changes.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import app.core.NotificationGroupFactory;

public abstract class BatteryNotifications {

    public static void createBatteryWarningChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BatteryChannelCreator.create(manager);
        }
    }

    /**
     * Keeping the API 26 calls in this nested class means they run only after the SDK check in the
     * caller.
     */
    @TargetApi(Build.VERSION_CODES.O)
    abstract static class BatteryChannelCreator {
        static void create(final NotificationManager notificationManager) {
            final String id = "BatteryOptimizedWarning";
            // Only an absent channel leads to group and channel creation; the group is created
            // first, and the string given to setGroup is the same one passed to createGroup.
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannelGroup(NotificationGroupFactory.createGroup("Main group", "Main group"));
                NotificationChannel channel = new NotificationChannel(id, "Battery Optimization Warning", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("BatterySnap will not be accurate if battery optimized");
                channel.setGroup("Main group");
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
