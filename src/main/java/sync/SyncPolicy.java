package sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * When the user's agenda of a congress is synced with the server: at most once an hour. A "yes"
 * counts as the sync, so the next one is due an hour later.
 */
public class SyncPolicy {

    private static final String PREFS = "agenda_sync";
    private static final long SYNC_INTERVAL = 60 * 60 * 1000;

    public static boolean needsSync(Context context, int congressId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        String key = "last_sync_" + congressId;
        long now = new Date().getTime();
        // With no stored time, the call always syncs. Example: last sync at 10:00 gives false at
        // 10:59 and true at 11:00. A clock set back keeps returning false until the hour has
        // passed.
        if (prefs.contains(key) && now - prefs.getLong(key, 0L) < SYNC_INTERVAL)
            return false;
        // Stored before the sync runs, so a second call right after returns false. commit() writes
        // at once.
        prefs.edit().putLong(key, now).commit();
        return true;
    }
}
