/*
 * Reads a congress's programme from an SQLite database through static methods that each run a raw
 * query, copy the rows into plain objects and close the cursor in a finally block, so no cursor
 * outlives its call. Session lookups left-join tsession, so UTC times come back null when that
 * table has no row. Event lookups share one row mapper that runs two more queries per event for
 * its authors and speakers. Most list methods return null when nothing matches, while the two
 * search methods return a list that may be empty; the caller's database is never closed here.
 */
package schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import events.SessionLink;
import people.PersonInfo;
import player.StreamType;
import stream.StreamInfo;
import xb.ConferenceInfo;
import zc.ContactInfo;

/**
 * Reads sessions, events (presentations) and their people from a congress database. The caller
 * holds the database's read lock. Lists come back null when there is nothing to show.
 */
public class EventRepository {

    /**
     * The order of these columns is the order in which the Session constructor calls read indexes
     * 0 to 8, and the s and t aliases require the query to name session as s and tsession as t.
     */
    private static final String SESSION_COLUMNS =
            "s.id, s.title, s.location, s.start_time, s.end_time, t.start_time_utc, t.end_time_utc, s.abstract, s.description";

    /**
     * Looks in sqlite_master for a table with exactly this name, passed as a bound argument, so a
     * view or index of that name does not count; context is not read.
     */
    public static boolean hasTable(Context context, SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** True if the table exists and holds at least one row. */
    public static boolean hasRecords(Context context, SQLiteDatabase db, String table) {
        // Existence is checked first because selecting from a missing table makes rawQuery throw
        // instead of returning no rows.
        if (!hasTable(context, db, table))
            return false;
        // A table name cannot be bound as a ? argument, so it is quoted as an identifier; LIMIT 1
        // stops at the first row.
        Cursor c = db.rawQuery("SELECT 1 FROM \"" + table + "\" LIMIT 1", null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The congress's offset from UTC in seconds (0 when the congress has none). */
    public static int getTimeOffset(Context context, SQLiteDatabase db) {
        // An empty congress_time table yields 0, but the table itself must exist. With several
        // rows, which one is read is not ordered.
        Cursor c = db.rawQuery("SELECT offset_seconds FROM congress_time LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns null for an unknown id. The left join keeps a session that has no tsession row,
     * giving null at indexes 5 and 6. If tsession has several rows for one session, only the first
     * is read.
     */
    public static Session getSession(Context context, int sessionId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT " + SESSION_COLUMNS + " FROM session s LEFT JOIN tsession t ON t.session_id = s.id WHERE s.id = ?",
                new String[] { String.valueOf(sessionId) });
        try {
            if (!c.moveToFirst())
                return null;
            return new Session(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8));
        } finally {
            c.close();
        }
    }

    /**
     * A lighter lookup than getSession that reads only id and title, for links naming the session;
     * null when the id is unknown.
     */
    public static SessionLink getSessionLink(Context context, int sessionId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id, title FROM session WHERE id = ?", new String[] { String.valueOf(sessionId) });
        try {
            return c.moveToFirst() ? new SessionLink(c.getInt(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** The stream of a session, or null when it has none. */
    public static StreamInfo getStream(Context context, int sessionId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT url, type FROM session_videostream WHERE session_id = ?",
                new String[] { String.valueOf(sessionId) });
        try {
            // No row and a row with a null url are treated the same way, so a stream without a url
            // is reported as absent.
            if (!c.moveToFirst() || c.getString(0) == null)
                return null;
            // The match ignores case, so "native" or "Native" give NATIVE; any other value, null
            // included, falls back to EXTERNAL.
            StreamType type = "NATIVE".equalsIgnoreCase(c.getString(1)) ? StreamType.NATIVE : StreamType.EXTERNAL;
            return new StreamInfo(c.getString(0), type);
        } finally {
            c.close();
        }
    }

    /** The session's chairs. */
    public static List<PersonInfo> getPresenters(Context context, int sessionId, SQLiteDatabase db) {
        // Sorted by last name, then first name. people() turns an empty result into null.
        return people(db, "SELECT p.id, p.first_name, p.last_name FROM person p JOIN session_person sp ON sp.person_id = p.id"
                + " WHERE sp.session_id = ? ORDER BY p.last_name, p.first_name", sessionId);
    }

    /**
     * Rows come in start-time order, with id breaking ties so rows at the same time keep a stable
     * order. UTC times are null when event has no row for a presentation. The result is null when
     * the session has no rows.
     */
    public static ArrayList<SessionEvent> getSessionEvents(Context context, int sessionId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT p.id, p.title, p.start_time, p.end_time, e.start_time_utc, e.end_time_utc, p.rating"
                + " FROM presentation p LEFT JOIN event e ON e.event_id = p.id WHERE p.session_id = ? ORDER BY p.start_time, p.id",
                new String[] { String.valueOf(sessionId) });
        try {
            ArrayList<SessionEvent> events = new ArrayList<SessionEvent>();
            while (c.moveToNext())
                events.add(new SessionEvent(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6)));
            return events.isEmpty() ? null : events;
        } finally {
            c.close();
        }
    }

    /**
     * The row is mapped through event(), which runs two more queries while this cursor is still
     * open; null when the id is unknown.
     */
    public static Event getEvent(Context context, int eventId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id, session_id, title, start_time, end_time, abstract, stream_url FROM presentation WHERE id = ?",
                new String[] { String.valueOf(eventId) });
        try {
            return c.moveToFirst() ? event(c, db) : null;
        } finally {
            c.close();
        }
    }

    /** Every event the person takes part in, in any role. */
    public static ArrayList<Event> getEvents(Context context, int personId, SQLiteDatabase db) {
        // DISTINCT collapses the duplicate rows the join yields when the person holds several
        // roles in one presentation, for example both author and speaker.
        return events(db, "SELECT DISTINCT p.id, p.session_id, p.title, p.start_time, p.end_time, p.abstract, p.stream_url"
                + " FROM presentation p JOIN presentation_person pp ON pp.presentation_id = p.id WHERE pp.person_id = ?"
                + " ORDER BY p.start_time, p.id", String.valueOf(personId));
    }

    /**
     * The role strings author, speaker and discussant are matched exactly against
     * presentation_person.role. Each of the three getters returns null when the person has no
     * event in that role.
     */
    public static ArrayList<Event> getAuthorEvents(Context context, int personId, SQLiteDatabase db) {
        return roleEvents(db, personId, "author");
    }

    public static ArrayList<Event> getSpeakerEvents(Context context, int personId, SQLiteDatabase db) {
        return roleEvents(db, personId, "speaker");
    }

    public static ArrayList<Event> getDiscussantEvents(Context context, int personId, SQLiteDatabase db) {
        return roleEvents(db, personId, "discussant");
    }

    /** The sessions the person chairs. */
    public static ArrayList<SessionLink> getSessions(Context context, int personId, SQLiteDatabase db) {
        // DISTINCT keeps one row per session even if session_person links the person to it more
        // than once. Sessions are ordered by start time, then id, and the result is null when
        // there are none.
        Cursor c = db.rawQuery("SELECT DISTINCT s.id, s.title FROM session s JOIN session_person sp ON sp.session_id = s.id"
                + " WHERE sp.person_id = ? ORDER BY s.start_time, s.id", new String[] { String.valueOf(personId) });
        try {
            ArrayList<SessionLink> sessions = new ArrayList<SessionLink>();
            while (c.moveToNext())
                sessions.add(new SessionLink(c.getInt(0), c.getString(1)));
            return sessions.isEmpty() ? null : sessions;
        } finally {
            c.close();
        }
    }

    /** Sessions whose title, location or abstract contains the text. */
    public static ArrayList<Session> searchSessions(Context context, String text, SQLiteDatabase db) {
        // Wrapping the text in % gives a substring match, and % or _ inside the text act as
        // wildcards too. SQLite's LIKE ignores case only for ASCII letters.
        String like = "%" + text + "%";
        Cursor c = db.rawQuery("SELECT " + SESSION_COLUMNS + " FROM session s LEFT JOIN tsession t ON t.session_id = s.id"
                + " WHERE s.title LIKE ? OR s.location LIKE ? OR s.abstract LIKE ? ORDER BY s.start_time, s.id",
                new String[] { like, like, like });
        try {
            ArrayList<Session> sessions = new ArrayList<Session>();
            while (c.moveToNext())
                sessions.add(new Session(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
            // Unlike most lists in this class, an empty result is returned as an empty list, not
            // null.
            return sessions;
        } finally {
            c.close();
        }
    }

    /** Events whose title or abstract contains the text. */
    public static ArrayList<Event> searchEvents(Context context, String text, SQLiteDatabase db) {
        String like = "%" + text + "%";
        ArrayList<Event> events = events(db, "SELECT id, session_id, title, start_time, end_time, abstract, stream_url"
                + " FROM presentation WHERE title LIKE ? OR abstract LIKE ? ORDER BY start_time, id", like, like);
        // events() gives null when nothing matches; that is turned into an empty list here so
        // search callers always get a list.
        return events != null ? events : new ArrayList<Event>();
    }

    /**
     * Shared by the three role getters; DISTINCT guards against duplicate presentation_person rows
     * for the same role.
     */
    private static ArrayList<Event> roleEvents(SQLiteDatabase db, int personId, String role) {
        return events(db, "SELECT DISTINCT p.id, p.session_id, p.title, p.start_time, p.end_time, p.abstract, p.stream_url"
                + " FROM presentation p JOIN presentation_person pp ON pp.presentation_id = p.id"
                + " WHERE pp.person_id = ? AND pp.role = ? ORDER BY p.start_time, p.id", String.valueOf(personId), role);
    }

    /**
     * The SQL must select the seven presentation columns in the order event() reads them by
     * position; returns null when no row matches.
     */
    private static ArrayList<Event> events(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            ArrayList<Event> events = new ArrayList<Event>();
            while (c.moveToNext())
                events.add(event(c, db));
            return events.isEmpty() ? null : events;
        } finally {
            c.close();
        }
    }

    /**
     * Maps the current row into an Event and loads its authors and speakers with two extra
     * queries; discussants are not loaded. A list of n events therefore costs 2n more queries
     * while the outer cursor stays open.
     */
    private static Event event(Cursor c, SQLiteDatabase db) {
        int id = c.getInt(0);
        return new Event(id, c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                eventPeople(db, id, "author"), eventPeople(db, id, "speaker"));
    }

    /**
     * Unlike people(), this returns an empty list rather than null, so every Event built by
     * event() gets non-null author and speaker lists. Names are sorted by last name, then first
     * name.
     */
    private static List<PersonInfo> eventPeople(SQLiteDatabase db, int eventId, String role) {
        Cursor c = db.rawQuery("SELECT p.id, p.first_name, p.last_name FROM person p JOIN presentation_person pp ON pp.person_id = p.id"
                + " WHERE pp.presentation_id = ? AND pp.role = ? ORDER BY p.last_name, p.first_name",
                new String[] { String.valueOf(eventId), role });
        try {
            List<PersonInfo> people = new ArrayList<PersonInfo>();
            while (c.moveToNext())
                people.add(new PersonInfo(c.getInt(0), c.getString(1), c.getString(2)));
            return people;
        } finally {
            c.close();
        }
    }

    /**
     * The SQL must take one bound id and select id, first name and last name in that order; null
     * when no row matches.
     */
    private static List<PersonInfo> people(SQLiteDatabase db, String sql, int id) {
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(id) });
        try {
            List<PersonInfo> people = new ArrayList<PersonInfo>();
            while (c.moveToNext())
                people.add(new PersonInfo(c.getInt(0), c.getString(1), c.getString(2)));
            return people.isEmpty() ? null : people;
        } finally {
            c.close();
        }
    }

    /** A conference (sub-event) of the congress with its contacts, or null when there is none. */
    public static ConferenceInfo getConferenceInfo(Context context, int conferenceId, int localCongressId, SQLiteDatabase db) {
        // Both queries bind this same array, conference id first and congress id second, so the
        // placeholders in both WHERE clauses must keep that order.
        String[] ids = new String[] { String.valueOf(conferenceId), String.valueOf(localCongressId) };
        Cursor c = db.rawQuery("SELECT long_name, description, logo, start_date, end_date FROM conference"
                + " WHERE id = ? AND congress_id = ?", ids);
        // The fields are copied out before the first cursor closes, so that c can be reused for
        // the contact query.
        String longName, description, logo, startDate, endDate;
        try {
            // An unknown conference returns null before any contacts are queried.
            if (!c.moveToFirst())
                return null;
            longName = c.getString(0);
            description = c.getString(1);
            logo = c.getString(2);
            startDate = c.getString(3);
            endDate = c.getString(4);
        } finally {
            c.close();
        }
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        c = db.rawQuery("SELECT first_name, last_name, position, organization, contact_details FROM congress_contact"
                + " WHERE conference_id = ? AND congress_id = ? ORDER BY id", ids);
        try {
            while (c.moveToNext())
                contacts.add(new ContactInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        } finally {
            c.close();
        }
        // An empty contact list is passed on as null, as in the other list results of this class.
        return new ConferenceInfo(longName, description, logo, startDate, endDate, contacts.isEmpty() ? null : contacts);
    }
}
