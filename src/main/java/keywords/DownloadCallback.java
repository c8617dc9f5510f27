package keywords;

import fc.CongressEntry;

/** Answer of a keyword look-up (CongressDownloader.requestKeyword); onSuccess comes on the main thread. */
public interface DownloadCallback {

    void onSuccess(CongressEntry entry, String keyword);

    void onNoConnection();

    /**
     * Gets back the keyword the look-up rejected.
     */
    void onInvalidKeyword(String keyword);
}
