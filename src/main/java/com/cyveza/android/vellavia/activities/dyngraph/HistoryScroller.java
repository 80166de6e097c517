package com.cyveza.android.vellavia.activities.dyngraph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import java.util.Date;

import mapping.PiecewiseMapping;
import mapping.TickSet;
import mapping.TimeAxis;
import mapping.TimeMapping;
import mapping.ValueMapping;
import timeline.TimelineSpan;

/**
 * Draws focused view of reachable history interval.
 * Consists of the fixed base line and a cursor on it.  
 * Both base line and cursor are colored to underline current selection.
 * Width of cursor is proportional to requested elapsed time.
 * Position of cursor changes during data move to help better
 * visualize history position. 
 */
public class HistoryScroller {
	// Minimal half-width of the cursor in pixels.
	private static final int MIN_HIT_RADIUS = 25;

	private final int padding = 20;

	// Integer.MAX_VALUE means that no focus pixel is set.
	private int focusX = Integer.MAX_VALUE;
	
	/** Selection mode of next draw. */
	public enum ScrollMode {
		/** Draw cursor at given row id */
		SNAPSHOT_ID,
		/** Draw cursor at given time */ 
		TIME,
	}
	private final int width, innerWidth;
	private final TimelineSpan dataRange;
	private final Paint cursorPaint, trackPaint;
	private final ImageView imageView;
	private final float halfHeight;
	private final Canvas canvas;
	private long span, selectedTime;
	private int minX, maxX, selectedX;
	private int offsetX, cursorX;
	private int hitRadius;
	private final ScrollMode mode;
	private ValueMapping pixelMapping;
	private TimeMapping timeMapping;
	private ValueMapping valueMapping;
	private TickSet ticks;
	private final int edgeMargin;

