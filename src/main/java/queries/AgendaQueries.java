/*
 * Reads and writes the planner tables (planner_session, planner_event, planner_stand), reads and
 * clears the queued server changes in planner_sync, and builds the day lists and the one-day item
 * list of my agenda. Calls that take a key go through withDatabase, which looks up the congress's
 * database name, takes that name's read lock, runs one Work callback, then closes the helper and
 * releases the lock in finally; insert, delete, contains and ids are those callbacks. The day
 * lists and getMyAgenda share day(), which uses either the shifted UTC time or the stored time and
 * keeps its first ten characters.
 */
package queries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import database.DatabaseHelper;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import items.B2MatchItem;
import items.EventItem;
import items.SessionItem;
import items.Track;
import locks.DatabaseLocks;
import people.PersonInfo;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import settings.CongressSetting;

/**
 * The user's planner (my agenda): the sessions, events and stands the user added, kept in the
 * planner_* tables of each congress's database, and the planner changes the server sends
 * (planner_sync). Calls that take a congress key instead of a database open that congress's
 * database themselves under its read lock (re-entrant, so callers that already hold it may call
 * them); calls that take a database run with the caller's lock.
 */
public class AgendaQueries {

    /**
     * Values of planner_sync.item_type; the sync lookups and clears below match only rows carrying
     * exactly these strings.
     */
    private static final String SESSION = "session";
    private static final String PRESENTATION = "presentation";
    private static final String STAND = "stand";

