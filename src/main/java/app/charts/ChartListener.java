/*
 * Receives a chart and an untyped list of changes when that chart's data changes.
 */
package app.charts;

import java.util.ArrayList;
import java.util.EventListener;

public interface ChartListener extends EventListener {

    void onDataChanged(Chart chart, ArrayList changeData);

}
