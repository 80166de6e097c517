/*
 * Holds the intent action strings and the extra key used for broadcasts inside the app. Each value
 * is this interface's package name plus a suffix, so all the values change if the package is
 * renamed. fileNameExtra carries the absolute path of a chosen file.
 */
package com.cyveza.android.vellavia;

/**
 * Actions used internally for intent broadcasting
 */
public interface Actions
{
   String packageName           = Actions.class.getPackage().getName();

   String widgetTickUpdateAction    = packageName + ".WIDGET_TICK_UPDATE_REQUESTED";
   String widgetDbUpdateAction      = packageName + ".WIDGET_DB_UPDATE_REQUESTED";

   String activityTickUpdateAction  = packageName + ".ACTIVITY_TICK_UPDATE_REQUESTED";
   String activityDbUpdateAction    = packageName + ".ACTIVITY_DB_UPDATE_REQUESTED";
   String activityStatsUpdateAvailable = packageName + ".ACTIVITY_STATS_UPDATE_AVAILABLE";

   String snapshotInserted       = packageName + ".SNAPSHOT_INSERTED";
   
   String fileNameExtra          = packageName + ".FILE_NAME";
}
