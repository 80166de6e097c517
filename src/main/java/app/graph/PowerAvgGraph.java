/*
 * Produces the power-average chart's rows. Each state colour is scaled to 63/255 and filled into a
 * divisions*32 array that render returns straight away. A thread it starts later overwrites that
 * array with the blended per-division values.
 */
package app.graph;

import app.charts.Chart;
import curves.CurveInterpolator;

import java.util.Arrays;

public class PowerAvgGraph extends BaseGraph {

    final int valueCount;

    PowerAvgGraph(Chart data,  int bars) {
        super(data, bars);
        this.valueCount = data.getLength();
    }

    @Override
    protected int[] render(int ARGB) {
        final int len = getDivisionCount();
        final int[] sets = new int[len];
        final int[] bars = new int[len * 32];
        int color = colorFor(ARGB,63);
        Arrays.fill(sets,color);
        Arrays.fill(bars,color);
        new Thread(new Runnable() {
            @Override
            public void run() {
                animateRow(sets);
                spreadColumns(sets,bars);
            }
        }).start();
        return bars;
    }

    /**
     * Curves go from 0 at the first division to 192, 128 and 150 for red, green and blue at the
     * last; the row length sets their span.
     */
    void animateRow(int[] row) {
        final int len = row.length;
        final CurveInterpolator r, g, b;
        {
            r = new CurveInterpolator();
            r.addPoint(0, 0);
            r.addPoint(len - 1, 192);
        }
        {
            g = new CurveInterpolator();
            g.addPoint(0, 0);
            g.addPoint(len - 1, 128);
        }
        {
            b = new CurveInterpolator();
            b.addPoint(0, 0);
            b.addPoint(len - 1, 150);
        }
        blendChannels(row,r,g,b);
    }
}
