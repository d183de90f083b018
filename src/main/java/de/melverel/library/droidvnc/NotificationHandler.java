/*
 * Shows and removes a single ongoing "server running" notification. One process-wide instance
 * fetches the NotificationManager from the first context that supplies one. Each public method
 * takes a context again, so the manager can be fetched if it is still missing. Tapping the
 * notification sends a broadcast with action "action_stop_service" to VncBroadcastReceiver.
 */
package de.melverel.library.droidvnc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

class NotificationHandler {
    private static final boolean DEBUG = false;
    /**
     * ID_SERVER_RUNNING is 1019480 + 1 = 1019481 and serves as both the notification ID and the
     * PendingIntent request code; reusing it makes a second notify replace the first and lets
     * cancelVncServerRunning remove it.
     */
    private static final int ID_BASE = 1019480;

    private static final int ID_SERVER_RUNNING = ID_BASE + 1;
    private static final String CHANNEL_ID = "vnc_server_running";
    private NotificationManager notificationManager;

    //==============================================================================

    private static NotificationHandler sInstance;

    private NotificationHandler(Context context) {
        ensureNotificationManager(context);
    }

    public static NotificationHandler get(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationHandler(context);
        }
        return sInstance;
    }

    //==============================================================================

    private void ensureNotificationManager(Context context) {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    //==============================================================================

    public void cancelAll(Context context) {
        ensureNotificationManager(context);
        this.notificationManager.cancelAll();
    }

    //==============================================================================

    public void notifyVncServerRunning(Context context) {
        ensureNotificationManager(context);

        Resources r = context.getResources();
        String title = r.getString(R.string.vnc_config_notif_server_running_title);
        String content = r.getString(R.string.vnc_config_notif_server_running_content);

        /** Does begin VncBroadcastReceiver.onReceive */
        Intent contentIntent = new Intent(context, VncBroadcastReceiver.class);
        contentIntent.setAction("action_stop_service");

        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its
        // Intent data instead of creating another.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        ID_SERVER_RUNNING,
                        contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =
                createNotification(context, title, content, pendingIntent);

        this.notificationManager.notify(ID_SERVER_RUNNING, notification);
    }

    public void cancelVncServerRunning(Context context) {
        ensureNotificationManager(context);
        this.notificationManager.cancel(ID_SERVER_RUNNING);
    }

    //==============================================================================
    // PRIVATE METHODS
    //==============================================================================

    private Notification createNotification(Context context, String title, String content, PendingIntent intent) {
        // Android 8 and newer show a notification only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same ID does not add a second one,
            // so this can run on every notification.
            this.notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.vnc_config_notif_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setSmallIcon(R.drawable.vnc_config_notif_icon_red);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setColor(ContextCompat.getColor(context, R.color.diag_main_color));
        // An ongoing notification cannot be swiped away by the user; it stays until
        // cancelVncServerRunning or cancelAll removes it.
        builder.setOngoing(true);

        // A null intent leaves the notification without a tap action.
        if (intent != null)
            builder.setContentIntent(intent);

        // Priority matters only on Android versions before 8; from 8 on, the channel's high
        // importance decides how the notification is shown.
        builder.setPriority(Notification.PRIORITY_MAX);

        return builder.build();
    }
}
