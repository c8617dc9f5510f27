package network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.bramevex.interspeech2022.R;

/**
 * Connectivity checks and the app's HTTP calls. Where the app talks to its server is set by ONE
 * setting: the string resource server_base_url, overridable under the same key in the default
 * SharedPreferences. When it is set, every server path goes to that base URL; only when it is
 * blank are the fixed mirror lists the callers pass tried, in order. The setting is read through
 * the application context given to init (by the app's Application) or to the Context-taking
 * methods.
 */
public class NetworkUtils {

    public static final String SERVER_SETTING = "server_base_url";

    private static final String TAG = "NetworkUtils";

    /**
     * Volatile, so a context set on one thread is seen by network calls on another. While it is
     * null, configuredBase gives null and the mirrors are used.
     */
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isOnline(Context context) {
        // Refreshing the context here lets later context-free calls read the server setting even
        // if init was never called.
        appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    /** The server base URL the setting names, or null when it is blank (then mirrors are used). */
    public static String getServerBase(Context context) {
        appContext = context.getApplicationContext();
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVER_SETTING, context.getString(R.string.server_base_url));
        // The trailing slash is dropped so base plus path has no double slash: "a/" with "/p"
        // gives "a/p". Blank or whitespace-only gives null.
        return base == null || base.trim().isEmpty() ? null : stripSlash(base.trim());
    }

    /**
     * The URL of a server path: on the configured server, else on the first of the mirrors that
     * answers. Null when none answers. Does network I/O when probing: call off the UI thread.
     */
    public static String getServerUrl(String path, String[] servers) {
        String base = configuredBase();
        // A configured server is returned without probing, so it may still be unreachable.
        if (base != null)
            return base + path;
        // With an empty mirror list and no configured server, the result is null.
        for (String server : servers) {
            String url = stripSlash(server) + path;
            try {
                HttpURLConnection connection = open(url);
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                connection.disconnect();
                // Any reply below 500, even 404, counts as the mirror answering. Only server
                // errors and I/O failures move on to the next mirror.
                if (code < 500)
                    return url;
            } catch (IOException e) {
                Log.w(TAG, "mirror not reachable: " + server);
            }
        }
        return null;
    }

    /**
     * The body of a server path, tried on the configured server or else on each mirror in order;
     * null when no server answers with 200. With postData the data (JSON) is POSTed instead of a GET.
     */
    public static String downloadString(String path, String[] servers, String postData) {
        String base = configuredBase();
        // A configured base replaces the mirror list entirely; the mirrors are never tried as a
        // fallback.
        String[] bases = base != null ? new String[]{base} : servers;
        for (String server : bases) {
            try {
                // The first server that answers 200 wins. Any other reply throws in read and moves
                // on to the next server.
                return fetch(stripSlash(server) + path, postData);
            } catch (IOException e) {
                Log.w(TAG, "download failed from " + server + path + ": " + e);
            }
        }
        return null;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a non-activity context, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + url);
        }
    }

    /** GETs (or POSTs postData to) a URL; the body on 200, an IOException otherwise. */
    public static String fetch(String url, String postData) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (postData != null) {
                connection.setDoOutput(true);
                // Method and headers must be set before getOutputStream, which starts sending the
                // request.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading inside the try means the connection is disconnected even when read throws.
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** The body of a connection's reply when it is 200, an IOException otherwise. */
    public static String read(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Only exactly 200 is accepted; other 2xx codes such as 204 throw too.
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + code + " for " + connection.getURL());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops at end of stream, where read returns -1.
            while ((n = in.read(buffer)) > 0)
                body.write(buffer, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 s and each read waits at most 30 s. Without timeouts, a dead
        // mirror could block the caller indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static String configuredBase() {
        Context context = appContext;
        // Null until a context is known, which means the mirrors are used.
        return context == null ? null : getServerBase(context);
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
