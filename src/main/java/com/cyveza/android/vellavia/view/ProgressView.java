/*
 * Draws two nested horizontal bars on black: the outer one as wide as the loaded share, the inner
 * one as that share times the density. setScale may be called from any thread. It wraps storing
 * both values, choosing the visibility and the invalidate in one runnable for the UI thread. That
 * runnable goes through the activity when one is set and through the view's own post otherwise.
 */
package com.cyveza.android.vellavia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar showing how much of the history the graph has loaded: the share of the timeline loaded
 * (coverage) and the share of it already in the chart (density). Hidden once everything is loaded.
 * The values come from worker threads, so the view is updated on the activity's UI thread.
 */
public class ProgressView extends View {
	private final Paint coveragePaint = new Paint();
	private final Paint densityPaint = new Paint();
	private Activity activity;
	private float coverage;
	private float density;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		coveragePaint.setColor(Color.rgb(60, 60, 160));
		densityPaint.setColor(Color.rgb(120, 200, 120));
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setScale(final float coverage, final float density) {
		final Runnable update = new Runnable() {
			@Override
			public void run() {
				ProgressView.this.coverage = coverage;
				ProgressView.this.density = density;
				// Both shares must reach 1 to hide the bar; any later value below 1 shows it
				// again.
				setVisibility(coverage >= 1 && density >= 1 ? View.GONE : View.VISIBLE);
				invalidate();
			}
		};
		if (activity != null) {
			activity.runOnUiThread(update);
		}
		else {
			post(update);
		}
	}

	public void hide() {
		// Changes the visibility directly rather than through the UI thread, so it must be called
		// there.
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth();
		final int h = getHeight();
		canvas.drawColor(Color.BLACK);
		// Shares above 1 are capped. With a width of 200, coverage 0.5 and density 0.4, the blue
		// bar is 100 px wide and the green one 40 px, drawn over it.
		canvas.drawRect(0, 0, w * Math.min(1, coverage), h, coveragePaint);
		canvas.drawRect(0, 0, w * Math.min(1, coverage) * Math.min(1, density), h, densityPaint);
	}
}
