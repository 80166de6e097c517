package com.cyveza.android.vellavia;

import android.content.Context;
import android.graphics.Color;

import app.graph.BaseGraph;

import app.battery.history.BatterySnapshot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import vellavia.cache.LruObjectCache;
import battery.ChargeStates;

/**
 * Class with methods for formatting data for the User Interface
 */
public abstract class Formatter {

	/**
	 * Return the string with the duration in the format
	 * <ul>
	 * <li>9 hours 45 minutes</li>
	 * <li>3 hours 9 minutes</li>
	 * <li>8 minutes</li>
	 * <li>25 seconds</li>
	 * <ul>
	 * <p>
	 * NOTE: this method uses the power of Android to store the localized
	 * strings into the resources not to the code.
	 * 
	 * @param context
	 *            Base context used for the localized string resources
	 * @param milliseconds
	 *            Duration in milliseconds
	 * @return Time in seconds or minutes, null for a negative duration
	 */
	public static String formatDuration (Context context, long milliseconds) {
		String result;
		// A negative duration returns null; the estimate helpers below turn that null into an
		// empty string.
		if (milliseconds >= 0) {
			StringBuilder msg = new StringBuilder ();
			// Worked example: 93,784,000 ms gives minutes 1563, remaining seconds 4, remaining
			// minutes 3, hours 2 (26 % 24) and days 1. The int casts assume the minute count fits
			// in an int.
			int minutes = (int) (milliseconds / (60 * 1000));
			int remaining_seconds = (int) (milliseconds / (1000) % 60);
			int remaining_minutes = minutes % 60;
			int hours = (minutes / 60) % 24;
			int days = minutes / (60 * 24);
			NumberFormat two_digit_format = twoDigitFormat ();

			// With days present, seconds are dropped and a zero hour or minute part is left out.
			if (days > 0) {
				msg.append (days);
				msg.append (" ");
				msg.append (context.getText (days > 1 ? R.string.days : R.string.day));
				if (hours > 0) {
					msg.append (" ");
					msg.append (two_digit_format.format (hours));
					msg.append (" ");
					msg.append (context.getText (hours > 1 ? R.string.hours : R.string.hour));
				}
				if (remaining_minutes > 0) {
					msg.append (" ");
					msg.append (two_digit_format.format (remaining_minutes));
					msg.append (" ");
					msg.append (context.getText (remaining_minutes > 1 ? R.string.minutes : R.string.minute));
				}
			}
			else if (hours > 0) {
				msg.append (hours);
				msg.append (" ");
				msg.append (context.getText (hours > 1 ? R.string.hours : R.string.hour));
				if (remaining_minutes > 0) {
					msg.append (" ");
					msg.append (two_digit_format.format (remaining_minutes));
					msg.append (" ");
					msg.append (context.getText (remaining_minutes > 1 ? R.string.minutes : R.string.minute));
				}
			}
			else if (remaining_minutes > 0) {
				msg.append (remaining_minutes);
				msg.append (" ");
				msg.append (context.getText (remaining_minutes > 1 ? R.string.minutes : R.string.minute));

			}
			else {
				// Under one minute the seconds are padded to two digits, so 5 s shows "05", and 0
				// ms shows "00" with the singular unit.
				msg.append (two_digit_format.format (remaining_seconds));
				msg.append (" ");
				msg.append (context.getText (remaining_seconds > 1 ? R.string.seconds : R.string.second));
			}
			result = msg.toString ();
		}
		else {
			result = null;
		}
		return result;
	}

