package cd;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;

/**
 * Sends one statistics record (JSON) of a congress to the congress server, by POST to
 * /availableCon2/resources/stats/&lt;congress id&gt;/. The result is whether the server took it.
 */
public class CongressStatsTask extends AsyncTask<String, Void, Boolean> {

    public static final String STATS_PATH = "/availableCon2/resources/stats/";

    private static final String TAG = "CongressStatsTask";

    private final Context context;
    private final int congressId;

    public CongressStatsTask(Context context, int congressId) {
        // Application context, so the task keeps no screen alive.
        this.context = context.getApplicationContext();
        this.congressId = congressId;
    }

    @Override
    protected Boolean doInBackground(String... json) {
        // Offline reports the record as not taken, without trying the servers.
        if (!NetworkUtils.isOnline(context))
            return false;
        String reply = NetworkUtils.downloadString(STATS_PATH + congressId + "/",
                context.getResources().getStringArray(R.array.master_servers), json[0]);
        if (reply == null)
            Log.w(TAG, "stats of congress " + congressId + " not sent");
        // Any reply, even an empty one, counts as taken.
        return reply != null;
    }
}
