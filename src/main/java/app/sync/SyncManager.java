package app.sync;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.Logger;
import id.CongressInfo;
import id.CongressPrefs;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import queries.AgendaQueries;

/**
 * Sends the user's agenda of a congress (planned sessions, presentations and stands) to the
 * server, which keeps it for the user. Blocks: run it on a worker thread.
 */
public class SyncManager {

    /** Path on the master servers; the congress id and a slash follow. */
    public static final String SYNC_PATH = "/sync/resources/agenda/";

    private static final String TAG = "SyncManager";

    public static void sync(Context context, CongressInfo info) {
        // When offline, nothing is sent and nothing is logged.
        if (!NetworkUtils.isOnline(context))
            return;
        int key = info.getCongressKey();
        // LinkedHashMap keeps the JSON fields in this order: congress, user, sessions,
        // presentations, stands.
        Map<String, Object> agenda = new LinkedHashMap<String, Object>();
        agenda.put("congress", key);
        agenda.put("user", CongressPrefs.getUserId(context, key));
        agenda.put("sessions", ids(AgendaQueries.getSessionIds(key, context)));
        agenda.put("presentations", ids(AgendaQueries.getPresentationIds(key, context)));
        agenda.put("stands", ids(AgendaQueries.getStandIds(key, context)));
        // The agenda JSON is sent as the request body. The reply's content is not used, only
        // whether a reply came.
        String reply = NetworkUtils.downloadString(SYNC_PATH + key + "/",
                context.getResources().getStringArray(R.array.master_servers), new Gson().toJson(agenda));
        if (reply == null)
            Logger.error(TAG, "agenda of congress " + key + " not synced: no server answers");
    }

    /**
     * A null array is sent as an empty list, so the server always gets three lists.
     */
    private static Object ids(Integer[] ids) {
        return ids == null ? Collections.emptyList() : Arrays.asList(ids);
    }
}
