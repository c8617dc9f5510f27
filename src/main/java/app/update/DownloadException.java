package app.update;

/**
 * The database download could not be started: no network, or no congress to download.
 */
public class DownloadException extends Exception {
    /**
     * UpdateClient.syncSurveys passes this message on inside a ServerException.
     */
    public DownloadException(String message) {
        super(message);
    }
}
