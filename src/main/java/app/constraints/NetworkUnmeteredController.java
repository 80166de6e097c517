/*
 * Tracks WorkSpecs that need an unmetered network, reading NetworkState from the network tracker
 * in Trackers.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import app.core.NetworkType;
import app.executor.TaskExecutor;
import app.model.WorkSpec;
import app.tracking.Trackers;
import app.tracking.state.NetworkState;

/**
 * A {@link ConstraintController} for {@link NetworkType#UNMETERED}.
 */
public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        // From API 30 (R), TEMPORARILY_UNMETERED requests are tracked here too; on older platforms
        // they are not relevant to this controller.
        return (workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    boolean isMet(NetworkState value) {
        return isUnmeteredAllowed(value);
    }

    boolean isUnmeteredAllowed(NetworkState networkState) {
        // True, meaning unmet, when disconnected or metered; only a connected, unmetered network
        // satisfies it.
        return !networkState.isConnected() || networkState.isMetered();
    }
}