	public HistoryScroller(Activity activity, TimelineSpan dataRange, ScrollMode mode) {
		this.dataRange = dataRange;
		this.mode = mode;
		this.width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The margin is a thirtieth of the width but at least 50 px, e.g. 1080 px gives 50 and
		// 1800 px gives 60.
		edgeMargin = Math.max(width / 30, 50);
		innerWidth = width - edgeMargin*2;

		imageView = (ImageView) activity.findViewById(R.id.scroller);
		float scrollerHeight = activity.getResources().getDimension(R.dimen.historyScrollerWidth);
		halfHeight = scrollerHeight / 2;
		Bitmap barBm = Bitmap.createBitmap(width, (int) scrollerHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(barBm);

		cursorPaint = new Paint();
		cursorPaint.setStrokeWidth(scrollerHeight);
		cursorPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint = new Paint();
		trackPaint.setStrokeWidth(scrollerHeight);
		setDarkTheme(false);
		
		updateHitRadius();
		imageView.setImageBitmap(barBm);
	}
	
	private ValueMapping buildPixelMapping() {
		updateBounds();
		int firstId = minX;
		int lastId = maxX;

		ValueMapping map = new PiecewiseMapping();
		// Both edge margins map to the end ids, so the first and last ids cover the whole margin.
		map.addPoint(0, firstId);
		map.addPoint(edgeMargin, firstId);
		map.addPoint(width - edgeMargin, lastId);
		map.addPoint(width, lastId);

		if (focusX != Integer.MAX_VALUE) {
			// Each side of the focus gets width/8 pixels, clamped to the inner area, and these
			// cover only ±10 ids around the selection, magnifying that area.
			int pad = width >>> 3;	//1/8 of the screen width on each side of the focus
			int leftFocus = focusX - pad;
			if (leftFocus < edgeMargin) {
				leftFocus = edgeMargin;
			}
			int rightFocus = focusX + pad;
			if (rightFocus > width - edgeMargin) {
				rightFocus = width - edgeMargin;
			}

			map.addPoint(leftFocus, selectedX - 10);
			map.addPoint(rightFocus, selectedX + 10);
		}
		return map;
	}
	
	private TimeMapping buildTimeMapping() {
		long firstTime = dataRange.getFirstTime();
		long lastTime = System.currentTimeMillis();

		TimeAxis axis = new TimeAxis() {
			Date d = new Date(0);
			@Override
			protected String formatLabel(long timestamp) {
				d.setTime(timestamp);
				return "<" + Formatter.formatDateTime(d) + ">";
			}
		};
		
		long span = this.span; 
		// A third of the span extends past each end of the data into the edge margins.
		long leftLimit = firstTime - span / 3;
		long rightLimit = lastTime + span / 3;
		
		//apply focus to mapping
		int centerX = width >>> 1;
		long middleTime = (lastTime + firstTime) >>> 1;
		axis.setCenterPixel(centerX);
		axis.setCenterTime(middleTime);
		axis.setTickInterval(1000);
		// Integer division: a span of 3,000,000 ms with a 50 px margin gives 20,000 ms per pixel.
		double millisPerPixel = span / 3 / edgeMargin;
		axis.setMillisPerPixel(millisPerPixel);
		axis.addAnchor(0, leftLimit);
		axis.addAnchor(edgeMargin, firstTime);
		axis.addAnchor(width - edgeMargin, lastTime);
		axis.addAnchor(width, rightLimit);
		
		axis.setSpacing(millisPerPixel);
		if (focusX != Integer.MAX_VALUE) {
			// Zoom in around the focus pixel and the selected time
			int focusTimePad = width >>> 2;
			long focusLimit = span >>> 1;
			int leftFocus = Math.max(focusX - focusTimePad, edgeMargin);
			long leftFocusTime = Math.max(selectedTime - focusLimit, firstTime);
			
			int rightFocus = Math.min(focusX + focusTimePad, width - edgeMargin);
			long rightFocusTime = Math.min(selectedTime + focusLimit, lastTime);
			
			axis.addAnchor(leftFocus, leftFocusTime);
			axis.addAnchor(rightFocus, rightFocusTime);
		}
		return axis;
	}

	private ValueMapping getValueMapping() {
		if (valueMapping == null) {
			valueMapping = getPixelMapping().inverse();
		}
		return valueMapping;
	}
	
	private TickSet getTicks() {
		if (ticks == null) {
			ticks = getTimeMapping().createTicks(20);
		}
		return ticks;
	}
	
	private ValueMapping getPixelMapping() {
		if (pixelMapping == null) {
			pixelMapping = buildPixelMapping();
		}
		return pixelMapping;
	}
	
	private TimeMapping getTimeMapping() {
		if (timeMapping == null) {
			timeMapping = buildTimeMapping();
		}
		return timeMapping;
	}

	private void updateHitRadius() {
		// Before the first snapshot is loaded there is no range to measure the span against.
		if (dataRange.isEmpty()) {
			hitRadius = MIN_HIT_RADIUS;
			return;
		}
		long firstTime = dataRange.getFirstTime();
		long interval = System.currentTimeMillis() - firstTime; 
		// The cursor's half-width is half the span's share of the inner width, e.g. span 1 h of 10
		// h on 1000 px is 50 px, never below 25.
		hitRadius = (int) (span * innerWidth / interval / 2);
		if (hitRadius < MIN_HIT_RADIUS) {
			hitRadius = MIN_HIT_RADIUS;
		}
	}

	/**
	 * Redraw a bar with current parameters.
	 */
	public void draw() {
		// As in updateRange, an empty range has no cursor to place yet.
		if (dataRange.isEmpty()) {
			return;
		}
		switch (mode) {
		case SNAPSHOT_ID:
			// SNAPSHOT_ID places the cursor through the inverse id mapping; TIME uses the pixel
			// of the selected time among the ticks.
			cursorX = getValueMapping().map(selectedX) + offsetX;
			break;
		case TIME:
			cursorX = pixelOfTime(selectedTime) + offsetX;
			break;
		}
		int hitRadius = this.hitRadius;
		float halfHeight = this.halfHeight;
		canvas.drawLine(0, halfHeight, width, halfHeight, trackPaint);
		canvas.drawLine(cursorX - hitRadius, halfHeight , cursorX + hitRadius, halfHeight, cursorPaint);
		imageView.invalidate();
	}

	public int clampPixel(int pixel) {
		pixel = getPixelMapping().map(pixel);
		if (pixel < minX) {
			return minX;
		}
		if (pixel > maxX) {
			return maxX;
		}
		return pixel;
	}

	public long timeAt(int pixel) {
		return this.getTimeMapping().map(pixel);
	}
	
	public int getCursorX() {
		return cursorX;
	}
	
	public int pixelOfTime(long timestamp) {
		return getTicks().pixelOf(timestamp);
	}

	public boolean isNearCursor(int pixel) {
		return cursorX - hitRadius < pixel && pixel < cursorX + hitRadius;
	}
	
	public void clearFocus() {
		setFocusX(Integer.MAX_VALUE);
	}

	public void setDarkTheme(boolean dark) {
		if (dark) {
			cursorPaint.setColor(Color.WHITE);
			trackPaint.setColor(Color.GRAY);
		}
		else {
			cursorPaint.setColor(Color.WHITE);
			trackPaint.setColor(Color.DKGRAY);
		}
	}
	
	public void setFocusX(int focusX) {
		setFocus(focusX, 0);
	}

	/**
	 * Sets the horizontal position of the local focus and the cursor offset.
	 * Changing the focus invalidates all calculated mappings.
	 * @param focusX focus pixel, or Integer.MAX_VALUE for no focus
	 * @param offsetX pixel offset added to the cursor position
	 */
	public void setFocus(int focusX, int offsetX) {
		// Mappings and ticks are rebuilt lazily after any focus change; an offset change alone
		// keeps them.
		if (this.focusX != focusX) {
			this.focusX = focusX;
			
			//invalidate all calculated components
			ticks = null;
			timeMapping = null;
			valueMapping = null;
			pixelMapping = null;
		}
		if (this.offsetX != offsetX) {
			this.offsetX = offsetX;
		}
	}

	public void updateBounds() {
		minX = dataRange.getFirstId();
		maxX = dataRange.getLastId();
	}

	public boolean moveCursor(int pixelX) {
		// The selection is clamped to the id bounds last read by updateBounds.
		if (pixelX < minX) {
			pixelX = minX;
		}
		if (pixelX > maxX) {
			pixelX = maxX;
		}
		
		if (selectedX != pixelX) {
			selectedX = pixelX;
			return true;
		}
		else {
			return false;
		}
	}

	public boolean setSelectedTime(long timestamp) {
		long currentTime = System.currentTimeMillis();
		
		// The selected time is clamped between the start of the data and now.
		if (timestamp > currentTime) {
			timestamp = currentTime;
		}
		long firstTime = dataRange.getFirstTime();
		if (timestamp < firstTime) {
			timestamp = firstTime;
		}
		
		if (selectedTime != timestamp) {
			selectedTime = timestamp;
			return true;
		}
		return false;
	}

	public boolean updateRange(long center, long span) {
		// An empty range changes nothing and reports no change.
		if (dataRange.isEmpty()) {
			return false;
		}
		
		int firstId = dataRange.getFirstId();
		int lastId = dataRange.getLastId();
		boolean centerChanged = setSelectedTime(center);
		
		// A change in span or id bounds drops the time mapping and ticks and recomputes the hit
		// radius; the pixel mapping is not dropped here.
		if (this.span != span || firstId != minX || maxX != lastId) {
			this.span = span;
			timeMapping = null;
			ticks = null;
			
			updateHitRadius();
			return true;
		}
		return centerChanged;
	}
}
