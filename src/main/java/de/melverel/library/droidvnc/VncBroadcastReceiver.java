package de.melverel.library.droidvnc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the running notification's action and has VncService stop the server.
 */
public class VncBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        if (VncService.ACTION_STOP_SERVICE.equals(action)) {
            context.startService(new Intent(context, VncService.class).setAction(action));
        }
    }
}
