/*
 * Tracks WorkSpecs whose required network type is CONNECTED, using the network tracker from
 * Trackers. Each NetworkState reading is judged by connectivity and, on newer platforms, by
 * validation.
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
 * A {@link ConstraintController} for {@link NetworkType#CONNECTED}.
 */
public class NetworkConnectedController extends ConstraintController<NetworkState> {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkTracker());
    }

    @Override
    boolean isRelevant(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isMet(NetworkState value) {
        return isNetworkConnected(value);
    }

    /**
     * Returns true, meaning unmet to the base class, when the network is down; from API 26 (O) a
     * connected but unvalidated network also counts as unmet.
     */
    boolean isNetworkConnected(NetworkState networkState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !networkState.isConnected() || !networkState.isValidated();
        } else {
            return !networkState.isConnected();
        }
    }
}
