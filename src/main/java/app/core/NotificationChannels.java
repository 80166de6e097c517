/*
 * Registers the battery-level notification group and channel with the NotificationManager once per
 * process, and only on Android O and above, where channels exist. The channel is cached in a
 * static field that later code can read.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Define the notifications channels for the application.
 */
public abstract class NotificationChannels {

    public static NotificationChannel batteryChannel;

    public static void createChannels(NotificationManager nm) {
        // 1. Notification channels only exist from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 2. Create battery channel.
            BatteryChannelCreator.createBatteryChannel(nm);
        }
    }

    abstract static class BatteryChannelCreator {

        /**
         * A non-null batteryChannel makes repeat calls do nothing, so the group and channel are
         * registered once per process.
         */
        static void createBatteryChannel(NotificationManager nm) {
            // 1. Create channel for battery notifications.
            if(batteryChannel==null) {
                // 2. Add group
                NotificationChannelGroup group= NotificationGroupFactory.createGroup("Level group","Level reached group");
                // The group is registered first under id "Level group", the same id the channel
                // names in setGroup below.
                nm.createNotificationChannelGroup(group);

                // 3. Create channel
                batteryChannel = new NotificationChannel("BatteryLevelReached","Battery level reached notification",NotificationManager.IMPORTANCE_HIGH);
                batteryChannel.setDescription("Your device reached a level you defined");
                batteryChannel.setGroup("Level group");
                nm.createNotificationChannel(NotificationChannels.batteryChannel);
            }
        }
    }
}
