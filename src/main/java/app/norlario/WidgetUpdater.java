/*
 * Applies one chosen design to a single widget or to all widgets. It blocks on the registry's
 * loadAllDesigns future to get a copy of the current designs, and reports and stops if that fails.
 * Ids with no design so far count as added; the rest count as updated. Each gets the design
 * through putDesign, with a changed or added ping. Because the writes and the final scheduled
 * redraw go to the same single-thread executor, the redraw runs after them. The blocking get means
 * this must not run on that executor thread.
 */
package app.norlario;

import android.appwidget.AppWidgetManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.core.ErrorCode;
import app.core.ErrorReporter;

public abstract class WidgetUpdater
{
	private static final String LOG_TAG = "h";

	public static void applyDesignChange(int applyToIds, BatteryConfig design, boolean updateAll)
	{
		WidgetRegistry registry;
		SparseArray<ReadableConfig> appearances;
		int index;
		SparseBooleanArray updatedWidgets, addedWidgets;
		BatteryConfig originalDesign;

		registry = WidgetRegistry.getInstance();
		addedWidgets = new SparseBooleanArray();
		updatedWidgets = new SparseBooleanArray();
		try {
			appearances = (SparseArray<ReadableConfig>) registry.loadAllDesigns().get();
		}
		catch(Exception error) {
			ErrorReporter.reportException(LOG_TAG, ErrorCode.E0047 + "Error while getting widget appearances", error);
			return;
		}

		// User wants to update all widgets
		if(updateAll) {
			// Add new widget ID manually if it was not previously added
			if(applyToIds != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// An invalid id is never added. A new widget with no design yet joins the added
				// set; one that already has a design is updated with the others below.
				if(appearances.get(applyToIds) == null) {
					addedWidgets.append(applyToIds, true);
				}
			}

			// Update appearances of all other widgets
			for(index = 0, applyToIds = appearances.size(); index < applyToIds; index++) {
				updatedWidgets.append(appearances.keyAt(index), true);
			}
		}
		else {
			// Check what type of widget  we are updating (or adding)
			if(appearances.get(applyToIds) == null) {
				addedWidgets.append(applyToIds, true);
			}
			else {
				// just updating
				updatedWidgets.append(applyToIds, true);
			}
		}

		// Update designs
		for(index = 0, applyToIds = updatedWidgets.size(); index < applyToIds; index++) {
			final int id = updatedWidgets.keyAt(index);
			originalDesign = (BatteryConfig) appearances.get(id);
			WidgetRegistry.getInstance().putDesign(id, design);
			if(originalDesign !=  null) {
				WidgetPingSender.notifyDesignChanged(originalDesign, design);
			}
		}

		// Add new designs
		for(index = 0, applyToIds = addedWidgets.size(); index < applyToIds; index++) {
			final int id = addedWidgets.keyAt(index);
			WidgetRegistry.getInstance().putDesign(id, design);
			WidgetPingSender.notifyWidgetAdded(design);
		}

		registry.scheduleWidgetUpdate();
	}
}
