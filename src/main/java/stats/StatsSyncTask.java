package stats;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import fc.CongressEntry;
import id.CongressPrefs;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import queries.AgendaQueries;

/**
 * Sends the anonymous planner statistics of a congress, named by the one parameter: which
 * sessions and stands the user has planned, without the user's id. Only when the user agreed to
 * statistics for that congress (StatsQuestionDialog). The result is whether the server took them.
 */
public class StatsSyncTask extends AsyncTask<String, Void, Boolean> {

    /** Path on the master servers; the congress id and a slash follow. */
    public static final String STATS_PATH = "/availableCon2/resources/stats/planner/";

    private final Context context;

    public StatsSyncTask(Context context) {
        // Application context, so the background task holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... names) {
        String name = names[0];
        // Checked before anything is read, so nothing is sent without the user's consent or a
        // connection; both cases return false.
        if (!CongressPrefs.isStatsEnabled(context, name) || !NetworkUtils.isOnline(context))
            return false;
        CongressEntry congress = null;
        // A linear scan by name. If several entries share the name, the last one wins.
        for (CongressEntry entry : CongressPrefs.getCongresses(context).values())
            if (name.equals(entry.getName()))
                congress = entry;
        if (congress == null)
            return false;
        int key = congress.getKey();
        // LinkedHashMap keeps the JSON keys in insertion order, e.g.
        // {"congress":5,"sessions":[12,40],"stands":[]}.
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        stats.put("congress", key);
        stats.put("sessions", ids(AgendaQueries.getSessionIds(key, context)));
        stats.put("stands", ids(AgendaQueries.getStandIds(key, context)));
        // Any non-null reply counts as accepted; its body is not read.
        return NetworkUtils.downloadString(STATS_PATH + key + "/",
                context.getResources().getStringArray(R.array.master_servers), new Gson().toJson(stats)) != null;
    }

    private static Object ids(Integer[] ids) {
        // A null array becomes an empty list, so the key is sent as [] rather than null.
        return ids == null ? Collections.emptyList() : Arrays.asList(ids);
    }
}
