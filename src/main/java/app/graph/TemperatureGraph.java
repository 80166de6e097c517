/*
 * Builds per-state rows for the temperature chart. The state colour at 127/255 scale is returned
 * at once in a divisions*32 array, and a background thread then blends it and spreads it in place.
 */
package app.graph;

import app.charts.Chart;
import curves.CurveInterpolator;

import java.util.Arrays;

public class TemperatureGraph extends BaseGraph {

    final int valueCount;

    TemperatureGraph(Chart data, int bars) {
        super(data, bars);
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
        new Thread(() -> {
            animateRow(sets);
            spreadColumns(sets, bars);
        }).start();
        return bars;
    }

    /**
     * Unlike the other graphs, these curves end at index len, one past the last element, with red
     * 128, green 64 and blue 86 there.
     */
    void animateRow(int[] row) {
        final int len = row.length;
        final CurveInterpolator r, g, b;
        {
            r = new CurveInterpolator();
            r.addPoint(0, 0);
            r.addPoint(len, 128);
        }
        {
            g = new CurveInterpolator();
            g.addPoint(0, 0);
            g.addPoint(len, 64);
        }
        {
            b = new CurveInterpolator();
            b.addPoint(0, 0);
            b.addPoint(len, 86);
        }
        blendChannels(row, r, g, b);
    }
}
