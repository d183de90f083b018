package de.melverel.diagnosticsdemo.app;

import android.app.Application;
import android.graphics.Typeface;

import de.melverel.diagnostics.unified.WebviewFragment;

import timber.log.Timber;

/**
 * The application: sets up logging, the engine's context and its default config at start.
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
        Timber.plant(new Timber.DebugTree());
        wtg.Context.set(this);
        WebviewFragment.initDefaultConfig(this);
    }
}
