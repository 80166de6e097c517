/*
 * Tracks WorkSpecs with the storage-not-low constraint set, fed by the storage-not-low tracker
 * from Trackers.
 */
package app.constraints;

import android.content.Context;

import app.executor.TaskExecutor;
import app.model.WorkSpec;
import app.tracking.Trackers;

/**
 * A {@link ConstraintController} for the storage-not-low constraint
 */
public class StorageNotLowController extends ConstraintController<Boolean> {

    public StorageNotLowController(
            Context context,
            TaskExecutor taskExecutor) {

        super(Trackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.isStorageNotLow();
    }

    @Override
    boolean isMet(Boolean value) {
        // Inverts the tracker reading: a false reading yields true, which ConstraintController
        // reports through onConstraintNotMet.
        return !value;
    }
}
