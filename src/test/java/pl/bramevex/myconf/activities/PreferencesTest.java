/*
 * Reads the two settings' defaults through the static getters of Preferences, then changes both
 * settings through the settings screen's own Preference objects and reads them back. The time zone
 * switch is also read back through CongressPrefs.getDetailOptions and then reset with the static
 * setter.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import id.CongressPrefs;

/** The settings screen: the time zone switch and the add-to-calendar choice the session screen reads. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    @SuppressWarnings("deprecation")
    public void timeZoneSwitchAndCalendarChoiceAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        // Defaults before the screen is opened: the time zone switch is off, and the calendar
        // choice is "0".
        assertFalse(Preferences.isChangeTimeZone(context));
        assertEquals("asks by default", "0", Preferences.getAddToCalendar(context));

        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        CheckBoxPreference local = (CheckBoxPreference) screen.findPreference(Preferences.CHANGE_TIMEZONE);
        // Changing the Preference objects is expected to persist the values, since the static
        // getters then see them.
        local.setChecked(true);
        ListPreference calendar = (ListPreference) screen.findPreference(Preferences.ADD_TO_CALENDAR);
        calendar.setValue("1");
        assertTrue(Preferences.isChangeTimeZone(context));
        // CongressPrefs reads the same switch for the detail screens.
        assertTrue("the detail screens follow it", CongressPrefs.getDetailOptions(CongressPrefs.load(context)));
        assertEquals("1", Preferences.getAddToCalendar(context));

        // The setter works without the screen being open.
        Preferences.setChangeTimeZone(context, false);
        assertFalse(Preferences.isChangeTimeZone(context));
    }
}
