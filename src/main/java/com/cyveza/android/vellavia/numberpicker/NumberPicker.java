/*
 * Narrows the platform number picker to whole percent values from 0 to 100, set in the
 * constructor. setCurrent and getCurrent are plain aliases of setValue and getValue.
 */
package com.cyveza.android.vellavia.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a battery level in percent (0 to 100), read and set as the current value.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		// Passes no attributes, so both constructors end with the same 0 to 100 range.
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(100);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
