/*
 * Reads one congress's business cards from that congress's own SQLite database while holding the
 * database's shared read lock. The drawer's isEnabled check and the card list run the same query.
 * A card's three fields may be null where the column is NULL.
 */
package app.bcards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;

/**
 * The business cards a congress publishes (its business_cards table): the drawer offers the
 * screen only when there are some.
 */
public class BcardsGateway {

    /** A business card: the person's name, company and e-mail address. */
    public static class Bcard {
        public final String name;
        public final String company;
        public final String email;

        Bcard(String name, String company, String email) {
            this.name = name;
            this.company = company;
            this.email = email;
        }
    }

    public static boolean isEnabled(Context context, CongressInfo congress) {
        // isEnabled loads the full list and only tests it for emptiness. A congress with no rows
        // hides the screen.
        return !getCards(context, congress).isEmpty();
    }

    public static List<Bcard> getCards(Context context, CongressInfo congress) {
        String dbName = congress.getEntry().getDatabaseName();
        // The read lock for this database name is taken before the helper is fetched and is
        // released last. Readers share it, while a holder of the write lock excludes them.
        Lock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(context, dbName);
        try {
            SQLiteDatabase db = helper.getDatabase();
            List<Bcard> cards = new ArrayList<>();
            // Rows are filtered by the entry's congress id, passed as a bound string argument, and
            // sorted by name.
            Cursor cursor = db.rawQuery("SELECT name, company, email FROM business_cards WHERE congress_id = ? ORDER BY name",
                    new String[]{String.valueOf(congress.getEntry().getCongressId())});
            try {
                while (cursor.moveToNext()) {
                    cards.add(new Bcard(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                }
            } finally {
                // The cursor is closed here, before the outer finally releases the helper.
                cursor.close();
            }
            return cards;
        } finally {
            helper.release();
            lock.unlock();
        }
    }
}
