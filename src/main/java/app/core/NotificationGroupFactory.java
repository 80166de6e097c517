package app.core;

import android.app.NotificationChannelGroup;

import androidx.annotation.NonNull;

/**
 * Define the notifications groups for the application.
 */
public abstract class NotificationGroupFactory {

    /**
     * Returns a new group every call; registering it stays the caller's job.
     */
    @NonNull
    public static NotificationChannelGroup createGroup(String id,CharSequence name) {
        // 1. Create and return object.
        NotificationChannelGroup retVal=new NotificationChannelGroup(id,name);
        return retVal;
    }
}
