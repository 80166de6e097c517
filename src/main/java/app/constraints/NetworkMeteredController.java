/*
 * Tracks WorkSpecs that require a METERED network type, reading NetworkState from the network
 * tracker supplied by Trackers; below API 26 the check falls back to plain connectivity.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import app.core.Logger;
import app.core.NetworkType;
import app.executor.TaskExecutor;
import app.model.WorkSpec;
import app.tracking.Trackers;
import app.tracking.state.NetworkState;

/**
 * A {@link ConstraintController} for {@link NetworkType#METERED}.
 */
public class NetworkMeteredController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isMet(NetworkState value) {
        return isMeteredAllowed(value);
    }

    /**
     * Returns true, which the base class treats as unmet, when there is no connection or the
     * connection is not metered.
     */
    boolean isMeteredAllowed(NetworkState networkState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Logged on every evaluation below API 26, since each tracker update on such devices
            // reaches this branch.
            Logger.get()
                    .warning(
                            TAG,
                            "Metered network constraint is not supported before API 26, "
                                    + "only checking for connected state.");
            return !networkState.isConnected();
        }
        return (!networkState.isConnected() || !networkState.isMetered());
    }
}
