/*
 * Builds one notification per call and posts it under the given id, so a later call with the same
 * id replaces it. The tap target is built first as a pending intent and then reused for the
 * optional action button, so the button and the tap lead to the same place.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Posts the app's notifications. A tap (and the optional action button) sends the given action as
 * a broadcast inside this app, with the list under {@code extraName}, where the running
 * MainDrawerActivity's receiver handles it; without an action the tap opens {@code target}.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "conference";

    public static void showNotification(String ticker, String title, String text, int icon, Class<?> target, int id,
                                        Context context, NotificationManager manager, String action, String extraName,
                                        ArrayList<? extends Parcelable> list, String actionTitle, Integer actionIcon) {
        // Channels exist from API 26 on; creating the channel again on each call does not
        // duplicate it, and its label is the app's label.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pendingIntent;
        if (action != null) {
            // setPackage keeps the broadcast inside this app; when extraName is given, list must
            // be non-null, since it is copied into an ArrayList of Parcelable to fit the extra's
            // type.
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (extraName != null) {
                intent.putParcelableArrayListExtra(extraName, new ArrayList<Parcelable>(list));
            }
            // The id doubles as the request code: with FLAG_UPDATE_CURRENT, a later notification
            // under the same id and action replaces the earlier pending intent's extras, while
            // other ids keep their own.
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // NEW_TASK lets the activity start from a context that is not an activity.
            Intent intent = new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (actionTitle != null) {
            // A null actionIcon becomes 0, an action with no icon.
            builder.addAction(actionIcon != null ? actionIcon : 0, actionTitle, pendingIntent);
        }
        manager.notify(id, builder.build());
    }

    /** The same notification under the name the drawer screens call. */
    public static void show(String ticker, String title, String text, int icon, Class<?> target, int id,
                            Context context, NotificationManager manager, String action, String extraName,
                            ArrayList<? extends Parcelable> list, String actionTitle, Integer actionIcon) {
        showNotification(ticker, title, text, icon, target, id, context, manager, action, extraName, list, actionTitle, actionIcon);
    }
}
