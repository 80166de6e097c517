/*
 * Tracks WorkSpecs that require a NOT_ROAMING network, reading NetworkState from the network
 * tracker supplied by Trackers; below API 24 only connectivity is checked.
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
 * A {@link ConstraintController} for the {@link NetworkType#NOT_ROAMING}
 * constraint
 */
public class NetworkNotRoamingController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isMet(NetworkState value) {
        return isNotRoamingAllowed(value);
    }

    /**
     * Returns true, meaning unmet to ConstraintController, when disconnected or roaming; e.g.
     * connected and roaming gives false || true = true.
     */
    boolean isNotRoamingAllowed(NetworkState networkState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 (N) the warning is logged on each call and roaming is ignored, so any
            // connected network satisfies the constraint.
            Logger.get()
                    .warning(
                            TAG,
                            "Not-roaming network constraint is not supported before API 24, "
                                    + "only checking for connected state.");
            return !networkState.isConnected();
        }
        return (!networkState.isConnected() || !networkState.isNotRoaming());
    }
}
