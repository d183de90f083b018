package de.melverel.diagnostics.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Subclasses get restarted by an alarm after the user removes the app's task. The one-shot service
 * intent fires once, DELAY_MS (5000 ms) after removal.
 */
public abstract class PersistentService extends Service {
    private final static int REQ_TASK_REMOVED = 123371;
    private final static int DELAY_MS = 5000;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Context appCtx = getApplicationContext();

        Intent serviceIntent = new Intent(appCtx, getClass());
        serviceIntent.setPackage(appCtx.getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(appCtx, REQ_TASK_REMOVED, serviceIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // Restart the service shortly after its task was removed
        AlarmManager alarmService = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart also fires
        // while the device sleeps.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY_MS,
                restartServicePendingIntent);
    }
}
