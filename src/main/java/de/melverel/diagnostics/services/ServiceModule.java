package de.melverel.diagnostics.services;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.OSUtils;

public abstract class ServiceModule {
    protected Context mContext;
    /**
     * Stays false unless the two-argument constructor is used.
     */
    protected boolean startWithoutPrefsEnabled;

    public ServiceModule(Context context) {
        // Only the application context is kept, so a module never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    public ServiceModule(Context context, boolean startWithoutPrefs) {
        mContext = context.getApplicationContext();
        startWithoutPrefsEnabled = startWithoutPrefs;
    }

    /**
     * Returns null when the configured activity name cannot be resolved to an intent.
     */
    protected PendingIntent createNotificationPendingIntent(String name) {
        String activityName = mContext.getString(R.string.silentTaskActivityClass);
        Intent intent = OSUtils.getIntentFromStringName(mContext, activityName);
        if (intent == null) {
            return null;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("testID", 999);
        // For example, the name "Wifi" gives the payload "1|groupWifi".
        intent.putExtra("payload", "1|group" + name);
        intent.putExtra("runTests", true);

        //Create the PendingIntent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean a plain activity PendingIntent is used. Later versions add the
            // parent back stack. FLAG_CANCEL_CURRENT with request code 0 replaces any earlier one,
            // so only the latest name's extras survive.
            return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(mContext);
            taskStackBuilder.addParentStack(intent.resolveActivity(mContext.getPackageManager()));
            taskStackBuilder.addNextIntent(intent);
            return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Execute the action in this thread
     *
     * @param action An action received as a broadcast
     * @param extras Optional extras of the action
     */
    public abstract void processAction(String action, Bundle extras);
}
