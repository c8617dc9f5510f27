/*
 * Two reads of the partners table, each limited to one congress by a bound id: a cheap existence
 * check and the full list, with every cursor closed in finally even if reading fails.
 */
package app.sponsors;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The congress's partners (sponsors), from the congress database's partners table. */
public class SponsorQueries {

    /** A partner: name, description and web address. */
    public static class Sponsor {
        public final String name;
        public final String description;
        public final String url;

        Sponsor(String name, String description, String url) {
            this.name = name;
            this.description = description;
            this.url = url;
        }
    }

    public static boolean hasPartners(Context context, int congressId, SQLiteDatabase db) {
        // moveToFirst is true only when at least one partner row exists for the congress.
        Cursor cursor = db.rawQuery("SELECT 1 FROM partners WHERE congress_id = ? LIMIT 1", new String[]{String.valueOf(congressId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static List<Sponsor> getPartners(Context context, int congressId, SQLiteDatabase db) {
        List<Sponsor> sponsors = new ArrayList<>();
        // Partners come in their position order, ties broken by name; each row becomes a Sponsor
        // with its columns read by index 0 to 2, and no rows give an empty list.
        Cursor cursor = db.rawQuery("SELECT name, description, url FROM partners WHERE congress_id = ? ORDER BY position, name",
                new String[]{String.valueOf(congressId)});
        try {
            while (cursor.moveToNext()) {
                sponsors.add(new Sponsor(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return sponsors;
    }
}
