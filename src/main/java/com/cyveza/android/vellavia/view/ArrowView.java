/*
 * Draws a white triangle, optionally with a bar, inside the padded area. Direction and bar are
 * read from the tag on every draw, so a changed tag takes effect on the next draw.
 */
package com.cyveza.android.vellavia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A navigation button drawn as a filled arrow. The arrow points left when the view's tag is
 * "left" (as android:tag in the layout), right otherwise; a tag ending in "|" adds a bar at the
 * arrow's tip, for the start and end buttons.
 */
public class ArrowView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A missing tag counts as empty, which gives a right arrow without a bar. "left" is
		// matched as a prefix, so "left|" is a left arrow with a bar.
		final String tag = getTag() == null ? "" : getTag().toString();
		final boolean left = tag.startsWith("left");
		final boolean bar = tag.endsWith("|");
		final float w = getWidth() - getPaddingLeft() - getPaddingRight();
		final float h = getHeight() - getPaddingTop() - getPaddingBottom();
		final float x0 = getPaddingLeft();
		final float y0 = getPaddingTop();
		// With a bar the tip moves a fifth of the width inward, and the bar takes 0.6 of that
		// space at the edge, leaving a gap. For a width of 50 the tip sits 10 px in, the bar is 6
		// px wide and the gap is 4 px.
		final float barWidth = bar ? w / 5 : 0;
		// The path is reused across draws, so it must be reset before the new triangle is added.
		path.reset();
		if (left) {
			path.moveTo(x0 + barWidth, y0 + h / 2);
			path.lineTo(x0 + w, y0);
			path.lineTo(x0 + w, y0 + h);
			if (bar)
				canvas.drawRect(x0, y0, x0 + barWidth * 0.6F, y0 + h, paint);
		} else {
			path.moveTo(x0 + w - barWidth, y0 + h / 2);
			path.lineTo(x0, y0);
			path.lineTo(x0, y0 + h);
			if (bar)
				canvas.drawRect(x0 + w - barWidth * 0.6F, y0, x0 + w, y0 + h, paint);
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
