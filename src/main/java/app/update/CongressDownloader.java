package app.update;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import database.DatabaseHelper;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import keywords.DownloadCallback;
import locks.DatabaseLocks;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import uc.KeywordManager;

/**
 * Talks to the congress server about one congress: looks up an access keyword, and downloads a
 * congress's database and installs it under the congress's database name (the file DatabaseHelper
 * opens), recording the congress as installed.
 */
public class CongressDownloader {

    public static final String CONGRESSES_PATH = "/availableCon2/resources/entities.tcongresses/";

    /** Result codes given to ResultListener. */
    public static final int RESULT_STARTED = -1;
    public static final int RESULT_NOTHING_NEW = -2;
    public static final int RESULT_INSTALLED = -3;

    private static final String TAG = "CongressDownloader";
    private static final CongressDownloader instance = new CongressDownloader();

    /**
     * This is not keywords.DownloadCallback, which requestKeyword takes even though the simple
     * name is the same.
     */
    public interface DownloadCallback {
        void onError(CongressEntry congressEntry);

        /** After a check or download: whether new data was installed, and the data's date. */
        void onUpdateInfo(boolean updated, Date latestUpdate, CongressEntry congressEntry);
    }

    public interface ResultListener {
        void onResult(int result, CongressEntry congressEntry);
    }

    public static CongressDownloader getInstance() {
        return instance;
    }

