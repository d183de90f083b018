/*
 * Entry point for the VNC server's lifecycle. initialize creates the native wrapper, loads its
 * libraries, initializes the native side and then locks rotation through DeviceConfiguration.
 * destroy undoes these steps in reverse and drops the wrapper. The server methods need a wrapper,
 * so they work only between a successful initialize and destroy.
 */
package de.melverel.library.droidvnc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import timber.log.Timber;

public class Vnc {

    private NativeWrapper nativeWrapper;

    public boolean initialize(Context context) {
        // A repeated initialize reuses the wrapper, whose loadLibrary then returns true at once.
        if (this.nativeWrapper == null) {
            this.nativeWrapper = new NativeWrapper(context);
        }

        if (this.nativeWrapper.loadLibrary()) {
            Timber.v("Successfully loaded library");
        } else {
            Timber.e("Could not load library, exiting!");
            return false;
        }

        if (this.nativeWrapper.initialize()) {
            Timber.v("Successfully initialized");
        } else {
            Timber.e("Could not initialize, exiting!");
            return false;
        }

        // Rotation settings change only after both native steps have succeeded; an early false
        // leaves them untouched.
        DeviceConfiguration.get(context).initialize();

        return true;
    }

    public boolean destroy(Context context) {
        // Settings are restored first, even when the native destroy that follows fails.
        DeviceConfiguration.get(context).restore();

        if (this.nativeWrapper.destroy()) {
            Timber.v("Successfully destroyed native instance");
        } else {
            Timber.e("Could not destroy native instance, exiting!");
            // On failure the wrapper is kept, so destroy can be tried again.
            return false;
        }

        // Delete the reference:
        this.nativeWrapper = null;

        return true;
    }

    /** Server */
    public boolean startServer() {
        // nativeWrapper is null before initialize and after destroy, so calling a server method at
        // those times throws NullPointerException.
        Timber.d("Starting server...");
        return this.nativeWrapper.startServer();
    }

    public boolean stopServer() {
        Timber.d("Stopping server...");
        return this.nativeWrapper.stopServer();
    }

    public boolean isServerRunning() {
        boolean isRunning = this.nativeWrapper.isServerRunning();
        Timber.d("Server is running -> %s", isRunning);
        return isRunning;
    }

    /** Receiver */
    private void registerReceivers(Context context) {
        // Neuen (leeren) IntentFilter erzeugen:
        IntentFilter intentFilter = new IntentFilter();

        try {
            context.getApplicationContext().registerReceiver(this.mBroadcastReceiver, intentFilter);

        } catch (Exception e) {
            Timber.e("Already registered receiver, are you initializing multiple times?");
        }
    }

    private void unregisterReceivers(Context context) {
        try {
            context.getApplicationContext().unregisterReceiver(this.mBroadcastReceiver);

        } catch (Exception e) {
            Timber.e("Already unregistered receiver, are you destroying multiple times?");
        }
    }

    /**
     * Delegates to PermissionChecker, so null means nothing is missing.
     */
    public String[] checkPermissions(Context context) {
        return PermissionChecker.checkPermissions(context);
    }

    //==============================================================================
    // RECEIVER
    //==============================================================================

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an empty action is ignored; any other action reaches the default
            // branch and is logged as not handled.
            final String action = intent != null ? intent.getAction() : null;
            if (TextUtils.isEmpty(action)) {
                return;
            }

            Timber.d("Got action \"%s\"", action);

            switch (action) {
                default:
                    Timber.w("Not handling action \"%s\"", action);
            }
        }
    };
}
