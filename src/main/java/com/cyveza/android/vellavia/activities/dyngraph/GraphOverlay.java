/*
 * Draws the empty-battery or full-battery time label on the dynamic graph, with an alpha that
 * fadeIn and fadeOut step on a java.util.Timer. Each tick changes alpha and posts
 * refreshWithCurrentTime to the host's uiHandler, and the redraw calls drawLabel, which draws
 * nothing while alpha is 0. Only one fade runs at a time: starting one cancels the other's timer.
 */
package com.cyveza.android.vellavia.activities.dyngraph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fading label on the dynamic graph chart telling when the battery
 * will be empty or full.
 */
public class GraphOverlay {
	private boolean shown;
	private boolean shortRange;
	
	/**
	 * Alpha moves in steps of 25 every 33 ms: fading in from 0 passes 250 and clamps to 255 on the
	 * eleventh tick, about 0.36 s.
	 */
	int alpha = 0;
	private boolean fadingIn;
	private boolean fadingOut;
	
	private Timer timer;
	
	private TextPaint textPaint;

	private DynGraphActivity activity;
	
	private void stopFadeOut() {
		if (fadingOut) {
			timer.cancel();
			fadingOut = false;
		}
	}
	
	private void stopFadeIn() {
		if (fadingIn) {
			timer.cancel();
			fadingIn = false;
		}
	}

	void drawLabel(DynGraphActivity activity, Canvas canvas, Paint paint, float x, int y,
			boolean toEmpty, long timestamp) {
		if (alpha == 0) {
			return;
		}
		float textSize = paint.getTextSize();
		paint.setTextSize(textSize * 1.5f);

		// Deadlines less than 86400000 ms (one day) ahead show only the time in a 150 px wide
		// layout; later ones show date and time in 220 px.
		boolean shortRange = timestamp - System.currentTimeMillis() < 86400000;	//within a day
		// The TextPaint copies the graph paint at its enlarged size, and is rebuilt only on the
		// first draw or when the range kind changes.
		if (this.activity == null || this.shortRange != shortRange) {
			this.activity = activity;
			this.shortRange = shortRange;
			textPaint = new TextPaint(paint);
		}

		textPaint.setAlpha(alpha);
		
		String timeString = shortRange ?
				Formatter.formatTime(timestamp) : 
				Formatter.formatDateTimeSplit(new Date(timestamp));
		int labelResId = toEmpty ? R.string.empty_battery : R.string.full_battery; 
		String label = this.activity.getString(labelResId, timeString);
		
		int maxLabelWidth = shortRange ? 150 : 220;
		StaticLayout labelLayout = new StaticLayout(label, 0, label.length(),
				textPaint, maxLabelWidth, Layout.Alignment.ALIGN_CENTER, 1,
				0, true);
		
		// An empty label sits 5 px above the canvas bottom; a full label sits 5 px below the given
		// y.
		int labelTop = toEmpty ?
				canvas.getHeight() - labelLayout.getHeight() - 5 : y + 5;
		
		canvas.save();
		canvas.translate(x + 5, labelTop);
		labelLayout.draw(canvas);
		canvas.restore();
		// Restoring size and alpha leaves the caller's paint as it was passed in.
		paint.setTextSize(textSize);
		textPaint.setAlpha(0xFF);
	}

	public boolean isShown() {
		return shown;
	}
	
	void fadeOut(final DynGraphActivity host) {
		if (fadingOut) {
			return;
		}
		stopFadeIn();
		timer = new Timer();
		fadingOut = true;
		TimerTask fadeTask = new TimerTask() {
			@Override
			public void run() {
				if (alpha > 0) {
					alpha -= 25;
				}
				if (alpha < 0) {
					alpha = 0;
				}

				// shown turns false only here, once the label is fully transparent.
				if (alpha == 0) {
					timer.cancel();
					shown = false;
					fadingOut = false;
					return;
				}

				// The TimerTask runs on the timer thread, so the redraw is posted to the UI
				// handler.
				host.uiHandler.post(() -> host.refreshWithCurrentTime());
			}
		};

		timer.schedule(fadeTask, 0, 33);
	}

	void fadeIn(final DynGraphActivity host) {
		if (fadingIn) {
			return;
		}
		stopFadeOut();
		timer = new Timer();
		shown = true;
		fadingIn = true;
		TimerTask fadeTask = new TimerTask() {
			@Override
			public void run() {
				if (alpha < 255) {
					alpha += 25;
				}
				if (alpha > 255) {
					alpha = 255;
				}
				if (alpha == 255) {
					timer.cancel();
					fadingIn = false;
					return;
				}

				host.uiHandler.post(() -> host.refreshWithCurrentTime());
			}
		};

		timer.schedule(fadeTask, 0, 33);
	}
}
