package hd;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import app.update.CongressDownloader;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;

/**
 * Brings a downloaded congress up to date: looks the congress up in the server's list and, when
 * the server's database is newer than the installed one, downloads and installs it. The result is
 * whether a newer database was installed.
 */
public class CongressDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CongressDownloadTask";

    private final Context context;
    private final CongressInfo congressInfo;

    public CongressDownloadTask(Context context, CongressInfo congressInfo) {
        // Only the application context is held, since the task may outlive its caller.
        this.context = context.getApplicationContext();
        this.congressInfo = congressInfo;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        CongressEntry installed = CongressPrefs.getCongresses(context).get(congressInfo.getCongressId());
        // Returns false with no network access when the congress is not installed or the device is
        // offline.
        if (installed == null || !NetworkUtils.isOnline(context))
            return false;
        CongressEntry latest = findOnServer(installed);
        // Installs only when the server's date is strictly later. An installed entry without a
        // date counts as older than any dated server entry. A server entry without a date is never
        // installed.
        if (latest == null || latest.getUpdated() == null
                || (installed.getUpdated() != null && !latest.getUpdated().after(installed.getUpdated())))
            return false;
        try {
            CongressDownloader.getInstance().install(context, latest);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "update of " + installed.getDatabaseName() + " failed: " + e);
            return false;
        }
    }

    /** The server's list entry of an installed congress (searched by its name), or null. */
    private CongressEntry findOnServer(CongressEntry installed) {
        // The lookup uses the database name, encoded as a path segment. The match is then
        // confirmed by id, so other entries in the reply are ignored.
        String json = NetworkUtils.downloadString(CongressDownloader.CONGRESSES_PATH + "pname/"
                        + Uri.encode(installed.getDatabaseName()) + "/",
                context.getResources().getStringArray(R.array.master_servers), null);
        if (json == null)
            return null;
        for (CongressEntry entry : CongressEntry.listFromJson(json))
            if (entry.getId() == installed.getId())
                return entry;
        return null;
    }
}
