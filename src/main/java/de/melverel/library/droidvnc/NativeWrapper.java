/*
 * Bridges Java to the native VNC library. An instance loads two native libraries once, in a fixed
 * order. It then forwards initialize, destroy, start, stop and the running check to native
 * methods, logging any Exception and turning it into false. Static methods publish text messages
 * on the bus, and post key and pointer input to a NativeBridge on the main thread. The context and
 * NativeBridge are static, so the most recently constructed instance sets them for all instances.
 */
package de.melverel.library.droidvnc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.melverel.library.droidvnc.events.VncEventMessage;
import de.melverel.libs.injector.NativeBridge;

import timber.log.Timber;

class NativeWrapper {

    /**
     * Handler bound to the main looper; injections are posted here so that NativeBridge runs them
     * on the main thread, whatever thread calls in.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Object sLockObject = new Object();

    private static final String SHARED_LIB_NAME = "c++_shared";
    private static final String VNC_LIB_NAME = "androidvnc";

    private static Context sContext;
    private static NativeBridge nativeBridge;

    /**
     * Tracked per instance, so a new NativeWrapper must call loadLibrary again before any other
     * method; loading an already loaded library again in the same class loader has no further
     * effect.
     */
    private boolean libraryLoaded = false;

    //==============================================================================

    public NativeWrapper(Context context) {
        sContext = context.getApplicationContext();
        // Without an application context, nativeBridge is not created here, and the inject methods
        // log and return while it is null.
        if (sContext == null) {
            Timber.w("Context is null, skipping further initialization!");
            return;
        }

        nativeBridge = new NativeBridge(sContext);
    }

    //==============================================================================

    // Main-Library:
    boolean loadLibrary() {
        // 1) Does the library only once:
        if (libraryLoaded) {
            Timber.v("Library already loaded!");
            return true;
        }

        // 2) Sharedlibrary:
        try {
            // The shared C++ library is loaded first and the VNC library only after it succeeds; a
            // failure at either step returns false and leaves libraryLoaded false, so a later call
            // tries again.
            System.loadLibrary(SHARED_LIB_NAME);

        } catch (UnsatisfiedLinkError e) {
            Timber.e(e, "Could not load library %s", SHARED_LIB_NAME);
            return false;
        }

        // 3) Vnclibrary:
        try {
            System.loadLibrary(VNC_LIB_NAME);

        } catch (UnsatisfiedLinkError e) {
            Timber.e(e, "Could not load library %s", VNC_LIB_NAME);
            return false;
        }

        // 4) Loading worked:
        this.libraryLoaded = true;
        return true;
    }

    //==============================================================================

    boolean initialize() {
        // Throws RuntimeException when loadLibrary has not succeeded; this happens outside the
        // try, so it reaches the caller instead of becoming false.
        ensureLibraryLoaded();

        try {
            return initializeNative();

        } catch (Exception e) {
            Timber.e(e, "Error initializing!");
            return false;
        }
    }

    /**
     * The context is cleared before the native call, so it is null afterwards even if the native
     * destroy fails or throws.
     */
    boolean destroy() {
        // Context ist nun "null":
        sContext = null;

        // .. dann Native zerstören:
        ensureLibraryLoaded();

        try {
            return destroyNative();

        } catch (Exception e) {
            Timber.e(e, "Error destroying!");
            return false;
        }
    }

    //==============================================================================

    boolean startServer() {
        ensureLibraryLoaded();

        try {
            return startServerNative();

        } catch (Exception e) {
            Timber.e(e, "Error starting the server");
            return false;
        }
    }

    boolean stopServer() {
        ensureLibraryLoaded();

        try {
            return stopServerNative();

        } catch (Exception e) {
            Timber.e(e, "Error stopping the server");
            return false;
        }
    }

    boolean isServerRunning() {
        ensureLibraryLoaded();

        try {
            return isServerRunningNative();

        } catch (Exception e) {
            Timber.e(e, "Could not detect if server is running");
            return false;
        }
    }

    //==============================================================================

    private void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            throw new RuntimeException("Library not loaded!");
        }
    }

    //==============================================================================
    // NATIVE METHODS
    //==============================================================================

    public static void sendMsgToGui(String msg) {
        // Null stays null and other text is trimmed, e.g. "started\n" becomes "started".
        final String logMessage = (msg == null) ? null : msg.trim();
        Timber.v("sendMsgToGui(%s)", logMessage);

        synchronized (sLockObject) {
            // An event is built and sent only when someone is subscribed; with no subscriber the
            // message is dropped after being logged.
            if (BusSystem.hasObservers()) {
                BusSystem.send(new VncEventMessage(logMessage));
            }
        }
    }

    public static void injectKeyEvent(final boolean down, final String upper_unicodeMsg) {
        // nativeBridge is null until a NativeWrapper has been built with a usable context; in that
        // case the event is logged and dropped.
        if (nativeBridge == null) {
            Timber.e("NativeBrigde is null, skipping \"injectKeyEvent\"");
            return;
        }

        Timber.v("injectKeyEvent(%s, %s)", down, upper_unicodeMsg);
        synchronized (sLockObject) {
            // The arguments are final so the posted Runnable can capture them; the injection runs
            // later on the main thread, not before this method returns.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    nativeBridge.injectKeyEvent(down, upper_unicodeMsg);
                }
            });
        }
    }

    public static void injectPointerEvent(final int relX, final int relY, final int pressure, final int metaState) {
        if (nativeBridge == null) {
            Timber.e("NativeBrigde is null, skipping \"injectPointerEvent\"");
            return;
        }

        Timber.v("injectPointerEvent(%s, %s, %s, %s)", relX, relY, pressure, metaState);
        synchronized (sLockObject) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    nativeBridge.injectPointerEvent(relX, relY, pressure, metaState);
                }
            });
        }
    }

    //==============================================================================

    /** nativ JNI etc. */
    private native String stringFromJNI();

    private native boolean initializeNative();

    private native boolean destroyNative();

    private native boolean startServerNative();

    private native boolean stopServerNative();

    private native boolean isServerRunningNative();
}
