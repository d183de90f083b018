package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.unified.R;

/**
 * Bootup Receiver that starts the {@link GodService} automatically. The receiver is active on the
 * ACTION_BOOT_COMPLETED event by the OS.
 *
 */
public class BootupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Any other action delivered to this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        Context appCtx = context.getApplicationContext();
        // The resource flag gates autostart. Exceptions from GodService.start are swallowed so
        // that a failed start never crashes the boot broadcast.
        if (appCtx.getResources().getBoolean(R.bool.diag_bg_service_enabled)) {
            try {
                GodService.start(appCtx);
            } catch (Exception e) {
            }
        }
    }
}