	/**
	 * Format a time in the format
	 * <ul>
	 * <li>9 hours 45 minutes 47 seconds</li>
	 * <li>3 hours 9 minutes 14 seconds</li>
	 * <li>8 minutes</li>
	 * <li>25 seconds</li>
	 * </ul>
	 * 
	 * @param context
	 * @param milliseconds
	 * @return String
	 */
	public static String formatDurationVerbose (Context context, long milliseconds) {
		String result;
		if (milliseconds >= 0) {
			StringBuilder msg = new StringBuilder ();
			int minutes = (int) (milliseconds / (60 * 1000));
			int remaining_seconds = (int) (milliseconds / (1000) % 60);
			int remaining_minutes = minutes % 60;
			int hours = (minutes / 60) % 24;
			int days = minutes / (60 * 24);
			NumberFormat two_digit_format = twoDigitFormat ();

			// With days present, hours and minutes are always printed, padded, even when zero;
			// seconds are dropped.
			if (days > 0) {
				msg.append (days);
				msg.append (" ");
				msg.append (context.getText (days > 1 ? R.string.days : R.string.day));
				msg.append (" ");
				msg.append (two_digit_format.format (hours));
				msg.append (" ");
				msg.append (context.getText (hours > 1 ? R.string.s_hours : R.string.s_hour));
				msg.append (" ");
				msg.append (two_digit_format.format (remaining_minutes));
				msg.append (" ");
				msg.append (context.getText (remaining_minutes > 1 ? R.string.s_minutes : R.string.s_minute));
			}
			else if (hours > 0) {
				msg.append (hours);
				msg.append (" ");
				msg.append (context.getText (hours > 1 ? R.string.s_hours : R.string.s_hour));
				msg.append (" ");
				msg.append (two_digit_format.format (remaining_minutes));
				msg.append (" " + context.getText (remaining_minutes > 1 ? R.string.s_minutes : R.string.s_minute));
				msg.append (" ");
				msg.append (two_digit_format.format (remaining_seconds));
				msg.append (" " + context.getText (remaining_seconds > 1 ? R.string.s_seconds : R.string.s_second));
			}
			else if (remaining_minutes > 0) {
				msg.append (String.valueOf (remaining_minutes));
				msg.append (" ");
				msg.append (context.getText (remaining_minutes > 1 ? R.string.s_minutes : R.string.s_minute));

			}
			else {
				msg.append (two_digit_format.format (remaining_seconds));
				msg.append (" ");
				msg.append (context.getText (remaining_seconds > 1 ? R.string.seconds : R.string.second));
			}
			result = msg.toString ();
		}
		else {
			// A negative duration gives "-" here instead of null.
			result = "-";
		}
		return result;
	}

	/**
	 * Format a time in the format
	 * <ul>
	 * <li>3d 09h</li>
	 * <li>9h45m</li>
	 * <li>45 minutes</li>
	 * <ul>
	 * 
	 * @param context
	 * @param milliseconds
	 * @return String
	 */
	public static String formatDurationShort (Context context, long milliseconds) {
		String result;
		if (milliseconds >= 0) {
			StringBuilder msg = new StringBuilder ();
			int minutes = (int) (milliseconds / (60 * 1000));
			int remaining_minutes = minutes % 60;
			int hours = (minutes / 60) % 24;
			int days = minutes / (60 * 24);
			// With days present, only days and hours are shown: 3 days 9 h 20 min gives "3",
			// short_days, " 09", short_hours.
			if (days > 0) {
				msg.append (days);
				msg.append (context.getText (R.string.short_days));
				msg.append (" ");
				msg.append (twoDigitFormat ().format (hours));
				msg.append (context.getText (R.string.short_hours));
			}
			else if (hours > 0) {
				msg.append (hours);
				msg.append (context.getText (R.string.short_hours));
				msg.append (twoDigitFormat ().format (remaining_minutes));
				msg.append (context.getText (R.string.short_minutes));
			}
			else {
				// Under one hour, only whole minutes are shown, so anything under a minute gives
				// "0".
				msg.append (remaining_minutes);
				msg.append (" ");
				msg.append (context.getText (remaining_minutes > 1 ? R.string.s_minutes : R.string.s_minute));
			}
			result = msg.toString ();
		}
		else {
			result = "-";
		}
		return result;
	}

