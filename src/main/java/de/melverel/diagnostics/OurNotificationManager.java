/*
 * Builds and posts the app's notifications. Type holds each channel's id, name resource and
 * importance. getManager fetches the system NotificationManager and, on Android 8.0 and later,
 * creates the type's channel before every use, so no separate setup call is needed.
 * createForegroundServiceNotification only builds the ongoing service notification and returns it
 * for the caller to post, while createNotification posts right away under an id the caller
 * chooses.
 */
package de.melverel.diagnostics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.melverel.diagnostics.unified.R;

/**
 * The app's notifications: problems found by the background modules and the background service's
 * own notification, each on its channel.
 */
public class OurNotificationManager {

    /**
     * Each constant is one channel; channelName is a string resource id that is resolved only when
     * the channel is created.
     */
    public enum Type {
        PROBLEM("diag_problems", R.string.engine_channel_problems, NotificationManager.IMPORTANCE_DEFAULT),
        SERVICE("diag_service", R.string.engine_channel_service, NotificationManager.IMPORTANCE_LOW);

        final String channelId;
        final int channelName;
        final int importance;

        Type(String channelId, int channelName, int importance) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.importance = importance;
        }
    }

    private static NotificationManager getManager(Context context, Type type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The platform accepts an existing channel id again
        // and keeps the user's settings, so creating it before every notification does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(type.channelId,
                    context.getString(type.channelName), type.importance));
        }
        return manager;
    }

    public static Notification createForegroundServiceNotification(Context context) {
        // Called only for its side effect of creating the channel; the notification is returned,
        // not posted.
        getManager(context, Type.SERVICE);
        return new NotificationCompat.Builder(context, Type.SERVICE.channelId)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.engine_service_notification_text))
                .setOngoing(true)
                .build();
    }

    /** Shows the notification under id; a null intent leaves it without a tap action. */
    public static void createNotification(Context context, String title, String text, PendingIntent intent, Type type, int id) {
        NotificationManager manager = getManager(context, type);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type.channelId)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        // A later call with the same id replaces the shown notification instead of adding a second
        // one.
        manager.notify(id, builder.build());
    }

    public static void cancelAllNotifications(Context context) {
        // Nothing is posted here, so no channel is created; the call removes this app's
        // notifications on every channel.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
