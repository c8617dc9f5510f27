package cd;

import android.content.Context;
import android.os.AsyncTask;

import sync.SyncScheduler;

/**
 * At start: runs the syncs with the server that were scheduled while the device was offline
 * (SyncScheduler).
 */
public class ServerSyncTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public ServerSyncTask(Context context) {
        // Application context, so the task holds no screen while the scheduled syncs run.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SyncScheduler.getInstance().runScheduled(context);
        return null;
    }
}
