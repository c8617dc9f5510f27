package app.update;

import android.content.Context;

import fc.CongressEntry;
import id.CongressPrefs;
import network.NetworkUtils;

/**
 * The version check of one congress's database: the mirrors report the date of the newest
 * database the server builds for the congress, which is compared with the date of the installed
 * copy.
 */
public class VersionCheck {

    /** Path on the mirrors; the congress id and a slash follow. Answers the congress's record. */
    public static final String VERSION_PATH = "/delta3/resources/version/";

    public interface Callback {
        void onChecked(Result result);
    }

    public static class Result {
        private final CongressEntry latest;
        private final boolean updateAvailable;

        public Result(CongressEntry latest, boolean updateAvailable) {
            this.latest = latest;
            this.updateAvailable = updateAvailable;
        }

        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        /** The server's record of the congress, with the date of its newest database. */
        public CongressEntry getLatest() {
            return latest;
        }
    }

    /**
     * Asks the mirrors for the congress's record; null when none answers. An update is available
     * when the congress is not installed or the server's database is newer than the installed one.
     * Blocks: call off the UI thread.
     */
    public static Result check(Context context, CongressEntry congress, String[] mirrors) {
        // Null body: the record is only fetched, not posted.
        String json = NetworkUtils.downloadString(VERSION_PATH + congress.getId() + "/", mirrors, null);
        if (json == null)
            return null;
        CongressEntry latest = CongressEntry.fromJson(json);
        // Looked up by congress id, the key of the stored congress map.
        CongressEntry installed = CongressPrefs.getCongresses(context).get(congress.getId());
        boolean newer = installed == null || installed.getUpdated() == null
                || (latest.getUpdated() != null && latest.getUpdated().after(installed.getUpdated()));
        // A copy that is not installed, or has no date, always counts as outdated. A server record
        // without a date is never newer than a dated copy.
        return new Result(latest, newer);
    }
}
