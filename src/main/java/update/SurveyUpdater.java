package update;

import java.util.Date;

import fc.CongressEntry;

/**
 * Callbacks of the automatic download of a newer congress database. The result codes are those of
 * the downloader: -1 started, -2 nothing new, -3 installed.
 */
public class SurveyUpdater {

    public interface Listener {
        void onEmpty(CongressEntry entry);

        void onLoaded(boolean updated, Date newDate, CongressEntry entry);
    }

    public interface ResultListener {
        /**
         * resultCount carries the downloader's code (-1, -2 or -3), not a number of rows.
         */
        void onResult(int resultCount, CongressEntry entry);
    }
}
