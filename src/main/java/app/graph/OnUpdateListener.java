/*
 * Callback invoked by BaseGraph.notifyIfDue as rendered rows progress.
 */
package app.graph;

public interface OnUpdateListener {
    void onUpdate();
}
