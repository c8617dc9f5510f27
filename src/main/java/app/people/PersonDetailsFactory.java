/*
 * Every lookup builds one SELECT on person with the same eight columns and runs it through list,
 * which turns each row into a PersonDetails in column order. The single-person lookups go through
 * one, which keeps just the first row of a LIMIT 1 query and gives null when nothing matches.
 */
package app.people;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import persons.PersonDetails;

/**
 * Reads people (table person) from a congress database: one person by id, e-mail or unique id, the
 * speakers list and the people search. The caller holds the database's read lock.
 */
public class PersonDetailsFactory {

    /**
     * The column order here must match the indexes list reads: id is index 0, photo_url index 7.
     */
    private static final String COLUMNS = "id, first_name, last_name, email, social_links, link, photo_name, photo_url";

    /** The people who speak, author, discuss or chair something. */
    private static final String SPEAKERS = "id IN (SELECT person_id FROM presentation_person UNION SELECT person_id FROM session_person)";

    public static PersonDetails forId(int id, SQLiteDatabase db) {
        return one(db, "id = ?", String.valueOf(id));
    }

    public static PersonDetails forEmail(String email, SQLiteDatabase db) {
        return one(db, "email = ? COLLATE NOCASE", email);
    }

    public static PersonDetails forUniqueId(String uniqueId, SQLiteDatabase db) {
        return one(db, "unique_id = ?", uniqueId);
    }

    public static boolean hasSpeakers(Context context, int congressId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT 1 FROM person WHERE " + SPEAKERS + " LIMIT 1", null);
        try {
            // True as soon as one speaker row exists; LIMIT 1 stops the scan there.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** All speakers, by last name. */
    public static ArrayList<PersonDetails> getSpeakers(SQLiteDatabase db) {
        return list(db, "SELECT " + COLUMNS + " FROM person WHERE " + SPEAKERS + " ORDER BY last_name, first_name");
    }

    /** People whose name contains the text. */
    public static ArrayList<PersonDetails> search(String text, SQLiteDatabase db) {
        // The text is wrapped in % on both sides and bound three times, once per placeholder; the
        // full-name test matches text spanning first and last name, e.g. "Ann Le" finds Ann Lee. A
        // % or _ in the text still acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case.
        String like = "%" + text + "%";
        return list(db, "SELECT " + COLUMNS + " FROM person WHERE first_name LIKE ? OR last_name LIKE ?"
                + " OR (first_name || ' ' || last_name) LIKE ? ORDER BY last_name, first_name", like, like, like);
    }

    private static PersonDetails one(SQLiteDatabase db, String where, String arg) {
        ArrayList<PersonDetails> found = list(db, "SELECT " + COLUMNS + " FROM person WHERE " + where + " LIMIT 1", arg);
        return found.isEmpty() ? null : found.get(0);
    }

    private static ArrayList<PersonDetails> list(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            ArrayList<PersonDetails> people = new ArrayList<PersonDetails>();
            while (c.moveToNext())
                people.add(new PersonDetails(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7)));
            return people;
        } finally {
            c.close();
        }
    }
}
