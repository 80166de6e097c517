package app.core;

/**
 * Define the broadcast actions sent and received by application's widget and activity.
 */
public interface BroadcastActions {

    /**
     * Package name used as prefix of the actions and extras.
     */
    public static final String packageName=BroadcastActions.class.getPackage().getName();

    /** Request an update of the Battery Info Widget. */
    public static final String widgetTickAction=packageName+".WIDGET_TICK_UPDATE_REQUESTED";

    /** Notify the widget that a new record was inserted in the database. */
    public static final String widgetDbAction=packageName+".WIDGET_DB_UPDATE_REQUESTED";

    /** Notify the widget that new processed data are available. */
    public static final String widgetStatsAction=packageName+".WIDGET_STATS_UPDATE_AVAILABLE";

    /** Request an update of the Battery Info Activity. */
    public static final String activityTickAction=packageName+".ACTIVITY_TICK_UPDATE_REQUESTED";

    /** Notify the activity that a new record was inserted in the database. */
    public static final String activityDbAction=packageName+".ACTIVITY_DB_UPDATE_REQUESTED";

    /** Notify the activity that new processed data are available. */
    public static final String activityStatsAction=packageName+".ACTIVITY_STATS_UPDATE_AVAILABLE";

    /** Notify that a snapshot has been inserted in the manager */
    public static final String snapshotInsertedAction=packageName+".SNAPSHOT_INSERTED";

    /** Name of the extra key containing application's widget id */
    public static final String appWidgetIdExtra=packageName+".APPWIDGET_ID";

    /** Name of the extra key containing file name */
    public static final String fileNameExtra=packageName+".FILE_NAME";
}
