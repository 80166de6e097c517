package app.constraints;

import java.util.ArrayList;
import java.util.List;

import app.model.WorkSpec;
import app.tracking.ConstraintTracker;
import app.tracking.state.TrackerListener;

/**
 * Keeps the ids of WorkSpecs that need one constraint. It reports them to a single listener
 * whenever the tracked state or the tracked set changes.
 */
public abstract class ConstraintController<T> implements TrackerListener<T> {

    private final List<String> trackedIds = new ArrayList<>();
    private ConstraintTracker<T> tracker;
    private ConstraintListener constraintListener;
    // Last state reported by the tracker
    private T currentState;

    ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    /**
     * Nothing is sent while no ids are tracked. A null state means none has been reported yet, and
     * it counts as unmet, the same as a true isMet result.
     */
    private void notifyListener(final ConstraintListener callback, T state) {
        if (!trackedIds.isEmpty()) {
            if (callback == null) {
                // Do nothing
            } else if (state == null || isMet(state)) {
                callback.onConstraintNotMet(trackedIds);
            } else {
                callback.onConstraintMet(trackedIds);
            }
        }
    }

    @Override
    public void onStateChanged(T state) {
        currentState = state;
        notifyListener(constraintListener, currentState);
    }

    /*
     * Determines if the WorkSpec with a matching workSpecId is tracked while the current
     * state does not satisfy the constraint
     * @param workSpecId the WorkSpec id
     * @return true if the given WorkSpec is tracked and its constraint is not met
     */
    public boolean isTracking(String workSpecId) {
        // False until the tracker has reported a state, even though notifyListener treats a null
        // state as unmet.
        return currentState != null && isMet(currentState) && trackedIds.contains(workSpecId);
    }

    /*
     * Replaces the set of WorkSpecs that are currently being tracked
     * @param workSpecs the new set of WorkSpecs
     */
    public void updateTrackedSpecs(Iterable<WorkSpec> workSpecs) {
        trackedIds.clear();
        for (WorkSpec spec : workSpecs) {
            if (isRelevant(spec)) {
                trackedIds.add(spec.id);
            }
        }
        // The tracker listener is held only while something is tracked. An empty list, including
        // an empty input, unregisters it.
        if (trackedIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }

        // Notifies even when the set is unchanged, using the last known state, so a new id gets an
        // answer without waiting for the tracker.
        notifyListener(constraintListener, currentState);
    }

    /**
     * Does not notify the listener. The tracker listener is removed only if something was tracked.
     */
    public void clearTracked() {
        if (!trackedIds.isEmpty()) {
            trackedIds.clear();
            tracker.removeListener(this);
        }
    }

    /*
     * Sets up this Controller to keep track of a single constraint listener
     * @param listener the constraint listener
     */
    public void setListener(ConstraintListener listener) {
        // Setting the same listener again does nothing. A new listener immediately receives the
        // current state if any ids are tracked.
        if (constraintListener != listener) {
            constraintListener = listener;
            notifyListener(listener, currentState);
        }
    }

    /*
     * @param workSpec the WorkSpec to be tested for relevance
     * @return true if the WorkSpec is relevant to this controller
     */
    abstract boolean isRelevant(WorkSpec workSpec);

    /*
     * @param value current state of the Constraint
     * @return true if the Constraint is not met
     */
    abstract boolean isMet(T value);

    public interface ConstraintListener {
        /*
         * Called with the ids of all tracked WorkSpecs when the constraint is met.
         */
        void onConstraintMet(List<String> workSpecIds);

        /*
         * Called with the ids of all tracked WorkSpecs when the constraint is not met
         * or its state is unknown.
         */
        void onConstraintNotMet(List<String> workSpecIds);
    }
}