	/**
	 * Format a time in the format
	 * <ul>
	 * <li>3d09h06m38s</li>
	 * <li>19h30m50s</li>
	 * <li>36m56s</li>
	 * <ul>
	 * 
	 * @param context
	 * @param milliseconds
	 * @return String
	 */
	public static String formatDurationCompact (Context context, long milliseconds) {
		String result;
		if (milliseconds >= 0) {
			StringBuilder msg = new StringBuilder ();
			int seconds = (int) (milliseconds / (1000)) % 60;
			int minutes = (int) (milliseconds / (60 * 1000));
			int remaining_minutes = minutes % 60;
			int hours = (minutes / 60) % 24;
			int days = minutes / (60 * 24);
			NumberFormat two_digit_format = twoDigitFormat ();

			if (days > 0) {
				msg.append (days);
				msg.append (context.getText (R.string.short_days));
				msg.append (two_digit_format.format (hours));
				msg.append (context.getText (R.string.short_hours));
				msg.append (two_digit_format.format (remaining_minutes));
				msg.append (context.getText (R.string.short_minutes));
				msg.append (two_digit_format.format (seconds));
				msg.append (context.getText (R.string.short_seconds));
			}
			else if (hours > 0) {
				msg.append (hours);
				msg.append (context.getText (R.string.short_hours));
				msg.append (two_digit_format.format (remaining_minutes));
				msg.append (context.getText (R.string.short_minutes));
				msg.append (two_digit_format.format (seconds));
				msg.append (context.getText (R.string.short_seconds));
			}
			else {
				// Under one hour the minutes are padded too: 125,000 ms gives "02", short_minutes,
				// "05", short_seconds.
				msg.append (two_digit_format.format (remaining_minutes));
				msg.append (context.getText (R.string.short_minutes));
				msg.append (two_digit_format.format (seconds));
				msg.append (context.getText (R.string.short_seconds));
			}
			result = msg.toString ();
		}
		else {
			result = "-";
		}
		return result;
	}

	/**
	 * Each format is created on first use and then shared by every caller. SimpleDateFormat keeps
	 * state while formatting, so these helpers are meant to run on one thread.
	 */
	private static SimpleDateFormat dateFormat;

	private static SimpleDateFormat dayMonthFormat;

	private static SimpleDateFormat fullDateTime24;

	private static SimpleDateFormat dayMonthTime12Seconds;

	private static SimpleDateFormat timeDate24;

	private static SimpleDateFormat twelveHourTimeDate;

	private static SimpleDateFormat time12;

	private static SimpleDateFormat time24;

	private static SimpleDateFormat shortTime12;

	private static SimpleDateFormat shortTime24;

	private static SimpleDateFormat dayMonthTime24;

	private static SimpleDateFormat dayMonthTime12;

	/**
	 * Format the time in the format dd/MM hh:mm:ss a
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat dayMonthTime12SecondsFormat () {
		if (dayMonthTime12Seconds == null) {
			dayMonthTime12Seconds = new SimpleDateFormat ("dd/MM hh:mm:ss a");
		}
		return dayMonthTime12Seconds;
	}

	/**
	 * Format the time in the format
	 * <ul>
	 * <li>hh:mm:ss a</li>
	 * <li>dd/MM</li>
	 * </ul>
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat twelveHourTimeDateFormat () {
		if (twelveHourTimeDate == null) {
			twelveHourTimeDate = new SimpleDateFormat ("hh:mm:ss a\ndd/MM");
		}
		return twelveHourTimeDate;
	}

	/**
	 * Format the date in the format dd/MM/yyyy
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat dateFormat () {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat ("dd/MM/yyyy");
		}
		return dateFormat;
	}

	/**
	 * Format the date in the format dd/MM
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat dayMonthFormat () {
		if (dayMonthFormat == null) {
			dayMonthFormat = new SimpleDateFormat ("dd/MM");
		}
		return dayMonthFormat;
	}

	private static DecimalFormat twoDigitFormat;

	/**
	 * Format the number to two digits. Filling with zeros to the left if needed
	 * 
	 * @return DecimalFormat
	 */
	private static DecimalFormat twoDigitFormat () {
		if (twoDigitFormat == null) {
			// The "00" pattern pads to at least two digits but does not cut: 123 stays "123".
			twoDigitFormat = new DecimalFormat ("00");
		}
		return twoDigitFormat;
	}

