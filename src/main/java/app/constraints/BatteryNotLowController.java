/*
 * Tracks WorkSpecs that require a battery that is not low, using the battery-not-low tracker
 * supplied by Trackers.
 */
package app.constraints;

import android.content.Context;

import app.executor.TaskExecutor;
import app.model.WorkSpec;
import app.tracking.Trackers;

/**
 * A {@link ConstraintController} for the battery-not-low constraint
 */
public class BatteryNotLowController extends ConstraintController<Boolean> {
    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.isBatteryNotLow();
    }

    @Override
    boolean isMet(Boolean value) {
        // Returns true whenever the tracker reports false, and the base class treats true as
        // unmet.
        return !value;
    }
}
