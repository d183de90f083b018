/*
 * Binds to a VNC service in another package and relays its messages to the embedding engine.
 * bindVNCService starts the binding, and mVncServiceConnection receives the remote interface. That
 * handler stores the interface in the static vncService and registers vncServerListener. The
 * listener formats every status or VNC message into a line and passes it to onVncEventMessage,
 * which reacts to stop and "Pong" markers. startVNC and stopVNC then drive the server through
 * vncService. onActivityResult also handles the device-admin activation result and a custom exit
 * code.
 */
package de.melverel.diagnosticsdemo.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnosticsdemo.R;
import de.melverel.diagnosticsdemo.app.App;
import de.melverel.library.droidvnc.IVncService;
import de.melverel.library.droidvnc.interfaces.VncServerListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class WTGActivity extends FragmentActivity {

    /**
     * Result code that, when an activity started from here returns it for any request other than
     * 445, makes onActivityResult finish this activity.
     */
    protected static final int RESULT_EXIT_APP = 911;

    /**
     * Static, so it is shared by every instance and is readable from the static stopVNC; it is
     * assigned only in onServiceConnected and stays null until a first connection, which startVNC
     * and stopVNC both check.
     */
    public static IVncService vncService;

    @Override
    protected void onDestroy() {
        // unbindService throws when the connection was never bound, for example when
        // bindVNCService was not called or failed, so the exception is swallowed to let onDestroy
        // always reach super.
        try {
            unbindService(mVncServiceConnection);
        } catch (Exception ignored) {}

        super.onDestroy();
    }


    //
    //
    // VNC Service callback
    //
    //

    protected final ServiceConnection mVncServiceConnection = new ServiceConnection() {

        /**
         * Stores the connected VNC service and adds a listener to it
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The proxy's methods are remote calls that can throw RemoteException, so each step
            // below has its own try; a failing step does not skip the later ones.
            vncService = IVncService.Stub.asInterface(service);

            String msg = "";

            try {
                // A failed version query still yields a message, then carrying the exception text
                // instead of the version.
                msg = String.format("%s, version \"%s\"",
                        "vnc service connected",
                        vncService.getVersionNumber());
            } catch (RemoteException e) {
                msg = String.format("%s, %s\n%s",
                        "vnc service connected",
                        "remote exception occurred!",
                        e.getMessage());
            }

            // show a corresponding notification
            onVncEventMessage(msg);

            try {
                // After registration, server messages arrive through postServiceMessage and
                // postVncMessage and end up in onVncEventMessage.
                vncService.addVncServerListener(vncServerListener);

                // show a corresponding notification
                onVncEventMessage("Added VncServerListener");
            } catch (RemoteException e) {
                // show a corresponding notification
                onVncEventMessage("Error adding VncServerListener -> " + e.getMessage());
            }

            try {
                // A failed ping is only logged; onVncEventMessage treats any later message
                // containing "Pong" as the server being ready.
                vncService.ping();
            } catch (RemoteException e) {
                Timber.e(e, "could not ping the service");
            }

            try {
                // An unmet requirement is thrown as a RuntimeException so it shares the catch with
                // RemoteException; both are only logged and the binding is kept.
                if (!vncService.checkRequirements()) {
                    throw new RuntimeException("Device API not supported!");
                }
            } catch (RemoteException | RuntimeException e) {
                Timber.e("We do not fulfill all requirements!\n" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // show a corresponding notification
            String msg = String.format("%s, \"%s\"",
                    "vnc service disconnected",
                    name.flattenToString());

            // The message carries the flattened component name, the package and class joined by a
            // slash.
            onVncEventMessage(msg);
        }
    };
    /**
     * Listener for the IVncService that forwards its messages to the processing methods
     */
    protected final VncServerListener.Stub vncServerListener = new VncServerListener.Stub() {

        @Override
        public void postServiceMessage(int msgStatus, int msgId, String msgDetail) throws RemoteException {
            Timber.v("Got VncServiceMessage -> %s | %s | %s", msgStatus, msgId, msgDetail);

            // Status 2 goes to processError, while 1 and 3 both go to processInfo; any other
            // status is only logged above.
            switch (msgStatus) {
                case 2: // error
                    processError(msgId, msgDetail);
                    break;
                case 1: // information
                    processInfo(msgId, msgDetail);
                    break;
                case 3: // vnc message
                    processInfo(msgId, msgDetail);
                    break;
            }
        }

        @Override
        public void postVncMessage(String msgStatus) throws RemoteException {
            processVncMessage(msgStatus);
        }
    };

    //
    //
    // VNC message processor
    //
    //

    public void onVncEventMessage(String s) {
        Logger.dbg("vnc message: " + s);

        // Both checks are plain substring tests on the already formatted line, so they are
        // independent and one line can trigger both reactions.
        if (s.contains("N_STOP")) {
            send_message_to_portal(getString(R.string.user_closed_remote_conn));
        }

        // check for ping-pong, return vncReady
        if (s.contains("Pong")) {
            EngineImport.interactInterface.vncServerReady();
        }
    }

    public void send_message_to_portal(String message) {
        JSONObject js = new JSONObject();
        try {
            // If put fails, the error is logged and the object is still sent below, then without
            // the details key.
            js.put("details", message);
        } catch (JSONException e) {
            Logger.dbg("json exception : " + e.toString());
        }

        // The third argument is always an empty string here.
        EngineExport.WTG_E_call_from_UI("interact.support.message.send.status", js.toString(), "");
    }

    //
    //
    // VNC Server connectivity
    //
    //

    public void bindVNCService() {
        Log.d("Remote", "Binding vnc service");
        Logger.dbg("bind vnc service");
        Intent intent = createVncServiceIntent();
        try {
            // BIND_AUTO_CREATE creates the service for as long as it is bound; the connection
            // arrives asynchronously in mVncServiceConnection, and the boolean result of
            // bindService is not checked.
            bindService(intent, mVncServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.dbg("Cannot bind to VNC service! " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 445: device admin activation request
        if (requestCode == 445) {
            // For request 445, only RESULT_OK and RESULT_CANCELED are handled; other result codes
            // are ignored, and super is not called for this request.
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    Log.d("Remote", "Device admin activated");
                    // The license activation is attempted only while online; offline, the user
                    // gets a toast and activation is not retried here.
                    if (NetworkUtils.isOnline(this)) {
                        App.get().activateKNOXLicense();
                    } else {
                        Toast.makeText(this, getString(R.string.NO_INTERNET_CONNECTION_TEXT), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    Log.d("Remote", "Device admin activation cancelled");
                    break;
                }
            }
        } else if (resultCode == RESULT_EXIT_APP) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //
    //
    // VNC Server initialization
    //
    //

    /**
     * Creates an intent that is later used for starting the relevant vnc service
     */
    private Intent createVncServiceIntent() {
        // This is an explicit component intent, so binding targets exactly this service class in
        // the fixed package.
        ComponentName component = new ComponentName(
                VNC_PACKAGE_NAME,
                VNC_SERVICE_NAME);

        Intent intent = new Intent();
        intent.setComponent(component);

        return intent;
    }

    /**
     * Creates an intent that is later used for starting the relevant toolbox service
     */
    private Intent createToolboxServiceIntent() {
        ComponentName component = new ComponentName(
                TOOLBOX_PACKAGE_NAME,
                TOOLBOX_SERVICE_NAME);

        Intent intent = new Intent();
        intent.setComponent(component);

        return intent;
    }

    /**
     * Processes an error message coming from the vnc service
     */
    private void processError(int messageId, String messageDetail) {

        // For example, id 7 with detail "x" becomes "E | 7 | x"; the "E" prefix is what
        // distinguishes errors from info lines in the log.
        String plainMsg = String.format("E | %s | %s", messageId, messageDetail);

        // show a corresponding notification
        onVncEventMessage(plainMsg);
    }

    /**
     * Processes an info message coming from the VNC service
     */
    private void processInfo(int messageId, String messageDetail) {
        // show a corresponding notification
        String plainMsg = String.format("I | %s | %s", messageId, messageDetail);

        onVncEventMessage(plainMsg);
    }

    /**
     * Processes a simple vnc message coming from the VNC service
     */
    private void processVncMessage(String msgStatus) {
        // For example, "Pong" becomes "VNC | Pong", which still matches the substring check in
        // onVncEventMessage.
        String plainMsg = String.format("VNC | %s", msgStatus);
        onVncEventMessage(plainMsg);
    }

    public void startVNC() {
        // Without a connected service, nothing is started and the call is only logged.
        if (vncService != null) {
            try {
                vncService.startVncServer();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.dbg("£££££ exc: " + e);
            }
        } else {
            Timber.wtf("vnc service is null!");
        }
    }

    public static void stopVNC() {
        try {
            // isVncServerRunning is itself a remote call, so it sits inside the try; the server is
            // stopped only when it reports running, and any failure is printed and ignored.
            if (vncService != null && vncService.isVncServerRunning()) {
                vncService.stopVncServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //
    //
    // General functions
    //
    //

    public void setUpActionBar(boolean enableBackButton, String title) {
    }

    private static final String TOOLBOX_SERVICE_NAME = "de.melverel.toolbox.ToolboxService";
    private static final String VNC_SERVICE_NAME = "de.melverel.library.droidvnc.VncService";

    /**
     * Both components live in the same package and differ only by their service class names.
     */
    private static final String TOOLBOX_PACKAGE_NAME = "de.melverel.wenewa";
    private static final String VNC_PACKAGE_NAME = "de.melverel.wenewa";


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // The result is forwarded to each non-null fragment the support manager currently holds,
        // so fragments that asked for permissions receive it too.
        List<Fragment> rFragments = getSupportFragmentManager().getFragments();
        if( rFragments != null ) {
            for( Fragment f : rFragments ) {
                if (f != null) {
                    f.onRequestPermissionsResult( requestCode, permissions, grantResults );
                }
            }
        }
    }

}
