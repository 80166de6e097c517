package com.cyveza.android.vellavia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView with the possibility to disable scrolling programatically.
 * <p>
 * Use method setEnableScrolling(false) to avoid scrolling the view
 */
public class NotScrollableScrollView extends ScrollView {

	/**
	 * Create the view from the layout attributes
	 * 
	 * @param context
	 * @param attrs
	 */
	public NotScrollableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * Indicate if scrolling is allowed
	 */
	private boolean scrollEnabled = true;

	/**
	 * Check if scrolling is allowed
	 * 
	 * @return If scrolling is allowed
	 */
	public boolean isScrollEnabled() {
		return this.scrollEnabled;
	}

	/**
	 * Disable scrolling on intercept touch events
	 * 
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false without calling super means this view never takes the gesture away from
		// its children while scrolling is off, so the children still get every touch.
		boolean result = false;
		if (this.isScrollEnabled()) {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	/**
	 * Disable scrolling on touch of the widget
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false without calling super consumes nothing, so the view neither scrolls nor
		// flings while scrolling is off.
		boolean result = false;
		if (this.isScrollEnabled()) {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

	/**
	 * Scrolling is enabled by default.
	 * <p>
	 * If false is passed, touch events are ignored and the view does not scroll
	 * 
	 * @param value
	 */
	public void setEnableScrolling(boolean value) {
		// Takes effect from the next touch event; a gesture already intercepted keeps the state it
		// started with.
		this.scrollEnabled = value;
	}
}
