package de.melverel.diagnosticsdemo.app;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;

import com.google.firebase.FirebaseApp;

import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.unified.WebviewFragment;
import de.melverel.diagnosticsdemo.utils.security.DeviceAdmin;
import de.melverel.library.knox.KnoxImpl;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import timber.log.Timber;

/**
 * The application: sets up logging, crash reporting, the engine's context and its default config at start.
 */
public class App extends Application {

    private static App instance;

    public Typeface fontHeader;
    public Typeface fontCommon;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android's FirebaseInitProvider does this before onCreate; a host that runs no providers
        // does not, and the launcher's token request needs the default app. Returns the existing
        // one when the provider already made it.
        FirebaseApp.initializeApp(this);
        Timber.plant(new Timber.DebugTree());
        // Crash and memory reports (WebviewCrashHandler) go to the sentry_dsn setting.
        Sentry.init(getString(R.string.sentry_dsn), new AndroidSentryClientFactory(this));
        wtg.Context.set(this);
        WebviewFragment.initDefaultConfig(this);
    }

    /**
     * Asks the user to enable the device admin; WTGActivity.onActivityResult takes the answer
     * under request code 445 and then activates the licence.
     */
    public void activateKNOX(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, DeviceAdmin.class));
        activity.startActivityForResult(intent, 445);
    }

    /** The answer arrives as the licence-status broadcast that KnoxElmReceiver reads. */
    public void activateKNOXLicense() {
        KnoxImpl.activateLicense(this);
    }
}
