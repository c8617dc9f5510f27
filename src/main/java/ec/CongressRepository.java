/*
 * Runs three queries on the caller's open database, all bound to the same id. They read the
 * congress row, then at most one contact, then the partners. Each cursor is closed in its own
 * finally before the variable is reused, and the database is neither opened nor closed here.
 */
package ec;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import zc.ContactInfo;

/**
 * Reads a congress's own details (tables congress, congress_contact, congress_partner) from its
 * database. The caller holds the database's read lock.
 */
public class CongressRepository {

    /** The congress with this id in its database, or null when the database has no such row. */
    public static CongressDetails getCongressDetails(Context context, int localId, SQLiteDatabase db) {
        // This one-element array binds the ? in all three queries.
        String[] id = new String[] { String.valueOf(localId) };
        Cursor c = db.rawQuery("SELECT name, start_date, end_date, logo FROM congress WHERE id = ?", id);
        String name, startDate, endDate, logo;
        try {
            // With no row the method returns null, and the finally still closes the cursor.
            if (!c.moveToFirst())
                return null;
            name = c.getString(0);
            startDate = c.getString(1);
            endDate = c.getString(2);
            logo = c.getString(3);
        } finally {
            c.close();
        }

        ContactInfo contactPerson = null;
        // Only a contact of the congress itself counts: conference_id IS NULL leaves out contacts
        // tied to a conference, and the lowest id wins.
        c = db.rawQuery("SELECT first_name, last_name, position, organization, contact_details FROM congress_contact"
                + " WHERE congress_id = ? AND conference_id IS NULL ORDER BY id LIMIT 1", id);
        try {
            if (c.moveToFirst())
                contactPerson = new ContactInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
        } finally {
            c.close();
        }

        ArrayList<CongressPartner> partners = new ArrayList<CongressPartner>();
        c = db.rawQuery("SELECT name, info FROM congress_partner WHERE congress_id = ? ORDER BY id", id);
        try {
            while (c.moveToNext())
                partners.add(new CongressPartner(c.getString(0), c.getString(1)));
        } finally {
            c.close();
        }
        // An empty partner list becomes null, so callers test for null rather than for emptiness.
        return new CongressDetails(name, startDate, endDate, logo, contactPerson, partners.isEmpty() ? null : partners);
    }
}
