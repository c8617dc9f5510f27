/*
 * Builds an ACTION_INSERT intent on the calendar events URI carrying title, description and
 * location, adds begin and end times only when they are given, and starts it from the activity;
 * when no app can handle it, the user sees a toast instead of a crash.
 */
package planner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Toast;

/** Hands a session to the device's calendar app, which lets the user save it. */
public class CalendarHelper {

    public static void addEvent(String title, String description, String location, Long start, Long end, Activity activity) {
        if (activity == null)
            return;
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        // Times are epoch milliseconds; a null bound leaves that extra out entirely.
        if (start != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.longValue());
        if (end != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.longValue());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No calendar app found", Toast.LENGTH_LONG).show();
        }
    }
}
