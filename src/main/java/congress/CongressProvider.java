/*
 * Reads the congress table of one congress database into a list ordered by id, through the shared,
 * counted DatabaseHelper.
 */
package congress;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import database.DatabaseHelper;
import fc.CongressEntry;

/** Lists the congresses a congress database holds (its congress table). */
public class CongressProvider {

    public static ArrayList<CongressItem> getCongressList(Context context, CongressEntry source) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, source.getDatabaseName());
        ArrayList<CongressItem> list = new ArrayList<CongressItem>();
        try {
            SQLiteDatabase db = helper.getDatabase();
            Cursor c = db.rawQuery("SELECT id, name FROM congress ORDER BY id", null);
            // An empty table gives an empty list, never null.
            while (c.moveToNext())
                list.add(new CongressItem(c.getInt(0), c.getString(1)));
            c.close();
        } finally {
            // Releasing in finally gives back this call's use of the helper even when the query
            // throws.
            helper.release();
        }
        return list;
    }
}
