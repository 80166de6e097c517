/*
 * Settings screen that inflates a preference hierarchy from XML, shows each list preference's
 * current choice as its summary and reacts to changes. Stored values become readable labels
 * through paired string arrays, a value list and a display list, searched by findDisplayValue.
 * onCreate must run first, because it captures the five Preference references that
 * onPreferenceChange compares by identity to tell which setting changed. Temperature and time
 * changes are also pushed into PreferenceStore and trigger a display refresh in ApplicationMain,
 * while font size and language are written to PreferenceStore fields.
 */
package com.cyveza.android.vellavia.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import java.util.Locale;

import unnamed.PreferenceStore;

public final class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * All five are assigned in onCreate and stay null before it; onPreferenceChange matches
     * against them by reference.
     */
    private Preference temperaturePref, timePref, languagePref, fontSizePref, keepDurationPref;

    @SuppressWarnings("unused")
    private static final String TAG = Preferences.class.getName();

    /** @see PreferenceActivity#onCreate(android.os.Bundle) */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.battery_snap_preferences);

        // A key with no stored value reads as null, and findDisplayValue passes that null back
        // unchanged as the summary.
        final SharedPreferences preferenceManager = getPreferenceManager().getSharedPreferences();

        {
            final String value = preferenceManager.getString("keep_duration", null);
            final Preference preference = keepDurationPref = findPreference("keep_duration");
            preference.setSummary(getKeepDurationDisplay(value));
            preference.setOnPreferenceChangeListener(this);
        }

        {
            final String value = preferenceManager.getString("temperature_display", null);
            final Preference preference = temperaturePref = findPreference("temperature_display");
            preference.setSummary(getTemperatureDisplay(value));
            preference.setOnPreferenceChangeListener(this);
        }

        {
            final String value = preferenceManager.getString("time_display", null);
            final Preference preference = timePref = findPreference("time_display");
            preference.setSummary(getTimeDisplay(value));
            preference.setOnPreferenceChangeListener(this);
        }

        {
            final String value = preferenceManager.getString("font_size", null);
            final Preference preference = fontSizePref = findPreference("font_size");
            preference.setSummary(getFontSizeDisplay(value));
            preference.setOnPreferenceChangeListener(this);
        }

        {
            final String value = preferenceManager.getString("language", null);
            final Preference preference = languagePref = findPreference("language");
            preference.setSummary(getLanguageDisplay(value));
            preference.setOnPreferenceChangeListener(this);
        }

        {
            // Both location preferences follow one flag, so they are enabled or disabled together.
            final boolean networkLocationEnabled = ApplicationMain.getInstance().isLocationSupported();

            findPreference("active_network_location").setEnabled(networkLocationEnabled);
            findPreference("active_gps_location").setEnabled(networkLocationEnabled);
        }
    }

    private String getFontSizeDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.font_size_display_list);
        final String[] valueList = getResources().getStringArray(R.array.font_size_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    private String getLanguageDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.language_display_list);
        final String[] valueList = getResources().getStringArray(R.array.language_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    private String getTimeDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.time_display_display_list);
        final String[] valueList = getResources().getStringArray(R.array.time_display_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    private String getTemperatureDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.temperature_display_list);
        final String[] valueList = getResources().getStringArray(R.array.temperature_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    /**
     * Static, unlike the other label helpers, because it reads resources through the
     * ApplicationMain instance instead of this activity; WidgetConfiguration uses it to label its
     * style rows.
     */
    static String getWidgetDesignDisplay(final String key) {
        final Resources resources = ApplicationMain.getInstance().getResources();
        final String[] displayList = resources.getStringArray(R.array.widget_design_display_list);
        final String[] valueList = resources.getStringArray(R.array.widget_design_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    private String getKeepDurationDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.keep_duration_display_list);
        final String[] valueList = getResources().getStringArray(R.array.keep_duration_value_list);

        return findDisplayValue(key, displayList, valueList);
    }

    /**
     * @param key
     *            The key
     * @param displayList
     *            A list of display values
     * @param valueList
     *            A list of string values
     * @return The corresponding display
     */
    private static String findDisplayValue(final String key, final String[] displayList, final String[] valueList) {
        // A linear search that stops at the shorter array, so a value with no label at its
        // position counts as not found instead of indexing past displayList. Example: values
        // {"a","b"} and labels {"A","B"}; key "b" gives index 1 and returns "B", while key "z"
        // finds nothing and is returned as it is.
        final int length1 = valueList.length;
        final int length2 = displayList.length;
        int index = -1;

        for (int i = 0; i < length1 && i < length2; i++) {
            final String value = valueList[i];
            if (value.equals(key)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            return displayList[index];
        }

        // A key that is unknown or null falls back to the raw stored value as the summary.
        return key;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Each branch matches by identity against the fields set in onCreate; a preference that is
        // none of them falls through, and its change is still accepted.
        if (preference == keepDurationPref) {
            preference.setSummary(getKeepDurationDisplay(newValue.toString()));
        }
        else if (preference == temperaturePref) {
            final String value = newValue.toString();
            preference.setSummary(getTemperatureDisplay(value));
            PreferenceStore.getInstance().setTemperatureDisplay(value);
            ApplicationMain.getInstance().refreshDisplays();
        }
        else if (preference == timePref) {
            final String value = newValue.toString();
            preference.setSummary(getTimeDisplay(value));
            PreferenceStore.getInstance().setTimeDisplay(value);
            ApplicationMain.getInstance().refreshDisplays();
        }
        else if (preference == fontSizePref) {
            final String value = newValue.toString();
            // Font size is written straight to the PreferenceStore field, with no display refresh,
            // unlike temperature and time.
            PreferenceStore.getInstance().fontSize = value;
            preference.setSummary(getFontSizeDisplay(value));
        }
        else if (preference == languagePref) {
            final String locale = newValue.toString();
            PreferenceStore.getInstance().language = locale;
            final Configuration config = getResources().getConfiguration();

            // Only the "system" choice rewrites the configuration's locale, setting it to the JVM
            // default; for any other value, only the PreferenceStore field is updated here.
            if (newValue.equals("system")) {
                config.locale = Locale.getDefault();
            }

            // The requested orientation is set to landscape and then to sensor, and the later call
            // wins, so the activity ends up sensor-oriented.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            preference.setSummary(getLanguageDisplay(locale));
        }

        // Returning true lets the framework store the new value in every branch, including
        // unmatched preferences.
        return true;
    }
}
