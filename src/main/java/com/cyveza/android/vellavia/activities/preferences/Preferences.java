/*
 * Shows the app's main settings screen and keeps each list preference's summary showing the
 * readable label for its stored value. onCreate loads the preference XML, fills the summaries from
 * the shared preferences and registers this activity as change listener. onPreferenceChange then
 * refreshes the summary and, for temperature, time, font size and language, pushes the new value
 * into AppSettings. Temperature and time changes are also broadcast to ApplicationMain's message
 * listeners by key. The static lookup and widget-design helpers are usable without an activity
 * instance.
 */
package com.cyveza.android.vellavia.activities.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.AppSettings;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;

import java.util.Locale;

public final class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{

	@Override
	public void onBackPressed()
	{
		// Back returns to the existing ActivitySwitcher instead of the previous screen, and
		// finish() removes this screen.
		Intent i = new Intent(this, ActivitySwitcher.class);
		// clear the activities above ActivitySwitcher, without animation
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
	
	/**
	 * Maps a stored value to its label by position: the value's index in valueList picks the entry
	 * in displayList. The scan stops at the end of the shorter list. With values {"a","b"} and
	 * labels {"A","B"}, "b" stops at index 1 and gives "B"; "z" leaves index at 2, fails the bound
	 * check and is returned unchanged. A null current value never matches and comes back as null.
	 */
	static String lookupDisplayValue(String currentValue, String[] displayList, String[] valueList)
	{
		int i, max1, max2, index;
		i = max1 = valueList.length;
		max2 = displayList.length;
		for (index = 0; index < i && index < max2; index++)
		{
			if (valueList[index].equals(currentValue)) {
				break;
			}
		}
		// unknown values are displayed as they are
		if (index < max1 && index < max2) {
			currentValue = displayList[index];
		}
		return currentValue;
	}

	/**
	 * Each Preference field is set in onCreate and compared by identity in onPreferenceChange to
	 * tell which setting changed.
	 */
	private Preference keepDurationPreference;
	private String keepDurationDisplay(String duration)
	{
		return lookupDisplayValue(duration, 
				getResources().getStringArray(R.array.keep_duration_display_list), 
				getResources().getStringArray(R.array.keep_duration_value_list));
	}

	private Preference fontSizePreference;
	private String fontSizeDisplay(String fontSize)
	{
		return lookupDisplayValue(fontSize, 
				getResources().getStringArray(R.array.font_size_display_list), 
				getResources().getStringArray(R.array.font_size_value_list));
	}

	private Preference languagePreference;
	private String languageDisplay(String language)
	{
		return lookupDisplayValue(language, 
				getResources().getStringArray(R.array.language_display_list), 
				getResources().getStringArray(R.array.language_value_list));
	}

	private Preference temperaturePreference;
	private String temperatureDisplay(String pref)
	{
		return lookupDisplayValue(pref, 
				getResources().getStringArray(R.array.temperature_display_list), 
				getResources().getStringArray(R.array.temperature_value_list));
	}

	private Preference timePreference;
	private String timeDisplay(String pref)
	{
		return lookupDisplayValue(pref, 
				getResources().getStringArray(R.array.time_display_display_list), 
				getResources().getStringArray(R.array.time_display_value_list));
	}

	/**
	 * Static so it can be used without this activity; it reads the arrays through the
	 * application's resources.
	 */
	public static String widgetDesignDisplay(String pref)
	{
		Resources res = ApplicationMain.getInstance().getResources();
		return lookupDisplayValue(pref, 
				res.getStringArray(R.array.widget_design_display_list), 
				res.getStringArray(R.array.widget_design_value_list));
	}

	
	/**
	 * Lets the rest of the app react to a changed key; only the temperature and time branches call
	 * it.
	 */
	private static void notifyPreferenceChanged(String key) {
		ApplicationMain.getInstance().notifyMessageListeners(key);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.battery_snap_preferences);

		// A key that was never stored reads as null here, and that null is shown as the summary
		// unchanged.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		// keep charge history duration
		String keepDuration = prefs.getString("keep_duration", null);
		keepDurationPreference = findPreference("keep_duration");
		keepDurationPreference.setSummary(keepDurationDisplay(keepDuration));
		keepDurationPreference.setOnPreferenceChangeListener(this);

		// temperature display
		String temperature = prefs.getString("temperature_display", null);
		temperaturePreference = findPreference("temperature_display");
		temperaturePreference.setSummary(temperatureDisplay(temperature));
		temperaturePreference.setOnPreferenceChangeListener(this);

		// time format display
		String time = prefs.getString("time_display", null);
		timePreference = findPreference("time_display");
		timePreference.setSummary(timeDisplay(time));
		timePreference.setOnPreferenceChangeListener(this);

		// font size display
		String fontSize = prefs.getString("font_size", null);
		fontSizePreference = findPreference("font_size");
		fontSizePreference.setSummary(fontSizeDisplay(fontSize));
		fontSizePreference.setOnPreferenceChangeListener(this);

		// language display
		String language = prefs.getString("language", null);
		languagePreference = findPreference("language");
		languagePreference.setSummary(languageDisplay(language));
		languagePreference.setOnPreferenceChangeListener(this);

		// location preferences
		boolean isInstalled = ApplicationMain.getInstance().isLocationInstalled();
		// Location options stay visible but can only be changed when ApplicationMain reports
		// location as installed.
		findPreference("active_network_location").setEnabled(isInstalled);
		findPreference("active_gps_location").setEnabled(isInstalled);

	}
 
	/**
	 * Every branch returns true, so each new value is saved. The listener runs before that save,
	 * so each branch works from newValue and not from prefs.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference == keepDurationPreference)
		{
			// Keep duration only needs its summary updated; nothing else is told of the change.
			preference.setSummary(keepDurationDisplay(newValue.toString()));
			return true;
		}

		if (preference == temperaturePreference)
		{
			String newValueString = newValue.toString();
			preference.setSummary(temperatureDisplay(newValueString));
			AppSettings.getInstance().setTemperatureUnit(newValueString);
			notifyPreferenceChanged("temperature_display");
			return true;
		}

		if (preference == timePreference)
		{
			String newValueString = newValue.toString();
			preference.setSummary(timeDisplay(newValueString));
			AppSettings.getInstance().setTimeFormat(newValueString);
			notifyPreferenceChanged("time_display");
			return true;
		}

		if (preference == fontSizePreference)
		{
			String newValueString = newValue.toString();
			AppSettings.getInstance().setFontSize(newValueString);
			preference.setSummary(fontSizeDisplay(newValueString));
			return true;
		}

		if (preference == languagePreference)
		{
			String newValueString = newValue.toString();
			AppSettings.getInstance().setLanguage(newValueString);
			Resources resources = getResources();
			Configuration conf = resources.getConfiguration();
			Locale locale = conf.locale;
			// Only the value "system" replaces the locale, with Locale.getDefault(); any other
			// value keeps the current configuration's locale.
			if (newValue.equals("system")) {
				locale = Locale.getDefault();
			}
			conf.locale = locale;
			// force a change of the orientation
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			preference.setSummary(languageDisplay(newValueString));
			return true;
		}

		return true;
	}
	
}