    /**
     * Looks the keyword up on the server, on a worker thread. The congress it opens goes to
     * onSuccess on the main thread; no network gives onNoConnection; an unknown keyword
     * onInvalidKeyword.
     */
    public void requestKeyword(Context context, String keyword, keywords.DownloadCallback callback) {
        // The application context, so the worker thread holds no activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            if (!NetworkUtils.isOnline(appContext)) {
                // onNoConnection and onInvalidKeyword run on the worker thread; only onSuccess is
                // posted to the main thread.
                callback.onNoConnection();
                return;
            }
            String url = NetworkUtils.getServerUrl(CONGRESSES_PATH + "keyword/" + Uri.encode(keyword) + "/",
                    appContext.getResources().getStringArray(R.array.master_servers));
            if (url == null) {
                callback.onNoConnection();
                return;
            }
            try {
                HttpURLConnection connection = NetworkUtils.open(url);
                CongressEntry entry;
                try {
                    // Only 404 counts as an unknown keyword.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        callback.onInvalidKeyword(keyword);
                        return;
                    }
                    entry = CongressEntry.fromJson(NetworkUtils.read(connection));
                } finally {
                    // Also runs on the 404 return.
                    connection.disconnect();
                }
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(entry, keyword));
            } catch (IOException e) {
                Log.w(TAG, "keyword look-up failed: " + e);
                callback.onNoConnection();
            }
        }).start();
    }

    public void saveKeyword(Context context, int congressId, String keyword) {
        // Keyed by the congress id as a string, e.g. "12". commit writes at once.
        KeywordManager.getInstance().getStore(context).edit()
                .putString(String.valueOf(congressId), keyword).commit();
    }

    /**
     * Downloads and installs a congress's database on a worker thread. The listener hears
     * RESULT_STARTED, then RESULT_NOTHING_NEW (onlyIfNewer and the installed copy is as new as the
     * server's) or RESULT_INSTALLED; the callback gets onUpdateInfo, or onError when it failed.
     * Both are called on the worker thread.
     */
    public void download(Context context, CongressEntry entry, boolean onlyIfNewer,
                         ResultListener listener, DownloadCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            // The listener and callback are both called on this worker thread.
            listener.onResult(RESULT_STARTED, entry);
            CongressEntry installed = CongressPrefs.getCongresses(appContext).get(entry.getId());
            // The download is skipped only when onlyIfNewer is set and both dates exist. Equal
            // dates count as nothing new.
            if (onlyIfNewer && installed != null && installed.getUpdated() != null && entry.getUpdated() != null
                    && !entry.getUpdated().after(installed.getUpdated())) {
                // Reports the installed copy's date, not the server's.
                callback.onUpdateInfo(false, installed.getUpdated(), entry);
                listener.onResult(RESULT_NOTHING_NEW, entry);
                return;
            }
            try {
                // The callback gets exactly one of onError or onUpdateInfo. On failure the
                // listener hears only RESULT_STARTED.
                install(appContext, entry);
            } catch (IOException e) {
                Log.w(TAG, "download of " + entry.getDatabaseName() + " failed: " + e);
                callback.onError(entry);
                return;
            }
            callback.onUpdateInfo(true, entry.getUpdated(), entry);
            listener.onResult(RESULT_INSTALLED, entry);
        }).start();
    }

    /**
     * Downloads the congress's database and installs it under its database name, holding the
     * database's write lock while the file is replaced (keeping the user's planner rows); then
     * records the congress as installed (and, if it is the current congress, marks that
     * downloaded). Blocks: call off the UI thread.
     */
    public void install(Context context, CongressEntry entry) throws IOException {
        if (!NetworkUtils.isOnline(context))
            throw new IOException("no network");
        String url = NetworkUtils.getServerUrl(CONGRESSES_PATH + "database/" + entry.getId() + "/",
                context.getResources().getStringArray(R.array.master_servers));
        if (url == null)
            throw new IOException("no server answers");
        String name = entry.getDatabaseName();
        // The transfer goes to the cache first, so a failed transfer leaves the installed file as
        // it was.
        File download = new File(context.getCacheDir(), name + ".download");
        HttpURLConnection connection = NetworkUtils.open(url);
        try {
            // Only 200 is accepted; any other code fails before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }

        // Readers of this database take the read lock of the same name. Holding the write lock
        // keeps them out while the file is merged and swapped.
        ReentrantReadWriteLock.WriteLock lock = DatabaseLocks.getLock(name).writeLock();
        lock.lock();
        try {
            File target = context.getDatabasePath(name);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(download.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // User rows are merged into the downloaded file before it replaces the installed one,
            // because the old file is gone afterwards.
            if (target.exists())
                keepUserRows(db, target);
            // Stamped with DatabaseHelper.VERSION, whatever version the server's file carried.
            db.setVersion(DatabaseHelper.VERSION);
            db.close();
            target.getParentFile().mkdirs();
            // The old copy's journal and WAL files must not be applied to the new file.
            for (String suffix : new String[]{"-journal", "-wal", "-shm"})
                new File(target.getPath() + suffix).delete();
            // When a rename onto an existing file fails, the target is deleted and the rename is
            // tried again.
            if (!download.renameTo(target) && !(target.delete() && download.renameTo(target)))
                throw new IOException("cannot install " + target);
        } finally {
            lock.unlock();
        }

        // Recorded only after the file is in place, so a failed install leaves the records as they
        // were.
        CongressPrefs.addCongress(context, entry);
        CongressInfo current = CongressPrefs.getCongressInfo(context);
        // Only the current congress's saved info is updated and marked downloaded.
        if (current.getCongressId() == entry.getId()) {
            current.setCongress(entry);
            current.setDownloaded(true);
            CongressPrefs.saveCongressInfo(context, current);
        }
    }

    /**
     * The user's own rows in the installed copy (the planner_* tables: my agenda) are carried over
     * into the new copy, into each such table the server's copy leaves empty.
     */
    private static void keepUserRows(SQLiteDatabase fresh, File installed) {
        // The path is bound as a parameter, so it needs no quoting.
        fresh.execSQL("ATTACH DATABASE ? AS installed", new Object[]{installed.getPath()});
        List<String> tables = new ArrayList<>();
        // Only planner tables present in both copies are taken. ESCAPE makes _ literal, so
        // planner_x matches but plannerx does not.
        try (Cursor c = fresh.rawQuery("SELECT o.name FROM installed.sqlite_master o JOIN main.sqlite_master n"
                + " ON n.name = o.name WHERE o.type = 'table' AND o.name LIKE 'planner!_%' ESCAPE '!'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        for (String table : tables)
            if (DatabaseUtils.queryNumEntries(fresh, "main." + table) == 0)
                fresh.execSQL("INSERT INTO main." + table + " SELECT * FROM installed." + table);
        fresh.execSQL("DETACH DATABASE installed");
    }
}