	/**
	 * Construct fully the date time using the format<br>
	 * dd/MM/yyyy HH:mm:ss
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat fullDateTime24Format () {
		if (fullDateTime24 == null) {
			fullDateTime24 = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
		}
		return fullDateTime24;
	}

	/**
	 * Format the time in the format
	 * <ul>
	 * <li>HH:mm:ss</li>
	 * <li>dd/MM/yyyy</li>
	 * </ul>
	 * <p>
	 * This method is useful when the view must show the date in two lines.
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat timeDate24Format () {
		if (timeDate24 == null) {
			timeDate24 = new SimpleDateFormat ("HH:mm:ss\ndd/MM/yyyy");
		}
		return timeDate24;
	}

	private static SimpleDateFormat dayMonthTime24Format () {
		if (dayMonthTime24 == null) {
			dayMonthTime24 = new SimpleDateFormat ("dd/MM HH:mm");
		}
		return dayMonthTime24;
	}

	private static SimpleDateFormat dayMonthTime12Format () {
		if (dayMonthTime12 == null) {
			dayMonthTime12 = new SimpleDateFormat ("dd/MM HH:mm a");
		}
		return dayMonthTime12;
	}

	/**
	 * Format the time in the format HH:mm:ss
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat time24Format () {
		if (time24 == null) {
			time24 = new SimpleDateFormat ("HH:mm:ss");
		}
		return time24;
	}

	/**
	 * Format the time in the format hh:mm a
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat shortTime12Format () {
		if (shortTime12 == null) {
			shortTime12 = new SimpleDateFormat ("hh:mm a");
		}
		return shortTime12;
	}

	/**
	 * Format the time in the format HH:mm
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat shortTime24Format () {
		if (shortTime24 == null) {
			shortTime24 = new SimpleDateFormat ("HH:mm");
		}
		return shortTime24;
	}

	/**
	 * Format the time in the format hh:mm:ss a
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat time12Format () {
		if (time12 == null) {
			time12 = new SimpleDateFormat ("hh:mm:ss a");
		}
		return time12;
	}

	/**
	 * Empty date used to reduce garbage when formatting
	 * 
	 * @see Formatter#formatTime(long)
	 */
	static final Date epochDate = new Date (0);

	/**
	 * Keyed by the exact millisecond value, each cache holds at most 100 strings. A cached string
	 * keeps the 12 or 24 hour format in effect when it was built.
	 */
	private static LruObjectCache dateCache = new LruObjectCache (100);

	private static LruObjectCache timeCache = new LruObjectCache (100);

	private static LruObjectCache timeSecondsCache = new LruObjectCache (100);

	private static SimpleDateFormat fileTimestamp;

	private static SimpleDateFormat preciseTimestamp;

	private static DecimalFormat threeDecimalFormat;

	private static DecimalFormat oneDecimalFormat;

	private static DecimalFormat percentFormat;

	/**
	 * Construct fully the date time using the format<br>
	 * yyyyMMdd-HHmmss
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat fileTimestampFormat () {
		if (fileTimestamp == null) {
			fileTimestamp = new SimpleDateFormat ("yyyyMMdd-HHmmss");
		}
		return fileTimestamp;
	}

	/**
	 * Construct fully the date time using the format<br>
	 * yyyyMMdd-HH:mm:ss.SSS
	 * 
	 * @return SimpleDateFormat
	 */
	private static SimpleDateFormat preciseTimestampFormat () {
		if (preciseTimestamp == null) {
			preciseTimestamp = new SimpleDateFormat ("yyyyMMdd-HH:mm:ss.SSS");
		}
		return preciseTimestamp;
	}