    public static boolean tableExists(String table, Context context, SQLiteDatabase db) {
        // Searches sqlite_master for type 'table', so views and indexes of that name do not count.
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
        try {
            // moveToFirst is true only when a row matched; the cursor is closed in finally even if
            // it throws.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    // ---- sessions

    /** Adds the session to the planner; false if it is already there. */
    public static boolean canAddSession(int congressKey, int sessionId, Context context) {
        // A false result relies on a uniqueness constraint on session_id, because CONFLICT_IGNORE
        // skips only rows that violate one.
        return insert(congressKey, context, "planner_session", "session_id", sessionId);
    }

    /** Removes the session from the planner; false if it was not there. */
    public static boolean canRemoveSession(int congressKey, int sessionId, Context context) {
        return delete(congressKey, context, "planner_session", "session_id", sessionId);
    }

    public static boolean addSessionToAgenda(int congressKey, int sessionId, Context context) {
        return canAddSession(congressKey, sessionId, context);
    }

    public static boolean removeSessionFromAgenda(int congressKey, int sessionId, Context context) {
        return canRemoveSession(congressKey, sessionId, context);
    }

    /**
     * The argument order here (context, sessionId, congressKey) differs from the add and remove
     * calls.
     */
    public static boolean isInPlanner(Context context, int sessionId, int congressKey) {
        return contains(congressKey, context, "planner_session", "session_id", sessionId);
    }

    public static Integer[] getSessionIds(int congressKey, Context context) {
        // Ordered by the added timestamp that insert stores, so the oldest addition comes first;
        // an empty planner gives an empty array, not null.
        return ids(congressKey, context, "SELECT session_id FROM planner_session ORDER BY added");
    }

    /** The events (presentations) in the planner. */
    public static Integer[] getPresentationIds(int congressKey, Context context) {
        return ids(congressKey, context, "SELECT event_id FROM planner_event ORDER BY added");
    }

    /**
     * Whether the session may go into the planner: -1 if it does not exist or needs a
     * registration (session.registration) that none of the congress's settings grants (a setting
     * of that name with the value "true" or "on"); else the session's id.
     */
    public static int findPlanEntry(Context context, int sessionId, ArrayList<CongressSetting> settings, SQLiteDatabase db) {
        // Only the session table is read, so a session already in the planner still returns its
        // id.
        Cursor c = db.rawQuery("SELECT id, registration FROM session WHERE id = ?", new String[] { String.valueOf(sessionId) });
        try {
            if (!c.moveToFirst())
                return -1;
            String registration = c.getString(1);
            // A session with no registration requirement can always be planned.
            if (registration == null || registration.length() == 0)
                return c.getInt(0);
            // Example: registration "workshop" is granted by a setting named "workshop" whose
            // value is "TRUE", "true" or "On" (case ignored), but not by "workshop" = "yes"; the
            // name itself must match exactly.
            if (settings != null)
                for (CongressSetting setting : settings)
                    if (registration.equals(setting.getName())
                            && ("true".equalsIgnoreCase(setting.getValue()) || "on".equalsIgnoreCase(setting.getValue())))
                        return c.getInt(0);
            return -1;
        } finally {
            c.close();
        }
    }

    // ---- events (presentations)

    public static boolean addEvent(int congressKey, int eventId, Context context) {
        // Events have their own table and id column, so a session and an event with the same id do
        // not collide.
        return insert(congressKey, context, "planner_event", "event_id", eventId);
    }

    public static boolean removeEvent(int congressKey, int eventId, Context context) {
        return delete(congressKey, context, "planner_event", "event_id", eventId);
    }

    public static boolean isEventInPlanner(Context context, int eventId, int congressKey) {
        return contains(congressKey, context, "planner_event", "event_id", eventId);
    }

    // ---- stands

    public static boolean addStand(int congressKey, int standId, Context context) {
        return insert(congressKey, context, "planner_stand", "stand_id", standId);
    }

    public static boolean removeStand(int congressKey, int standId, Context context) {
        return delete(congressKey, context, "planner_stand", "stand_id", standId);
    }

    public static boolean removeStandFromAgenda(int congressKey, int standId, Context context) {
        return removeStand(congressKey, standId, context);
    }

    public static Integer[] getStandIds(int congressKey, Context context) {
        return ids(congressKey, context, "SELECT stand_id FROM planner_stand ORDER BY added");
    }

    // ---- planner changes sent by the server

    public static List<Integer> getSessionIdsToRemove(Context context, SQLiteDatabase db) {
        // Returns the queued rows with action "remove" as an empty list, never null, when there
        // are none; reading leaves the rows in place until clearSessions.
        return syncIds(db, SESSION, "remove");
    }

    public static List<Integer> getSessionIdsToAdd(Context context, SQLiteDatabase db) {
        return syncIds(db, SESSION, "add");
    }

    public static List<Integer> getStandIdsToRemove(Context context, SQLiteDatabase db) {
        return syncIds(db, STAND, "remove");
    }

    public static void clearSessions(Context context, SQLiteDatabase db) {
        // Drops every queued add and remove of this type, so read both lists before calling it.
        db.delete("planner_sync", "item_type = ?", new String[] { SESSION });
    }

    public static void clearPresentations(Context context, SQLiteDatabase db) {
        db.delete("planner_sync", "item_type = ?", new String[] { PRESENTATION });
    }

    public static void clearStands(Context context, SQLiteDatabase db) {
        db.delete("planner_sync", "item_type = ?", new String[] { STAND });
    }

    // ---- my agenda

    /** Removes planner sessions and events the congress no longer has; returns how many. */
    public static int removeOutdated(Context context, SQLiteDatabase db) {
        // A planner row survives only while its id still appears in session or presentation;
        // planner_stand is not touched. Example: two stale sessions and one stale event return 3.
        int removed = db.delete("planner_session", "session_id NOT IN (SELECT id FROM session)", null);
        removed += db.delete("planner_event", "event_id NOT IN (SELECT id FROM presentation)", null);
        return removed;
    }

    public static int removeObsoleteItems(Context context, SQLiteDatabase db) {
        return removeOutdated(context, db);
    }

    /** Copies the current title and times of each planner event from the congress data. */
    public static void refreshEvents(Context context, SQLiteDatabase db) {
        // Each column comes from a correlated subquery on the same id; the WHERE limits the update
        // to events still in presentation, since for a vanished event the subqueries would yield
        // NULL and wipe the stored copy.
        db.execSQL("UPDATE planner_event SET"
                + " title = (SELECT title FROM presentation WHERE id = event_id),"
                + " start_time = (SELECT start_time FROM presentation WHERE id = event_id),"
                + " end_time = (SELECT end_time FROM presentation WHERE id = event_id)"
                + " WHERE event_id IN (SELECT id FROM presentation)");
    }

    public static void updatePlannerEvents(Context context, SQLiteDatabase db) {
        refreshEvents(context, db);
    }

    /**
     * The days ("yyyy-MM-dd", sorted) of the planner's sessions; null when there are none. With
     * local times (and the session's UTC time known) the day is that of the UTC time shifted by
     * offsetMinutes.
     */
    public static ArrayList<String> loadDates(Context context, int congressId, int userId, SQLiteDatabase db,
            int offsetMinutes, Boolean local) {
        // The LEFT JOIN keeps sessions without a tsession row; their UTC column is null, so day()
        // uses the stored start_time for them.
        return days(db, "SELECT s.start_time, t.start_time_utc FROM planner_session ps JOIN session s ON s.id = ps.session_id"
                + " LEFT JOIN tsession t ON t.session_id = s.id", offsetMinutes, local);
    }

    /** As loadDates, for the planner's events. */
    public static ArrayList<String> loadEvents(Context context, int congressId, int userId, SQLiteDatabase db,
            int offsetMinutes, Boolean local) {
        return days(db, "SELECT p.start_time, e.start_time_utc FROM planner_event pe JOIN presentation p ON p.id = pe.event_id"
                + " LEFT JOIN event e ON e.event_id = p.id", offsetMinutes, local);
    }

    /**
     * The days of the user's B2Match meetings (synced by the calendar sync into the congress's
     * database, which this opens itself): they join the planner's days in my agenda.
     */
    public static ArrayList<String> loadTodayEvents(Context context, int userId, BaseFragment.State state) {
        // Unlike loadDates and loadEvents, this resolves the key from the fragment state and takes
        // the read lock itself through withDatabase.
        return withDatabase(state.getCongress().getKey(), context, new Work<ArrayList<String>>() {
            public ArrayList<String> run(SQLiteDatabase db) {
                // Passes the date part as the time and NULL as the UTC time with local false, so
                // day() keeps the stored date and meetings are never shifted.
                return days(db, "SELECT substr(begin_time, 1, 10), NULL FROM b2match_meeting", 0, false);
            }
        });
    }

    /**
     * The user's agenda of one day, by start time: planner sessions (with chairs), planner events
     * and B2Match meetings. With local times (and UTC times known) sessions and events fall on the
     * day of their UTC time shifted by tzHours; B2Match meetings keep their UTC time.
     */
    public static ArrayList<SessionItem> getMyAgenda(Context context, int congressId, int timestamp, String day,
            SQLiteDatabase db, CongressInfo appState, double tzHours, Boolean local) {
        // Truncates toward zero: tzHours 5.5 gives 330 minutes, -3.75 gives -225.
        int offsetMinutes = (int) (tzHours * 60);
        ArrayList<SessionItem> items = new ArrayList<SessionItem>();
        // Every planner session is read and filtered in Java, because the local shift is done by
        // shift() rather than in SQL.
        Cursor c = db.rawQuery("SELECT s.id, s.title, s.start_time, s.end_time, t.start_time_utc, t.end_time_utc, s.location"
                + " FROM planner_session ps JOIN session s ON s.id = ps.session_id LEFT JOIN tsession t ON t.session_id = s.id", null);
        try {
            while (c.moveToNext())
                if (day.equals(day(c.getString(2), c.getString(4), offsetMinutes, local))) {
                    SessionItem item = new SessionItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                            c.getString(4), c.getString(5), c.getString(6));
                    // Two further queries for each kept session; chairs may be null when the
                    // session has none.
                    item.setChairs(chairs(db, c.getInt(0)));
                    item.setTracks(tracks(db, c.getInt(0)));
                    items.add(item);
                }
        } finally {
            c.close();
        }
        // Title and times come from the planner_event copy that refreshEvents keeps current, while
        // the session title, location and id come through LEFT JOINs, so an event whose
        // presentation or session is gone still appears, with nulls in those columns.
        c = db.rawQuery("SELECT pe.event_id, pe.title, s.title, pe.start_time, pe.end_time, e.start_time_utc, e.end_time_utc, s.location, s.id"
                + " FROM planner_event pe LEFT JOIN presentation p ON p.id = pe.event_id LEFT JOIN session s ON s.id = p.session_id"
                + " LEFT JOIN event e ON e.event_id = pe.event_id", null);
        try {
            while (c.moveToNext())
                if (day.equals(day(c.getString(3), c.getString(5), offsetMinutes, local))) {
                    EventItem item = new EventItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getString(6), c.getString(7));
                    // Tracks are those of the parent session, not of the event itself.
                    item.setTracks(tracks(db, c.getInt(8)));
                    items.add(item);
                }
        } finally {
            c.close();
        }
        // Meetings are matched in SQL on the date part of begin_time, with no local shift.
        c = db.rawQuery("SELECT id, title, begin_time, end_time, table_name, location, type, partner_name, partner_organisation"
                + " FROM b2match_meeting WHERE substr(begin_time, 1, 10) = ?", new String[] { day });
        try {
            while (c.moveToNext()) {
                Meeting meeting = new Meeting(c.getInt(0), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getString(7), c.getString(8));
                // isoTime turns both times into the "yyyy-MM-dd HH:mm:ss" layout before they reach
                // the item.
                items.add(new B2MatchItem(c.getInt(0), c.getString(1), meeting, isoTime(c.getString(2)), isoTime(c.getString(3))));
            }
        } finally {
            c.close();
        }
        // Compares start times as text, which follows time order for strings in the same
        // "yyyy-MM-dd HH:mm:ss" layout; String.valueOf turns a null start into "null", which sorts
        // after any digit-led time. Collections.sort is stable, so equal starts keep the order
        // sessions, events, meetings.
        Collections.sort(items, new Comparator<SessionItem>() {
            public int compare(SessionItem a, SessionItem b) {
                return String.valueOf(a.getStartTime()).compareTo(String.valueOf(b.getStartTime()));
            }
        });
        return items;
    }

