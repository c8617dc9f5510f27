package schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import congress.CongressItem;
import items.SessionItem;

/**
 * The days of the congress programme ("yyyy-MM-dd") and the sessions of one day. Days are taken in
 * congress time, or in the device's time (UTC time plus the device offset in minutes) when local
 * time is chosen and the database has the sessions' UTC times.
 */
public class AgendaDaysLoader {

    /**
     * The first 10 characters of start_time, the "yyyy-MM-dd" part.
     */
    private static final String DAY = "substr(s.start_time, 1, 10)";
    /**
     * The ? takes a modifier such as "120 minutes" (or "-60 minutes"). For example, UTC
     * "2022-09-18 23:30:00" plus 120 minutes falls on "2022-09-19". Sessions without a UTC time
     * keep their congress day.
     */
    private static final String LOCAL_DAY = "COALESCE(date(t.start_time_utc, ?), " + DAY + ")";

    /** The programme days of congress congressId, or null when it has none or is not in the list. */
    public static ArrayList<String> loadDays(Context context, int congressId, ArrayList<CongressItem> congresses,
                                             SQLiteDatabase db, int offsetMinutes, Boolean useLocal) {
        // A congress not in the list gives null whatever the database holds.
        boolean found = false;
        for (CongressItem item : congresses)
            found |= item.getId() == congressId;
        if (!found)
            return null;
        // A null useLocal means congress time.
        boolean local = Boolean.TRUE.equals(useLocal);
        // "yyyy-MM-dd" strings sort by date as text. Sessions with no start_time give no day.
        Cursor c = db.rawQuery("SELECT DISTINCT " + (local ? LOCAL_DAY : DAY) + " AS day FROM session s"
                        + " LEFT JOIN tsession t ON t.session_id = s.id WHERE s.start_time IS NOT NULL ORDER BY day",
                local ? new String[]{offsetMinutes + " minutes"} : null);
        ArrayList<String> days = new ArrayList<String>();
        while (c.moveToNext())
            days.add(c.getString(0));
        c.close();
        return days.isEmpty() ? null : days;
    }

    /** The sessions starting on day, by start time; times shifted to device time when local. */
    public static ArrayList<SessionItem> loadSessions(Context context, String day, SQLiteDatabase db,
                                                      int offsetMinutes, Boolean useLocal) {
        boolean local = Boolean.TRUE.equals(useLocal);
        String shift = offsetMinutes + " minutes";
        String start = local ? "COALESCE(datetime(t.start_time_utc, ?), s.start_time)" : "s.start_time";
        String end = local ? "COALESCE(datetime(t.end_time_utc, ?), s.end_time)" : "s.end_time";
        String where = local ? LOCAL_DAY : DAY;
        // Arguments follow the placeholders in order: start shift, end shift, day shift, then the
        // day.
        String[] args = local ? new String[]{shift, shift, shift, day} : new String[]{day};
        // Ties in start time are ordered by id, so the order is stable. Sessions without a
        // start_time never match a day.
        Cursor c = db.rawQuery("SELECT s.id, s.title, " + start + " AS st, " + end + ", t.start_time_utc, t.end_time_utc,"
                + " s.location FROM session s LEFT JOIN tsession t ON t.session_id = s.id WHERE " + where + " = ?"
                + " ORDER BY st, s.id", args);
        ArrayList<SessionItem> sessions = new ArrayList<SessionItem>();
        while (c.moveToNext())
            sessions.add(new SessionItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6)));
        c.close();
        // An empty list, not null, unlike loadDays.
        return sessions;
    }
}
