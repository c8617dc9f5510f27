package app.update;

import android.content.Context;

import java.util.Date;

import app.base.Logger;
import fc.CongressEntry;
import network.NetworkUtils;
import update.ConfigUpdater;
import update.ServerClient;
import update.ServerException;
import update.SurveyUpdater;
import update.UpdateException;

/**
 * Keeps one congress's database up to date: checks its version on the update mirrors and
 * installs a newer database through the CongressDownloader. Both run off the calling thread, so
 * the callbacks arrive on a worker thread.
 */
public class UpdateClient implements ServerClient {

    private static final String TAG = "UpdateClient";

    private final CongressEntry congress;
    private final String[] mirrors;

    /**
     * congress may be null, in which case checkVersion and download throw. The mirrors are stored
     * as given.
     */
    public UpdateClient(CongressEntry congress, String[] mirrors) {
        this.congress = congress;
        this.mirrors = mirrors;
    }

    /**
     * Tells the callback whether the server has a newer database than the installed one. Throws
     * when there is no network; when no mirror answers, the callback is not called.
     */
    public void checkVersion(Context context, final VersionCheck.Callback callback) throws UpdateCheckException {
        // These checks run before the thread starts, so their failures reach the caller as
        // exceptions.
        if (congress == null)
            throw new UpdateCheckException("no congress to check");
        if (!NetworkUtils.isOnline(context))
            throw new UpdateCheckException("no network");
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                VersionCheck.Result result = VersionCheck.check(appContext, congress, mirrors);
                // When no mirror answers, this is only logged and the callback is never called, so
                // a caller must not wait on it.
                if (result == null) {
                    Logger.error(TAG, "no update mirror answers for " + congress.getDatabaseName());
                    return;
                }
                callback.onChecked(result);
            }
        }).start();
    }

    /**
     * Downloads and installs the server's newest database of the congress unless the installed
     * one is as new (force: install anyway). The listener hears -1 started, then -2 nothing new or
     * -3 installed; the callback hears onError when no mirror answers or the download fails.
     * latest: the server's record of the congress, or null to ask the mirrors for it.
     */
    public void download(Context context, final CongressDownloader.ResultListener listener,
                         final CongressDownloader.DownloadCallback callback, final CongressEntry latest,
                         final boolean force) throws DownloadException {
        if (congress == null)
            throw new DownloadException("no congress to download");
        if (!NetworkUtils.isOnline(context))
            throw new DownloadException("no network");
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A given server record skips the version check.
                CongressEntry entry = latest;
                if (entry == null) {
                    VersionCheck.Result result = VersionCheck.check(appContext, congress, mirrors);
                    if (result == null) {
                        // onError gets the installed congress here, not a server record.
                        callback.onError(congress);
                        return;
                    }
                    entry = result.getLatest();
                }
                // force turns off the only-if-newer check. The download runs on another thread, so
                // this one ends at once.
                CongressDownloader.getInstance().download(appContext, entry, !force, listener, callback);
            }
        }).start();
    }

    @Override
    public void autoUpdate(Context context, final ConfigUpdater.Listener listener) throws UpdateException {
        try {
            checkVersion(context, new VersionCheck.Callback() {
                @Override
                public void onChecked(VersionCheck.Result result) {
                    // Only whether an update exists is passed on; nothing is installed here.
                    listener.onResult(new ConfigUpdater.Result(result.isUpdateAvailable()));
                }
            });
        } catch (UpdateCheckException e) {
            throw new UpdateException(e.getMessage(), e);
        }
    }

    @Override
    public void syncSurveys(Context context, final SurveyUpdater.ResultListener resultListener,
                            final SurveyUpdater.Listener listener, CongressEntry latest, boolean force)
            throws ServerException {
        try {
            download(context, new CongressDownloader.ResultListener() {
                @Override
                public void onResult(int result, CongressEntry entry) {
                    // The result codes (-1, -2, -3) pass through unchanged.
                    resultListener.onResult(result, entry);
                }
            }, new CongressDownloader.DownloadCallback() {
                @Override
                public void onError(CongressEntry entry) {
                    // A failed download or version check reaches the survey listener as empty.
                    listener.onEmpty(entry);
                }

                @Override
                public void onUpdateInfo(boolean updated, Date latestUpdate, CongressEntry entry) {
                    listener.onLoaded(updated, latestUpdate, entry);
                }
            }, latest, force);
        } catch (DownloadException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }
}
