/*
 * Tracks WorkSpecs that require charging against the battery charging tracker supplied by
 * Trackers, and reports to listeners through ConstraintController.
 */
package app.constraints;

import android.content.Context;

import app.executor.TaskExecutor;
import app.model.WorkSpec;
import app.tracking.Trackers;

/**
 * A {@link ConstraintController} for the battery charging constraint
 */
public class BatteryChargingController extends ConstraintController<Boolean> {

    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryChargingTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.isBatteryCharging();
    }

    @Override
    boolean isMet(Boolean value) {
        // True means unmet to the base class, so a false tracker reading sends the tracked ids to
        // onConstraintNotMet.
        return !value;
    }
}
