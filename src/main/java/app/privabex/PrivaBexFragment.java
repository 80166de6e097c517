/*
 * Shows the unload stats screen: it inflates the layout, looks up each widget once the view
 * exists, and hands the widgets out through PrivaBexViews getters so a StatsLoader can fill them.
 * The getters return null until onViewCreated has run, so loadStats must not be called earlier.
 * Several getters are paired crosswise with their field names, for example getLeftLabel returns
 * the in-model rank text, and StatsLoader writes its values by that pairing.
 */
package app.privabex;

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

public class PrivaBexFragment extends ChartFragment implements PrivaBexViews {

    private TextView lastUpdateTimeText;

    private TextView inModelRank;
    private TextView inModelCount;
    private TextView allDevicesRank;
    private TextView allDevicesCount;

    private FrameLayout progressBarHolder;

    private TextView unloadTimeText;

    private View allDevicesRankLine;
    private View modelNoRankLine;
    private View sameModelGraphArea;
    private View modelRankLine;

    /**
     * Public no-arg constructor so the system can re-create the fragment; callers use newInstance.
     */
    public PrivaBexFragment() {}

    /**
     * Each load needs a fresh StatsLoader because an AsyncTask instance can be executed only once;
     * executing one again would throw.
     */
    private StatsLoader newLoader() {
        return new StatsLoader(this);
    }

    public static Fragment newInstance() {
        return new PrivaBexFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_unload_stats, root, false);
    }

    @Override
    public void loadStats() {
        newLoader().execute();
    }

    @Override
    public FrameLayout progressHolder() {
        return progressBarHolder;
    }

    @Override
    public TextView lastUpdateTime() {
        return lastUpdateTimeText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        allDevicesRank = (TextView) view.findViewById(R.id.all_devices_rank);
        allDevicesCount = (TextView) view.findViewById(R.id.all_devices_count);

        inModelRank = (TextView) view.findViewById(R.id.in_model_rank);
        inModelCount = (TextView) view.findViewById(R.id.in_model_count);

        unloadTimeText = (TextView) view.findViewById(R.id.unload_time);

        lastUpdateTimeText = (TextView) view.findViewById(R.id.last_update_time_value);
        // leftImage and rightImage are inherited fields: the left one gets the all-devices graph
        // and the right one the same-model graph.
        leftImage = (ImageView) view.findViewById(R.id.all_devices_unload_graph);
        rightImage = (ImageView) view.findViewById(R.id.same_model_unload_graph);
        progressBarHolder = (FrameLayout) view.findViewById(R.id.progressBarHolder);

        modelRankLine = view.findViewById(R.id.model_rank_line);
        modelNoRankLine = view.findViewById(R.id.model_no_rank_line);
        sameModelGraphArea = view.findViewById(R.id._same_model_graph_area);
        allDevicesRankLine = view.findViewById(R.id.all_devices_rank_line);
    }

    @Override
    public View allDevicesRankLine() {
        return allDevicesRankLine;
    }

    @Override
    public View modelNoRankLine() {
        return modelNoRankLine;
    }

    @Override
    public View sameModelGraphArea() {
        return sameModelGraphArea;
    }

    @Override
    public View modelRankLine() {
        return modelRankLine;
    }

    /**
     * The left label shows the in-model rank, so StatsLoader writes the PrivaBex right field here;
     * the right label likewise shows the overall rank.
     */
    @Override
    public TextView getLeftLabel() {
        return inModelRank;
    }

    @Override
    public TextView unloadTime() {
        return unloadTimeText;
    }

    @Override
    public TextView getRightLabel() {
        return allDevicesRank;
    }

    /**
     * Subtitle and caption carry the two device counts shown beside the ranks: the same-model
     * count here, the all-devices count in the caption.
     */
    @Override
    public TextView getSubtitleView() {
        return inModelCount;
    }

    @Override
    public TextView getCaptionView() {
        return allDevicesCount;
    }
}
