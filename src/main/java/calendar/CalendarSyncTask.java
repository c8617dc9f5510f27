/*
 * Runs on the task's worker thread: it checks connectivity and downloads the meetings from the
 * master servers. It then takes the database's write lock from DatabaseLocks and rewrites the
 * table in one transaction. The shared DatabaseHelper is taken and given back within the call.
 */
package calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.Logger;
import database.DatabaseHelper;
import id.CongressInfo;
import id.CongressPrefs;
import locks.DatabaseLocks;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;

/**
 * Fetches the user's B2Match meetings of a congress from the server and stores them in the
 * congress database's table b2match_meeting (replacing what it held), where the user's agenda
 * reads them. The result is the number of meetings stored, or -1 when the server was not reached.
 */
public class CalendarSyncTask extends AsyncTask<Void, Void, Integer> {

    /** Path on the master servers; the congress id, a slash, the user id and a slash follow. */
    public static final String MEETINGS_PATH = "/b2match/resources/meetings/";

    private static final String TAG = "CalendarSyncTask";

    private final CongressInfo info;
    private final String congressName;
    private final Context context;

    public CalendarSyncTask(CongressInfo info, String congressName, Context context) {
        this.info = info;
        this.congressName = congressName;
        // The application context is kept, so the task holds no activity while it runs in the
        // background.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Being offline returns the same -1 as an unreachable server.
        if (!NetworkUtils.isOnline(context))
            return -1;
        // The key goes into the path and also finds the user id; e.g. key 12 and user 345 give
        // /b2match/resources/meetings/12/345/.
        int key = info.getCongressKey();
        String json = NetworkUtils.downloadString(MEETINGS_PATH + key + "/" + CongressPrefs.getUserId(context, key) + "/",
                context.getResources().getStringArray(R.array.master_servers), null);
        if (json == null) {
            Logger.error(TAG, "B2Match meetings of " + congressName + " not loaded");
            return -1;
        }
        // Parsing comes before the lock, so a reply that is not a JSON array throws before the
        // table is touched.
        JsonArray meetings = JsonParser.parseString(json).getAsJsonArray();
        String dbName = info.getCongressEntry().getDatabaseName();
        // One lock per database name is shared with readers, and it is held across the delete and
        // every insert.
        ReentrantReadWriteLock.WriteLock lock = DatabaseLocks.getLock(dbName).writeLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(context, dbName);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // If any step throws, endTransaction runs without setTransactionSuccessful and rolls
            // back, so the old meetings stay.
            db.beginTransaction();
            try {
                db.delete("b2match_meeting", null, null);
                for (JsonElement element : meetings) {
                    JsonObject meeting = element.getAsJsonObject();
                    // A meeting without a partner gets an empty object, so both partner columns
                    // are stored as null.
                    JsonObject partner = meeting.has("partner") ? meeting.getAsJsonObject("partner") : new JsonObject();
                    ContentValues values = new ContentValues();
                    // A meeting without an id throws here, which rolls back the whole sync.
                    values.put("id", meeting.get("id").getAsInt());
                    values.put("title", text(meeting, "title"));
                    values.put("begin_time", text(meeting, "begin"));
                    values.put("end_time", text(meeting, "end"));
                    values.put("location", text(meeting, "location"));
                    values.put("table_name", text(meeting, "table"));
                    values.put("type", text(meeting, "type"));
                    values.put("partner_name", text(partner, "name"));
                    values.put("partner_organisation", text(partner, "organisation"));
                    db.insert("b2match_meeting", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // The helper is released before unlocking, so the user count drops while the lock is
            // still held.
            helper.close();
            lock.unlock();
        }
        return meetings.size();
    }

    /**
     * Gives null for an absent or JSON-null member, otherwise getAsString, which turns the number
     * 5 into "5" and throws on objects or arrays.
     */
    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
