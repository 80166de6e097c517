/*
 * Views an awake-ratio screen must supply, on top of the gauge views, for the stats task to fill.
 */
package awake.ratio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.carousel.GaugeView;

public interface AwakeRatioView extends GaugeView {
    TextView getAwakeRatio();

    TextView getCurrentAwakeRatio();

    TextView getLastUpdateTime();

    View getProgressHolder();

    ImageView getLeftImage();

    ImageView getRightImage();
}
