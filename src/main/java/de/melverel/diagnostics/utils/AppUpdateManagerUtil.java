package de.melverel.diagnostics.utils;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import de.melverel.diagnostics.utils.io.Logger;

import wtg.common.EngineImport;

/**
 * In-app updates through Play: checks for an update, runs a flexible update and reports its
 * install status (InstallStatus values) to the engine under the request id of startUpdate.
 */
public class AppUpdateManagerUtil {

    public static final int APP_UPDATE_MANAGER_REQUEST_CODE = 5301;

    /** Request id of the engine's last startUpdate; install states are reported under it. */
    public static int REQUEST_ID = -1;

    public interface AppUpdateReceiver {
        /** The update's availability (UpdateAvailability values; UNKNOWN when Play cannot tell). */
        void onReceiveUpdate(int result);
    }

    private final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(wtg.Context.get());

    private final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
            }
            EngineImport.putResultAndNotify(REQUEST_ID, state.installStatus());
        }
    };

    public void checkUpdate(final AppUpdateReceiver receiver) {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> receiver.onReceiveUpdate(info.updateAvailability()))
                .addOnFailureListener(e -> {
                    Logger.error("appUpdateManagerUtil", "checkUpdate failed: " + e);
                    receiver.onReceiveUpdate(UpdateAvailability.UNKNOWN);
                });
    }

    /** Starts the flexible update flow; when none can start, FAILED goes to the engine. */
    public void startUpdate(int reqid, final Activity activity) {
        REQUEST_ID = reqid;
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        appUpdateManager.registerListener(listener);
                        try {
                            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity,
                                    APP_UPDATE_MANAGER_REQUEST_CODE);
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            Logger.error("appUpdateManagerUtil", "startUpdate failed: " + e);
                        }
                    }
                    EngineImport.putResultAndNotify(REQUEST_ID, InstallStatus.FAILED);
                })
                .addOnFailureListener(e -> EngineImport.putResultAndNotify(REQUEST_ID, InstallStatus.FAILED));
    }

    /** On return to the app, installs an update that finished downloading meanwhile. */
    public void resumeUpdate(Activity activity) {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        appUpdateManager.completeUpdate();
                    }
                });
    }

    public void unregisterListener() {
        appUpdateManager.unregisterListener(listener);
    }
}
