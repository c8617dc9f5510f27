package stats;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;

/**
 * Reports one usage event (e.g. a session added to or removed from the planner) to the server's
 * stats upload. Executed with the congress key and the JSON that buildStatsParams made; the result
 * is whether the server took it.
 */
public class StatsTask extends AsyncTask<String, Void, Boolean> {

    /**
     * params[0], the congress key, is appended as is, e.g. a key of 5 gives ".../stats/5".
     */
    public static final String PATH = "/availableCon2/resources/stats/";

    private final Context context;

    public StatsTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The stats entry: action 1 = added, 2 = removed. */
    public static String buildStatsParams(int congressId, int id, String type, int action, String userId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("congress", congressId);
        entry.addProperty("id", id);
        entry.addProperty("type", type);
        entry.addProperty("action", action);
        entry.addProperty("user", userId);
        // Milliseconds since the Unix epoch at the time the entry is built, not when it is sent.
        entry.addProperty("time", System.currentTimeMillis());
        return entry.toString();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (!NetworkUtils.isOnline(context))
            return false;
        // params[1] is the JSON body; both entries must be passed or indexing throws.
        String reply = NetworkUtils.downloadString(PATH + params[0], context.getResources().getStringArray(R.array.master_servers), params[1]);
        // Any non-null reply counts as accepted.
        return reply != null;
    }
}
