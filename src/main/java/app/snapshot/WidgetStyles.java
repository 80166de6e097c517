package app.snapshot;

import android.util.SparseArray;

import app.norlario.BatteryConfig;

/**
 * Persistent map of widget id to appearance.
 */
public interface WidgetStyles {

    /**
     * Load the styles of all widgets.
     *
     * @return A map, which maps each widget ID to a corresponding appearance.
     *
     */
    SparseArray loadAll();

    /**
     * Remove the entry for a specified widget.
     *
     * @param widgetId
     *            The widget id to remove
     */
    void remove(int widgetId);

    /**
     * Save a widget appearance into the database.
     *
     * @param widgetId
     * @param appearance
     */
    void save(int widgetId, BatteryConfig appearance);

}
