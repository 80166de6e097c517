/*
 * Shows stored battery snapshots as a table with one row per recorded field and one column per
 * snapshot id, centered on a selected id that the arrow buttons and the graph strip move.
 * Snapshots arrive asynchronously from SnapLoader into snapshotCache; deliver() draws the base
 * rows for each one and then asks for its remaining fields, which come back through onFieldLoaded.
 * Every move of selectedIndex is followed by refreshRows and loadMissingSnapshots, and button
 * moves also redraw the graph. The column count is found once by repeatedly measuring the table,
 * and hidden row names persist in shared preferences.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.dyngraph.HistoryScroller;
import com.cyveza.android.vellavia.view.ArrowView;

import battery.BatteryMetric;
import battery.BatteryReading;
import battery.GeoPoint;
import vellavia.cache.IntKeyLruCache;
import vellavia.cache.LongKeyLruCache;
import vellavia.cache.ResultSink;
import vellavia.cache.SnapLoader;
import vellavia.cache.StringResultListener;
import vellavia.cache.Validator;
import app.collect.ReportedException;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.battery.history.TimeRangeSettings;
import lifecycle.LifecycleHelper;
import gnu.trove.map.TIntObjectMap;
import app.pool.EntryPool;
import app.ui.BaseActivity;
import app.snapshots.ConfigStore;
import app.snapshots.SnapshotManager;
import gnu.trove.list.array.TLongArrayList;
import app.snapshot.SqliteSnapshotStore;
import timeline.MutableTimeline;
import timeline.Timeline;
import timeline.TimelineListener;
import timeline.TimelineSpan;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ActivityDetailsInstant extends BatteryStatusActivity
		implements View.OnClickListener, ResultSink, StringResultListener, View.OnTouchListener, TimelineListener, TimelineSpan, View.OnLongClickListener {
	/**
	 * The six base rows: key is the "KV-" lookup key, name is the row id used for rowViews,
	 * hiddenRows and cell lookups, and the int is the label string resource.
	 */
	private static final DetailRow keyIdRow = new DetailRow("KV-id", "id", R.string.id);
	private static final DetailRow dateRow = new DetailRow("KV-date", "date", R.string.date);
	private static final DetailRow elapsedRow = new DetailRow("KV-elapsed", "elapsed", R.string.boot_time);
	private static final DetailRow upTimeRow = new DetailRow("KV-up_time", "up_time", R.string.up_time);
	private static final DetailRow durationRow = new DetailRow("KV-duration", "duration", R.string.duration);
	private static final DetailRow upDurationRow = new DetailRow("KV-up_duration", "up_duration", R.string.up_duration);
	/**
	 * Half-transparent shades picked by row parity for the date, elapsed and duration rows;
	 * dimColor then darkens them per column.
	 */
	private static final int evenRowColor = Color.argb(128, 200, 30, 200);
	private static final int oddRowColor = Color.argb(128, 150, 20, 150);
	private static final DecimalFormat coordinateFormat = new DecimalFormat("##0.00000");
	protected static final String logTag = ActivityDetailsInstant.class.getSimpleName();
	/**
	 * Shades picked by row parity for the extra rows drawn through bindRow.
	 */
	private static final int oddCellGray = Color.argb(128, 150, 150, 150);
	private static final int evenCellGray = Color.argb(128, 120, 120, 120);
	/**
	 * Base shade of the id row in fillIdRow, dimmed per column like the others.
	 */
	private static final int highlightColor = Color.argb(128, 220, 30, 220);
	/**
	 * Result of isSupported, shared by every instance of the activity once it has been computed.
	 */
	private static Boolean supportedCache;
	/**
	 * Set only at the end of layoutAndMeasure; until then refreshStatus and onClick ignore their
	 * calls, so nothing redraws a table that is still being measured.
	 */
	boolean ready;
	TimeRangeSettings timeStore;
	/**
	 * Snapshot id hit by the last long press; the delete dialog reads it through getEditedIndex.
	 */
	private int longPressedIndex;
	private ArrowView startOfGraphButton;
	private ArrowView endOfGraphButton;
	private ArrowView nextSnapshotButton;
	private ArrowView previousSessionButton;
	private ArrowView nextSessionButton;
	private ArrowView previousSnapshotButton;
	private Button startDynamicGraphButton;
	/**
	 * Names of rows that getOrCreateRow refuses to build. While the table is measured,
	 * backupHiddenRows parks the user's set in savedHiddenRows and puts allRowKeys, the names of
	 * every extra row, in its place.
	 */
	TreeSet hiddenRows;
	TreeSet savedHiddenRows;
	TreeSet allRowKeys;
	/**
	 * When true, onPause writes hiddenRows back to preferences and clears the flag.
	 */
	private boolean hiddenChanged;
	Handler handler;
	/**
	 * While true, both validators answer OUT_OF_SCOPE, so pending loads and field fills are
	 * dropped.
	 */
	boolean paused;
	HistoryScroller dynamicGraph;
	MutableTimeline snapshotList;
	View scroller;
	private LifecycleHelper sessionHelper;
	/**
	 * Number of snapshot columns; resetState puts it back to 1 and layoutAndMeasure grows it to
	 * fit the screen.
	 */
	int columnCount = 1;
	/**
	 * Built TableRow per row name. A row is reused until clearRows empties this map together with
	 * the table.
	 */
	private final TreeMap rowViews = new TreeMap();
	private final HashMap keyLabels = new HashMap();
	/**
	 * Inner width of one value cell, measured by relayoutColumns and given to blanked cells so
	 * that empty columns keep their width.
	 */
	private int cellWidth;
	/**
	 * Set by every navigation step; the start button and onPause use the selection to store the
	 * center time.
	 */
	boolean positionChanged;
	private final DetailRow[] baseRows = {keyIdRow, dateRow, elapsedRow, upTimeRow, durationRow, upDurationRow};
	/**
	 * Maps a timestamp to its snapshot id for findIndexForTime; holds up to 100 entries.
	 */
	private final LongKeyLruCache timeIndexCache = new LongKeyLruCache(100);
	/**
	 * Parsed into by bindCell for each location cell; this only works because bindCell runs on the
	 * UI thread.
	 */
	private final GeoPoint latLon = new GeoPoint();
	private final HashMap shortLabels = new HashMap();
	private Set extraRows;
	/**
	 * Id of the snapshot in the center column. It stays MIN_VALUE until resetState calls
	 * updateSelectedIndex.
	 */
	int selectedIndex = Integer.MIN_VALUE;
	/**
	 * Snapshots by id, up to 1024 entries. All drawing reads from here, and an id without an entry
	 * is drawn blank.
	 */
	final IntKeyLruCache snapshotCache = new IntKeyLruCache(1024);
	/**
	 * Shared by the touch-repeat buttons; onTouch reconfigures and reposts it on every press.
	 */
	private final RepeatClickTask repeatTask = new RepeatClickTask();

	/**
	 * Answers SnapLoader before it fills a single field: the pooled entry's value is the snapshot
	 * id and its key is the field name. A field is skipped while paused, when its snapshot has
	 * left the cache, or when the snapshot already holds it.
	 */
	final Validator cellStateProvider = new Validator() {
		@Override
		public Validator.ValidationResult validate(Object ordinal) {
			return check((EntryPool.PooledEntry) ordinal);
		}

		public Validator.ValidationResult check(EntryPool.PooledEntry entry) {
			if (paused)
				return Validator.ValidationResult.OUT_OF_SCOPE;
			int index = entry.value;
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.peek(index);
			if (snapshot != null) {
				if (snapshot.hasProperty(entry.key))
					return Validator.ValidationResult.VALUE_ALREADY_FILLED;
				return Validator.ValidationResult.VALID;
			}
			return Validator.ValidationResult.OUT_OF_SCOPE;
		}
	};
	/**
	 * The elapsed and up-time sources read the stored clocks of a snapshot. The two DeltaSources
	 * turn them into the span to the next snapshot, and for the last snapshot they use the
	 * matching live clock instead.
	 */
	private final ElapsedSource elapsedSource = new ElapsedSource();
	private final UpTimeSource upTimeSource = new UpTimeSource();
	private final DeltaSource durationSource = new DeltaSource(elapsedSource, new ElapsedRealtimeSource());
	private final DeltaSource upDurationSource = new DeltaSource(upTimeSource, new UptimeSource());
	/**
	 * Posted to the UI thread by onInserted, so that rows redraw and newly inserted ids in the
	 * window get requested.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshRows(false, false);
			loadMissingSnapshots();
		}
	};

	/**
	 * Read by DeleteSnapshotDialog to learn which snapshot the long press chose.
	 */
	public int getEditedIndex() {
		return longPressedIndex;
	}

	public ActivityDetailsInstant() {
		super(logTag);
	}

	/**
	 * Receives one field of a snapshot. The value is stored only when the snapshot is still cached
	 * and the field is missing, so a repeated delivery does not redraw anything. View work is
	 * moved to the UI thread. A new level also redraws the icon row, because bindCell takes the
	 * icon's image level from the level field.
	 */
	@Override
	public void onFieldLoaded(int index, String rowId, String value) {
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
		if (snapshot != null && snapshot.getProperty(rowId) == null) {
			snapshot.putProperty(rowId, value);
			final String field = rowId;
			final int id = index;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						updateRowValue(field, id);
						if (field.equals("level"))
							updateRowValue("icon-small", id);
					} catch (Exception e) {
						ErrorReporter.reportException(logTag, ErrorCode.E0042 + "Problem updating snapshotField", e);
					}
				}
			});
		}
	}

	/**
	 * SnapLoader calls this for whole-snapshot loads requested with this activity as the sink;
	 * getCellState decides.
	 */
	@Override
	public Validator.ValidationResult validate(Object ordinal) {
		return getCellState((Integer) ordinal);
	}

	/**
	 * Fetched on first use; this blocks until the manager has its data. The activity registers
	 * itself once, so onInserted hears about new ids from then on.
	 */
	MutableTimeline getSnapshotList() {
		if (snapshotList == null) {
			snapshotList = SnapshotManager.getInstance().getDataBlocking();
			snapshotList.addListener(this);
		}
		return snapshotList;
	}

	@Override
	public void onInserted(MutableTimeline timeline, ArrayList ranges) {
		int firstRight = getCenterRightIndex();
		int firstleft = getCenterLeftIndex();
		for (int i = 0, size = ranges.size(); i < size; i++) {
			TimelineListener.Range range = (TimelineListener.Range) ranges.get(i);
			int lowerId = timeline.getIdAt(range.start);
			if (lowerId <= firstRight) {
				int upperId = timeline.getIdAt(range.start + range.length - 1);
				if (upperId >= firstleft) {
					runOnUiThread(refreshTask);
					break;
				}
			}
		}
	}

	@Override
	protected void refreshStatus() {
		// Fills the header with the charge estimate and the level text, then redraws the rows.
		// Without a current level both texts are blanked, and any exception is reported instead of
		// reaching the caller.
		if (ready) {
			try {
				BatterySnapshot level = ApplicationMain.getCurrentLevel();
				if (level == null) {
					batteryEstimateView.setText("");
					batteryLevelView.setText("");
					return;
				}
				BatteryStatus status = app.getLevelHistory();
				String estimate = "";
				// State 1 uses the charge estimate, states 2 to 4 use the reload estimate, and
				// state 0 shows the full-load label; any other value leaves the estimate empty.
				switch (level.getChargeState()) {
					case 1:
						estimate = Formatter.formatChargeEstimate(status.getTimeRemaining(), this);
						break;

					case 2:
					case 3:
					case 4:
						estimate = Formatter.formatReloadEstimate(status.getTimeRemaining(), this);
						break;

					case 0:
						estimate = getString(R.string.battery_full_load_label);
						break;
				}
				batteryEstimateView.setText(estimate);
				String fullStatus = Formatter.formatBatteryLevel(this, level);
				String batteryStatus = BaseActivity.getBatteryStatusText(this, level.getStatus());
				batteryLevelView.setText(fullStatus + " - " + batteryStatus);
				refreshRows(false, false);
			} catch (Exception e) {
				ErrorReporter.reportException(logTag, ErrorCode.E0044 + "Problem updating ActivityDetailsInstant : ", e);
			}
		}
	}

	/**
	 * Turns spare width into extra columns and returns whether the count changed, which keeps the
	 * loop in layoutAndMeasure going. The slack of the stretched label column in row 1 and the
	 * slack inside each value cell are added up, then divided by one cell's inner width. Example:
	 * label slack 200, cell 150 wide with inner 120, one column: 200 + 30 = 230, 230 / 120 = 1, so
	 * columnCount becomes 2 and the method returns true. With the base rows shown, row 1 is the
	 * date row, which fillDateRow builds with cells even in key-only mode.
	 */
	boolean relayoutColumns() {
		int maxColumnWidth = getMaxColumnWidth(0);
		int tableExtraWidth = getChildWidth(1, 0) - maxColumnWidth;
		int columnWidth = getCellWidth(1, 2);
		int columnNeededWidth = getChildWidth(1, 2) - columnWidth;
		columnNeededWidth *= columnCount;
		tableExtraWidth += columnNeededWidth;
		cellWidth = columnWidth;
		if (columnWidth != 0) {
			tableExtraWidth /= columnWidth;
			columnCount += tableExtraWidth;
			return tableExtraWidth != 0;
		} else
			return false;
	}

	@Override
	public void deliver(final BatterySnapshot snapshot) {
		final int id = snapshot.getId();
		TIntObjectMap snapshotCache = this.snapshotCache;
		// A snapshot that is already cached is dropped, so it is not drawn and filled a second
		// time.
		if (snapshotCache.containsKey(id))
			return;
		snapshotCache.put(id, snapshot);
		// The window is read on the delivering thread, before the post, while the cache entry is
		// fresh.
		final boolean inRange = getLoadStartIndex() <= id && id <= getLoadEndIndex();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (inRange)
					updateRows(id);
				SnapLoader.getInstance().scheduleFill(snapshot, ActivityDetailsInstant.this, cellStateProvider);
			}
		});

	}

	/**
	 * When no row is built and every row is hidden, unhides "id", so the table keeps at least its
	 * id row.
	 */
	void removeStaleHidden() {
		if (rowViews.isEmpty() && getAllRows().length == hiddenRows.size() && hiddenRows.contains("id"))
			hiddenRows.remove("id");
	}

	/**
	 * Recreates every row view from scratch. keyOnly builds only the label cell for most rows; the
	 * date row still gets value cells. stretchColumns has to come after the rows exist, because it
	 * counts the children of row 0.
	 */
	void rebuildRows(boolean keyOnly) {
		clearRows();
		fillRows(true, true, keyOnly);
		stretchColumns();
	}

	/**
	 * Rebuilds everything with shading and labels after the hidden set changed, and marks that set
	 * for saving in onPause.
	 */
	void resetView() {
		hiddenChanged = true;
		clearRows();
		removeStaleHidden();
		refreshRows(true, true);
	}

	/**
	 * Redraws one cell of a field row and the separators on both of its sides, after a single
	 * field has arrived. It returns early when the row is hidden or the id has no column. A
	 * separator is blue at the first or last id, black when the neighbour shows the same text, and
	 * -1 (white) when the text changes.
	 */
	final void updateRowValue(String rowId, int id) {
		ApplicationMain.releaseResources();
		TableRow tableRow = getRowByKey(rowId);
		if (tableRow == null)
			return;
		int cellId = columnIdFor(id);
		if (cellId == -1)
			return;
		final int noGap = Color.BLACK;
		final int gap = -1;
		final int cursor = Color.BLUE;
		TIntObjectMap snapshotCache = this.snapshotCache;
		int leftGap;
		if (id == getFirstIndex())
			leftGap = cursor;
		else {
			BatterySnapshot previousSnapshot = (BatterySnapshot) snapshotCache.get(id - 1);
			Short previousLevel = this.getLevel(id - 1);
			String previousValue = getFieldValue(previousSnapshot, rowId);
			String previousDisplay = formatValue(rowId, previousLevel, previousValue);
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(id);
			Short level = this.getLevel(id);
			String value = getFieldValue(snapshot, rowId);
			String display = formatValue(rowId, level, value);
			leftGap = noGap;
			// Two null texts, or the same string object, count as equal. Otherwise equals decides,
			// so a change between text and null also marks a gap.
			if (display != previousDisplay) {
				if (previousDisplay != null) {
					if (!previousDisplay.equals(display))
						leftGap = gap;
				} else
					leftGap = gap;
			}
		}
		// Separator ids are odd: cellId - 1 is left of the cell and cellId + 1 is right of it, as
		// getOrCreateRow assigns them.
		View separator = tableRow.findViewById(cellId - 1);
		separator.setBackgroundColor(leftGap);
		bindCell(rowId, tableRow, id, snapshotCache, cellId);
		int rightGap = gap;
		if (id == getLastId())
			rightGap = cursor;
		else {
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(id);
			Short level = getLevel(id);
			String value = getFieldValue(snapshot, rowId);
			String display = formatValue(rowId, level, value);
			BatterySnapshot nextSnapshot = (BatterySnapshot) snapshotCache.get(id + 1);
			Short nextLevel = getLevel(id + 1);
			String nextValue = getFieldValue(nextSnapshot, rowId);
			String nextDisplay = formatValue(rowId, nextLevel, nextValue);
			if (nextDisplay == display)
				rightGap = noGap;
			else if (display != null && display.equals(nextDisplay))
				rightGap = noGap;
		}
		separator = tableRow.findViewById(cellId + 1);
		separator.setBackgroundColor(rightGap);
	}

	/**
	 * Decides whole-snapshot loads. Ids outside the load window are OUT_OF_SCOPE, so requests for
	 * columns that have scrolled away are dropped. A cached id counts as already filled.
	 */
	public final Validator.ValidationResult getCellState(Integer cellKey) {
		if (paused)
			return Validator.ValidationResult.OUT_OF_SCOPE;
		int index = cellKey;
		if (index < getLoadStartIndex() || index > getLoadEndIndex())
			return Validator.ValidationResult.OUT_OF_SCOPE;
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
		if (snapshot != null)
			return Validator.ValidationResult.VALUE_ALREADY_FILLED;
		return Validator.ValidationResult.VALID;
	}

	@Override
	public int getFirstId() {
		return getSnapshotList().getFirstId();
	}

	/**
	 * Undoes backupHiddenRows. A second call does nothing, because savedHiddenRows is then null.
	 */
	void restoreHiddenRows() {
		if (savedHiddenRows != null) {
			hiddenRows = savedHiddenRows;
			savedHiddenRows = null;
		}
	}

	/**
	 * Only the first call swaps, so nested calls cannot overwrite the user's saved set with
	 * allRowKeys.
	 */
	void backupHiddenRows() {
		if (savedHiddenRows == null) {
			savedHiddenRows = hiddenRows;
			hiddenRows = allRowKeys;
		}
	}

	@Override
	public int getLastId() {
		return getSnapshotList().getLastId();
	}

	/**
	 * Makes the label column and every value cell (even virtual columns) stretchable, while the
	 * odd separator columns keep their own width.
	 */
	void stretchColumns() {
		TableLayout tableLayout = detailsTable;
		TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
		int size = tableRow.getVirtualChildCount();
		for (int columnIndex = 0; columnIndex < size; columnIndex += 2)
			tableLayout.setColumnStretchable(columnIndex, true);
	}

	/**
	 * Draws one extra field row over the drawn columns and blanks the unused columns on both
	 * sides. cursor is the row's position, used for shading parity; it is advanced even when the
	 * row is hidden, and the new value is returned.
	 */
	final int bindRow(String rowId, int cursor, boolean firstPass, boolean keyOnly) {
		TableRow tableRow = getOrCreateRow(rowId, keyOnly);
		if (tableRow == null)
			return cursor + 1;
		int baseColor = (cursor & 1) == 0 ? evenCellGray : oddCellGray;
		int firstColumn = getFirstColumn();
		int lastColumn = getLastColumn();
		TIntObjectMap snapshotCache = this.snapshotCache;
		int centerOffset;
		if (firstPass) {
			// The label cell is darkened by twice the offset of the center column, which is the
			// same distance scale the value cells use.
			centerOffset = getHalfColumnOffset();
			View keyCell = tableRow.getVirtualChildAt(0);
			int distance = Math.abs(centerOffset * 2);
			keyCell.setBackgroundColor(dimColor(baseColor, distance));
		} else
			centerOffset = 0;
		if (!keyOnly) {
			int drawStart = getDrawStartIndex();
			final int noGap = Color.BLACK;
			final int gap = -1;
			final int cursorColor = Color.BLUE;
			// Id of the first drawn cell. It is above 2 only when the window is cut off by the
			// first snapshot id.
			int columnIndexStart = firstColumn * 2 + 2;
			int leftGap;
			// The separator left of the first drawn cell compares it with the snapshot just
			// outside the view, which the load window keeps cached.
			if (drawStart == getFirstIndex())
				leftGap = cursorColor;
			else {
				BatterySnapshot previousSnapshot = (BatterySnapshot) snapshotCache.get(drawStart - 1);
				Short previousLevel = getLevel(drawStart - 1);
				String previousValue = getFieldValue(previousSnapshot, rowId);
				String previousDisplay = formatValue(rowId, previousLevel, previousValue);
				BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(drawStart);
				Short level = getLevel(drawStart);
				String value = getFieldValue(snapshot, rowId);
				String display = formatValue(rowId, level, value);
				leftGap = noGap;
				if (display != previousDisplay) {
					if (previousDisplay != null) {
						if (!previousDisplay.equals(display))
							leftGap = gap;
					} else
						leftGap = gap;
				}
			}
			View separator = tableRow.findViewById(columnIndexStart - 1);
			separator.setBackgroundColor(leftGap);
			int columnIndex = columnIndexStart;
			int endIndex = lastColumn * 2 + 2;
			// Walks the snapshot id and the cell id together, one id for each step of two view
			// ids.
			while (columnIndex <= endIndex) {
				bindCell(rowId, tableRow, drawStart, snapshotCache, columnIndex);
				if (firstPass)
					tableRow.getVirtualChildAt(columnIndex).setBackgroundColor(dimColor(baseColor, Math.abs(columnIndex - 2 - centerOffset * 2)));
				int rightGap;
				if (drawStart == getLastId())
					rightGap = cursorColor;
				else {
					BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(drawStart);
					Short level = getLevel(drawStart);
					String value = getFieldValue(snapshot, rowId);
					String display = formatValue(rowId, level, value);
					BatterySnapshot nextSnapshot = (BatterySnapshot) snapshotCache.get(drawStart + 1);
					Short nextLevel = getLevel(drawStart + 1);
					String nextValue = getFieldValue(nextSnapshot, rowId);
					String nextDisplay = formatValue(rowId, nextLevel, nextValue);
					// Equal neighbours leave the right separator at color 0, which Android draws
					// fully transparent; changed text gets -1, which is white.
					rightGap = 0;
					if (nextDisplay != display) {
						if (display != null) {
							if (!display.equals(nextDisplay))
								rightGap = gap;
						} else
							rightGap = gap;
					}
				}
				separator = tableRow.findViewById(columnIndex + 1);
				separator.setBackgroundColor(rightGap);
				columnIndex += 2;
				drawStart++;
			}
			// Blanks the cells left of the drawn area, which exist when the selection is near the
			// first id.
			for (columnIndex = 2; columnIndex < columnIndexStart; columnIndex += 2) {
				clearCell(rowId, tableRow, columnIndex);
				if (firstPass)
					tableRow.getVirtualChildAt(columnIndex).setBackgroundColor(dimColor(baseColor, Math.abs(columnIndex - 2 - centerOffset * 2)));
				separator = tableRow.findViewById(columnIndex - 1);
				separator.setBackgroundColor(noGap);
			}
			// Blanks the cells right of the drawn area, up to the last cell id, 2 * columnCount.
			int lastSlot = getColumnCount() * 2;
			for (columnIndex = lastColumn * 2 + 4; columnIndex <= lastSlot; columnIndex += 2) {
				clearCell(rowId, tableRow, columnIndex);
				if (firstPass)
					tableRow.getVirtualChildAt(columnIndex).setBackgroundColor(dimColor(baseColor, Math.abs(columnIndex - 2 - centerOffset * 2)));
				separator = tableRow.findViewById(columnIndex + 1);
				separator.setBackgroundColor(noGap);
			}
		}
		return cursor + 1;
	}

	/**
	 * Timestamp of the first snapshot in the timeline.
	 */
	@Override
	public long getFirstTime() {
		BatterySnapshot snapshot = (BatterySnapshot) getSnapshotList().getFirst();
		return snapshot.getTimestamp();
	}

	// Grows the column count until the table fills the screen width, then loads the visible snapshots
	private void layoutAndMeasure() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		View table = detailsTable;
		int step;
		// Each pass rebuilds the rows as labels plus the date row, measures the table within the
		// screen size and lays it out, so relayoutColumns reads real widths.
		do {
			rebuildRows(true);
			table.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			step = 0;
			table.layout(0, 0, width, height);
		} while (relayoutColumns());
		// The walk moves one id further out every second step: twice the loaded span, plus four,
		// lets it reach both ends even when the selected column is at one end.
		int count = 2 * (getLoadEndIndex() - getLoadStartIndex()) + 4;
		// The user's hidden set comes back before the full build, so the real rows are drawn.
		restoreHiddenRows();
		// This blocks until the window's snapshots are cached, so the rebuild below has data to
		// draw.
		preloadVisibleSnapshots();
		rebuildRows(false);
		int index = this.selectedIndex;
		IntKeyLruCache snapshotCache = this.snapshotCache;
		// Walks outwards from the selected snapshot, alternating left and right
		for (; step < count; step++) {
			// With selectedIndex 100 the ids visited are 100, 101, 99, 102, 98 and so on.
			index += (step & 1) == 1 ? step : -step;
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
			if (snapshot != null)
				SnapLoader.getInstance().scheduleFill(snapshot, this, cellStateProvider);
		}
		ready = true;
	}

	// Loads every visible snapshot and waits until all of them arrived
	void preloadVisibleSnapshots() {
		int startIndex = getLoadStartIndex();
		int endIndex = getLoadEndIndex();
		// The semaphore starts at 1 - n for n requested ids, so acquire() only returns after all n
		// deliveries have released a permit; with ids 10..14 it starts at -4 and needs five
		// releases to reach 1. A deleted id never delivers, so the wait is bounded to 5 seconds.
		final Semaphore loaded = new Semaphore(1 - (endIndex - startIndex + 1));
		// This sink accepts every id and only caches it. Drawing is left to the rebuildRows call
		// that follows the wait.
		ResultSink sink = new ResultSink() {
			@Override
			public Validator.ValidationResult validate(Object ordinal) {
				return check((Integer) ordinal);
			}

			@Override
			public void deliver(BatterySnapshot snapshot) {
				snapshotCache.put(snapshot.getId(), snapshot);
				loaded.release();
			}

			public Validator.ValidationResult check(Integer index) {
				return Validator.ValidationResult.VALID;
			}
		};
		// Drops snapshots of an earlier window, so the cache holds only what is requested here.
		snapshotCache.clear();
		requestSnapshots(sink, startIndex, endIndex);
		try {
			// The result is not checked: after the timeout the build goes on with whatever has
			// arrived, and missing ids are drawn blank.
			loaded.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	void updateSelectedIndex() {
		selectedIndex = getCurrentIndex();
	}

	/**
	 * Requests every uncached id of the load window with this activity as sink; getCellState later
	 * drops the ids that have scrolled out.
	 */
	void loadMissingSnapshots() {
		TIntObjectMap snapshotCache = this.snapshotCache;
		int lastId = getLoadEndIndex();
		SnapLoader loader = SnapLoader.getInstance();
		for (int id = getLoadStartIndex(); id <= lastId; id++) {
			if (snapshotCache.get(id) == null)
				loader.requestLoad(id, this);
		}
	}

	/**
	 * Posted, so the scroll position is restored only after the table has been laid out.
	 */
	void postLayoutUpdate() {
		detailsTable.post(new Runnable() {

			@Override
			public void run() {
				ApplicationMain.getInstance().restoreScrollPosition(detailsTable);
			}
		});
	}


	/**
	 * Updates the graph bounds, puts its cursor on the selected id and redraws it. dynamicGraph is
	 * created in onResume, so this must not run before the first resume.
	 */
	void updateDynamicGraph() {
		HistoryScroller localHistoryScroller = this.dynamicGraph;
		localHistoryScroller.updateBounds();
		localHistoryScroller.moveCursor(selectedIndex);
		localHistoryScroller.draw();
	}

	@Override
	public boolean isEmpty() {
		return getSnapshotList().isEmpty();
	}

	/**
	 * Redraws the column of one id in each base row; extra rows are filled field by field through
	 * onFieldLoaded.
	 */
	void updateRows(int index) {
		updateIdRow(keyIdRow, index);
		updateDateRow(dateRow, index);
		updateElapsedRow(elapsedRow, elapsedSource, index);
		updateElapsedRow(upTimeRow, upTimeSource, index);
		updateElapsedRow(durationRow, durationSource, index);
		updateElapsedRow(upDurationRow, upDurationSource, index);
	}

	/**
	 * Rows compare by name alone, so the TreeSet in getExtraRows keeps one row per name and orders
	 * them alphabetically.
	 */
	static class DetailRow implements Comparable {
		final int labelRes;
		final String name;
		final String key;

		DetailRow(String keyValue, String nameValue, int labelVal) {
			key = keyValue;
			name = nameValue;
			labelRes = labelVal;
		}

		public int compareByName(DetailRow other) {
			return name.compareTo(other.name);
		}

		@Override
		public int compareTo(Object o1) {
			return compareByName((DetailRow) o1);
		}
	}

	private interface ValueSource {
		public long valueAt(int index);
	}

	// Difference between the value of a snapshot and the one of the next snapshot (or the live value for the last one)
	private class DeltaSource implements ValueSource {
		private final ValueSource lastSource;
		private final ValueSource source;

		DeltaSource(ValueSource source, ValueSource lastValueSource) {
			this.source = source;
			lastSource = lastValueSource;
		}

		@Override
		public long valueAt(int index) {
			IntKeyLruCache snapshotCache = ActivityDetailsInstant.this.snapshotCache;
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
			if (snapshot != null) {
				long start = source.valueAt(index);
				int lastId = getSnapshotList().getLastId();
				long end;
				if (index == lastId)
					end = lastSource.valueAt(index);
				else
					end = source.valueAt(index + 1);
				// Only end needs checking: start comes from a snapshot that was just found in the
				// cache.
				if (end == Long.MIN_VALUE)
					return Long.MIN_VALUE;
				return end - start;
			}
			return Long.MIN_VALUE;
		}
	}

	class UptimeSource implements ValueSource {
		@Override
		public long valueAt(int index) {
			return SystemClock.uptimeMillis();
		}
	}

	class ElapsedRealtimeSource implements ValueSource {
		@Override
		public long valueAt(int index) {
			return SystemClock.elapsedRealtime();
		}
	}

	class ElapsedSource implements ValueSource {
		@Override
		public long valueAt(int index) {
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
			if (snapshot != null)
				return snapshot.getElapsedTime();
			return Long.MIN_VALUE;
		}
	}

	class UpTimeSource implements ValueSource {
		@Override
		public long valueAt(int index) {
			BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
			if (snapshot != null)
				return snapshot.getUpTime();
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Repeats a button's click while it is held. It posts itself before each click, and every
	 * repeat shortens the delay by 20 ms down to a floor of 20: 200, 180, and so on to 20.
	 */
	class RepeatClickTask implements Runnable {
		int delay;
		View view;

		@Override
		public void run() {
			handler.postDelayed(this, delay);
			int newDelay = delay;
			if (newDelay > 20) {
				delay = newDelay - 20;
			}
			onClick(view);
		}
	}

	/**
	 * Redraws all rows without rebuilding them; colorize redoes the shading and setLabels rewrites
	 * the label texts.
	 */
	void refreshRows(final boolean colorize, final boolean setLabels) {
		fillRows(colorize, setLabels, false);
	}

	final int getLastColumn() {
		return toColumnOffset(getDrawEndIndex());
	}

	/**
	 * Lowest id to load: one column left of the drawn area, clamped to the first id, so that the
	 * left separator can compare with its neighbour.
	 */
	final int getLoadStartIndex() {
		int firstId = getCenterLeftIndex();
		int leftId = getFirstIndex();
		return Math.max(firstId, leftId);
	}

	/**
	 * Lowest id actually drawn, clamped to the first id.
	 */
	final int getDrawStartIndex() {
		int firstId = getCenterLeftIndex();
		int leftId = getFirstIndex();
		return Math.max(firstId + 1, leftId);
	}

	final int getFirstColumn() {
		return toColumnOffset(getDrawStartIndex());
	}

	/**
	 * The call order sets both the order of rows in the table and the parity cursor used for
	 * alternate shading.
	 */
	void fillRows(boolean colorize, boolean setLabels, boolean keyOnly) {
		int cursor = fillIdRow(keyIdRow, 0, colorize, setLabels, keyOnly);
		cursor = fillDateRow(dateRow, cursor, colorize, setLabels, keyOnly);
		cursor = fillLongRow(elapsedRow, elapsedSource, cursor, colorize, setLabels, keyOnly);
		cursor = fillLongRow(upTimeRow, upTimeSource, cursor, colorize, setLabels, keyOnly);
		cursor = fillLongRow(durationRow, durationSource, cursor, colorize, setLabels, keyOnly);
		cursor = fillLongRow(upDurationRow, upDurationSource, cursor, colorize, setLabels, keyOnly);
		Set extraRows = getExtraRows();
		Iterator rows = extraRows.iterator();
		while (rows.hasNext()) {
			DetailRow row = (DetailRow) rows.next();
			cursor = bindRow(row.name, cursor, colorize, keyOnly);
		}
	}

	/**
	 * Highest id drawn, one below the right edge of the load window and clamped to the last id.
	 */
	final int getDrawEndIndex() {
		int lastId = getLastId();
		int centerRightTop = getCenterRightIndex();
		return Math.min(centerRightTop - 1, lastId);
	}

	@Override
	public void onRemoved(MutableTimeline list, ArrayList ranges) {
	}

	/**
	 * Goes back to the multi-graph screen when the app marked it as the origin, clearing the flag;
	 * otherwise it opens the switcher.
	 */
	@Override
	public void onBackPressed() {
		ApplicationMain main = ApplicationMain.getInstance();
		if (!main.isBackIsMultiGraph()) {
			startActivity(new Intent(this, ActivitySwitcher.class));
			finish();
			return;
		}
		Intent multiGraphIntent = new Intent(this, MultiGraphActivity.class);
		multiGraphIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(multiGraphIntent);
		main.setBackIsMultiGraph(false);
		finish();
	}

	/**
	 * Handles clicks on the buttons and cells; a step that cannot move, such as previous at the
	 * first id, changes nothing. Every move sets positionChanged, redraws, requests missing
	 * snapshots and moves the graph cursor.
	 */
	@Override
	public void onClick(View view) {
		if (ready) {
			if (view == startDynamicGraphButton) {
				// The main activity opens centered on the selected time only if the user moved
				// here.
				if (positionChanged)
					saveSelectedTime();
				ApplicationMain.getInstance();
				ApplicationMain.openMainActivity(this, false);
				finish();
				ApplicationMain.startSlowTicks();
				return;
			}
			if (view == previousSnapshotButton) {
				if (getFirstIndex() < selectedIndex) {
					selectedIndex -= 1;
					positionChanged = true;
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			if (view == nextSnapshotButton) {
				if (getLastId() > selectedIndex) {
					selectedIndex += 1;
					positionChanged = true;
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			if (view == previousSessionButton) {
				SnapshotManager manager = SnapshotManager.getInstance();
				TLongArrayList stats = manager.getStatistics();
				if (!stats.isEmpty()) {
					// The snapshot is needed for its timestamp; if it is not cached it is read
					// from the database and delivered, which caches it.
					BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(selectedIndex);
					if (snapshot == null) {
						snapshot = SqliteSnapshotStore.getSnapshotRootForId(selectedIndex);
						deliver(snapshot);
					}
					// Stats is searched as a sorted list of times; a negative result is turned
					// into the insertion point with ~. Example: with [1000, 2000, 3000] and time
					// 2500 the point is 2, so the target is 2000; an exact hit on 2000 at index 1
					// goes to 1000 instead.
					int currentDay = stats.binarySearch(snapshot.getTimestamp());
					if (currentDay < 0)
						currentDay = ~currentDay;
					int prevIndex = Math.max(0, currentDay - 1);
					long time = stats.get(prevIndex);
					prevIndex = findIndexForTime(time);
					// If the found id is not before the current one, the move jumps to the first
					// id.
					if (prevIndex >= selectedIndex) {
						prevIndex = getFirstId();
					}
					if (selectedIndex != prevIndex) {
						selectedIndex = prevIndex;
						positionChanged = true;
					}
				} else if (selectedIndex != getFirstIndex()) {
					selectedIndex = getFirstIndex();
					positionChanged = true;
				}
				if (positionChanged) {
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			if (view == nextSessionButton) {
				SnapshotManager manager = SnapshotManager.getInstance();
				TLongArrayList stats = manager.getStatistics();
				if (!stats.isEmpty()) {
					BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(selectedIndex);
					if (snapshot == null) {
						snapshot = SqliteSnapshotStore.getSnapshotRootForId(selectedIndex);
						deliver(snapshot);
					}
					// Example with [1000, 2000, 3000]: time 2500 gives point 2 and an exact 2000
					// gives 1 + 1 = 2, both aiming at 3000. Time 3500 gives 3, which is clamped to
					// 2; that id is not after the current one, so the move goes to the last id.
					int currentDay = stats.binarySearch(snapshot.getTimestamp());
					if (currentDay < 0)
						currentDay = ~currentDay;
					else
						currentDay += 1;
					int nextIndex = Math.min(stats.size() - 1, currentDay);
					long time = stats.get(nextIndex);
					nextIndex = findIndexForTime(time);
					if (nextIndex <= selectedIndex)
						nextIndex = getLastId();
					if (selectedIndex != nextIndex) {
						selectedIndex = nextIndex;
						positionChanged = true;
					}
				} else if (selectedIndex != getLastId()) {
					selectedIndex = getLastId();
					positionChanged = true;
				}
				if (positionChanged) {
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			if (view == endOfGraphButton) {
				if (selectedIndex != getLastId()) {
					selectedIndex = getLastId();
					positionChanged = true;
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			if (view == startOfGraphButton) {
				if (selectedIndex != getFirstIndex()) {
					selectedIndex = getFirstIndex();
					positionChanged = true;
					refreshRows(false, false);
					loadMissingSnapshots();
					updateDynamicGraph();
				}
				return;
			}
			// A click on the table or on any value cell opens the value filter dialog.
			if (view == detailsTable || view.getParent() instanceof TableRow) {
				showDialog(0);
			}
		}
	}

	/**
	 * Views, timeStore, handler, hiddenRows and allRowKeys must all be set before resetState,
	 * since measuring uses every one of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initKeyLabels();
		isSupported();
		setContentView(R.layout.details_instant);
		sessionHelper = ApplicationMain.getInstance().createAdBanner(this);
		detailsTable = (TableLayout) findViewById(R.id.TableDetail);
		detailsTable.setOnClickListener(this);
		timeStore = app.getPreferenceStore();
		startDynamicGraphButton = (Button) findViewById(R.id.StartDynamicGraphicButton);
		startDynamicGraphButton.setOnClickListener(this);
		previousSnapshotButton = (ArrowView) findViewById(R.id.PreviousSnapshotButton);
		previousSnapshotButton.setOnTouchListener(this);
		nextSnapshotButton = (ArrowView) findViewById(R.id.NextSnapshotButton);
		nextSnapshotButton.setOnTouchListener(this);
		previousSessionButton = (ArrowView) findViewById(R.id.PreviousSessionButton);
		previousSessionButton.setOnTouchListener(this);
		nextSessionButton = (ArrowView) findViewById(R.id.NextSessionButton);
		nextSessionButton.setOnTouchListener(this);
		endOfGraphButton = (ArrowView) findViewById(R.id.EndOfGraphButton);
		endOfGraphButton.setOnClickListener(this);
		startOfGraphButton = (ArrowView) findViewById(R.id.StartOfGraphButton);
		startOfGraphButton.setOnClickListener(this);
		handler = new Handler();
		// The user's hidden rows are read before allRowKeys is built; backupHiddenRows then shows
		// only the base rows while columns are measured.
		loadHiddenRows();
		Set allRows = getExtraRows();
		allRowKeys = new TreeSet();
		for (Object allRow : allRows) {
			allRowKeys.add(((DetailRow) allRow).name);

		}
		// This must be null so that backupHiddenRows in resetState performs the swap.
		savedHiddenRows = null;
		setupTouchListener();
		resetState();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Takes the selected id from the stored center time, grows the column count from 1 with only
	 * the base rows shown, and then restores the user's hidden rows and scroll position.
	 */
	void resetState() {
		updateSelectedIndex();
		columnCount = 1;
		ready = false;
		backupHiddenRows();
		layoutAndMeasure();
		restoreHiddenRows();
		postLayoutUpdate();
	}

	TreeSet getHiddenRows() {
		return hiddenRows;
	}

	/**
	 * Dialog 0 filters values and dialog 1 deletes the long-pressed snapshot; other kinds return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogKind) {
		Dialog dialog = null;
		switch (dialogKind) {

			case 0:
				dialog = new ValueFilterDialog(this);
				break;

			case 1:
				dialog = new DeleteSnapshotDialog(this);
				break;
		}
		if (dialog != null)
			dialog.setOwnerActivity(this);

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sessionHelper != null)
			sessionHelper.destroy();
	}

	/**
	 * Maps the pressed cell to its snapshot id and opens the delete dialog. Example: a cell at
	 * child position 6 gives (6 - 2) >> 1 = 2; with 5 columns around id 100 that is 97 + 2 + 1 =
	 * 100. Presses outside the drawn columns are not consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		ViewParent viewParent = view.getParent();
		if (viewParent instanceof TableRow) {
			TableRow row = (TableRow) viewParent;
			int viewPos = row.indexOfChild(view);
			int columnOffset = viewPos - 2;
			int index = indexFromViewPosition(columnOffset);
			if (index != -1) {
				longPressedIndex = index;
				showDialog(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects a view position already reduced by 2, covering the label and first separator; each
	 * column then spans two children.
	 */
	private int indexFromViewPosition(int columnOffset) {
		columnOffset = columnOffset >> 1;
		if (columnOffset < getFirstColumn() || columnOffset > getLastColumn())
			return -1;
		int index = getCenterLeftIndex() + columnOffset + 1;
		return index;
	}

	/**
	 * Stores the selected time, saves the hidden rows only if they changed, and blocks further
	 * loads through paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveSelectedTime();
		if (hiddenChanged) {
			saveHiddenRows();
			hiddenChanged = false;
		}
		paused = true;
		if (sessionHelper != null)
			sessionHelper.pause();
	}

	@Override
	protected void onPrepareDialog(int code, Dialog dialog) {
		super.onPrepareDialog(code, dialog);
		// The delete dialog is reused, so its message is refreshed for the id chosen by the latest
		// long press.
		if (code == 1) {
			DeleteSnapshotDialog d = (DeleteSnapshotDialog) dialog;
			d.updateMessage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new graph is created on each resume, in snapshot id mode, and shown at the selected
		// id.
		dynamicGraph = new HistoryScroller(this, this, HistoryScroller.ScrollMode.SNAPSHOT_ID);
		updateDynamicGraph();
		paused = false;
		applyPrefs();
		if (sessionHelper != null)
			sessionHelper.resume();
	}

	@Override
	protected void onStop() {
		ApplicationMain.getInstance().saveScrollPosition(detailsTable);
		super.onStop();
	}

	/**
	 * A press clicks once at once and starts repeating after 500 ms; release or cancel stops it.
	 * Returning false lets the view handle the events too.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:

				repeatTask.view = view;
				repeatTask.delay = 200;
				handler.removeCallbacks(repeatTask);
				handler.postDelayed(repeatTask, 500);
				onClick(view);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(repeatTask);
				break;
		}
		return false;
	}

	/**
	 * Example: 5 columns around id 100 give a visible count of 7, so the right edge is 103 and the
	 * left edge is 97. With 4 columns the edges are 98 and 103, and ids 99 to 102 are drawn.
	 */
	private int getCenterRightIndex() {
		return selectedIndex + getVisibleCount() / 2;
	}

	private int getCenterLeftIndex() {
		return selectedIndex - (getVisibleCount() - 1) / 2;
	}

	/**
	 * Highest id to load: one past the drawn area, clamped to the last id, for the right
	 * separator's comparison.
	 */
	final int getLoadEndIndex() {
		int centerRightTop = getCenterRightIndex();
		int lastId = getLastId();
		return Math.min(centerRightTop, lastId);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	private TableRow getRowByKey(String key) {
		TableRow row = getOrCreateRow(key, false);
		return row;
	}

	/**
	 * Returns the cached row or builds it, or returns null for a hidden name; an already built row
	 * that is now hidden is taken out of the table. The label cell gets id 0 and the first
	 * separator id 1. Each value cell then gets the even id 2 + 2c and the separator after it gets
	 * the odd id 3 + 2c, so for 5 columns the cells are 2 to 10 and the separators 1 to 11.
	 * keyOnly builds only the label cell.
	 */
	private TableRow getOrCreateRow(String key, boolean keyOnly) {
		TableRow row = (TableRow) rowViews.get(key);
		if (row == null) {
			if (hiddenRows.contains(key))
				return null;
			row = new TableRow(this);
			row.setGravity(Gravity.CENTER);
			rowViews.put(key, row);
			LayoutInflater inflater = ApplicationMain.getInstance().getLayoutInflater();
			String label = shortenLabel(key);
			// Level, voltage, temperature, current and, when supported, location labels become
			// clickable cells that open the graph for that metric.
			if (key.equals(BatteryReading.levelKey)) {
				addEnumCell(row, label, BatteryMetric.LEVEL);
			} else if (key.equals(BatteryReading.voltageKey)) {
				addEnumCell(row, label, BatteryMetric.VOLTAGE);
			} else if (key.equals(BatteryReading.temperatureKey)) {
				addEnumCell(row, label, BatteryMetric.TEMPERATURE);
			} else if ((key.equals(BatteryReading.locationKey)) && isSupported()) {
				addLocationCell(row, label);
			} else if (key.equals(BatteryReading.currentAvgKey)) {
				addEnumCell(row, label, BatteryMetric.CURRENT_AVG);
			} else if (key.equals(BatteryReading.currentNowKey)) {
				addEnumCell(row, label, BatteryMetric.CURRENT_NOW);
			} else {
				View keyBinding = inflater.inflate(R.layout.key_cell, row, false);
				TextView keyView = (TextView) keyBinding.findViewById(R.id.key_cell_text);
				keyView.setId(0);
				keyView.setText(label);
				row.addView(keyBinding);
			}

			int columnIndex;
			if (!keyOnly) {
				View comparatorView = inflater.inflate(R.layout.value_comparator, row, false);
				comparatorView.setId(1);
				row.addView(comparatorView);

				int columnCount = getColumnCount();
				columnIndex = 2;

				for (int col = 0; col < columnCount; col++) {
					int viewId = columnIndex;
					if (key.equals(BatteryReading.locationKey)) {
						View cellView = inflater.inflate(R.layout.location_cell, row, false);
						cellView.setId(viewId);
						row.addView(cellView);
						cellView.setOnLongClickListener(this);
						cellView.setOnClickListener(this);
					} else if (key.equals("icon-small")) {
						View cellView = inflater.inflate(R.layout.level_icon_cell, row, false);
						cellView.findViewById(R.id.image_view).setId(viewId);
						row.addView(cellView);
						cellView.setOnLongClickListener(this);
						cellView.setOnClickListener(this);
					} else {
						ViewGroup cellView = (ViewGroup) inflater.inflate(R.layout.text_cell, row, false);
						cellView.getChildAt(0).setId(viewId);
						row.addView(cellView);
						cellView.setOnLongClickListener(this);
						cellView.setOnClickListener(this);
					}
					columnIndex++;
					comparatorView = inflater.inflate(R.layout.value_comparator, row, false);
					comparatorView.setId(columnIndex);
					row.addView(comparatorView);
					columnIndex++;
				}
			}
			detailsTable.addView(row);
		} else if (hiddenRows.contains(key)) {
			detailsTable.removeView(row);
			return null;
		}

		return row;
	}

	/**
	 * Inflates the label straight into the empty row as its first child, using the highlighted
	 * layout when this metric is the one the graph shows. A click stores the selected time,
	 * switches the metric and opens the main activity.
	 */
	private void addEnumCell(TableRow row, String key, final BatteryMetric value) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final ApplicationMain main = ApplicationMain.getInstance();
		if (value == main.getValueType()) {
			inflater.inflate(R.layout.clickable_cell_selected, row);
		} else {
			inflater.inflate(R.layout.clickable_cell, row);
		}
		View aKey = row.getChildAt(0);
		TextView clickableText = (TextView) aKey.findViewById(R.id.key_label);
		clickableText.setText(key);
		aKey.setId(0);
		aKey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveSelectedTime();
				main.setValueType(value);
				ApplicationMain.openMainActivity(ActivityDetailsInstant.this, true);
				finish();
				ApplicationMain.startSlowTicks();
			}
		});

	}

	private void addLocationCell(TableRow row, String key) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final ApplicationMain main = ApplicationMain.getInstance();
		if (BatteryMetric.LOCATION == main.getValueType()) {
			inflater.inflate(R.layout.clickable_cell_selected, row);
		} else {
			inflater.inflate(R.layout.clickable_cell, row);
		}
		View aKey = row.getChildAt(0);
		aKey.setId(0);
		TextView clickableText = (TextView) aKey.findViewById(R.id.key_label);
		clickableText.setText(key);
		clickableText.setGravity(Gravity.LEFT);
		aKey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveSelectedTime();
				main.setValueType(BatteryMetric.LOCATION);
				ApplicationMain.openMainActivity(ActivityDetailsInstant.this, true);
				finish();
				ApplicationMain.startSlowTicks();
			}
		});

	}

	private static boolean isSupported() {
		if (supportedCache == null) {
			try {
				supportedCache = Boolean.TRUE;
			} catch (Exception exception) {
				supportedCache = Boolean.FALSE;
			}
		}
		return supportedCache;
	}

	/**
	 * Built once from the config keys: keys starting with "bs_" are skipped and the rest are named
	 * by their part after the last dot, in lower case. Example: "a.b.Voltage" becomes "voltage",
	 * and a key without a dot keeps its whole name. Keys that end up with the same name collapse
	 * into one row.
	 */
	private Set getExtraRows() {
		if (extraRows == null) {
			Set rows = ConfigStore.getInstance().getAll().keySet();
			TreeSet orderedRows = new TreeSet();
			for (Object row : rows) {
				String key = row.toString();
				if (!key.startsWith("bs_")) {
					String name = key.substring(key.lastIndexOf(".") + 1);
					name = name.toLowerCase();
					DetailRow r = new DetailRow("KV-" + key, name, -1);
					orderedRows.add(r);
				}
			}
			extraRows = orderedRows;
		}
		return extraRows;
	}

	/**
	 * Renames three known keys, then cuts names of 10 or more characters to 8 characters plus
	 * "...". The cut version is cached per key, so "temperature" becomes "temp" and
	 * "chargecounter" becomes "chargeco...".
	 */
	String shortenLabel(String key) {
		if (key.equals("temperature"))
			key = "temp";
		else if (key.equals("technology"))
			key = "techno";
		else if (key.equals("icon-small"))
			key = "icon";
		if (key.length() >= 10) {
			String displayKey = (String) shortLabels.get(key);
			if (displayKey == null) {
				displayKey = key.substring(0, 8) + "...";
				shortLabels.put(key, displayKey);
			}
			key = displayKey;
		}
		return key;
	}

	/**
	 * Base rows first, then the extra rows in name order.
	 */
	DetailRow[] getAllRows() {
		ArrayList rows = new ArrayList(Arrays.asList(baseRows));
		rows.addAll(getExtraRows());
		return (DetailRow[]) rows.toArray(new DetailRow[rows.size()]);
	}

	private void initKeyLabels() {
		keyLabels.put(keyIdRow.key, keyIdRow.name);
		keyLabels.put(dateRow.key, dateRow.name);
		keyLabels.put(durationRow.key, durationRow.name);
		keyLabels.put(elapsedRow.key, elapsedRow.name);
		keyLabels.put(upTimeRow.key, upTimeRow.name);
		keyLabels.put(upDurationRow.key, upDurationRow.name);
	}

	private int getCurrentIndex() {
		return findIndexForTime(timeStore.getTimeCenter());
	}

	/**
	 * The LRU cache answers Integer.MAX_VALUE for a missing time. Lookups that find nothing, or
	 * find an id below the first one, fall back to the first id and are not cached.
	 */
	private int findIndexForTime(long time) {
		int cached = timeIndexCache.get(time);
		if (cached != Integer.MAX_VALUE)
			return cached;
		int index = ConfigStore.getInstance().findIdForTime(time);
		int firstIndex = getFirstIndex();
		if (index != Integer.MIN_VALUE && index >= firstIndex) {
			timeIndexCache.put(time, index);
			return index;
		}
		return firstIndex;
	}

	private int getFirstIndex() {
		return getSnapshotList().getFirstId();
	}

	/**
	 * Drags on the graph strip move the selection live. A press near the cursor keeps the grab
	 * offset, while a press elsewhere jumps the cursor there; the clamped value serves both as
	 * cursor position and as selectedIndex. Every event is consumed.
	 */
	private void setupTouchListener() {
		scroller = findViewById(R.id.scroller);
		scroller.setOnTouchListener(new View.OnTouchListener() {

			private void refresh() {
				refreshRows(false, false);
				loadMissingSnapshots();
			}

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int x = (int) event.getX();
				HistoryScroller graph = dynamicGraph;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (graph.isNearCursor(x))
							graph.setFocus(x, graph.getCursorX() - x);
						else {
							int moved = graph.clampPixel(x);
							graph.moveCursor(moved);
							selectedIndex = moved;
							graph.setFocusX(x);
						}
						graph.setDarkTheme(true);
						graph.draw();
						refresh();
						break;

					case MotionEvent.ACTION_MOVE:
						x = graph.clampPixel(x);
						graph.moveCursor(x);
						graph.draw();
						selectedIndex = x;
						refresh();
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						graph.setDarkTheme(false);
						graph.clearFocus();
						graph.draw();
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Empties the table and the row map together, so getOrCreateRow builds every row again.
	 */
	private void clearRows() {
		detailsTable.removeAllViews();
		rowViews.clear();
	}

	/**
	 * Dims each color channel alike and keeps the alpha. Example for a channel of 200: distance 0
	 * gives 100, 2 gives 200 - (400 >> 4) = 175, and 12 gives 50. From there the floor of a
	 * quarter, 50, holds, so the center column is halved while its neighbours fade out with
	 * distance.
	 */
	private static int dimColor(int base, int darkerLevel) {
		return Color.argb(Color.alpha(base), dimChannel(Color.red(base), darkerLevel), dimChannel(Color.green(base), darkerLevel), dimChannel(Color.blue(base), darkerLevel));
	}

	private static int dimChannel(int baseChannelColor, int darkerLevel) {
		if (darkerLevel == 0)
			return baseChannelColor >> 1;
		int darkColor = baseChannelColor >> 2;
		int colorDividend = baseChannelColor - (darkerLevel * baseChannelColor >> 4);
		return Math.max(darkColor, colorDividend);
	}

	/**
	 * Drawn columns plus one extra id on each side, which the gap comparisons need.
	 */
	private int getVisibleCount() {
		return columnCount + 2;
	}

	/**
	 * Writes one date cell. A missing snapshot inside the timeline gets an estimated date from
	 * getDateAt.
	 */
	private void updateDateRow(DetailRow row, int index) {
		TableRow viewRow = getRowByKey(row.name);
		if (viewRow != null) {
			TextView dateCell;
			int columnID = columnIdFor(index);
			if (columnID != -1) {
				dateCell = (TextView) viewRow.findViewById(columnID);
				Date date = getDateAt(index);
				dateCell.setText(date == null ? null : Formatter.formatFullDateTime(date));
				updateCellBackground(index, viewRow, columnID);
			}
		}
	}

	/**
	 * Right separator blue at the last id. Left separator blue at the first id, cyan when the
	 * stored elapsed time drops from the previous snapshot, and black otherwise, including when
	 * either snapshot is not cached.
	 */
	private void updateCellBackground(int index, TableRow viewRow, int columnID) {
		View sep = viewRow.findViewById(columnID + 1);
		if (index == getLastId())
			sep.setBackgroundColor(Color.BLUE);
		else
			sep.setBackgroundColor(Color.BLACK);
		sep = viewRow.findViewById(columnID - 1);
		if (index == getFirstIndex())
			sep.setBackgroundColor(Color.BLUE);
		else {
			BatterySnapshot current = (BatterySnapshot) snapshotCache.get(index);
			if (current != null) {
				BatterySnapshot previous = (BatterySnapshot) snapshotCache.get(index - 1);
				if (previous != null && current.getElapsedTime() < previous.getElapsedTime())
					sep.setBackgroundColor(Color.CYAN);
				else
					sep.setBackgroundColor(Color.BLACK);
			} else
				sep.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Width of the whole child container, including the part stretching added.
	 */
	private int getChildWidth(int rowIndex, int columnIndex) {
		TableLayout parent = detailsTable;
		TableRow viewRow = (TableRow) parent.getChildAt(rowIndex);
		View child = viewRow.getVirtualChildAt(columnIndex);
		int childWidth = child.getWidth();
		return childWidth;
	}

	/**
	 * Width of the inner view, with the padding left by stretching excluded; negative widths count
	 * as 0.
	 */
	private int getCellWidth(int rowIndex, int columnIndex) {
		TableLayout parent = detailsTable;
		int rowCount = parent.getChildCount();
		TableRow viewRow = (TableRow) parent.getChildAt(rowIndex);
		View child = viewRow.getVirtualChildAt(columnIndex);
		if (child instanceof ViewGroup)
			child = ((ViewGroup) child).getChildAt(0);
		int width = Math.max(0, child.getWidth());
		return width;
	}

	/**
	 * Widest inner view of one column across all built rows.
	 */
	private int getMaxColumnWidth(int columnIndex) {
		TableLayout parent = detailsTable;
		int rowCount = parent.getChildCount();
		int maxWidth = 0;
		TableRow viewRow;
		View cellView;
		int width;
		for (int r = 0; r < rowCount; r++) {
			viewRow = (TableRow) parent.getChildAt(r);
			cellView = viewRow.getVirtualChildAt(columnIndex);
			if (cellView instanceof ViewGroup)
				cellView = ((ViewGroup) cellView).getChildAt(0);
			width = cellView.getWidth();
			maxWidth = Math.max(maxWidth, width);
		}
		return maxWidth;
	}


	/**
	 * Writes the id into its cell; a missing cell view is reported but its separators are still
	 * colored.
	 */
	private void updateIdRow(DetailRow row, int index) {
		TableRow viewRow = getRowByKey(row.name);
		if (viewRow != null) {
			int columnID = columnIdFor(index);
			if (columnID != -1) {
				TextView cell = (TextView) viewRow.findViewById(columnID);
				if (cell != null)
					cell.setText(String.valueOf(index));
				else
					ErrorReporter.reportException(logTag, "Could not find cell for updating Id " + index + " on column " + columnID, new ReportedException());
				updateCellBackground(index, viewRow, columnID);
			}
		}
	}

	/**
	 * Writes one duration cell from the given source; MIN_VALUE, meaning no data, leaves the cell
	 * blank.
	 */
	private void updateElapsedRow(DetailRow row, ValueSource valueSource, int index) {
		TableRow viewRow = getRowByKey(row.name);
		if (viewRow != null) {
			int columnID = columnIdFor(index);
			if (columnID != -1) {
				long duration = valueSource.valueAt(index);
				TextView boundCell = (TextView) viewRow.findViewById(columnID);
				boundCell.setText(duration == Long.MIN_VALUE ? null : Formatter.formatDurationCompact(this, duration));
				updateCellBackground(index, viewRow, columnID);
			}
		}
	}

	/**
	 * Tokens are split on spaces and commas; one-character tokens are ignored.
	 */
	private void loadHiddenRows() {
		String hiddenVals = ApplicationMain.getInstance().getPreferences().getString("hidden_values", "");
		StringTokenizer tokenizer = new StringTokenizer(hiddenVals, " ,");
		hiddenRows = new TreeSet();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.length() > 1) {
				hiddenRows.add(token);
			}
		}
	}

	/**
	 * Joins the names with a trailing space each, which loadHiddenRows reads back. apply() writes
	 * asynchronously.
	 */
	private void saveHiddenRows() {
		SharedPreferences preferences = ApplicationMain.getInstance().getPreferences();
		Iterator iterator = hiddenRows.iterator();
		String hiddenVals = "";
		while (iterator.hasNext()) {
			hiddenVals = hiddenVals + (String) iterator.next() + " ";
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("hidden_values", hiddenVals);
		editor.apply();
	}

	private int getColumnCount() {
		return columnCount;
	}

	/**
	 * The stored center time comes from the cached snapshot, else from the config store's reading
	 * at that id, else the current time.
	 */
	private void saveSelectedTime() {
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(selectedIndex);
		if (snapshot != null) {
			timeStore.setTimeCenter(snapshot.getTimestamp());
		} else {
			BatteryReading importedSnapshot = ConfigStore.getReadingAt(selectedIndex);
			if (importedSnapshot == null) {
				timeStore.setTimeCenter(System.currentTimeMillis());
			} else {
				timeStore.setTimeCenter(importedSnapshot.getTimestamp());
			}
		}
	}

	/**
	 * Offset of the center column: 2 for 5 columns, 1 for 4.
	 */
	private int getHalfColumnOffset() {
		int offset = (getColumnCount() - 1) / 2;
		return offset;
	}

	/**
	 * Example with 5 columns around id 100: id 98 maps to 2, id 100 to 6 and id 102 to 10. Id 103
	 * would map to 12, which is past 2 * columnCount, so the result is -1.
	 */
	private int columnIdFor(int index) {
		int offset = toColumnOffset(index);
		int columnID = offset * 2 + 2;
		if (columnID < 2 || columnID > getColumnSlots())
			return -1;
		return columnID;
	}

	private int toColumnOffset(int index) {
		int offset = index - selectedIndex + getHalfColumnOffset();
		return offset;
	}

	private int getColumnSlots() {
		return getColumnCount() << 1;// times 2;
	}

	/**
	 * Draws one duration row the same way as bindRow but from a ValueSource, and returns
	 * rowSequence + 1 even when the row is hidden. With keyOnly only the label and its shade are
	 * set.
	 */
	private int fillLongRow(DetailRow detailRow, ValueSource source, int rowSequence, boolean isFirstPass, boolean setLabels, boolean keyOnly) {
		TableRow viewRow = getOrCreateRow(detailRow.name, keyOnly);
		if (viewRow == null)
			return rowSequence + 1;
		int hiliteColor = 0;
		if (setLabels) {
			TextView labelCell = (TextView) viewRow.findViewById(0);
			labelCell.setText(getResources().getText(detailRow.labelRes));
		}
		int separatorBaseColor;
		if (isFirstPass) {
			separatorBaseColor = (rowSequence & 1) == 1 ? oddRowColor : evenRowColor;
			int centerOffset = getHalfColumnOffset();
			View cell = viewRow.getVirtualChildAt(0);
			hiliteColor = dimColor(separatorBaseColor, Math.abs(centerOffset * 2));
			cell.setBackgroundColor(hiliteColor);
		} else
			separatorBaseColor = 0;
		if (!keyOnly) {
			int columnIndex = getDrawStartIndex();
			int offsetStart = getFirstColumn();
			int offsetEnd = getLastColumn();
			int columnID = offsetStart * 2 + 2;
			int columnEnd = offsetEnd * 2 + 2;
			while (columnID <= columnEnd) {
				long duration = source.valueAt(columnIndex);
				TextView cell = (TextView) viewRow.findViewById(columnID);
				cell.setText(duration == Long.MIN_VALUE ? null : Formatter.formatDurationCompact(this, duration));
				if (isFirstPass) {
					int columnOffset = columnID - 2 - getHalfColumnOffset() * 2;
					hiliteColor = dimColor(separatorBaseColor, Math.abs(columnOffset));
					viewRow.getVirtualChildAt(columnID).setBackgroundColor(hiliteColor);
				}
				updateCellBackground(columnIndex, viewRow, columnID);
				columnID += 2;
				columnIndex++;
			}
			columnID = 2;
			int columnLeftEnd = offsetStart * 2 + 2;
			while (columnID < columnLeftEnd) {
				TextView cell = (TextView) viewRow.findViewById(columnID);
				cell.setText("");
				cell.setWidth(cellWidth);
				if (isFirstPass) {
					int columnOffset = columnID - 2 - getHalfColumnOffset() * 2;
					hiliteColor = dimColor(separatorBaseColor, Math.abs(columnOffset));
					viewRow.getVirtualChildAt(columnID).setBackgroundColor(hiliteColor);
				}
				View separator = viewRow.findViewById(columnID - 1);
				separator.setBackgroundColor(Color.BLACK);
				columnID += 2;
			}
			int columnLimit = getColumnCount() * 2 + 2;
			columnEnd = offsetEnd * 2 + 2 + 2;
			while (columnEnd < columnLimit) {
				TextView cell = (TextView) viewRow.findViewById(columnEnd);
				if (cell != null) {
					cell.setText("");
					cell.setWidth(cellWidth);
					if (isFirstPass) {
						int columnOffset = columnEnd - 2 - getHalfColumnOffset() * 2;
						hiliteColor = dimColor(separatorBaseColor, Math.abs(columnOffset));
						viewRow.getVirtualChildAt(columnEnd).setBackgroundColor(hiliteColor);
					}
					View separator = viewRow.findViewById(columnEnd + 1);
					separator.setBackgroundColor(Color.BLACK);
				} else
					ErrorReporter.reportException(logTag, ErrorCode.E0060 + "Should have found a view for column index " + columnEnd, new ReportedException());
				columnEnd += 2;
			}
		}
		return rowSequence + 1;
	}

	/**
	 * Without a cached snapshot, an id inside the timeline gets a date interpolated linearly
	 * between the first snapshot and now. Example: first id 10 at 1,000,000 ms, last id 20, now
	 * 2,000,000: id 15 gives 1,000,000 + 1,000,000 * 5 / 10 = 1,500,000. Ids outside the timeline
	 * give null.
	 */
	private Date getDateAt(int index) {
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
		if (snapshot != null)
			return snapshot.getDate();
		Timeline snapshots = getSnapshotList();
		int firstId = snapshots.getFirstId();
		int lastId = snapshots.getLastId();
		if (index < firstId || index > lastId)
			return null;
		long latestTime = System.currentTimeMillis();
		BatterySnapshot first = (BatterySnapshot) snapshots.getFirst();
		long absFirstTime = first.getTimestamp();
		long elapsedTime = latestTime - absFirstTime;
		long relativeIndex = index - firstId;
		// This is zero when the timeline holds exactly one id, and that case returns the date of
		// the first snapshot.
		long totalIndexes = lastId - firstId;
		if (totalIndexes == 0)
			return first.getDate();
		long snapshotTime = absFirstTime + (elapsedTime * relativeIndex) / totalIndexes;
		return new Date(snapshotTime);
	}

	/**
	 * Uses getRowByKey, so the date row always gets value cells; with keyOnly each one shows the
	 * current date, to give the cell a realistic width while measuring. index is the row's shading
	 * cursor and is returned plus one even for a hidden row.
	 */
	private int fillDateRow(DetailRow row, int index, boolean isFirstPass, boolean setLabels, boolean keyOnly) {
		TableRow viewRow = getRowByKey(row.name);
		if (viewRow != null) {
			if (setLabels) {
				TextView labelCell = (TextView) viewRow.findViewById(0);
				labelCell.setText(getResources().getString(row.labelRes));
			}
			int rowColor = 0;
			int offset = 0;
			if (isFirstPass) {
				rowColor = (index & 1) == 1 ? oddRowColor : evenRowColor;
				offset = getHalfColumnOffset();
				View labelView = viewRow.getVirtualChildAt(0);
				labelView.setBackgroundColor(dimColor(rowColor, Math.abs(offset * 2)));
			}
			int offsetStart = getFirstColumn();
			int offsetEnd = getLastColumn();
			int columnIndex = getDrawStartIndex();
			int columnIndexEnd = offsetEnd * 2 + 2;
			int columnIdStart = offsetStart * 2 + 2;
			int columnID = columnIdStart;
			while (columnID <= columnIndexEnd) {
				TextView dateCell = (TextView) viewRow.findViewById(columnID);
				Date date;
				if (keyOnly)
					date = new Date();
				else
					date = getDateAt(columnIndex);
				dateCell.setText(date == null ? "" : Formatter.formatFullDateTime(date));
				if (isFirstPass) {
					int color = dimColor(rowColor, Math.abs(columnID - 2 - offset * 2));
					viewRow.getVirtualChildAt(columnID).setBackgroundColor(color);
				}
				updateCellBackground(columnIndex, viewRow, columnID);
				columnID += 2;
				columnIndex++;
			}
			columnID = 2;
			while (columnID < columnIdStart) {
				TextView dateCell = (TextView) viewRow.findViewById(columnID);
				dateCell.setText("");
				dateCell.setWidth(cellWidth);
				if (isFirstPass) {
					int color = dimColor(rowColor, Math.abs(columnID - 2 - offset * 2));
					viewRow.getVirtualChildAt(columnID).setBackgroundColor(color);
				}
				View separator = viewRow.findViewById(columnID - 1);
				separator.setBackgroundColor(Color.BLACK);
				columnID += 2;
			}
			columnIndexEnd = getColumnCount() * 2 + 2;
			columnIdStart = offsetEnd * 2 + 2 + 2;
			while (columnIdStart < columnIndexEnd) {
				TextView dateCell = (TextView) viewRow.findViewById(columnIdStart);
				if (dateCell != null) {
					dateCell.setText("");
					dateCell.setWidth(cellWidth);
				} else
					ErrorReporter.reportException(logTag, ErrorCode.E0019 + "null view", new ReportedException());
				if (isFirstPass) {
					int color = dimColor(rowColor, Math.abs(columnIdStart - 2 - offset * 2));
					View cell = viewRow.getVirtualChildAt(columnIdStart);
					if (cell != null)
						cell.setBackgroundColor(color);
					else
						ErrorReporter.reportException(logTag, ErrorCode.E0052 + "null separator view", new ReportedException());
				}
				View separator = viewRow.findViewById(columnIdStart + 1);
				if (separator != null)
					separator.setBackgroundColor(Color.BLACK);
				else
					ErrorReporter.reportException(logTag, ErrorCode.E0049 + "null separator view", new ReportedException());
				columnIdStart += 2;
			}
		}
		return index + 1;
	}

	/**
	 * Requests each id of the closed range in turn.
	 */
	private void requestSnapshots(ResultSink sink, int startId, int endId) {
		SnapLoader loader = SnapLoader.getInstance();
		for (int id = startId; id <= endId; id++) {
			loader.requestLoad(id, sink);
		}
	}

	/**
	 * Draws one value: a location is split into two coordinates, the icon row's value is a
	 * drawable id whose image level is set from the level field, and any other row gets the
	 * formatted text. A view of the wrong type is reported instead of throwing.
	 */
	private View bindCell(String rowId, TableRow viewRow, int index, TIntObjectMap snapshotCache, int columnId) {
		Short level = getLevel(index);
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
		String value = getFieldValue(snapshot, rowId);
		String displayValue = formatValue(rowId, level, value);
		View cell = viewRow.findViewById(columnId);
		try {
			if (rowId.equals(BatteryReading.locationKey)) {
				TextView latitudeView = (TextView) cell.findViewById(R.id.latitude);
				TextView longitudeView = (TextView) cell.findViewById(R.id.longitude);
				if (value != null) {
					GeoPoint coordinates = latLon;
					GeoPoint.parseInto(value, coordinates);
					NumberFormat format = coordinateFormat;
					latitudeView.setText(format.format(coordinates.getLatitudeDegrees()));
					longitudeView.setText(format.format(coordinates.getLongitude()));
				} else {
					latitudeView.setText("");
					longitudeView.setText("");
				}
			} else if (rowId.equals("icon-small")) {
				ImageView textView = (ImageView) cell;
				if (value != null) {
					int resId = Integer.parseInt(value);
					textView.setImageResource(resId);
					if (level != null)
						textView.setImageLevel(level.intValue());
				} else
					textView.setImageResource(0);
			} else {
				TextView textView = (TextView) cell;
				textView.setText(displayValue);
			}
		} catch (Exception e) {
			ErrorReporter.reportException(logTag, ErrorCode.E0026 + "Bad view cast for rowId " + rowId + " and rowIndex " + columnId, e);
		}
		return cell;
	}

	/**
	 * Unlike the other fills, this returns cursor unchanged when the id row is hidden, so the next
	 * row takes its parity. The label is set in bold.
	 */
	private int fillIdRow(DetailRow row, int cursor, boolean firstPass, boolean setLabels, boolean keyOnly) {
		TableRow viewRow = getOrCreateRow(row.name, keyOnly);
		if (viewRow == null)
			return cursor;
		cursor++;
		int hilite = 0;
		if (setLabels) {
			TextView labelCell = (TextView) viewRow.findViewById(0);
			labelCell.setText(getResources().getString(row.labelRes));
			labelCell.setTypeface(labelCell.getTypeface(), Typeface.BOLD);
		}
		int offset = 0;
		if (firstPass) {
			offset = getHalfColumnOffset();
			View cell = viewRow.getVirtualChildAt(0);
			hilite = dimColor(highlightColor, Math.abs(offset * 2));
			cell.setBackgroundColor(hilite);
		}
		if (!keyOnly) {
			int columnIndex = getDrawStartIndex();
			int offsetStart = getFirstColumn();
			int offsetEnd = getLastColumn();
			int columnID = offsetStart * 2 + 2;
			int columnEnd = offsetEnd * 2 + 2;
			TextView idCell = null;
			while (columnID <= columnEnd) {
				idCell = (TextView) viewRow.findViewById(columnID);
				idCell.setText(String.valueOf(columnIndex));
				updateCellBackground(columnIndex, viewRow, columnID);
				if (firstPass) {
					hilite = dimColor(highlightColor, Math.abs(columnID - 2 - offset * 2));
					viewRow.getVirtualChildAt(columnID).setBackgroundColor(hilite);
				}
				columnID += 2;
				columnIndex++;
			}
			columnID = 2;
			while (columnID < offsetStart * 2 + 2) {
				View sep = viewRow.findViewById(columnID - 1);
				sep.setBackgroundColor(Color.BLACK);
				idCell = (TextView) viewRow.findViewById(columnID);
				if (idCell != null) {
					idCell.setText("");
					idCell.setWidth(cellWidth);
				} else
					ErrorReporter.reportException(logTag, ErrorCode.E0025 + "Found view was null for column index " + columnID, new ReportedException());
				if (firstPass) {
					int columnOffset = columnID - 2 - offset * 2;
					View cell = viewRow.getVirtualChildAt(columnID);
					if (cell != null)
						cell.setBackgroundColor(dimColor(highlightColor, Math.abs(columnOffset)));
					else
						ErrorReporter.reportException(logTag, ErrorCode.E0050 + "Found cell was null for column index " + columnID, new ReportedException());
				}
				columnID += 2;
			}
			columnEnd = getColumnCount() * 2 + 2;
			for (int columnStart = offsetEnd * 2 + 2 + 2; columnStart < columnEnd; columnStart += 2) {
				View separator = viewRow.findViewById(columnStart + 1);
				if (separator != null) {
					separator.setBackgroundColor(Color.BLACK);
				}
				idCell = (TextView) viewRow.findViewById(columnStart);
				if (idCell != null) {
					idCell.setText("");
					idCell.setWidth(cellWidth);
				} else
					ErrorReporter.reportException(logTag, ErrorCode.E0021 + "null view", new ReportedException());
				if (firstPass) {
					int columnOffset = columnStart - 2 - offset * 2;
					View cell = viewRow.getVirtualChildAt(columnStart);
					if (cell != null)
						cell.setBackgroundColor(dimColor(highlightColor, Math.abs(columnOffset)));
					else
						ErrorReporter.reportException(logTag, ErrorCode.E0051 + "Found cell was null for column index " + columnStart, new ReportedException());
				}
			}
		}
		return cursor;
	}

	/**
	 * Empties a cell the same way bindCell fills it, by row type; text cells also keep the
	 * measured width.
	 */
	private void clearCell(String rowId, TableRow viewRow, int rowIndex) {
		try {
			View cell = viewRow.findViewById(rowIndex);
			if (rowId.equals(BatteryReading.locationKey)) {
				TextView latitudeView = (TextView) cell.findViewById(R.id.latitude);
				TextView longitudeView = (TextView) cell.findViewById(R.id.longitude);
				latitudeView.setText("");
				longitudeView.setText("");
			} else if (rowId.equals("icon-small")) {
				ImageView textView = (ImageView) cell;
				textView.setImageResource(0);
			} else {
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setWidth(cellWidth);
			}
		} catch (Exception e) {
			ErrorReporter.reportException(logTag, ErrorCode.E0027 + "Bad view cast for rowId=" + rowId + " and rowIndex=" + rowIndex + ".", e);
		}
	}

	/**
	 * Parses the snapshot's level field; null when the snapshot or the field is missing.
	 */
	private Short getLevel(int index) {
		BatterySnapshot snapshot = (BatterySnapshot) snapshotCache.get(index);
		String result = getFieldValue(snapshot, "level");
		return result != null ? Short.valueOf(result) : null;
	}

	private static String getFieldValue(BatterySnapshot snapshot, String field) {
		if (snapshot == null)
			return null;
		return snapshot.getProperty(field);
	}

	/**
	 * A missing value shows the level only on the level row, and "" elsewhere. Temperature,
	 * voltage and currents go through Formatter, and numeric health, plug and status codes become
	 * strings. Codes the switches do not list fall through to the raw value.
	 */
	private String formatValue(String rowId, Short level, String value) {
		if (value == null) {
			if ((level == null) || (!rowId.equals(BatteryReading.levelKey)))
				return "";
			return level.toString();
		} else {
			if (rowId.equals(BatteryReading.temperatureKey))
				return Formatter.formatTemperature(Short.parseShort(value));
			if (rowId.equals(BatteryReading.voltageKey)) {
				return Formatter.formatVoltage(BatteryReading.parseVoltage(value));
			} else if (rowId.equals(BatteryReading.currentAvgKey)) {
				int current = Integer.parseInt(value);
				return Formatter.formatMilliamps(current);

			} else if (rowId.equals(BatteryReading.currentNowKey)) {
				int current = Integer.parseInt(value);
				return Formatter.formatMilliamps(current);

			} else if (rowId.equals(BatteryReading.healthKey)) {
				try {
					switch (Integer.parseInt(value)) {
						case BatteryManager.BATTERY_HEALTH_UNKNOWN:
							return getString(R.string.BATTERY_HEALTH_UNKNOWN);
						case BatteryManager.BATTERY_HEALTH_GOOD:
							return getString(R.string.BATTERY_HEALTH_GOOD);
						case BatteryManager.BATTERY_HEALTH_OVERHEAT:
							return getString(R.string.BATTERY_HEALTH_OVERHEAT);
						case BatteryManager.BATTERY_HEALTH_DEAD:
							return getString(R.string.BATTERY_HEALTH_DEAD);
						case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
							return getString(R.string.BATTERY_HEALTH_OVER_VOLTAGE);
						case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
							return getString(R.string.BATTERY_HEALTH_UNSPECIFIED_FAILURE);
					}
				} catch (NumberFormatException e) {
					String msg = logTag;
					msg = "Problem in converting HEALTH '" + value + "' to Integer in " + msg;
					ErrorReporter.reportException(logTag, ErrorCode.E0010 + msg, new ReportedException());
					return getString(R.string.BATTERY_HEALTH_UNKNOWN);
				}

			} else if (rowId.equals(BatteryReading.pluggedKey)) {
				try {
					switch (Integer.parseInt(value)) {
						case 0:
							return getString(R.string.BATTERY_NOT_PLUGGED);

						case BatteryManager.BATTERY_PLUGGED_AC:
							return getString(R.string.BATTERY_PLUGGED_AC);

						case BatteryManager.BATTERY_PLUGGED_USB:
							return getString(R.string.BATTERY_PLUGGED_USB);

						case BatteryManager.BATTERY_PLUGGED_WIRELESS:
							return getString(R.string.BATTERY_PLUGGED_WIRELESS);
					}
				} catch (NumberFormatException e) {
					String msg = logTag;
					msg = "Problem in converting PLUGGED '" + value + "' to Integer in " + msg;
					ErrorReporter.reportException(logTag, ErrorCode.E0031 + msg, e);
					return getString(R.string.BATTERY_PLUGGED_USB);
				}
			} else if (rowId.equals(BatteryReading.statusKey)) {
				int status = Integer.parseInt(value);
				String display = BaseActivity.getBatteryStatusText(this, status);
				return display;
			}
			return value;
		}
	}
}