	/**
	 * Method to return a formatter that shows 3 decimals
	 * 
	 * @return DecimalFormat
	 */
	private static DecimalFormat threeDecimalFormat () {
		if (threeDecimalFormat == null) {
			threeDecimalFormat = new DecimalFormat ("#0.000");
		}
		return threeDecimalFormat;
	}

	/**
	 * Method to return a formatter that shows one decimal
	 * 
	 * @return DecimalFormat
	 */
	private static DecimalFormat oneDecimalFormat () {
		if (oneDecimalFormat == null) {
			oneDecimalFormat = new DecimalFormat ("##0.0");
		}
		return oneDecimalFormat;
	}

	private static DecimalFormat percentFormat () {
		if (percentFormat == null) {
			percentFormat = new DecimalFormat ("##0.00%");
		}
		return percentFormat;
	}

	/**
	 * Convert the celsius temperature to the preferred display by the user
	 * (Fahrenheit or Celsius)
	 * 
	 * @param celsius
	 *            Degrees Celsius
	 * @return ºF or ºC, depending on the settings
	 */
	public static int toDisplayTemperature (int celsius) {
		int result;
		if (AppSettings.getInstance ().useCelsius) {
			result = celsius;
		}
		else {
			// Integer arithmetic truncates toward zero: 21 gives 189/5 = 37, plus 32 = 69; -1
			// gives -1 + 32 = 31.
			result = (celsius * 9) / 5 + 32;
		}
		return result;
	}

	/**
	 * Return a lightened version of the color: each component is raised by 30
	 * and the result is scaled so the highest component is 255
	 * 
	 * @param color
	 *            The color to normalize
	 * @return Integer with the normalized color
	 */
	private static int normalizeColor (int color) {
		int red, green, blue;
		int extra;
		int max;
		float factor;
		red = Color.red (color);
		green = Color.green (color);
		blue = Color.blue (color);
		extra = 30;
		red = red + extra;
		green = green + extra;
		blue = blue + extra;
		// Every component is at least 30 after the offset, so max is never 0. Example:
		// rgb(100,50,0) becomes 130,80,30; the factor 255/130 ≈ 1.96 gives 255,156,58.
		max = Math.max (0, red);
		max = Math.max (max, green);
		max = Math.max (max, blue);

		factor = 255.0F / max;

		red = (int) (red * factor);
		green = (int) (green * factor);
		blue = (int) (blue * factor);

		return Color.rgb (red, green, blue);
	}

	/**
	 * Colors for the charging states, built on first use
	 * 
	 * @see #getCachedColor(int)
	 */
	private static int[] colorCache;

	/**
	 * Return the normalized color of a charging state. The colors are cached
	 * to be reused, so all calls return the same color for the same index
	 * 
	 * @param state
	 *            The charging state
	 * @return Integer with the normalized color
	 */
	public static final int getCachedColor (int state) {
		if (colorCache == null) {
			// Built once for ChargeStates.COUNT states; a state outside 0..COUNT-1 throws
			// ArrayIndexOutOfBoundsException.
			colorCache = new int[ChargeStates.COUNT];
			int i = 0;
			while (i < colorCache.length) {
				colorCache[i] = Formatter.normalizeColor (BaseGraph.colorFor (i, 63));
				i++;
			}
		}
		return colorCache[state];
	}

