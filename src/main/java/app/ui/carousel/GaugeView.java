package app.ui.carousel;

import android.widget.TextView;

/**
 * Contract for views that accept two gauges and expose four labeling TextViews.
 */
public interface GaugeView {
    void setGauges(GaugeDrawer gauge1, GaugeDrawer gauge2);

    TextView getLeftLabel();

    TextView getRightLabel();

    TextView getSubtitleView();

    TextView getCaptionView();
}
