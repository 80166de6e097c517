/*
 * Registers the history-export notification channel using the same steps as the battery warning
 * channel. On Android 8.0 (API 26) and later, it delegates to a nested class that holds the
 * channel calls. That class checks for an existing channel with id "HistoryExport" and, only if
 * none is found, creates the shared "Main group" group and a default-importance channel assigned
 * to it.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import app.core.NotificationGroupFactory;

public abstract class NotificationHelper {

    public static void createHistoryChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HistoryChannelCreator.create(notificationManager);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    abstract static class HistoryChannelCreator {
        static void create(final NotificationManager notificationManager) {
            final String id = "HistoryExport";
            // Once a channel with this id exists, the method returns without touching the group or
            // the channel.
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannelGroup(NotificationGroupFactory.createGroup("Main group", "Main group"));
                NotificationChannel channel = new NotificationChannel(id, "History export", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Battery usage history as been exported");
                channel.setGroup("Main group");
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
