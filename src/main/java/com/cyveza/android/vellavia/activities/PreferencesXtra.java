/*
 * Extra settings for battery-level alerts, plus two static notifiers that take a new battery
 * level. onCreate fills summaries from shared preferences and, through setupLevelPreferences,
 * wires a low and a high alert group, each made of a screen entry, an on/off entry, a threshold
 * and a ringtone. The change listeners receive this activity and the keys, so they can call back
 * into the public summary and enable helpers. notifyLowLevel and notifyHighLevel compare the new
 * level with ApplicationMain's last level and post a notification only when the level crosses the
 * stored threshold in the matching direction.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import unnamed.LevelNotificationListener;
import unnamed.RingtoneChangeListener;
import unnamed.ThresholdChangeListener;
import unnamed.AlertToggleListener;

public final class PreferencesXtra extends PreferenceActivity {
    static {
        @SuppressWarnings("unused")
        final String TAG = PreferencesXtra.class.getName();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.battery_snap_xtra_preferences);

        {
            final SharedPreferences preferenceManager = getPreferenceManager().getSharedPreferences();
            // A missing value reads as null, which getEnabledDisplay matches to nothing, so the
            // summary is empty.
            final String value = preferenceManager.getString("level_notifications", null);
            final Preference preference = findPreference("level_notifications");
            preference.setSummary(getEnabledDisplay(value));
            preference.setOnPreferenceChangeListener(new LevelNotificationListener(this));
        }

        // The low and high groups share one setup path and differ only in their keys.
        setupLevelPreferences("low_level_screen", "low_level_alert", "low_level_thresold", "low_level_ringtone");
        setupLevelPreferences("high_level_screen", "high_level_alert", "high_level_thresold", "high_level_ringtone");
    }

    private void setupLevelPreferences(final String levelScreen, final String levelAlert, final String levelThresold,
            final String levelRingtone) {
        final SharedPreferences preferenceManager = getPreferenceManager().getSharedPreferences();
        final Preference levelGroup = findPreference(levelScreen);
        final Preference checkBoxPref = findPreference(levelAlert);
        final Preference levelBar = findPreference(levelThresold);
        final Preference ringtonePref = findPreference(levelRingtone);

        // The group summary is built from the threshold, ringtone title and on/off state as stored
        // now; the listeners created below get the same keys so they can rebuild it after a
        // change.
        setLevelSummary(levelGroup, getThresholdSummary(levelThresold, preferenceManager),
                getRingtoneSummary(levelRingtone, preferenceManager), isEnabled(levelAlert, preferenceManager));

        ringtonePref.setSummary(getResources().getString(R.string.ringtone) + " : "
                + getRingtoneSummary(levelRingtone, preferenceManager));

        ringtonePref.setOnPreferenceChangeListener(new RingtoneChangeListener(this, ringtonePref, levelGroup,
                levelThresold, preferenceManager, levelAlert));

        levelBar.setSummary(getResources().getString(R.string.thresold_set_to)
                + " "
                + getThresholdSummary(levelThresold, preferenceManager));
        levelBar.setOnPreferenceChangeListener(new ThresholdChangeListener(this, levelBar, getResources().getString(
                R.string.thresold_set_to), levelGroup, levelRingtone, preferenceManager, levelAlert));

        // The initial enabled state of the threshold and ringtone entries follows the stored alert
        // flag, set before the toggle listener is attached.
        setControlsEnabled(checkBoxPref, levelBar, ringtonePref, isEnabled(levelAlert, preferenceManager));

        checkBoxPref.setOnPreferenceChangeListener(new AlertToggleListener(this, checkBoxPref, levelBar, ringtonePref,
                levelGroup, levelThresold, preferenceManager, levelRingtone));
    }

    /**
     * A missing key counts as enabled because the default is "true"; any stored text other than
     * exactly "true" counts as disabled.
     */
    public static boolean isEnabled(final String tag, final SharedPreferences preferenceManager) {
        final String value = preferenceManager.getString(tag, "true");
        return "true".equals(value);
    }

    public final String getRingtoneSummary(final String tag, final SharedPreferences preferenceManager) {
        // A missing key gives an empty string, which is passed on to getRingtoneTitle rather than
        // treated as no ringtone.
        final String uri = preferenceManager.getString(tag, "");
        return getRingtoneTitle(uri);
    }

    public static String getThresholdSummary(final String tag, final SharedPreferences preferenceManager) {
        // The threshold is stored as an int and defaults to 50, so an unset key shows "50%".
        return Integer.toString(preferenceManager.getInt(tag, 50)) + "%";
    }

    /**
     * @param group
     *            The group
     * @param thresoldValue
     *            - The value of the thresold
     * @param ringtoneName
     *            - The name of the ringtone
     * @param groupEnabled
     *            true, if the group is enabled
     */
    public final void setLevelSummary(final Preference group, final String thresoldValue, final String ringtoneName,
            final boolean groupEnabled) {
        // The boolean becomes "true" or "false" so it can be looked up in the enabled/disabled
        // value list like a stored string. Example: enabled, "20%" and a ringtone titled "Chime"
        // give "<enabled label> : 20%, Chime"; disabled shows only the label.
        final String isOnOff = Boolean.toString(groupEnabled);
        String summary = getEnabledDisplay(isOnOff);

        if (groupEnabled) {
            summary += " : " + thresoldValue + ", " + ringtoneName;
        }

        group.setSummary(summary);
        onContentChanged();
        return;
    }

    /**
     * @param ringtoneUri
     *            The URI of the ringtone
     * @return The title of the ringtone
     */
    public final String getRingtoneTitle(final String ringtoneUri) {
        String title = "";
        Ringtone ringtone;

        // A null URI skips the lookup, and if getRingtone returns null the title also stays empty.
        if (ringtoneUri != null) {
            ringtone = RingtoneManager.getRingtone(this, android.net.Uri.parse(ringtoneUri));

            if (ringtone != null) {
                title = ringtone.getTitle(this);
            }
        }

        return title;
    }

    public final void setControlsEnabled(final Preference checkBox, final Preference levelBar,
            final Preference ringtonePref, final boolean enabled) {
        // Only the checkbox's summary follows the state; the checkbox itself is never disabled
        // here, so it stays usable to turn the alert back on.
        checkBox.setSummary(getEnabledDisplay(Boolean.toString(enabled)));
        ringtonePref.setEnabled(enabled);
        levelBar.setEnabled(enabled);
    }

    /**
     * The same lookup as Preferences.findDisplayValue, but an unmatched key yields an empty string
     * instead of the key. The loop is bounded only by the value list, so the display list must be
     * at least as long.
     */
    public final String getEnabledDisplay(final String key) {
        final String[] displayList = getResources().getStringArray(R.array.enabled_disabled_display_list);
        final String[] valueList = getResources().getStringArray(R.array.enabled_disabled_value_list);
        final int length = valueList.length;
        int index = -1;

        for (int i = 0; i < length; i++) {
            final String value = valueList[i];
            if (value.equals(key)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            return displayList[index];
        }

        return "";
    }

    /**
     * Fires only on a downward crossing. With a threshold of 15, a drop from 16 to 15 notifies,
     * but 15 to 14 does not, because the previous level is no longer above the threshold. A stored
     * alert value other than "true", or a last level of -32768, suppresses it.
     */
    public static void notifyLowLevel(final int lastLevel) {
        final ApplicationMain app = ApplicationMain.getInstance();
        final int lastNotified = app.getLastLevel();
        final SharedPreferences prefsManager = app.getPreferences();

        final String alret = prefsManager.getString("low_level_alert", "fal" + "PreferenceManager" + "se");
        if (alret.equals("true") && lastNotified != -32768) {
            if (lastNotified > lastLevel) {
                // With the default of -1, the alert needs a new level of -1 or less.
                final int threshold = prefsManager.getInt("low_level_thresold", -1);
                if (lastLevel <= threshold && lastNotified > threshold) {
                    final Resources resources = app.getResources();

                    final Notification note = new Notification(R.drawable.icon_red,
                            resources.getString(R.string.low_alert_reached), System.currentTimeMillis());

                    note.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // A light red LED that blinks 2000 ms on and 1000 ms off.
                    note.ledARGB = Color.rgb(0xff, 0x80, 0x80);
                    note.ledOnMS = 2000;
                    note.ledOffMS = 1000;

                    final String uri = prefsManager.getString("low_level_ringtone", null);
                    // Sound is set only when a ringtone URI is stored; otherwise the notification
                    // has no sound.
                    if (uri != null) {
                        note.sound = Uri.parse(uri);
                    }

                    final Intent intent = new Intent("com.cyveza.android.vellavia.SWITCHER");
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1
                    // and this action, which the high alert also uses, so the latest alert's
                    // intent is the one that stays valid.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(app, 1, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    note.setLatestEventInfo(app, resources.getString(R.string.battery_snap_alert),
                            resources.getString(R.string.low_alert_reached) + " : " + threshold + "%", pendingIntent);

                    final NotificationManager noteManager = (NotificationManager) app
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // Id 3 is fixed, so a repeated low alert replaces the previous one instead of
                    // stacking; the high alert uses id 4 and can show beside it.
                    noteManager.notify(3, note);
                }
            }
        }
    }

    /**
     * Mirror of notifyLowLevel for upward crossings. With a threshold of 90, a rise from 89 to 90
     * notifies, but 90 to 91 does not. The alert defaults to off, and the threshold default of 101
     * needs a level of 101 or more.
     */
    public static void notifyHighLevel(final int lastLevel) {
        final ApplicationMain app = ApplicationMain.getInstance();
        final int lastNotified = app.getLastLevel();
        final SharedPreferences prefsManager = app.getPreferences();

        final String alret = prefsManager.getString("high_level_alert", "false");
        if (alret.equals("true") && lastNotified != -32768) {
            if (lastNotified < lastLevel) {
                final int threshold = prefsManager.getInt("high_level_thresold", 101);

                if (lastLevel >= threshold && lastNotified < threshold) {
                    final Resources resources = app.getResources();

                    final Notification note = new Notification(R.drawable.icon_blue,
                            resources.getString(R.string.high_alert_reached), System.currentTimeMillis());

                    note.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // A light green LED with the same blink timing as the low alert.
                    note.ledARGB = Color.rgb(0x80, 0xff, 0x80);
                    note.ledOnMS = 2000;
                    note.ledOffMS = 1000;

                    final String uri = prefsManager.getString("high_level_ringtone", null);
                    if (uri != null) {
                        note.sound = Uri.parse(uri);
                    }

                    final Intent intent = new Intent("com.cyveza.android.vellavia.SWITCHER");
                    final PendingIntent pendingIntent = PendingIntent.getActivity(app, 1, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    note.setLatestEventInfo(app, resources.getString(R.string.battery_snap_alert),
                            resources.getString(R.string.high_alert_reached) + " : " + threshold + "%", pendingIntent);

                    final NotificationManager noteManager = (NotificationManager) app
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    noteManager.notify(4, note);
                }
            }
        }
    }
}
