package app.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import network.NetworkUtils;

/**
 * The new-app-version check. The master server (the first of the given servers that answers, or
 * the configured server) says which app version is the newest; the app keeps the newest version
 * it knows of (at first its own). A version is newer when a dotted number part is bigger
 * ("1.10" after "1.9"); the newer version is then stored, so each release is announced once.
 */
public final class AppUpdateUtils {

    /** Server path whose reply body is the newest app version, e.g. "1.2.0". */
    public static final String APP_VERSION_PATH = "/availableCon2/resources/appversion/android";
    static final String PREFS = "app_update";
    static final String KNOWN_VERSION = "known_app_version";
    static final String CHANNEL_ID = "app_update";

    private AppUpdateUtils() {
    }

    /** The newest app version the master server names; null when no server answers. Network I/O. */
    public static String getMasterServer(String[] servers) {
        String body = NetworkUtils.downloadString(APP_VERSION_PATH, servers, null);
        // An empty or whitespace-only body counts as no answer.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return body.trim();
    }

    /** The newest app version this device knows of: the stored one, else the installed app's. */
    public static String getStoredServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once a newer version has been stored, it wins over the installed version.
        String known = prefs.getString(KNOWN_VERSION, null);
        if (known != null) {
            return known;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True when master is a newer version than current; the newer version is then stored. */
    public static boolean isNewerVersion(Context context, String current, String master) {
        // A null on either side, or an equal or older master, gives false and stores nothing.
        if (current == null || master == null || compareVersions(master, current) <= 0) {
            return false;
        }
        // Storing the announced version means the next check compares against it, so the same
        // release is not announced twice.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KNOWN_VERSION, master).apply();
        return true;
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        // Example: "1.10" vs "1.9" gives 1 because 10 > 9. "1.2" vs "1.2.0" gives 0 because the
        // missing part counts as 0.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Only a part's leading digits count, so "2-beta" is 2 and "rc1" is 0.
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // At most 18 digits are read, so the value always fits in a long; longer parts compare by
        // their first 18 digits.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * Posts the new-version notification; a tap opens the app's store page. On API 26+ it goes to
     * the app-update channel, created here when missing.
     */
    public static void showUpdateNotification(String message, String title, String flowMessage, int icon,
                                              int id, Context context, NotificationManager notificationManager) {
        // Creating a channel whose ID already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // The request code is the notification id, which keeps one PendingIntent per id. An
        // explicit mutability flag is required from API 31.
        PendingIntent tap = PendingIntent.getActivity(context, id, store,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(flowMessage))
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification.
        notificationManager.notify(id, builder.build());
    }
}
