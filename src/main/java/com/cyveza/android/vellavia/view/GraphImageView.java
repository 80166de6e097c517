/*
 * Paints a battery-level bar graph into an off-screen bitmap and copies that bitmap to the screen.
 * The setters for the chart, the slice length and the end time only mark the picture dirty. onDraw
 * rebuilds the picture when it is dirty or the size changed, holding a lock that several views can
 * share; otherwise it reuses the last bitmap. The columns are drawn by a task handed to the
 * chart's postTask, so the chart's lists are read only inside that task. A start delay keeps the
 * view black until its time comes.
 */
package com.cyveza.android.vellavia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyveza.android.vellavia.Formatter;

import java.util.ArrayList;

import app.charts.Chart;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TShortArrayList;

/**
 * One graph of the multi-graph screen: the battery level over a time slice ending at timeEnd, one
 * bar per pixel column in the colour of the charge state. The picture is rebuilt from the chart on
 * the next draw after the window or the data changed.
 */
public class GraphImageView extends ImageView {
	private final Paint paint = new Paint();
	private Chart chart;
	/**
	 * One day in milliseconds by default; the window ends at timeEnd, so its start is timeEnd
	 * minus this.
	 */
	private long sliceDuration = 86400000L;
	/**
	 * Taken when the view is made; it does not follow the clock until setTimeEnd is called.
	 */
	private long timeEnd = System.currentTimeMillis();
	/**
	 * Defaults to the view itself, so without setDrawingLock each view builds its picture under
	 * its own monitor.
	 */
	private Object drawingLock = this;
	private Bitmap bitmap;
	/**
	 * Starts true so that the first draw builds the picture.
	 */
	private boolean dirty = true;
	/** Uptime before which the graph stays blank. */
	private long showAt;

	public GraphImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValueConstants(Chart chart) {
		this.chart = chart;
		refresh();
	}

	public long getSliceDuration() {
		return sliceDuration;
	}

	/**
	 * Like the other setters, this only marks the picture dirty; a redraw still needs an
	 * invalidate from the caller.
	 */
	public void setSliceDuration(long sliceDuration) {
		this.sliceDuration = sliceDuration;
		refresh();
	}

	public long getTimeStart() {
		return timeEnd - sliceDuration;
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
		refresh();
	}

	/** Rebuilds the picture on the next draw. */
	public void refresh() {
		dirty = true;
	}

	/** The chart data changed: redraw after the given delay. */
	public void updateData(ArrayList ranges, int delayMs) {
		refresh();
		// The redraw is posted, so this may be called from a thread other than the UI thread.
		postInvalidateDelayed(delayMs);
	}

	/** Shows the graph only after the given delay, so the graphs appear one after the other. */
	public void setAnimationDelay(int delayMs) {
		// showAt uses uptime, like the check in onDraw, so wall-clock changes do not move it. The
		// delayed invalidate makes the first real draw happen once the delay has passed.
		showAt = SystemClock.uptimeMillis() + delayMs;
		refresh();
		postInvalidateDelayed(delayMs);
	}

	/** Object synchronized on while the picture is built. */
	public void setDrawingLock(Object lock) {
		this.drawingLock = lock;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		// A view that is not laid out yet has no size, and no bitmap can be made for it.
		if (w <= 0 || h <= 0) {
			return;
		}
		if (SystemClock.uptimeMillis() < showAt) {
			canvas.drawColor(Color.BLACK);
			return;
		}
		// The size checks also catch a bitmap left from an earlier size when dirty was already
		// cleared.
		if (dirty || bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			synchronized (drawingLock) {
				render(w, h);
			}
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	private void render(final int w, final int h) {
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		// Cleared before drawing, so a setter called while the picture is built marks it dirty
		// again for the next draw.
		dirty = false;
		final Bitmap target = bitmap;
		target.eraseColor(Color.BLACK);
		final Canvas canvas = new Canvas(target);
		// quarter lines of the level scale (0..110 %)
		paint.setColor(0x44ffffff);
		for (int level = 25; level <= 100; level += 25) {
			// The scale runs to 110 %, so a full battery stays below the top: with h 220, level
			// 100 is at y 20 and level 25 at y 170.
			final float y = h - level * h / 110f;
			canvas.drawLine(0, y, w, y, paint);
		}
		final Chart chart = this.chart;
		if (chart == null) {
			// Without a chart, only the grid is shown.
			return;
		}
		// Start and slice are copied into locals, so the task uses the window as it was when the
		// build began.
		final long start = getTimeStart();
		final long slice = sliceDuration;
		chart.postTask(new Runnable() {
			@Override
			public void run() {
				if (chart.size() == 0) {
					return;
				}
				final long now = System.currentTimeMillis();
				final TIntArrayList levels = chart.getBaselineValues();
				final TShortArrayList states = chart.getShortSeries();
				for (int x = 0; x < w; x++) {
					// the level at the end of the column's time, so the newest column shows too
					final long time = Math.min(now, start + (x + 1) * slice / w);
					final int index = chart.getIndexForTime(time, now, false);
					// A negative index means the chart has no value for that time, and the column
					// stays empty.
					if (index < 0) {
						continue;
					}
					final int level = levels.get(index);
					final int state = states.get(index);
					paint.setColor(Formatter.getCachedColor(state));
					// Bars rise from the bottom edge to the level, on the same 110 % scale as the
					// grid lines.
					canvas.drawLine(x, h, x, h - level * h / 110f, paint);
				}
			}
		});
	}
}
