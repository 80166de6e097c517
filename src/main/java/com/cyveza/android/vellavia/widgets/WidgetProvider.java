/*
 * Passes system widget events to the widget registry. Any update request schedules one update run,
 * whatever ids it names, and each deleted id has its stored design removed.
 */
package com.cyveza.android.vellavia.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.norlario.WidgetRegistry;

/**
 * The home-screen battery widget. Drawing is left to the widget registry, which renders every
 * widget on its own thread; a deleted widget loses its design.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids are ignored, so one scheduled update covers every widget.
        WidgetRegistry.getInstance().scheduleWidgetUpdate();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetRegistry.getInstance().removeDesign(appWidgetId);
        }
    }
}
