package app.privabex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.carousel.GaugeView;

/**
 * Lists the widgets StatsLoader reads and writes, so the loader works with any screen that
 * supplies them; the gauge methods come from GaugeView.
 */
public interface PrivaBexViews extends GaugeView {
    View progressHolder();
    TextView lastUpdateTime();

    ImageView getLeftImage();
    ImageView getRightImage();

    TextView unloadTime();

    View modelRankLine();
    View modelNoRankLine();
    View sameModelGraphArea();
    View allDevicesRankLine();
}