    private static ArrayList<PersonInfo> chairs(SQLiteDatabase db, int sessionId) {
        ArrayList<PersonInfo> chairs = new ArrayList<PersonInfo>();
        // Only session_person rows with role 'chair' count.
        Cursor c = db.rawQuery("SELECT p.id, p.first_name, p.last_name FROM session_person sp JOIN person p ON p.id = sp.person_id"
                + " WHERE sp.session_id = ? AND sp.role = 'chair'", new String[] { String.valueOf(sessionId) });
        try {
            while (c.moveToNext())
                chairs.add(new PersonInfo(c.getInt(0), c.getString(1), c.getString(2)));
        } finally {
            c.close();
        }
        // Returns null rather than an empty list, unlike tracks, so callers have to check for
        // null.
        return chairs.isEmpty() ? null : chairs;
    }

    /** The tracks of a session, by id (none for a session id of 0). */
    private static List<Track> tracks(SQLiteDatabase db, int sessionId) {
        List<Track> tracks = new ArrayList<Track>();
        // Ordered by track id so the list comes out in the same order on every call.
        Cursor c = db.rawQuery("SELECT t.id, t.name, t.color FROM session_track st JOIN track t ON t.id = st.track_id"
                + " WHERE st.session_id = ? ORDER BY t.id", new String[] { String.valueOf(sessionId) });
        try {
            while (c.moveToNext())
                tracks.add(new Track(c.getInt(0), c.getString(1), c.getString(2)));
        } finally {
            c.close();
        }
        return tracks;
    }

