/*
 * Shows a number picker dialog for one integer preference, loading the stored value into the
 * picker when the dialog view is bound and writing the picked value back under the preference key
 * only when the positive button is pressed.
 */
package com.cyveza.android.vellavia.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.numberpicker.NumberPicker;

public class LevelChooserPreference extends DialogPreference {
	public LevelChooserPreference(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		setDialogLayoutResource(R.layout.number_picker_pref);
	} 

	private int getSavedLevel()
	{
		SharedPreferences prefs = getSharedPreferences();
		// Falls back to 50 when nothing has been stored under this key yet.
		return prefs.getInt(getKey(), 50);
	}
	
	private void saveLevel(int level)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), level);
		editor.commit();
	}

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        NumberPicker np = (NumberPicker)v.findViewById(R.id.pref_num_picker);
        np.setCurrent(getSavedLevel());
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			NumberPicker np = (NumberPicker)getDialog().findViewById(R.id.pref_num_picker);
			int result = np.getCurrent();
			// A change listener that returns false vetoes the value, so nothing is saved.
			if(callChangeListener(result))
				saveLevel(result);
		}			
	}
}
