/*
 * Holds the user's display and behaviour settings as a lazily created, process-wide singleton. The
 * first getInstance call reads each value once from the application's SharedPreferences, using a
 * default for any missing key. Later changes reach it only through the setters. Time format,
 * temperature unit and launcher hiding are stored as strings but reduced to booleans on load, and
 * formatting code reads those booleans directly.
 */
package com.cyveza.android.vellavia;

import android.content.SharedPreferences;

/**
 * Provides access to the application settings.
 * <p>
 * This object is cached.
 */
public class AppSettings {

	private AppSettings (SharedPreferences builtInPreferences) {
		loadPreferences (builtInPreferences);
	}

	public static AppSettings getInstance () {
		// Requires ApplicationMain.getInstance to return the running application, because its
		// preferences supply every initial value.
		if (instance == null) {
			ApplicationMain application = ApplicationMain.getInstance ();
			instance = new AppSettings (application.getPreferences ());
		}
		return instance;
	}

	/**
	 * Read the settings from the builtInPreferences.
	 * 
	 * @param builtInPreferences
	 */
	private void loadPreferences (SharedPreferences builtInPreferences) {
		setScreenOn (builtInPreferences.getBoolean ("is_screen_on", true));
		setTimeFormat (builtInPreferences.getString ("time_display", "24"));
		setTemperatureUnit (builtInPreferences.getString ("temperature_display", "celsius"));
		setLevelNotifications (builtInPreferences.getBoolean ("level_notifications", true));
		// Boolean.parseBoolean accepts "true" in any letter case; any other text, including the
		// default "false", disables hiding.
		setHideXtraLauncher (builtInPreferences.getString ("hide_xtra_launcher", "false"));
		setFontSize (builtInPreferences.getString ("font_size", "medium"));
		setLanguage (builtInPreferences.getString ("language", "system"));
	}

	public void setFontSize (String value) {
		this.fontSize = value;
	}

	public void setScreenOn (boolean value) {
		screenOn = value;
	}

	public void setLanguage (String value) {
		language = value;
	}

	private void setLevelNotifications (boolean value) {
		levelNotifications = value;
	}

	private void setHideXtraLauncher (String value) {
		hideXtraLauncher = Boolean.parseBoolean (value);
	}

	public void setTemperatureUnit (String value) {
		// Any value other than exactly "celsius" selects Fahrenheit, and a null value throws
		// NullPointerException.
		this.useCelsius = value.equals ("celsius");
	}

	public void setTimeFormat (String value) {
		this.use24HourTime = value.equals ("24");
	}

	public void setHideXtraLauncherEnabled (boolean value) {
		hideXtraLauncher = value;
	}

	public void setLevelNotificationsOn (boolean value) {
		levelNotifications = value;
	}

	/*
	 * Singleton object. One copy for the whole of the application.
	 */
	private static AppSettings instance;

	boolean use24HourTime = true;

	// Temperature
	boolean useCelsius = true;

	boolean hideXtraLauncher = false;

	boolean levelNotifications = true;

	/**
	 * The constructor always overwrites this value, and a missing key yields "medium".
	 */
	public String fontSize = "small";

	boolean extraFlag = false;

	// Current status of the screen
	boolean screenOn = true;

	// Language selected for the views
	String language = "system";
}