    /** "2022-09-19T06:00:00Z" as "2022-09-19 06:00:00"; null stays null. */
    private static String isoTime(String iso) {
        // Needs at least 19 characters; it copies the date (characters 0-9) and time (11-18),
        // dropping the 'T' and anything after the seconds, such as 'Z' or fractions, with no
        // time-zone conversion.
        return iso == null || iso.length() < 19 ? null : iso.substring(0, 10) + " " + iso.substring(11, 19);
    }

    // ---- helpers

    private static ArrayList<String> days(SQLiteDatabase db, String sql, int offsetMinutes, Boolean local) {
        ArrayList<String> days = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                String day = day(c.getString(0), c.getString(1), offsetMinutes, local);
                // Rows without a usable day are skipped, and each day is kept once, at its first
                // appearance.
                if (day != null && !days.contains(day))
                    days.add(day);
            }
        } finally {
            c.close();
        }
        // Sorting "yyyy-MM-dd" strings as text puts them in date order.
        Collections.sort(days);
        // Returns null, not an empty list, when no row gave a day.
        return days.isEmpty() ? null : days;
    }

    private static String day(String time, String utcTime, int offsetMinutes, Boolean local) {
        // The shifted UTC time is used only when local is Boolean.TRUE and a UTC time exists, and
        // a null local counts as false. When shift cannot parse the time, it returns null and the
        // row gets no day instead of falling back to time.
        String t = local != null && local && utcTime != null ? shift(utcTime, offsetMinutes) : time;
        // A time shorter than ten characters also gives null.
        return t != null && t.length() >= 10 ? t.substring(0, 10) : null;
    }

    /** A UTC time "yyyy-MM-dd HH:mm:ss" shifted by the offset; null if it does not parse. */
    private static String shift(String utcTime, int offsetMinutes) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
        // pinned to UTC, so parsing and formatting add no device-zone shift: "2022-09-19 22:30:00"
        // with 120 gives "2022-09-20 00:30:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // offsetMinutes * 60000L is computed as a long, so large offsets do not overflow int.
            return format.format(new Date(format.parse(utcTime).getTime() + offsetMinutes * 60000L));
        } catch (ParseException e) {
            return null;
        }
    }

    private static List<Integer> syncIds(SQLiteDatabase db, String type, String action) {
        // type and action are bound parameters; with no ORDER BY, ids come in whatever order
        // SQLite returns them.
        Cursor c = db.rawQuery("SELECT item_id FROM planner_sync WHERE item_type = ? AND action = ?", new String[] { type, action });
        try {
            List<Integer> ids = new ArrayList<Integer>();
            while (c.moveToNext())
                ids.add(c.getInt(0));
            return ids;
        } finally {
            c.close();
        }
    }

    private static String databaseName(Context context, int congressKey) {
        // An unknown key throws IllegalArgumentException here, before withDatabase takes any lock.
        CongressEntry entry = CongressPrefs.getCongresses(context).get(congressKey);
        if (entry == null)
            throw new IllegalArgumentException("No congress " + congressKey);
        return entry.getDatabaseName();
    }

    private interface Work<T> {
        T run(SQLiteDatabase db);
    }

    private static <T> T withDatabase(int congressKey, Context context, Work<T> work) {
        String name = databaseName(context, congressKey);
        // The lock is per database name and shared: several planner calls may run at once, while a
        // holder of the write lock keeps them all out.
        ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(name).readLock();
        lock.lock();
        // Once work starts, the finally closes the helper and only then releases the lock, even
        // when work throws.
        DatabaseHelper helper = DatabaseHelper.getInstance(context, name);
        try {
            return work.run(helper.getDatabase());
        } finally {
            helper.close();
            lock.unlock();
        }
    }

    private static boolean insert(int congressKey, Context context, final String table, final String column, final int id) {
        return withDatabase(congressKey, context, new Work<Boolean>() {
            public Boolean run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(column, id);
                // added holds epoch milliseconds and is the column the ids() queries order by.
                values.put("added", System.currentTimeMillis());
                // insertWithOnConflict returns -1 when CONFLICT_IGNORE skipped the row, so adding
                // the same item again reports false.
                return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
            }
        });
    }

    private static boolean delete(int congressKey, Context context, final String table, final String column, final int id) {
        return withDatabase(congressKey, context, new Work<Boolean>() {
            public Boolean run(SQLiteDatabase db) {
                // True only when at least one row was deleted; an id that is not present gives
                // false.
                return db.delete(table, column + " = ?", new String[] { String.valueOf(id) }) > 0;
            }
        });
    }

    private static boolean contains(int congressKey, Context context, final String table, final String column, final int id) {
        return withDatabase(congressKey, context, new Work<Boolean>() {
            public Boolean run(SQLiteDatabase db) {
                // table and column are spliced into the SQL because SQLite cannot bind
                // identifiers; only the id is bound.
                Cursor c = db.rawQuery("SELECT 1 FROM " + table + " WHERE " + column + " = ?", new String[] { String.valueOf(id) });
                try {
                    return c.moveToFirst();
                } finally {
                    c.close();
                }
            }
        });
    }

    private static Integer[] ids(int congressKey, Context context, final String sql) {
        return withDatabase(congressKey, context, new Work<Integer[]>() {
            public Integer[] run(SQLiteDatabase db) {
                Cursor c = db.rawQuery(sql, null);
                try {
                    // The array is sized from getCount before the loop, and each row fills one
                    // slot in query order.
                    Integer[] ids = new Integer[c.getCount()];
                    for (int i = 0; c.moveToNext(); i++)
                        ids[i] = c.getInt(0);
                    return ids;
                } finally {
                    c.close();
                }
            }
        });
    }
}
