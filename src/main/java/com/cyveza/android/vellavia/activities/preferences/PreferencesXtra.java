/*
 * Runs the secondary settings screen: level notifications to the Xtra package, hiding the Xtra
 * launcher activity, and low and high battery level alerts. onCreate loads its preference XML,
 * wires listeners for the first two settings and then calls setupLevelAlerts. That method sets up
 * the low and high groups, each with an enable switch, a threshold, a ringtone and a summary
 * entry. The static checkLowLevelAlert and checkHighLevelAlert are separate from the screen. Each
 * compares a new level with ApplicationMain's last level and the saved threshold, and posts a
 * notification when the level crosses it.
 */
package com.cyveza.android.vellavia.activities.preferences;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.core.app.NotificationCompat;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.AppSettings;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivitySwitcher;

import app.core.NotificationChannels;

@SuppressWarnings("deprecation")
public final class PreferencesXtra extends PreferenceActivity
{

	@Override
	public void onBackPressed()
	{
		Intent i = new Intent(this, ActivitySwitcher.class);
		// clear the activities above ActivitySwitcher, without animation
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
	
	/**
	 * The label is found by the text "true" or "false", so the enabled/disabled value array must
	 * hold those strings, or the summary is empty.
	 */
	String enabledDisplayText(boolean enable)
	{
		return lookupDisplayValue(Boolean.valueOf(enable).toString(), 
				getResources().getStringArray(R.array.enabled_disabled_display_list), 
				getResources().getStringArray(R.array.enabled_disabled_value_list));
	}

	/**
	 * Same lookup as enabledDisplayText, but for a value that is already a string, such as the raw
	 * newValue from a listener.
	 */
	String enabledDisplayFromValue(String value)
	{
		return lookupDisplayValue(value, 
				getResources().getStringArray(R.array.enabled_disabled_display_list), 
				getResources().getStringArray(R.array.enabled_disabled_value_list));
	}

	private static boolean readBooleanPreference(String key, SharedPreferences prefs)
	{
		return prefs.getBoolean(key, false);
	}

	private String readRingtoneTitle(String key, SharedPreferences prefs)
	{
		return ringtoneTitle(prefs.getString(key, ""));
	}

	private static String readThresholdPercent(String key, SharedPreferences prefs)
	{
		// A missing threshold reads as 50, so an unset threshold shows as "50%".
		return prefs.getInt(key, 50) + "%";
	}

	/**
	 * Unlike the version in Preferences, a value that is not found gives an empty string here, not
	 * the value itself.
	 */
	private static String lookupDisplayValue(String currentValue, String[] displayList, String[] valueList)
	{
		int index = -1;
		for (int i = 0; i < valueList.length; i++)
		{
			String value = valueList[i];
			if (value.equals(currentValue))
			{
				index = i;
				break;
			}
		}
		return index != -1 ? displayList[index] : "";
	}

	/**
	 * Returns the ringtone's own title for a stored URI string, or "" when the value is null or
	 * RingtoneManager finds no ringtone.
	 */
	private String ringtoneTitle(String ringtoneValue)
	{
		Ringtone ringtone;
		if (ringtoneValue != null)
		{
			ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneValue));
			if (ringtone != null) return ringtone.getTitle(this);
		}
		return "";
	}

	/**
	 * The four keys name one alert group's summary entry, enable switch, threshold and ringtone.
	 * The listeners below run before the new value is saved, so each one uses newValue for its own
	 * setting and reads the other two settings from prefs. Reading its own key from prefs at that
	 * point would show the old value.
	 */
	private void setupAlertPreferences(
		final String keyAlertSummary, 
		final String keyAlert,	final String keyThreshold, final String keyRingtone)
	{
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		final Preference alertSummary = findPreference(keyAlertSummary);
		final Preference alertEnablePreference = findPreference(keyAlert);
		final Preference thresholdPreference = findPreference(keyThreshold);
		final Preference ringtonePreference = findPreference(keyRingtone);
		
		//update the values of the summary (the info field in each preference category of this PreferenceScreen)
		String threshold = readThresholdPercent(keyThreshold, prefs);
		String ringtone = readRingtoneTitle(keyRingtone, prefs);
		boolean enabled = readBooleanPreference(keyAlert, prefs);
		updateAlertSummary(alertSummary,  threshold,  ringtone,  enabled);
		ringtonePreference.setSummary(getResources().getString(R.string.ringtone) + " : " + readRingtoneTitle(keyRingtone, prefs));
		
		ringtonePreference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					String ringtoneValue = (String)newValue;
					ringtonePreference.setSummary(getResources().getString(R.string.ringtone) + " : " + ringtoneTitle(ringtoneValue));
					updateAlertSummary(alertSummary, readThresholdPercent(keyThreshold, prefs), ringtoneTitle(ringtoneValue), readBooleanPreference(keyAlert, prefs));
					return true;
				}
			}
		);
		
		
		final String thresholdSetTo = getResources().getString(R.string.threshold_set_to);
		thresholdPreference.setSummary(thresholdSetTo + " " + readThresholdPercent(keyThreshold, prefs));

		thresholdPreference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The threshold preference must hand over an Integer, or this cast fails. With
					// 30 the summary becomes the "threshold set to" text followed by " 30%".
					Integer i = (Integer)newValue;
					thresholdPreference.setSummary(thresholdSetTo + " " + i + "%");
					updateAlertSummary(alertSummary, i.toString() + '%', readRingtoneTitle(keyRingtone, prefs), readBooleanPreference(keyAlert, prefs));
					// save change if returning 'true'
					return true;
				}
			}
		);
		
		// The threshold and ringtone entries are enabled or disabled with the alert switch, both
		// at start and on every toggle.
		updateAlertEnabled(alertEnablePreference, thresholdPreference, ringtonePreference, readBooleanPreference(keyAlert, prefs));
		alertEnablePreference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean enabled = "true".equals(newValue.toString());
					updateAlertEnabled(alertEnablePreference, thresholdPreference, ringtonePreference, enabled);
					updateAlertSummary(alertSummary, readThresholdPercent(keyThreshold, prefs), readRingtoneTitle(keyRingtone, prefs), enabled);
					// save change if returning 'true'
					return true;
				}
			}
		);
	}
	
	private void setupLevelAlerts()
	{
		// The threshold keys are spelled "thresold" here, and checkLowLevelAlert and
		// checkHighLevelAlert read the same spelling, so they must stay matched.
		setupAlertPreferences("low_level_screen", "low_level_alert",  "low_level_thresold", "low_level_ringtone");
		setupAlertPreferences("high_level_screen", "high_level_alert",  "high_level_thresold", "high_level_ringtone");
	}
	

	private void updateAlertEnabled(Preference alertPreference, Preference thresholdPreference, Preference ringtonePreference, boolean enabled)
	{
		alertPreference.setSummary(enabledDisplayText(enabled));
		ringtonePreference.setEnabled(enabled);
		thresholdPreference.setEnabled(enabled);
	}

	//update the summary of the PreferenceScreen
	private void updateAlertSummary(Preference summaryPreference, String threshold, String ringtoneName, boolean enabled)
	{
		// determine if we are now enable or disable and sets summary for display 
		String enabledText = enabledDisplayText(enabled);
		// When enabled with "20%" and ringtone "Chime", the summary reads "<enabled label> : 20%,
		// Chime". When disabled, only the label is shown.
		String status = enabled ? enabledText + " : " + threshold + ", " + ringtoneName : enabledText;
		summaryPreference.setSummary(status);
		// Called so the screen shows the new summary text.
		onContentChanged();
	}
	
	/**
	 * Alerts only on a drop that crosses the threshold: lastLevel > lowThresh >= curLevel. With
	 * threshold 20, going from 21 to 20 fires; going from 20 to 19 does not, since the level was
	 * already at or below it. A last level of -32768 or a level that did not fall returns at once.
	 * With no stored threshold, -1 is used, so a current level of 0 or more never fires.
	 */
	public static void checkLowLevelAlert(int curLevel)
	{
		ApplicationMain appMain = ApplicationMain.getInstance();
		int lastLevel = appMain.getLastLevel();
		SharedPreferences appPrefs = appMain.getPreferences();

		boolean lowAlertEnabled = appPrefs.getBoolean("low_level_alert", false);
		if (!lowAlertEnabled || 
			lastLevel == -32768 ||  // no alarm on initialization ?
			lastLevel <= curLevel)
		{
			return; // no alarm
		}
		
		int lowThresh = appPrefs.getInt("low_level_thresold", -1);

		// deals only with decrease of the level battery (charge down phase)
		if ((curLevel > lowThresh) || (lastLevel <= lowThresh)) {
			return; // no alarm
		}
		
		// the level went down to lowThresh
		Resources res = appMain.getResources();
		NotificationManager notificationManager = 
			(NotificationManager)appMain.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channels are created before each notification, ahead of building one on the
		// "BatteryLevelReached" channel.
		NotificationChannels.createChannels(notificationManager);
		// build a pending intent
		Intent notificationIntent = new Intent("com.cyveza.android.vellavia.SWITCHER");
		int pendingFlags = 
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = 
			PendingIntent.getActivity(appMain, 1, notificationIntent, pendingFlags);
		// build the notification
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(appMain, "BatteryLevelReached");
		// small icon
		mBuilder.setSmallIcon(R.drawable.icon_red);
	    // ticker
		mBuilder.setTicker(res.getString(R.string.low_alert_reached));
	    // Flash red
		mBuilder.setLights(Color.rgb(255, 128, 128), 2000, 1000);
	    // With no saved ringtone the builder gets no sound.
	    String notifSound = appPrefs.getString("low_level_ringtone", null);
	    if (notifSound != null)
	    	mBuilder.setSound(Uri.parse(notifSound));
	    // group
		mBuilder.setGroup("Level group");
		mBuilder
			// title text
			.setContentTitle(res.getString(R.string.battery_snap_alert))
		    // message
			.setContentText(res.getString(R.string.low_alert_reached) + " : "  + lowThresh + "%")
			.setContentIntent(pendingIntent);
	    // fire !
		notificationManager.notify(103, mBuilder.build());
	}

	/**
	 * Mirror of checkLowLevelAlert for a rising level: it fires only when lastLevel < highThresh
	 * <= curLevel. With threshold 80, going from 79 to 80 fires and going from 80 to 81 does not.
	 * The default threshold of 101 means it never fires for levels up to 100.
	 */
	public static void checkHighLevelAlert(int curLevel)
	{
		ApplicationMain appMain = ApplicationMain.getInstance();
		int lastLevel = appMain.getLastLevel();
		SharedPreferences appPrefs = appMain.getPreferences();
		
		boolean highAlertEnabled = appPrefs.getBoolean("high_level_alert", false);
		if (!highAlertEnabled || 
			lastLevel == -32768 ||   // no alarm on initialization ?
			lastLevel >= curLevel) { 
			return; // no alarm
		}
		
		int highThresh = appPrefs.getInt("high_level_thresold", 101);
			
		// deals only with increase of the level battery (charge up phase) 
		if ((curLevel < highThresh) || (lastLevel >= highThresh)) {
			return; // no alarm
		}
		// we have a up to highThresh (while charging) 
		Resources res = appMain.getResources();
		NotificationManager notificationManager = 
				(NotificationManager)appMain.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannels.createChannels(notificationManager);
		// build a pending intent
		Intent notificationIntent = new Intent("com.cyveza.android.vellavia.SWITCHER");
		int pendingFlags = 
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = 
			PendingIntent.getActivity(appMain, 1, notificationIntent, pendingFlags);
		// build the notification
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(appMain, "BatteryLevelReached");
		// small icon
		mBuilder.setSmallIcon(R.drawable.icon_blue);
	    // ticker
		mBuilder.setTicker(res.getString(R.string.high_alert_reached));
	    // Flash green
		mBuilder.setLights(Color.rgb(128, 255, 128), 2000, 1000);
	    String notifSound = appPrefs.getString("high_level_ringtone", null);
	    if (notifSound != null)
	    	mBuilder.setSound(Uri.parse(notifSound));
		// group
		mBuilder.setGroup("Level group");
		mBuilder
			// title text
			.setContentTitle(res.getString(R.string.battery_snap_alert))
		    // message
			.setContentText(res.getString(R.string.high_alert_reached) + " : "  + highThresh + "%")
			.setContentIntent(pendingIntent);
	    // fire !
		notificationManager.notify(104, mBuilder.build());
	}
				
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.battery_snap_xtra_preferences);

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		// enable level notifications in Xtra
		boolean levelNotifications = prefs.getBoolean("level_notifications", true);
		Preference levelNotfsPreference = findPreference("level_notifications");
		levelNotfsPreference.setSummary(enabledDisplayText(levelNotifications));
		levelNotfsPreference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Turning the setting on sends the current level to Xtra at once; turning it
					// off calls startXtraDataTask instead.
					boolean enable = Boolean.parseBoolean(newValue.toString());
					AppSettings.getInstance().setLevelNotificationsOn(enable);
					ApplicationMain appMain = ApplicationMain.getInstance();
					if (enable) {
						appMain.sendLevelToXtra(ApplicationMain.getCurrentLevel());
					}
					else {
						appMain.startXtraDataTask();
					}
					preference.setSummary(enabledDisplayText(enable));
					return true;
				}
			}
		);

		// show/hide the home screen launcher of Xtra (enables/disables its activity)
		String hideXtraLauncher = prefs.getString("hide_xtra_launcher", null);
		Preference hideXtraLauncherPreference = findPreference("hide_xtra_launcher");
		// The null check lets the layout leave this entry out without failing here.
		if (hideXtraLauncherPreference != null)
		{
			hideXtraLauncherPreference.setSummary(enabledDisplayText(Boolean.parseBoolean(hideXtraLauncher)));
			hideXtraLauncherPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						String newValueString = newValue.toString();
						boolean enable = Boolean.parseBoolean(newValueString);

						// hide/show activity !
						AppSettings.getInstance().setHideXtraLauncherEnabled(enable);
						PackageManager packageManager = getPackageManager();
						ComponentName cn = new ComponentName(
								"com.cyveza.bsnapxtra", 
								"com.cyveza.bsnapxtra.activities.HelloActivity");
						// true means hide, so it disables the Xtra HelloActivity component and
						// false enables it again. DONT_KILL_APP asks the system not to kill that
						// package when the state changes.
						packageManager.setComponentEnabledSetting(
							cn, 
							enable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
						    PackageManager.DONT_KILL_APP
						);
						
						preference.setSummary(enabledDisplayFromValue(newValueString));
						return true;
					}
				}
			);
		}

		setupLevelAlerts();

	}
 
}
