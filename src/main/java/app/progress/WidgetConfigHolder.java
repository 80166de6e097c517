/*
 * Holds the battery configuration being edited for one app widget. The most recently created
 * holder is kept statically for getCurrent until reset clears it. The constructor blocks on
 * registry futures to learn whether a saved design exists, and loads that design when one exists
 * and the id is valid. In every other case it starts from a default BatteryConfig. Callers track
 * unsaved edits through the dirty flag.
 */
package app.progress;

import android.appwidget.AppWidgetManager;

import java.util.concurrent.Future;

import app.core.ErrorReporter;
import app.core.ErrorCode;

import app.norlario.BatteryConfig;
import app.norlario.ReadableConfig;
import app.norlario.WidgetRegistry;

public class WidgetConfigHolder {
    /**
     * Replaced by each create call; it is null before the first create and after reset.
     */
    private static WidgetConfigHolder current;

    private final int newFlag;

    private final int widgetId;

    private BatteryConfig config;

    private boolean dirty;

    private static final String logTag = "b";

    public WidgetConfigHolder(int widgetId) {
        this.widgetId = widgetId;

        WidgetRegistry widgetRegistry = WidgetRegistry.getInstance();

        Future hasDesignFuture = widgetRegistry.hasDesign(widgetId);

        boolean hasDesign;

        try {
            // Any failure while waiting, including interruption, is rethrown unchecked and aborts
            // construction.
            hasDesign = ((Boolean) hasDesignFuture.get()).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 1 when the widget has no saved design yet, 0 otherwise
        this.newFlag = hasDesign ? 0 : 1;

        if (!hasDesign) {
            config = new BatteryConfig();
        } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            ReadableConfig readableConfig = null;

            try {
                readableConfig = (ReadableConfig) widgetRegistry.getDesignAsync(widgetId).get();
            } catch (Exception e) {
                // A failed load is only reported, so readableConfig stays null and the default
                // config below is used.
                ErrorReporter.reportException(logTag, ErrorCode.E0046 + "Error retrieving widget configuration", e);
            }

            if (readableConfig != null) {
                config = new BatteryConfig(readableConfig.toString());
            } else {
                config = new BatteryConfig();
            }
        } else {
            config = new BatteryConfig();
        }
    }

    public static WidgetConfigHolder create(int widgetId) {
        current = new WidgetConfigHolder(widgetId);

        return current;
    }

    public static WidgetConfigHolder getCurrent() {
        return current;
    }

    public static void reset() {
        current = null;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public BatteryConfig getConfig() {
        return config;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setConfig(BatteryConfig config) {
        this.config = config;
    }
}
