package pl.bramevex.myconf.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;

/**
 * The settings screen: times in the device's time zone, adding planned sessions to the calendar
 * (ask, always, never) and automatic updates. Kept in the congress preferences.
 */
public class Preferences extends PreferenceActivity {

    public static final String CHANGE_TIMEZONE = "change_timezone";
    public static final String ADD_TO_CALENDAR = "add_to_calendar";
    public static final String AUTO_UPDATE = "auto_update";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, so the screen reads and writes
        // CongressPrefs.PREFS, the same file the static getters read.
        getPreferenceManager().setSharedPreferencesName(CongressPrefs.PREFS);
        addPreferencesFromResource(R.xml.preferences);
    }

    public static boolean isChangeTimeZone(Context context) {
        // Off until the user turns it on.
        return CongressPrefs.getPreferences(context).getBoolean(CHANGE_TIMEZONE, false);
    }

    public static void setChangeTimeZone(Context context, boolean local) {
        // commit writes synchronously, so the value is stored when this returns.
        CongressPrefs.getPreferences(context).edit().putBoolean(CHANGE_TIMEZONE, local).commit();
    }

    /** R.string.zero: ask each time; R.string.one: always; R.string.two: never. */
    public static String getAddToCalendar(Context context) {
        // Stored as a string. With nothing stored the answer is R.string.zero, so the user is
        // asked each time.
        return CongressPrefs.getPreferences(context).getString(ADD_TO_CALENDAR, context.getString(R.string.zero));
    }

    public static boolean isAutoUpdateEnabled(Context context) {
        // On unless the user turned it off.
        return CongressPrefs.getPreferences(context).getBoolean(AUTO_UPDATE, true);
    }
}
