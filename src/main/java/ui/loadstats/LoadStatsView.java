/*
 * Exposes the views LoadStatsTask fills: two histogram images, the load-time and last-update
 * labels, the fading progress overlay and the rank rows it toggles. The rest, such as setGauges,
 * is inherited from GaugeView.
 */
package ui.loadstats;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.carousel.GaugeView;

public interface LoadStatsView extends GaugeView {

    public ImageView getAllDevicesGraph();

    public ImageView getSameModelGraph();

    public TextView getLastUpdateLabel();

    public TextView getLoadTimeLabel();

    public View getProgressBarHolder();

    public View getSameModelGraphArea();

    public View getModelNoRankLine();

    public View getAllDevicesRankLine();

    public View getModelRankLine();

}
