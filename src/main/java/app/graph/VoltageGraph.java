/*
 * Shades the voltage chart's per-state rows. render returns a divisions*32 array of the state
 * colour at 63/255 scale, and a new thread blends and spreads it in place.
 */
package app.graph;

import app.charts.Chart;
import curves.CurveInterpolator;

import java.util.Arrays;

public class VoltageGraph extends BaseGraph {

    private final int valueCount;

    VoltageGraph(Chart data, int bars) {
        super(data, bars);
        this.valueCount = data.getLength();
    }

    @Override
    protected int[] render(int ARGB) {
        final int len = getDivisionCount();
        final int[] sets = new int[len];
        final int[] bars = new int[len * 32];
        int color = colorFor(ARGB, 63);
        Arrays.fill(sets, color);
        Arrays.fill(bars, color);
        new Thread(() -> {
            animateRow(sets);
            spreadColumns(sets, bars);
        }).start();
        return bars;
    }

    /**
     * Unlike the other graphs, these curves start above 0: index 0 already gets 32 red, 16 green
     * and 16 blue, ending at 170, 160 and 192 on the last index.
     */
    void animateRow(int[] row) {
        final int len = row.length;
        final CurveInterpolator r, g, b;
        {
            r = new CurveInterpolator();
            r.addPoint(0, 32);
            r.addPoint(len - 1, 170);
        }
        {
            g = new CurveInterpolator();
            g.addPoint(0, 16);
            g.addPoint(len - 1, 160);
        }
        {
            b = new CurveInterpolator();
            b.addPoint(0, 16);
            b.addPoint(len - 1, 192);
        }
        blendChannels(row, r, g, b);
    }
}
