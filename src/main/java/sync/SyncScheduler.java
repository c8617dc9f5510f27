package sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import app.sync.SyncManager;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import network.NetworkUtils;

/**
 * Keeps the congresses (by database name) whose data must be synced with the server, in the
 * preferences "sync_scheduler", and runs their syncs (SyncManager) when the device is online: at
 * once when one is scheduled, and at the next start (ServerSyncTask) for those left over.
 * Blocks: call it off the UI thread.
 */
public class SyncScheduler {

    private static final String PREFS = "sync_scheduler";
    private static final String SCHEDULED = "scheduled";
    private static final SyncScheduler instance = new SyncScheduler();

    public static SyncScheduler getInstance() {
        return instance;
    }

    /**
     * Synchronized on the single instance, so scheduling and running cannot interleave their
     * read-modify-write of the set.
     */
    public synchronized void schedule(Context context, String congressName) {
        // Copied because the set from getStringSet must not be changed; storing a new set is what
        // makes the update persist.
        Set<String> scheduled = new HashSet<String>(prefs(context).getStringSet(SCHEDULED, new HashSet<String>()));
        scheduled.add(congressName);
        prefs(context).edit().putStringSet(SCHEDULED, scheduled).commit();
        // Tries at once. When offline, the name stays stored for a later runScheduled.
        runScheduled(context);
    }

    /** Syncs the scheduled congresses that are installed, when online; the synced ones are done. */
    public synchronized void runScheduled(Context context) {
        if (!NetworkUtils.isOnline(context))
            return;
        Set<String> scheduled = new HashSet<String>(prefs(context).getStringSet(SCHEDULED, new HashSet<String>()));
        for (CongressEntry entry : CongressPrefs.getCongresses(context).values()) {
            // remove() both tests for the name and drops it. Names with no installed congress stay
            // in the set and are written back for a later run.
            if (!scheduled.remove(entry.getDatabaseName()))
                continue;
            CongressInfo info = new CongressInfo();
            info.setCongressId(entry.getId());
            info.setCongress(entry);
            info.setDownloaded(true);
            SyncManager.sync(context, info);
        }
        // Written once after the loop. Congresses whose sync was started are dropped, whatever the
        // sync's outcome.
        prefs(context).edit().putStringSet(SCHEDULED, scheduled).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
