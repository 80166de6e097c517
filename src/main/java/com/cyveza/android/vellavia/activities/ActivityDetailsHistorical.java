/*
 * Shows a table of long-term battery statistics built from the snapshot timeline, and lets the
 * user jump from a statistic to its snapshot in the dynamic graph. Each refresh first copies
 * timeline aggregates into the application's value store (fillSnapshotEstimates), then builds the
 * table rows if the table is empty, then formats store values into the cached TextViews and
 * records snapshot ids in the Stat holders. Clicking a clickable row label resolves its Stat's id
 * to a time, stores it as the graph's time center and opens DynGraphActivity. The activity
 * observes the snapshot manager between onResume and onPause, and range callbacks post RefreshTask
 * to the UI thread, throttled to once per 10 seconds for additions and updates.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.dyngraph.DynGraphActivity;

import java.util.Date;

import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.collect.ReportedException;
import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.battery.history.SnapshotListener;
import app.battery.history.SnapshotRange;
import app.battery.history.ViewState;
import app.snapshots.SnapshotManager;
import lifecycle.LifecycleHelper;
import battery.BatteryMetric;
import battery.BatteryReading;
import app.ui.BaseActivity;
import timeline.MutableTimeline;
import timeline.SnapshotStats;
import timeline.StateDurations;

public class ActivityDetailsHistorical extends BatteryStatusActivity implements
		SnapshotListener {
	/**
	 * The class name for logging.
	 */
	final static String LOG_TAG = ActivityDetailsHistorical.class
			.getSimpleName();
	/**
	 * Half-transparent greys (alpha 128); even rows use the darker 100 shade and odd rows the
	 * lighter 120 shade, giving the table its stripes.
	 */
	private final static int ROW_COLOR_ODD = Color.argb(128, 120, 120, 120);
	private final static int ROW_COLOR_EVEN = Color.argb(128, 100, 100, 100);
	/**
	 * Returned by createAdBanner and forwarded pause, resume and destroy; every use is
	 * null-checked because the call may yield nothing.
	 */
	private LifecycleHelper lifecycleHandle;
	
	/**
	 * Starts at 0, so the first range callback always passes the 10-second throttle in
	 * onRangeAdded and onRangeUpdated.
	 */
	private long lastRefreshMillis;
	
	/**
	 * Value cells captured by buildStatsTable; they stay null until the table is first built,
	 * which refreshStatus guarantees before writing to them.
	 */
	private TextView startedDateView;
	private TextView lastSnapshotView;
	private TextView lastUpdateView;
	private TextView updateCountView;
	private TextView reloadingRatioView;
	private TextView fullyLoadedRatioView;
	private TextView unloadingRatioView;
	private TextView lowestLevelView;
	private TextView highestLevelView;
	private TextView longestDischargeView;
	private TextView durationStatusLabelView;
	private TextView durationView;
	private TextView lastLowerLevelView;
	private TextView lastHigherLevelView;
	private TextView highestTemperatureView;
	private TextView lowestTemperatureView;
	private TextView highestVoltageView;
	private TextView lowestVoltageView;

	/**
	 * History store, loaded on first use.
	 */
	private MutableTimeline historyStore;

	/**
	 * State of the last clicked row: its label, Stat and resolved time; refreshJumpDialog reads
	 * all three whenever jumpDialog is non-null.
	 */
	protected String jumpLabel;
	Dialog jumpDialog;
	long jumpTimeMillis;
	Stat selectedJump;

	/**
	 * Holders created by buildStatsTable and shared with the row click listeners; refreshStatus
	 * rewrites their ids and texts in place, so a click always sees the values of the latest
	 * refresh.
	 */
	private Stat lowestLevelStats;
	private Stat highestLevelStats;
	private Stat lastHigherLevelStats;

	private Stat lowestTemperatureStats;
	private Stat highestTemperatureStats;
	private Stat lowestVoltageStats;
	private Stat highestVoltageStats;
	private Stat lastLowerLevelStats;
	private Stat startedDateStats;
	private Stat lastSnapshotStats;
	private Stat longestDischargeStats;

	/*
	 * Constructor
	 */
	public ActivityDetailsHistorical() {
		super(LOG_TAG);
	}

	/**
	 * refreshBlocking waits for the manager to produce the timeline, so the first call can stall
	 * the calling thread; later calls return the cached field.
	 */
	private MutableTimeline getHistoryStore() {
		if (historyStore == null) {
			historyStore = SnapshotManager.getInstance().refreshBlocking();
		}
		return historyStore;
	}

	/**
	 * Reads every aggregate inside runRead so the values copied into the store come from a single
	 * consistent view of the timeline.
	 */
	private void fillSnapshotEstimates() {
		final MutableTimeline timeline = getHistoryStore();
		// Fill the value store from within the timeline's read block.
		timeline.runRead(new Runnable() {
			@Override
			public void run() {
				ApplicationMain app = ActivityDetailsHistorical.this.app;
				ViewState valueStore = app.getValueStore();
				// The store's peak and low slots carry the first and last snapshot ids;
				// refreshStatus reads them back as the jump targets of the started-date and
				// last-snapshot rows.
				valueStore.setPeakValue(timeline.getFirstId());
				valueStore.setLowValue(timeline.getLastId());
				valueStore.setSummary(timeline.getStateDurations());
				valueStore.setDuration(timeline.getLongestRunDuration());
				// The interval-minutes slot carries the start id of the longest run, which
				// refreshStatus uses as the longest-discharge row's jump target.
				valueStore.setIntervalMinutes(timeline.getLongestRunStartId());
				
				// getLast is only safe on a non-empty timeline; when it is empty the store keeps
				// whatever end time it already had.
				if (!timeline.isEmpty()) {
					BatterySnapshot lastSnapshot = (BatterySnapshot) timeline.getLast();
					valueStore.setEndTime(lastSnapshot.getDate());
				}
				// The started date comes from the cached reading, not the timeline; without a
				// reading the previous start time stays.
				BatteryReading batteryReading = app.getCachedStatus();
				if (batteryReading != null) {
					valueStore.setStartTime(batteryReading.getDate());
				}
				valueStore.setStats(timeline.getSummary());
				
				int statusCount = ApplicationMain.getBatteryStatus()
						.getSnapshotCount();
				// A count of 0 or below is reported and replaced by 1, e.g. 0 becomes 1, so later
				// per-sample divisions by this count cannot divide by zero.
				if (statusCount <= 0) {
					ErrorReporter.reportException(LOG_TAG, ErrorCode.E0045
							+ "Bad snapshot count : " + statusCount,
							new ReportedException());
					// Ensure our sample count is valid to avoid divisions
					// by 0.
					statusCount = 1;
				}
				valueStore.setSampleCount(statusCount);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById; super.onCreate runs last, once the table and
		// both buttons are wired.
		setContentView(R.layout.details_historical);
		ApplicationMain app = ApplicationMain.getInstance();
		lifecycleHandle = app.createAdBanner(ActivityDetailsHistorical.this);
		detailsTable = (TableLayout) findViewById(R.id.TableSynthesis);

		Button buttonAction;
		buttonAction = (Button) findViewById(R.id.StartDynamicGraphicButton);
		// Returns to the main screen, closing this activity so it does not remain in the back
		// stack.
		buttonAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationMain.openMainActivity(
						ActivityDetailsHistorical.this, false);
				ActivityDetailsHistorical.this.finish();
				ApplicationMain.startSlowTicks();
			}
		});

		// Switches to the instant details screen, again finishing this one instead of stacking it.
		buttonAction = (Button) findViewById(R.id.ShowSnapshotDetailsButton);
		buttonAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						ActivityDetailsHistorical.this,
						ActivityDetailsInstant.class);
				ActivityDetailsHistorical.this.startActivity(intent);
				ActivityDetailsHistorical.this.finish();
				ApplicationMain.startSlowTicks();
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (lifecycleHandle != null)
			lifecycleHandle.destroy();
	}

	@Override
	protected void onPause() {
		// Unregisters before the pause so refresh callbacks stop while the screen is hidden;
		// onResume registers again.
		SnapshotManager.getInstance().removeObserverAsync(this);
		super.onPause();
		if (lifecycleHandle != null)
			lifecycleHandle.pause();
	}

	@Override
	protected void onResume() {
		SnapshotManager.getInstance().addObserverAsync(this);
		super.onResume();
		if (lifecycleHandle != null)
			lifecycleHandle.resume();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * category selects the graph's value type on a jump (null keeps the current one);
	 * snapshotIndex is a snapshot id that is resolved with findIndexById, not a list position; a
	 * null displayText selects the simpler dialog wording.
	 */
	static class Stat {
		BatteryMetric category;
		int snapshotIndex;
		String displayText;
	}
	
	/**
	 * Adds a key-value row to the TableLayout.
	 * @param rowIndex The row index (starting by 0).
	 * @param keyLabel The key label.
	 * @param defaultValue The initial value cell content.
	 * @return The created row.
	 */
	private TableRow createRow(int rowIndex, String keyLabel, String defaultValue) {
		// Passing null stats produces the non-clickable variant of the same row layout.
		return createClickableRow(rowIndex, keyLabel, defaultValue, null);
	}

	/**
	 * Adds a key-value row to the TableLayout. 
	 * @param rowIndex The row index (starting by 0).
	 * @param keyLabel The key label.
	 * @param defaultValue The initial value cell content.
	 * @param stats Snapshot data.
	 * @return The created row.
	 */
	private TableRow createClickableRow(int rowIndex, final String keyLabel,
			String defaultValue, final Stat stats) {
		// Parity comes from the StatType index, not from the table position, so separators do not
		// shift the stripes: index 0 is even and gets ROW_COLOR_EVEN, index 7 is odd and gets
		// ROW_COLOR_ODD.
		TableRow row = new TableRow(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int bgColorResId;
		if ((rowIndex & 1) == 0) { // Even rows
			bgColorResId = ROW_COLOR_EVEN;
		} else { // Odd rows
			bgColorResId = ROW_COLOR_ODD;
		}
		row.setBackgroundColor(bgColorResId);
		TextView keyLabelView;
		if (stats != null) {
			// inflate with a root attaches the cell into the row and returns the row itself, so
			// the cell becomes child 0 and the value view added below becomes child 1.
			final View cell = getLayoutInflater().inflate(
					R.layout.clickable_cell, row);
			keyLabelView = (TextView) cell.findViewById(R.id.key_label);
			keyLabelView.setText(keyLabel);
			// Make clickable
			View cellLabel = (View) keyLabelView;
			cellLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Records the clicked row, then maps its snapshot id to a timestamp inside the
					// timeline's read block; when the id is not found (index below 0),
					// jumpTimeMillis keeps the time of an earlier jump, or 0 before any.
					jumpLabel = keyLabel;
					selectedJump = stats;
					final int snapshotIndex = selectedJump.snapshotIndex;
					final MutableTimeline timeline = getHistoryStore();
					timeline.runRead(new Runnable() {
						@Override
						public void run() {
							int index = timeline.findIndexById(snapshotIndex);
							if (index >= 0) {
								jumpTimeMillis = timeline.getTimeAt(index);
								if (selectedJump.displayText != null) {
									String dialogTextFormat = getString(R.string.dialog_jump_to_snapshot_content);
									String dialogText = String.format(
											dialogTextFormat,
											jumpLabel.toLowerCase(),
											selectedJump.displayText,
											Formatter.formatDateTime(new Date(
													jumpTimeMillis)));
								}
								else {
									String dialogTextFormat = getString(R.string.dialog_jump_to_snapshot_simple_content);
									String dialogText = String.format(
											dialogTextFormat, Formatter
													.formatDateTime(new Date(
															jumpTimeMillis)));
								}
							}
						}
					});

					// Rows created without a category, such as the date rows, leave the graph's
					// current value type unchanged.
					BatteryMetric valueType = selectedJump.category;
					if (valueType != null) {
						ApplicationMain.getInstance()
								.setValueType(valueType);
					}
					// store timestamp
					ApplicationMain.getInstance()
							.getPreferenceStore()
							.setTimeCenter(jumpTimeMillis);


					Intent intent = new Intent(
							ActivityDetailsHistorical.this,
							DynGraphActivity.class);
					startActivity(intent);
				}
			});
		} else {
			// Non-clickable cell. Just copy the same cell style as the other
			// rows, for alignment.
			final View cell = getLayoutInflater().inflate(
					R.layout.clickable_cell, row);
			keyLabelView = (TextView) cell.findViewById(R.id.key_label);
			// Drops the clickable background while keeping the same cell layout, so the labels of
			// plain and clickable rows line up.
			keyLabelView.setBackgroundDrawable(null);
			keyLabelView.setText(keyLabel);
		}
		// Appended after the inflated cell, which is why callers fetch it with getChildAt(1).
		TextView valueLabelView = new TextView(this);
		valueLabelView.setText(defaultValue);
		valueLabelView.setGravity(Gravity.RIGHT);
		row.addView(valueLabelView);
		return row;
	}

	/**
	 * Separators take no row index and are added straight to the table, whereas createRow callers
	 * add their rows themselves.
	 */
	private void addSeparator(String label) {
		TableRow row;
		row = new TableRow(this);
		final View cell = getLayoutInflater().inflate(
				R.layout.details_historical_separator, row);
		TextView valueLabelView = (TextView) cell.findViewById(R.id.separator);
		valueLabelView.setText(label);
		detailsTable.addView(row);
	}

	/**
	 * Posted through runOnUiThread by the observer callbacks, since refreshStatus touches views.
	 */
	Runnable RefreshTask = new Runnable() {
		public void run() {
			refreshStatus();
		}
	};

	@Override
	protected void refreshStatus() {
		// The store must be refilled before any value below is read from it.
		fillSnapshotEstimates();
		
		ApplicationMain app = this.app;
		BatterySnapshot cache = ApplicationMain.getCurrentLevel();

		// With no current level the table is emptied, so the next refresh that has a level
		// rebuilds the rows through the child-count check.
		if (cache == null) {
			detailsTable.removeAllViews();
			batteryEstimateView.setText("");
			batteryLevelView.setText("");
			return;
		}
		
		String ds = Formatter.formatBatteryLevel(this, cache);
		batteryLevelView.setText(ds + " - "
				+ BaseActivity.getBatteryStatusText(this, cache.getStatus()));

		// Rows are built only when the table is empty, so the cached views and Stat holders
		// survive between refreshes.
		if (detailsTable.getChildCount() == 0) {
			buildStatsTable();
		}

		BatteryStatus historyTable = app.getLevelHistory();
		short status = cache.getChargeState();
		String message;
		// Charge state 0 shows the full-load label, 1 the charge estimate, 2 to 4 the reload
		// estimate, and any other value an empty text.
		switch (status) {
		case 0:
			message = getString(R.string.battery_full_load_label);
			break;

		case 1:
			message = Formatter.formatChargeEstimate(historyTable.getTimeRemaining(),
					this);
			break;

		case 2:
		case 3:
		case 4:
			message = Formatter.formatReloadEstimate(historyTable.getTimeRemaining(),
					this);
			break;

		default:
			message = "";
			break;
		}

		batteryEstimateView.setText(message);


		ViewState valueStore = app.getValueStore();

		String s;
		StateDurations sum = valueStore.getSummary();

		// One timestamp serves both as the displayed last-update time and as the end point of the
		// duration in the current status.
		Date date = new Date();
		startedDateStats.snapshotIndex = valueStore.getPeakValue();
		s = Formatter.formatDateTime(valueStore.getStartTime());
		startedDateView.setText(s);

		lastSnapshotStats.snapshotIndex = valueStore.getLowValue();
		s = Formatter.formatDateTime(cache.getDate());
		lastSnapshotView.setText(s);

		s = Formatter.formatDateTime(date);
		lastUpdateView.setText(s);

		s = String.valueOf(valueStore.getSampleCount());
		updateCountView.setText(s);

		// Example: on 2h, off 1h, busy 1h gives a total of 4h, a busy ratio of 0.25 and a
		// full-load ratio of 0.25, so the unloading ratio by subtraction is 0.5, the on share;
		// with a zero total none of the rows below are updated and they keep earlier or default
		// values.
		long onTime = (sum.onDuration + sum.offDuration);
		long totalMs = onTime + sum.busyDuration;
		if (totalMs != 0) {
			float busyRatio = sum.busyDuration / ((float) totalMs);
			s = Formatter.formatPercent(busyRatio);
			reloadingRatioView.setText(s);

			float fullLoadRatio = sum.offDuration / ((float) totalMs);
			s = Formatter.formatPercent(fullLoadRatio);
			fullyLoadedRatioView.setText(s);

			s = Formatter.formatPercent(1.0f - busyRatio - fullLoadRatio);
			unloadingRatioView.setText(s);



			SnapshotStats stats = valueStore.getStats();
			// Each statistic stores its snapshot id and text in its Stat, so a later click jumps
			// to the snapshot where the extreme occurred.
			int lowPeak = stats.minLevel;
			lowestLevelStats.snapshotIndex = stats.minLevelId;
			lowestLevelStats.displayText = lowPeak + "%";
			lowestLevelView.setText(String.valueOf(lowPeak) + "%");

			int highPeak = stats.maxLevel;
			highestLevelStats.snapshotIndex = stats.maxLevelId;
			highestLevelStats.displayText = highPeak + "%";
			highestLevelView.setText(String.valueOf(highPeak) + "%");

			// The id comes from the interval-minutes slot filled in fillSnapshotEstimates; the
			// duration is narrowed to int for the formatter.
			longestDischargeStats.snapshotIndex = valueStore
					.getIntervalMinutes();
			s = Formatter.formatDurationVerbose(this,
					(int) valueStore.getDuration());
			longestDischargeStats.displayText = s;
			longestDischargeView.setText(s);

			// Relabels the duration row with the current status text, e.g. a capitalized status
			// followed by the localized word for since.
			String durationLabel = Formatter.capitalize(BaseActivity.getBatteryStatusText(this,
					cache.getStatus()))
					+ " " + getString(R.string.since);
			durationStatusLabelView.setText(durationLabel);
			s = Formatter.formatDurationVerbose(this,
					(int) stats.getStatusDuration(date.getTime()));
			durationView.setText(s);

			int lastLower = stats.startLevel;
			lastLowerLevelStats.snapshotIndex = stats.startLevelId;
			lastLowerLevelStats.displayText = String.valueOf(lastLower);
			s = lastLower + "%";
			lastLowerLevelView.setText(s);

			int lastHigher = stats.endLevel;
			lastHigherLevelStats.snapshotIndex = stats.endLevelId;
			lastHigherLevelStats.displayText = String.valueOf(lastHigher);
			s = lastHigher + "%";
			lastHigherLevelView.setText(s);



			String str = Formatter.formatVoltage(stats.minVoltage);
			lowestVoltageView.setText(str);
			lowestVoltageStats.displayText = str;
			lowestVoltageStats.snapshotIndex = stats.minVoltageId;

			str = Formatter.formatVoltage(stats.maxVoltage);
			highestVoltageView.setText(str);
			highestVoltageStats.displayText = str;
			highestVoltageStats.snapshotIndex = stats.maxVoltageId;

			str = Formatter.formatTemperature(stats.minTemperature);
			lowestTemperatureView.setText(str);
			lowestTemperatureStats.displayText = str;
			lowestTemperatureStats.snapshotIndex = stats.minTemperatureId;

			str = Formatter.formatTemperature(stats.maxTemperature);
			highestTemperatureView.setText(str);
			highestTemperatureStats.displayText = str;
			highestTemperatureStats.snapshotIndex = stats.maxTemperatureId;

		}

		// Keeps an open jump dialog in step with the refreshed Stat values.
		if (jumpDialog != null) {
			refreshJumpDialog();
		}
	}

	/**
	 * Table order follows the addView calls; each row's value cell is captured for refreshStatus,
	 * and new Stat objects replace those from any earlier build.
	 */
	void buildStatsTable() {
		TableRow row;

		addSeparator("Snapshot counts");
		startedDateStats = new Stat();
		row = createClickableRow(StatType.ROW_INDEX_STARTED_DATE,
				getString(R.string.started_date_label), "", startedDateStats);
		startedDateView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		lastSnapshotStats = new Stat();
		row = createClickableRow(StatType.ROW_INDEX_LAST_SNAPSHOT,
				getString(R.string.last_snapshot_label), "", lastSnapshotStats);
		lastSnapshotView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		row = createRow(StatType.ROW_INDEX_LAST_UPDATE,
				getString(R.string.last_update_label), "");
		lastUpdateView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		row = createRow(StatType.ROW_INDEX_UPDATE_COUNT,
				getString(R.string.update_count_label), "0");
		updateCountView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		addSeparator("Status dispatch");
		row = createRow(StatType.ROW_INDEX_RELOADING_RATIO,
				getString(R.string.reloading_ratio), "0%");
		reloadingRatioView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		row = createRow(StatType.ROW_INDEX_FULLY_LOADED_RATIO,
				getString(R.string.fully_loaded_ratio), "0%");
		fullyLoadedRatioView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		row = createRow(StatType.ROW_INDEX_UNLOADING_RATIO,
				getString(R.string.unloading_ratio), "0%");
		unloadingRatioView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		addSeparator("Level stats");
		lowestLevelStats = new Stat();
		lowestLevelStats.category = BatteryMetric.LEVEL;
		row = createClickableRow(StatType.ROW_INDEX_LOWEST_LEVEL,
				getString(R.string.lowest_level), "100", lowestLevelStats);
		lowestLevelView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		highestLevelStats = new Stat();
		highestLevelStats.category = BatteryMetric.LEVEL;
		row = createClickableRow(StatType.ROW_INDEX_HIGHEST_LEVEL,
				getString(R.string.highest_level), "0", highestLevelStats);
		highestLevelView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		longestDischargeStats = new Stat();
		longestDischargeStats.category = BatteryMetric.LEVEL;
		row = createClickableRow(StatType.ROW_INDEX_LONGEST_DISCHARGE,
				getString(R.string.longest_discharge_time), "0",
				longestDischargeStats);
		longestDischargeView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		row = createRow(StatType.ROW_INDEX_DURATION_IN_STATUS,
				Formatter.capitalize(getString(R.string.duration_in_status)),
				"0");
		// The key cell is a ViewGroup whose first child is the label, captured here so
		// refreshStatus can change this label's text.
		durationStatusLabelView = (TextView) ((ViewGroup) row
				.getChildAt(StatType.CELL_INDEX_KEY_LABEL)).getChildAt(0);
		durationView = (TextView) row.getChildAt(StatType.CELL_INDEX_VALUE);
		detailsTable.addView(row);
		lastLowerLevelStats = new Stat();
		lastLowerLevelStats.category = BatteryMetric.LEVEL;
		row = createClickableRow(StatType.ROW_INDEX_LAST_LOWER_LEVEL,
				getString(R.string.last_lower_level), "-", lastLowerLevelStats);
		lastLowerLevelView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		lastHigherLevelStats = new Stat();
		lastHigherLevelStats.category = BatteryMetric.LEVEL;
		row = createClickableRow(StatType.ROW_INDEX_LAST_HIGHER_LEVEL,
				getString(R.string.last_higher_level), "-",
				lastHigherLevelStats);
		lastHigherLevelView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		addSeparator("Temperatures");
		lowestTemperatureStats = new Stat();
		lowestTemperatureStats.category = BatteryMetric.TEMPERATURE;
		row = createClickableRow(StatType.ROW_INDEX_LOWEST_TEMPERATURE,
				getString(R.string.lowest_temperature), "-",
				lowestTemperatureStats);
		lowestTemperatureView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		highestTemperatureStats = new Stat();
		highestTemperatureStats.category = BatteryMetric.TEMPERATURE;
		row = createClickableRow(StatType.ROW_INDEX_HIGHEST_TEMPERATURE,
				getString(R.string.highest_temperature), "-",
				highestTemperatureStats);
		highestTemperatureView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);

		addSeparator("Voltages");
		lowestVoltageStats = new Stat();
		lowestVoltageStats.category = BatteryMetric.VOLTAGE;
		row = createClickableRow(StatType.ROW_INDEX_LOWEST_VOLTAGE,
				getString(R.string.lowest_voltage), "-", lowestVoltageStats);
		lowestVoltageView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
		highestVoltageStats = new Stat();
		highestVoltageStats.category = BatteryMetric.VOLTAGE;
		row = createClickableRow(StatType.ROW_INDEX_HIGHEST_VOLTAGE,
				getString(R.string.highest_voltage), "-", highestVoltageStats);
		highestVoltageView = (TextView) row.getChildAt(1);
		detailsTable.addView(row);
	}

	/**
	 * Requires jumpDialog, selectedJump and jumpLabel to be set; the title shows the snapshot id,
	 * and the body is rebuilt from the current timeline inside its read block.
	 */
	void refreshJumpDialog() {
		final int snapshotIndex = selectedJump.snapshotIndex;
		jumpDialog.setTitle(String.format(
				getString(R.string.dialog_jump_to_snapshot_title),
				snapshotIndex));
		final TextView contentView = (TextView) jumpDialog
				.findViewById(R.id.dialog_jump_to_snapshot_content);
		final MutableTimeline timeline = getHistoryStore();
		timeline.runRead(new Runnable() {
			@Override
			public void run() {
				int index = timeline.findIndexById(snapshotIndex);
				jumpTimeMillis = timeline.getTimeAt(index);
				String dialogText;
				if (selectedJump.displayText != null) {
					String dialogTextFormat = getString(R.string.dialog_jump_to_snapshot_content);
					dialogText = String.format(dialogTextFormat,
							jumpLabel.toLowerCase(),
							selectedJump.displayText, Formatter
									.formatDateTime(new Date(jumpTimeMillis)));
				} else {
					String dialogTextFormat = getString(R.string.dialog_jump_to_snapshot_simple_content);
					dialogText = String.format(dialogTextFormat,
							Formatter.formatDateTime(new Date(jumpTimeMillis)));
				}
				contentView.setText(dialogText);
			}
		});
	}

	@Override
	public void onSnapshotsChanged() {
	}

	/**
	 * Row indices 0 to 16 drive the stripe parity in createClickableRow; the cell indices match
	 * its layout of key cell followed by value cell.
	 */
	private static interface StatType {
		int CELL_INDEX_KEY_LABEL = 0;
		int CELL_INDEX_VALUE = 1;

		//Snapshot counts
		int ROW_INDEX_STARTED_DATE = 0;
		int ROW_INDEX_LAST_SNAPSHOT = 1;
		int ROW_INDEX_LAST_UPDATE = 2;
		int ROW_INDEX_UPDATE_COUNT = 3;

		// Status dispatch
		int ROW_INDEX_RELOADING_RATIO = 4;
		int ROW_INDEX_FULLY_LOADED_RATIO = 5;
		int ROW_INDEX_UNLOADING_RATIO = 6;

		// Level stats
		int ROW_INDEX_LOWEST_LEVEL = 7;
		int ROW_INDEX_HIGHEST_LEVEL = 8;
		int ROW_INDEX_LONGEST_DISCHARGE = 9;
		int ROW_INDEX_DURATION_IN_STATUS = 10;
		int ROW_INDEX_LAST_LOWER_LEVEL = 11;
		int ROW_INDEX_LAST_HIGHER_LEVEL = 12;

		// Temperatures
		int ROW_INDEX_LOWEST_TEMPERATURE = 13;
		int ROW_INDEX_HIGHEST_TEMPERATURE = 14;

		// Voltages
		int ROW_INDEX_LOWEST_VOLTAGE = 15;
		int ROW_INDEX_HIGHEST_VOLTAGE = 16;
	}

	@Override
	public void onDataCleared() {
	}

	@Override
	public void onRangeAdded(SnapshotRange range,
			MutableTimeline timeline) {
		// Example: a refresh at 0s and callbacks at 4s and 9s skip, while one at 11s refreshes;
		// changes in the skipped window wait for the next callback that passes.
		long now = System.currentTimeMillis();
		long elapsedSinceRefresh = now - lastRefreshMillis;
		// Refresh at most every 10 seconds.
		if (elapsedSinceRefresh > 10000) {
			lastRefreshMillis = now;
			runOnUiThread(RefreshTask);
		}
	}

	@Override
	public void onRangeRemoved(SnapshotRange range) {
		// Removals refresh at once without the throttle and leave lastRefreshMillis unchanged.
		runOnUiThread(RefreshTask);
	}

	@Override
	public void onRangeUpdated(SnapshotRange range,
			MutableTimeline timeline) {
		long now = System.currentTimeMillis();
		long elapsedSinceRefresh = now - lastRefreshMillis;
		// Refresh at most every 10 seconds.
		if (elapsedSinceRefresh > 10000) {
			lastRefreshMillis = now;
			runOnUiThread(RefreshTask);
		}
	}

}
