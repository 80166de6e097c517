/*
 * Builds the rows for the burn-rate chart on top of BaseGraph. Each state gets a row of 32 entries
 * per division, filled at once with the state colour at 127/255 scale.
 */
package app.graph;

import app.charts.Chart;
import curves.CurveInterpolator;

import java.util.Arrays;

public class BurnRateGraph extends BaseGraph {

    final int valueCount;

    BurnRateGraph(Chart data, int divisions) {
        super(data, divisions);
        this.valueCount = data.getLength();
    }

    @Override
    protected int[] render(int state) {
        final int len = getDivisionCount();
        final int[] sets = new int[len];
        final int[] bars = new int[len * 32];
        int color = colorFor(state, 127);
        Arrays.fill(sets, color);
        Arrays.fill(bars, color);
        // The returned array is written again by this thread once blending ends, so early readers
        // see the flat colour.
        new Thread(() -> {
            animateRow(sets);
            spreadColumns(sets, bars);
        }).start();
        return bars;
    }

    /**
     * Red is anchored from 0 at the first index to 128 at the last, green to 64 and blue to 96.
     */
    void animateRow(int[] row) {
        final int len = row.length;
        final CurveInterpolator r, g, b;
        {
            r = new CurveInterpolator();
            r.addPoint(0, 0);
            r.addPoint(len - 1, 128);
        }
        {
            g = new CurveInterpolator();
            g.addPoint(0, 0);
            g.addPoint(len - 1, 64);
        }
        {
            b = new CurveInterpolator();
            b.addPoint(0, 0);
            b.addPoint(len - 1, 96);
        }
        blendChannels(row, r, g, b);
    }
}
