/*
 * Supplies the activity name that ActivityUtils stores as the last activity.
 */
package app.lastactivity;

public interface ActivityHooks {
	String getActivityName();
}
