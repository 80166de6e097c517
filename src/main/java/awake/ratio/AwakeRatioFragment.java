/*
 * Android fragment that inflates the awake-ratio layout and looks up its text, image and progress
 * views once the view exists. It hands those views out through getters, so an AwakeStatsTask
 * started by loadStats can fill them with ranks, counts, ratios, histograms and the last update
 * time. The getters return null until onViewCreated has run, so loading must not begin earlier.
 */
package awake.ratio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyveza.android.vellavia.R;

import app.ui.carousel.ChartFragment;

public class AwakeRatioFragment extends ChartFragment implements AwakeRatioView {

    private TextView allDevicesRankView;
    private TextView allDevicesCountView;
    private TextView inModelRankView;
    private TextView inModelCountView;
    private TextView awakeRatioView;
    private TextView currentAwakeRatioView;
    private TextView lastUpdateTimeView;
    private FrameLayout progressBarHolder;

    /**
     * Takes no arguments; each call returns a fresh fragment with no state set.
     */
    public static Fragment newInstance() {
        return new AwakeRatioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_awake_ratio, container, false);
    }

    /**
     * Creates a new task on every call because an AsyncTask instance can run only once; the task
     * shows cached values first, then fetched ones.
     */
    @Override
    public void loadStats() {
        ( new AwakeStatsTask(this)).execute(new Void[0]);
    }

    @Override
    public FrameLayout getProgressHolder() {
        return progressBarHolder;
    }

    @Override
    public TextView getLastUpdateTime() {
        return lastUpdateTimeView;
    }

    /**
     * Fills every view field; leftImage and rightImage are inherited fields, the left one holding
     * the all-devices chart and the right one the same-model chart.
     */
    @Override
    public void onViewCreated(android.view.View v, Bundle savedInstanceState) {
        allDevicesCountView = (TextView) v.findViewById(R.id.all_devices_count);
        allDevicesRankView = (TextView) v.findViewById(R.id.all_devices_rank);
        inModelRankView = (TextView) v.findViewById(R.id.in_model_rank);
        inModelCountView = (TextView) v.findViewById(R.id.in_model_count);
        awakeRatioView = (TextView) v.findViewById(R.id.awake_ratio);
        currentAwakeRatioView = (TextView) v.findViewById(R.id.current_awake_ratio);
        lastUpdateTimeView = (TextView) v.findViewById(R.id.last_update_time_value);

        leftImage = (ImageView) v.findViewById(R.id.all_devices_graph);
        rightImage = (ImageView) v.findViewById(R.id.same_model_graph);
        progressBarHolder = (FrameLayout) v.findViewById(R.id.progressBarHolder);
    }

    /**
     * The left label shows the in-model rank and the right label the overall rank; the subtitle
     * and caption map to the in-model and all-devices counts.
     */
    @Override
    public TextView getLeftLabel() {
        return inModelRankView;
    }

    @Override
    public TextView getCurrentAwakeRatio() {
        return currentAwakeRatioView;
    }

    @Override
    public TextView getRightLabel() {
        return allDevicesRankView;
    }

    @Override
    public TextView getSubtitleView() {
        return inModelCountView;
    }

    @Override
    public TextView getAwakeRatio() {
        return awakeRatioView;
    }

    @Override
    public TextView getCaptionView() {
        return allDevicesCountView;
    }

}
