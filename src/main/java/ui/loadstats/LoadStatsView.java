package ui.loadstats;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.carousel.GaugeView;

/**
 * getLeftLabel, getRightLabel, getSubtitleView, getCaptionView and setGauges, which LoadStatsTask
 * uses, come from GaugeView.
 */
public interface LoadStatsView extends GaugeView {

    public ImageView getHistogramView();

    public ImageView getBinsView();

    public TextView getRankLabel();

    public TextView getLoadTimeLabel();

    public View getStatsContainer();

    public View getProgressView();

    public View getLoadingView();

    public View getEmptyView();

    public View getContentView();

}
