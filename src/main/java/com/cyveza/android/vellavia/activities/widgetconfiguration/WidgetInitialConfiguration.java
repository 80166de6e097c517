/*
 * Entry screen shown when a widget is added. On resume it reads the widget id from the launching
 * intent, creates a WidgetConfigHolder for it and starts the image configuration screen for a
 * result. When that screen returns, a clean holder has its config applied through WidgetUpdater
 * and its id reported back as OK. Otherwise the result is RESULT_CANCELED. The activity finishes
 * in every case.
 */
package com.cyveza.android.vellavia.activities.widgetconfiguration;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BaseBundle;

import app.core.BaseFragment;
import app.norlario.WidgetUpdater;
import app.progress.WidgetConfigHolder;

// opens the image configuration screen for the widget id passed in the intent
public class WidgetInitialConfiguration extends BaseFragment {


    @Override
    protected void onResume() {
        super.onResume();
        // Resumed again after onActivityResult has finished it: the result is already set.
        if (isFinishing()) {
            return;
        }

        // Defaults to cancelled so that leaving without extras or a valid widget id reports no
        // widget.
        setResult(RESULT_CANCELED);

        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {

            int appWidgetId = extras.getInt(AppWidgetManager
                    .EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                WidgetConfigHolder.create(appWidgetId);

                // open the configuration screen for this widget
                Intent intent = new Intent(this, WidgetDetailedImageConfiguration.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(intent, 1234);
                // Set to OK as soon as the configuration screen is launched; onActivityResult
                // later replaces it.
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            boolean cancelled = false;
            WidgetConfigHolder holder = WidgetConfigHolder.getCurrent();
            if (holder != null) {
                // A dirty holder is reported as RESULT_CANCELED. The holder is reset either way,
                // while the local reference is kept to read its id and config.
                cancelled = holder.isDirty();
                WidgetConfigHolder.reset();
            }
            int result = cancelled ? RESULT_CANCELED : RESULT_OK;
            Intent resultValue;
            if (result == RESULT_OK && holder != null) {
                // do update configuration
                int id = holder.getWidgetId();
                WidgetUpdater.applyDesignChange(id, holder.getConfig(),
                        false);
                resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                setResult(result, resultValue);
            } else {
                // When nothing is applied, the widget id in this activity's own intent is also
                // replaced with INVALID_APPWIDGET_ID.
                getIntent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                setResult(result, null);
            }
        }
        // Finishes for any request code, not only 1234.
        finish();
    }
}
