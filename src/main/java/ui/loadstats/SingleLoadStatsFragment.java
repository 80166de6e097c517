/*
 * Android fragment showing one page of load statistics, whose page index is passed to
 * LoadStatsTask when loadStats is called. onCreateView restores the index from the arguments
 * bundle and inflates the layout, and onViewCreated looks up each label, graph and row view. The
 * LoadStatsView getters hand those views to the task, so they return null until onViewCreated has
 * run. Instances are made through newInstance, which stores the index in the arguments.
 */
package ui.loadstats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.carousel.ChartFragment;
import com.cyveza.android.vellavia.R;

public class SingleLoadStatsFragment extends ChartFragment implements LoadStatsView {
  /**
   * Page index, set from the arguments in onCreateView and passed to LoadStatsTask.
   */
  int index;
  private TextView allDevicesRank;
  private TextView allDevicesCount;
  private TextView inModelRank;
  private TextView inModelCount;
  private TextView lastUpdateTime;
  private View progressBarHolder;
  private TextView loadTime;
  private View modelRankLine;
  private View modelNoRankLine;
  private View sameModelGraphArea;
  private View allDevicesRankLine;

  /**
   * The index is kept in the arguments bundle too, so it is restored if the system recreates the
   * fragment through the public no-argument constructor.
   */
  private SingleLoadStatsFragment(int index) {
    this.index = index;
    Bundle arguments = new Bundle();
    arguments.putInt("index", index);
    setArguments(arguments);
  }

  public SingleLoadStatsFragment() {
  }

  /**
   * Returns the private constructor's instance, so the index is always in the arguments.
   */
  public static Fragment newInstance(int index) {
    return new SingleLoadStatsFragment(index);
  }

  @Override public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState) {
    // loadStats relies on this, so it should be called only after the view has been created.
    index = getArguments().getInt("index");
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_single_load_stats, container, false);
  }

  @Override public void loadStats() {
    // Each call starts a new task for the current index.
    new LoadStatsTask(this, index).execute();
  }

  @Override public TextView getLastUpdateLabel() {
    return lastUpdateTime;
  }

  @Override public View getProgressBarHolder() {
    return progressBarHolder;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    allDevicesRank = view.findViewById(R.id.all_devices_rank);
    allDevicesCount = view.findViewById(R.id.all_devices_count);
    inModelRank = view.findViewById(R.id.in_model_rank);
    inModelCount = view.findViewById(R.id.in_model_count);
    loadTime = view.findViewById(R.id.load_time);
    lastUpdateTime = view.findViewById(R.id.last_update_time_value);

    // leftImage and rightImage are fields inherited from ChartFragment; here they hold the
    // all-devices and same-model graphs.
    leftImage = view.findViewById(R.id.all_devices_load_graph);
    rightImage = view.findViewById(R.id.same_model_load_graph);
    progressBarHolder = view.findViewById(R.id.progressBarHolder);

    // These rows and the graph area are handed out by getters, so the task can change them as the
    // results require.
    modelRankLine = view.findViewById(R.id.model_rank_line);
    modelNoRankLine = view.findViewById(R.id.model_no_rank_line);
    sameModelGraphArea = view.findViewById(R.id._same_model_graph_area);
    allDevicesRankLine = view.findViewById(R.id.all_devices_rank_line);
  }

  @Override public View getAllDevicesRankLine() {
    return allDevicesRankLine;
  }

  @Override public View getModelNoRankLine() {
    return modelNoRankLine;
  }

  @Override public View getSameModelGraphArea() {
    return sameModelGraphArea;
  }

  @Override public View getModelRankLine() {
    return modelRankLine;
  }

  /**
   * The left label shows the same-model rank while the left image shows the all-devices graph;
   * callers pairing labels with graphs should go by these getters.
   */
  @Override public TextView getLeftLabel() {
    return inModelRank;
  }

  @Override public TextView getRightLabel() {
    return allDevicesRank;
  }

  @Override public TextView getLoadTimeLabel() {
    return loadTime;
  }

  /**
   * The subtitle shows the same-model count and the caption the all-devices count.
   */
  @Override public TextView getSubtitleView() {
    return inModelCount;
  }

  @Override public TextView getCaptionView() {
    return allDevicesCount;
  }

  @Override public ImageView getAllDevicesGraph() {
    return leftImage;
  }

  @Override public ImageView getSameModelGraph() {
    return rightImage;
  }
}
