package schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import xb.ConferenceInfo;
import zc.ContactInfo;

/**
 * Reads events of a congress database. The caller holds the database's read lock.
 */
public class EventRepository {

    /** A conference (sub-event) of the congress with its contacts, or null when there is none. */
    public static ConferenceInfo getConferenceInfo(Context context, int conferenceId, int localCongressId, SQLiteDatabase db) {
        String[] ids = new String[] { String.valueOf(conferenceId), String.valueOf(localCongressId) };
        Cursor c = db.rawQuery("SELECT long_name, description, logo, start_date, end_date FROM conference"
                + " WHERE id = ? AND congress_id = ?", ids);
        String longName, description, logo, startDate, endDate;
        try {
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
        return new ConferenceInfo(longName, description, logo, startDate, endDate, contacts.isEmpty() ? null : contacts);
    }
}
