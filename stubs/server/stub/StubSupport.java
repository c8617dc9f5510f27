package stub;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;

import app.update.CongressDownloader;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import network.NetworkUtils;

/**
 * Test support: starts the stub server in-process on a free port and points the app at it, and
 * gets congresses installed through the app's own CongressDownloader.
 */
public class StubSupport {

    /** Starts the stub server on a free port and sets the app's server_base_url to it. */
    public static StubServer start(Context context) throws IOException {
        StubServer server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkUtils.SERVER_SETTING, server.baseUrl()).commit();
        return server;
    }

    /** The stub's list entry of a congress, read by the app's model. */
    public static CongressEntry congress(StubServer server, String dbName) throws IOException {
        return CongressEntry.fromJson(server.data().congress(dbName).toString());
    }

    /** Downloads and installs a congress through CongressDownloader.install; returns its entry. */
    public static CongressEntry install(Context context, StubServer server, String dbName) throws IOException {
        CongressEntry entry = congress(server, dbName);
        CongressDownloader.getInstance().install(context, entry);
        return entry;
    }

    /** Installs a congress through the app's downloader and makes it the current, downloaded one. */
    public static CongressEntry installCurrent(Context context, StubServer server, String dbName) throws IOException {
        CongressEntry entry = install(context, server, dbName);
        CongressInfo info = new CongressInfo();
        info.setCongressId(entry.getId());
        info.setCongress(entry);
        info.setDownloaded(true);
        CongressPrefs.saveCongressInfo(context, info);
        return entry;
    }
}
