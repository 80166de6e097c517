/*
 * Supplies the per-state rows for the awake-ratio chart. render fills a divisions*32 array with
 * the state colour scaled by 127/255 and returns it at once. A new thread then shades a
 * one-per-division copy and spreads it back over that same array.
 */
package app.graph;

import app.charts.Chart;
import curves.CurveInterpolator;

import java.util.Arrays;

public final class AwakeRatioGraph extends BaseGraph {

    AwakeRatioGraph(Chart data, int divisions) {
        super(data, divisions);
    }

    @Override
    protected int[] render(int state) {
        final int len = getDivisionCount();
        final int[] sets = new int[len];
        final int[] bars = new int[len * 32];
        int color = colorFor(state, 127);
        Arrays.fill(sets, color);
        Arrays.fill(bars, color);
        new Thread(() -> {
            animateRow(sets);
            spreadColumns(sets, bars);
        }).start();
        return bars;
    }

    /**
     * Channel offsets are anchored at 0 for index 0 and at 64 red, 128 green and 96 blue for the
     * last index.
     */
    void animateRow(int[] row) {
        final int len = row.length;
        final CurveInterpolator r, g, b;
        {
            r = new CurveInterpolator();
            r.addPoint(0, 0);
            r.addPoint(len - 1, 64);
        }
        {
            g = new CurveInterpolator();
            g.addPoint(0, 0);
            g.addPoint(len - 1, 128);
        }
        {
            b = new CurveInterpolator();
            b.addPoint(0, 0);
            b.addPoint(len - 1, 96);
        }
        blendChannels(row, r, g, b);
    }
}
