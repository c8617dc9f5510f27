/*
 * Reads the live_streams table without any congress filter, so it covers whatever the given
 * database holds: hasStreams checks for a first row, and getStreams builds the list.
 */
package app.streams;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The congress's live streams, from the congress database's live_streams table. */
public class StreamQueries {

    /** A live stream: its title, the room or session it shows and the address it plays from. */
    public static class LiveStream {
        public final String title;
        public final String subtitle;
        public final String url;

        LiveStream(String title, String subtitle, String url) {
            this.title = title;
            this.subtitle = subtitle;
            this.url = url;
        }
    }

    public static boolean hasStreams(Context context, SQLiteDatabase db) {
        // LIMIT 1 plus moveToFirst answers whether the table has any row at all.
        Cursor cursor = db.rawQuery("SELECT 1 FROM live_streams LIMIT 1", null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static List<LiveStream> getStreams(Context context, SQLiteDatabase db) {
        List<LiveStream> streams = new ArrayList<>();
        // Ordered by position, then title; the cursor is closed in finally even when reading a row
        // throws, and an empty table gives an empty list, not null.
        Cursor cursor = db.rawQuery("SELECT title, subtitle, url FROM live_streams ORDER BY position, title", null);
        try {
            while (cursor.moveToNext()) {
                streams.add(new LiveStream(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return streams;
    }
}