	/**
	 * Read an raw resource file and convert it to a String
	 * 
	 * @param id
	 *            Resource id
	 * @param context
	 *            Application context
	 * @return String with the text on the resource, null on error
	 */
	public static String readRawResource (int id, Context context) {
		try {
			InputStream inputStream = context.getResources ().openRawResource (id);

			byte[] buffer = new byte[4096];

			ByteArrayOutputStream output = new ByteArrayOutputStream ();

			int n;
			while (true) {
				// read returns -1 at end of stream. toString decodes with the platform default
				// charset, and any exception returns null.
				n = inputStream.read (buffer);
				if (n == -1) {
					break;
				}
				output.write (buffer, 0, n);
			}
			output.close ();
			inputStream.close ();
			return output.toString ();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Capitalize the string (first letter upper case, the others lower case)
	 * 
	 * @return String with the title case of the supplied parameter
	 */
	public static String capitalize (String value) {
		// An empty string throws StringIndexOutOfBoundsException and null throws
		// NullPointerException. Example: "abc DEF" gives "Abc def".
		String firstLetter = value.substring (0, 1);
		String rest = value.substring (1);
		return firstLetter.toUpperCase () + rest.toLowerCase ();
	}

	/**
	 * Return a readable string for the estimated time charge
	 * 
	 * @param estimate
	 *            Milliseconds
	 * @param context
	 *            Application context
	 * @return String
	 */
	public static String formatChargeEstimate (long estimate, Context context) {
		// A negative estimate yields an empty string, because formatDuration returns null for it.
		String msg = formatDuration (context, estimate);
		if (msg != null) {
			msg = context.getString (R.string.battery_estimate_label) + " : " + msg;
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return a readable string for the estimated time charge
	 * 
	 * @param estimate
	 *            Milliseconds
	 * @param context
	 *            Application context
	 * @return String
	 */
	public static String formatChargeEstimateCompact (long estimate, Context context) {
		String msg = formatDuration (context, estimate);
		if (msg != null) {
			msg = context.getString (R.string.battery_estimate_label) + " " + msg;
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return a readable string for the estimated time reload
	 * 
	 * @param estimate
	 *            Milliseconds
	 * @param context
	 *            Application context
	 * @return String
	 */
	public static String formatReloadEstimate (long estimate, Context context) {
		String msg = formatDuration (context, estimate);
		if (msg != null) {
			msg = context.getString (R.string.battery_estimate_reload) + " : " + msg;
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return a readable string for the estimated time reload
	 * 
	 * @param estimate
	 *            Milliseconds
	 * @param context
	 *            Application context
	 * @return String
	 */
	public static String formatReloadEstimateCompact (long estimate, Context context) {
		String msg = formatDuration (context, estimate);
		if (msg != null) {
			msg = context.getString (R.string.battery_estimate_reload) + " " + msg;
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Clamp the supplied value to the interval min,max, return min if the value
	 * is below and return max is above the interval. If the bounds are not
	 * consistent throws an {@link IllegalArgumentException}
	 * 
	 * @param value
	 *            Integer to clamp
	 * @param min
	 *            Minimum of the interval
	 * @param max
	 *            Maximum of the interval
	 * @return The clamped value
	 */
	public static int clamp (int value, int min, int max) {
		// Equal bounds are allowed and always return that bound.
		if (max < min) {
			throw new IllegalArgumentException ("Bounds are inconsistent");
		}
		return value > max ? max : value < min ? min : value;
	}

	/**
	 * Return string with the milliamps reading suffixed with "mA"
	 * 
	 * @param millicurrent
	 *            Milliamps reading
	 * @return String
	 */
	public static String formatMilliamps (int millicurrent) {
		StringBuilder msg = new StringBuilder ();
		msg.append (millicurrent);
		msg.append ("mA");
		return msg.toString ();
	}

	/**
	 * Return string with a timestamp usable in file names
	 * 
	 * @param date
	 *            y y y y M M d d - H H m m s s
	 * @return String
	 */
	public static String formatFileTimestamp (Date date) {
		String msg;
		if (date != null) {
			msg = fileTimestampFormat ().format (date);
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return string with a precise timestamp used for debug or logging
	 * 
	 * @param date
	 *            y y y y M M d d - H H: m m: s s.SSS
	 * @return String
	 */
	public static String formatPreciseTimestamp (Date date) {
		String msg;
		if (date != null) {
			msg = preciseTimestampFormat ().format (date);
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return the string with the date time in the format dd/MM/yyyy HH:mm:ss
	 * or dd/MM hh:mm:ss a depending on the supplied settings.
	 * <p>
	 * If null is supplied an empty string is returned
	 * 
	 * @param date
	 * @return String
	 */
	public static String formatDateTime (Date date) {
		String msg;
		if (date != null) {
			if (AppSettings.getInstance ().use24HourTime) {
				msg = fullDateTime24Format ().format (date);
			}
			else {
				msg = dayMonthTime12SecondsFormat ().format (date);
			}
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Return the string with the date time in the format dd/MM/yyyy HH:mm:ss
	 * Note this method does not handle the 12 hours.
	 * 
	 * @param date
	 * @return String
	 */
	public static String formatFullDateTime (Date date) {
		String msg;
		if (date != null) {
			msg = fullDateTime24Format ().format (date);
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Format a time in two lines, time then date, in 24 or 12 hours
	 * depending on the settings
	 * <ul>
	 * <li>HH:mm:ss\ndd/MM/yyyy</li>
	 * <li>hh:mm:ss a\ndd/MM</li>
	 * </ul>
	 * 
	 * @param date
	 * @return String
	 */
	public static String formatDateTimeSplit (Date date) {
		String msg;
		if (date != null) {
			if (AppSettings.getInstance ().use24HourTime) {
				msg = timeDate24Format ().format (date);
			}
			else {
				msg = twelveHourTimeDateFormat ().format (date);
			}
		}
		else {
			msg = "";
		}
		return msg;
	}

	/**
	 * Format a date in the format
	 * <ul>
	 * <li>dd/MM/yyyy</li>
	 * </ul>
	 * 
	 * @param milliseconds
	 * @return String
	 */
	public static String formatDate (long milliseconds) {
		Date date = new Date (milliseconds);
		return dateFormat ().format (date);
	}

	/**
	 * Format a date using {@link Formatter#formatDate(long)} caching the result
	 * for future calls
	 * 
	 * @param milliseconds
	 * @return String
	 */
	public static String formatDateCached (long milliseconds) {
		// On a miss the string is formatted and stored; the long key is boxed to a Long.
		String msg = (String) dateCache.get (milliseconds);

		if (msg == null) {
			msg = formatDate (milliseconds);
			dateCache.put (milliseconds, msg);
		}

		return msg;
	}

	/**
	 * Format the date in the format
	 * <ul>
	 * <li>dd/MM</li>
	 * </ul>
	 * 
	 * @param millis
	 * @return String
	 */
	public static String formatDayMonth (long millis) {
		Date date = new Date (millis);
		return dayMonthFormat ().format (date);
	}

	/**
	 * Format the date in the format
	 * <ul>
	 * <li>dd/MM HH:mm</li>
	 * <li>dd/MM HH:mm a</li>
	 * </ul>
	 * depending on the settings
	 * 
	 * @param millis
	 * @return String
	 */
	public static String formatDayMonthTime (long millis) {
		Date date = new Date (millis);

		if (AppSettings.getInstance ().use24HourTime) {
			return dayMonthTime24Format ().format (date);
		}
		else {
			return dayMonthTime12Format ().format (date);
		}
	}

	/**
	 * Format the supplied percentage
	 * 
	 * @param percentage
	 *            Range 0.0 to 1.0
	 * @return String with the percentage formatted ##0.00%
	 */
	public static String formatPercent (float percentage) {
		// The % pattern multiplies by 100: 0.5 gives "50.00%".
		return percentFormat ().format (percentage);
	}

	/**
	 * Format the power, dividing the supplied value by 1000
	 * 
	 * @param microwatts
	 * @return String in the format : 1306mW
	 */
	public static String formatMilliwatts (int microwatts) {
		StringBuilder msg = new StringBuilder ();
		// Integer division truncates: 1999 gives "1mW".
		msg.append (microwatts / 1000);
		msg.append ("mW");
		return msg.toString ();
	}

	/**
	 * Return a String with the temperature in the format nn.n followed by the
	 * Celsius or Fahrenheit sign
	 * 
	 * @param temperature
	 *            TenthOfCelsius degrees
	 * @return String with the provided temperature in Fahrenheit or Celsius
	 */
	public static String formatTemperature (int temperature) {
		StringBuilder msg = new StringBuilder ();

		float temp;

		if (AppSettings.getInstance ().useCelsius) {
			// Input is tenths of a degree: 255 gives "25.5" followed by the Celsius sign.
			temp = temperature / (10F);
			msg.append (oneDecimalFormat ().format (temp));
			msg.append ((char) 0x2103);
		}
		else {
			// Multiplying before the float division keeps the tenths: 255 gives 45.9 + 32 =
			// "77.9".
			temp = (temperature * 9) / 50f + 32f;
			msg.append (oneDecimalFormat ().format (temp));
			msg.append ((char) 0x2109);
		}

		return msg.toString ();
	}

	/**
	 * Format the time in the format
	 * <ul>
	 * <li>HH:mm</li>
	 * <li>hh:mm a</li>
	 * </ul>
	 * 
	 * @param millis
	 * @return String
	 */
	public static String formatTime (long millis) {
		String msg;

		// Reuses the one shared Date instead of allocating; its time is overwritten on every call.
		epochDate.setTime (millis);

		if (AppSettings.getInstance ().use24HourTime) {
			msg = shortTime24Format ().format (epochDate);
		}
		else {
			msg = shortTime12Format ().format (epochDate);
		}
		return msg;
	}

	/**
	 * Format the time using {@link Formatter#formatTime(long)} caching the
	 * result for future calls
	 * 
	 * @param milliseconds
	 * @return String
	 */
	public static String formatTimeCached (long milliseconds) {
		String msg = (String) timeCache.get (milliseconds);

		if (msg == null) {
			msg = formatTime (milliseconds);
			timeCache.put (milliseconds, msg);
		}

		return msg;
	}

	/**
	 * Format a time in the format
	 * <ul>
	 * <li>HH:mm:ss</li>
	 * <li>hh:mm:ss a</li>
	 * </ul>
	 * 
	 * @param millis
	 * @return String
	 */
	public static String formatTimeWithSeconds (long millis) {
		String msg;

		epochDate.setTime (millis);

		if (AppSettings.getInstance ().use24HourTime) {
			msg = time24Format ().format (epochDate);
		}
		else {
			msg = time12Format ().format (epochDate);
		}
		return msg;
	}

	/**
	 * Format the time using {@link Formatter#formatTimeWithSeconds(long)}
	 * caching the result for future calls
	 * 
	 * @param milliseconds
	 * @return String
	 */
	public static String formatTimeWithSecondsCached (long milliseconds) {
		String msg = (String) timeSecondsCache.get (milliseconds);

		if (msg == null) {
			msg = formatTimeWithSeconds (milliseconds);
			timeSecondsCache.put (milliseconds, msg);
		}

		return msg;
	}

	/**
	 * Return a representation of the battery voltage formatted as 3.000V
	 * 
	 * @param millivolts
	 *            Millivolts
	 * @return String
	 */
	public static String formatVoltage (int millivolts) {
		StringBuilder msg = new StringBuilder ();
		// Float division keeps the fraction: 3712 gives "3.712V".
		msg.append (Formatter.threeDecimalFormat ().format (millivolts / 1000f));
		msg.append ("V");
		return msg.toString ();
	}

	/**
	 * Format the level of the battery into percentage : Level : 50%
	 * 
	 * @param context
	 * @param snapshot
	 * @return String
	 */
	public static String formatBatteryLevel (Context context, BatterySnapshot snapshot) {
		String msg;
		short level;
		short scale;
		if (snapshot != null) {
			level = snapshot.getLevel ();
			scale = snapshot.getScale ();
			// Integer division truncates: level 37 of scale 40 gives 92%. A scale of 0 throws
			// ArithmeticException.
			msg = context.getString (R.string.battery_level_label) + " : " + ((level * 100) / scale) + "%";
		}
		else {
			msg = "";
		}
		return msg;
	}
}
