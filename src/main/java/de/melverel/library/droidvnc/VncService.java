package de.melverel.library.droidvnc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import de.melverel.library.droidvnc.events.VncEventMessage;
import de.melverel.library.droidvnc.interfaces.VncServerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import timber.log.Timber;

/**
 * Bound service that runs the native VNC server through Vnc and reports to the registered
 * listeners: the server's own messages through postVncMessage, the service's through
 * postServiceMessage.
 */
public class VncService extends Service {

    /** Sent by the running notification through VncBroadcastReceiver. */
    static final String ACTION_STOP_SERVICE = "action_stop_service";

    private static final int VERSION_NUMBER = 1;

    /** Statuses of postServiceMessage: 1 information, 2 error. */
    private static final int STATUS_INFO = 1;
    private static final int STATUS_ERROR = 2;

    private static final int MSG_PONG = 0;
    private static final int MSG_NOT_INITIALIZED = 1;
    private static final int MSG_START_FAILED = 2;
    private static final int MSG_STOP_FAILED = 3;

    private final Vnc vnc = new Vnc();
    private final List<VncServerListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private Subscription busSubscription;

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribed before the library starts, so no message of the server is dropped.
        busSubscription = BusSystem.toObservable()
                .ofType(VncEventMessage.class)
                .subscribe(event -> postVncMessage(event.getMessage()));

        initialized = vnc.initialize(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopServer();
        }
        // Only a start for this action is expected; the service lives on while it is bound.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (initialized) {
            if (vnc.isServerRunning()) {
                stopServer();
            }
            vnc.destroy(getApplicationContext());
            initialized = false;
        }
        busSubscription.unsubscribe();
        listeners.clear();
        super.onDestroy();
    }

    //==============================================================================

    private void startServer() {
        if (!initialized) {
            postServiceMessage(STATUS_ERROR, MSG_NOT_INITIALIZED, "VNC library not initialized");
            return;
        }
        if (vnc.startServer()) {
            NotificationHandler.get(getApplicationContext()).notifyVncServerRunning(getApplicationContext());
        } else {
            postServiceMessage(STATUS_ERROR, MSG_START_FAILED, "Could not start the server");
        }
    }

    private void stopServer() {
        if (!initialized) {
            postServiceMessage(STATUS_ERROR, MSG_NOT_INITIALIZED, "VNC library not initialized");
            return;
        }
        if (vnc.stopServer()) {
            NotificationHandler.get(getApplicationContext()).cancelVncServerRunning(getApplicationContext());
        } else {
            postServiceMessage(STATUS_ERROR, MSG_STOP_FAILED, "Could not stop the server");
        }
    }

    private void postServiceMessage(int status, int id, String detail) {
        for (VncServerListener listener : listeners) {
            try {
                listener.postServiceMessage(status, id, detail);
            } catch (RemoteException e) {
                Timber.w(e, "Dropping a dead listener");
                listeners.remove(listener);
            }
        }
    }

    private void postVncMessage(String message) {
        for (VncServerListener listener : listeners) {
            try {
                listener.postVncMessage(message);
            } catch (RemoteException e) {
                Timber.w(e, "Dropping a dead listener");
                listeners.remove(listener);
            }
        }
    }

    //==============================================================================

    private final IVncService.Stub binder = new IVncService.Stub() {
        @Override
        public int getVersionNumber() {
            return VERSION_NUMBER;
        }

        @Override
        public void addVncServerListener(VncServerListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeVncServerListener(VncServerListener listener) {
            // A listener from another process arrives as a new proxy each time, so it is matched
            // by its binder.
            for (VncServerListener registered : listeners) {
                if (listener != null && registered.asBinder() == listener.asBinder()) {
                    listeners.remove(registered);
                }
            }
        }

        @Override
        public String[] checkPermissions() {
            return vnc.checkPermissions(getApplicationContext());
        }

        @Override
        public boolean checkRequirements() {
            return initialized;
        }

        @Override
        public void startVncServer() {
            startServer();
        }

        @Override
        public void stopVncServer() {
            stopServer();
        }

        @Override
        public boolean isVncServerRunning() {
            return initialized && vnc.isServerRunning();
        }

        @Override
        public void ping() {
            postServiceMessage(STATUS_INFO, MSG_PONG, "Pong");
        }
    };
}
