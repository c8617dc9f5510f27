package update;

import android.content.Context;

import fc.CongressEntry;

/**
 * The automatic update of the current congress's database, as the agenda runs it every ten
 * minutes: autoUpdate asks the server whether a newer database exists, syncSurveys then downloads
 * and installs it. app.update.UpdateClient is the implementation.
 */
public interface ServerClient {

    /**
     * Asks the server, off the calling thread, whether it has a newer database; the listener hears
     * success when it has. Throws when the check cannot start (no network).
     */
    void autoUpdate(Context context, ConfigUpdater.Listener listener) throws UpdateException;

    /**
     * Downloads and installs the newer database off the calling thread; the result listener hears
     * -1 started, then -2 nothing new or -3 installed. congress: the server's record to install,
     * or null to ask the server for it; force: install even when it is not newer.
     */
    void syncSurveys(Context context, SurveyUpdater.ResultListener resultListener, SurveyUpdater.Listener listener,
                     CongressEntry congress, boolean force) throws ServerException;
}
