package pl.bramevex.myconf.gson.model.stats;

import android.content.Context;

import id.CongressInfo;
import id.CongressPrefs;

/**
 * One statistics record sent to the congress server (Gson model): what happened ("download"),
 * to which congress, from which server, by which installation and when (Unix seconds).
 */
public class DownloadStatsEntry {

    private String action;
    private int congress;
    private String server;
    private String user;
    private long time;

    public int getCongress() {
        return congress;
    }

    /** Fills the user and time from the app's settings; the rest is set by the calls. */
    public static class StatsBuilder {

        /**
         * build returns this same object every time, so builder calls made after build still
         * change it.
         */
        private final DownloadStatsEntry entry = new DownloadStatsEntry();

        public StatsBuilder(Context context, CongressInfo congressInfo) {
            // The user id is taken for congressInfo's congress. congress(int) sets the congress
            // that is sent independently.
            entry.user = CongressPrefs.getUserId(context, congressInfo.getCongressId());
            // Milliseconds to whole seconds, truncated: 1,234,567 ms gives 1,234.
            entry.time = System.currentTimeMillis() / 1000;
        }

        public StatsBuilder action(String action) {
            entry.action = action;
            return this;
        }

        public StatsBuilder congress(int congress) {
            entry.congress = congress;
            return this;
        }

        public StatsBuilder server(String server) {
            entry.server = server;
            return this;
        }

        public DownloadStatsEntry build() {
            return entry;
        }
    }
}
