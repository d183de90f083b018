package de.melverel.diagnostics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.internal.PersistentService;
import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.io.Logger;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;

import wtg.common.EngineExport;

/**
 * Background service which hosts the registered {@link ServiceModule}s and dispatches received broadcast actions to
 * them.
 */
public class GodService extends PersistentService {
    /**
     * Modules are keyed by simple class name, so at most one instance per class is held. The map
     * is static, so all service instances and the job share it. Its own monitor guards add,
     * remove, clear and dispatch.
     */
    private static final HashMap<String, ServiceModule> serviceModuleMap = new HashMap<>();

    static BroadcastReceiver mCombinedReceiver = new GodServiceIntentReceiver();

    /**
     * Set after onCreate has run startUp and cleared in onDestroy. startUp reads it to avoid
     * registering receivers twice.
     */
    private static boolean running = false;
    private static android.os.Handler HANDLER;

    /**
     * Starts the God Service
     *
     * @param appCtx
     */
    public static void start(Context appCtx) {
        // A Handler needs a Looper, so one is prepared on the calling thread if that thread has
        // none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        HANDLER = new Handler(Looper.myLooper());

        // Below Lollipop the service is started directly. Otherwise schedulePeriodicGodService
        // starts it and also schedules the periodic job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startService(appCtx);
        } else {
            GodServiceJobScheduler.schedulePeriodicGodService(appCtx);
        }
    }

    private static boolean isServiceRunning() {
        if (running) {
            Logger.dbg("@@@@@ startUp - already running");
        }
        return running;
    }

    static void startService(Context appCtx) {
        try {
            Context ctx = appCtx.getApplicationContext();
            Intent intent = new Intent(ctx, GodService.class);
            // A foreground start happens only when the flag is set and the API level is O or
            // higher. onCreate checks the same condition before calling startForeground. Start
            // failures are logged, not thrown.
            if (appCtx.getResources().getBoolean(R.bool.diag_bg_service_as_foreground) &&
                    android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Exception e) {
            Logger.error(e, "GodService.startService");
            e.printStackTrace();
        }

    }

    public static android.os.Handler getHandler() {
        // When start was never called, this creates the handler lazily, and the calling thread
        // must then have a Looper.
        if (HANDLER == null) {
            HANDLER = new Handler(Looper.myLooper());
        }
        return HANDLER;
    }

    /**
     * Adds a {@link ServiceModule}. All listeners reside in the {@link GodService} process.
     *
     * @param module A service module
     */
    public static void addServiceModule(ServiceModule module) {
        synchronized (serviceModuleMap) {
            // Modules whose simple name is empty, such as anonymous classes, are ignored. A module
            // with an existing name replaces the stored one.
            String name = module.getClass().getSimpleName();
            if (!TextUtils.isEmpty(name)) {
                // The key does not exist map.put returns null
                if (serviceModuleMap.put(name, module) == null) {
                    Logger.dbg("Adding service module: " + module);
                } else {
                    Logger.dbg("Updating service module: " + module);
                }
            }
        }
    }

    public static void removeServiceModule(ServiceModule module) {
        synchronized (serviceModuleMap) {
            String name = module.getClass().getSimpleName();
            if (!TextUtils.isEmpty(name)) {
                // Removal goes by class name, so any instance of the same class removes the
                // registered one. The logged value is the removed module, or null.
                module = serviceModuleMap.remove(name);
                Logger.dbg("Removing service module: " + module);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A service started with startForegroundService must call startForeground soon after
        // starting, so this check mirrors startService.
        if (getResources().getBoolean(R.bool.diag_bg_service_as_foreground) &&
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(4000, OurNotificationManager.createForegroundServiceNotification(this));
        }

        // startUp must run before running is set to true; otherwise isServiceRunning would make it
        // return early.
        startUp(this);

        running = true;

        // Register our SharedPreferences change listener
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        /**
         * Note that this listener won't be fired if the user modifies any SharedPreferences values and that value is the
         * same as the existing stored value. Also note that the calls to SharedPreferences.Editor put methods will
         * always trigger this listener, even if the value that's being put is the same as the existing value
         */
        preferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Registers the combined receiver for system and local broadcasts, loads the default modules
     * and pings. A null context or an already running service makes this a no-op.
     */
    static void startUp(final Context appCxt) {
        if (appCxt == null) {
            Logger.dbg("@@@@@@@@ startUp - ctx is null");
            return;
        }

        if (isServiceRunning()) {
            return;
        }

        final Context pAppCxt = appCxt.getApplicationContext();
        IntentFilter callbackFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        callbackFilter.addAction(Intent.ACTION_SCREEN_OFF);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callbackFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }

        // These action strings are matched literally by the system receiver.
        callbackFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        callbackFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        callbackFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        callbackFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        callbackFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

        try {
            // Unregistering first keeps a repeated startUp, such as one from the job, from
            // registering the receiver twice. The call throws when nothing is registered, so the
            // exception is ignored.
            appCxt.unregisterReceiver(mCombinedReceiver);
        } catch (final Exception e) {
        }
        appCxt.registerReceiver(mCombinedReceiver, callbackFilter);

        BroadcastManager localBroadcastManager = BroadcastManager.getInstance(pAppCxt);
        localBroadcastManager.registerReceiver(mCombinedReceiver, BroadcastManager.MASTER_FILTER);

        // Add default modules (stored as default_god_service_modules)
        tryRegisterDefaultServiceModules(appCxt);

        // Send a ping which will be responded to by all active receivers
        BroadcastManager.getInstance(pAppCxt).sendPing();
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so a failure never skips resetting running.
        Context appCxt = this.getApplicationContext();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appCxt);
            preferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        } catch (final Exception e) {
        }

        try {
            // The receiver was registered on this service's context, so it is unregistered there.
            this.unregisterReceiver(mCombinedReceiver);

            BroadcastManager localBroadcastManager = BroadcastManager.getInstance(appCxt);
            localBroadcastManager.unregisterAllReceivers();
        } catch (final Exception e) {
        }

        running = false;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.dbg("We are low on memory!");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int newFlags, int startId) {
        // Shutdown runs on a new thread because blocking broadcasts and engine teardown would
        // otherwise hold up onStartCommand. The order is: tell the UI, cancel notifications,
        // cancel jobs so nothing restarts the service, uninit the engine, tell the UI again,
        // unregister, drop modules. stopSelf runs last, even after a failure.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STOP_FOREGROUND_SERVICE")) {
            new Thread(new Runnable() {
                public void run() {
                    // Stop foreground service and remove the notification
                    stopForeground(true);

                    // Stop the running service
                    try {
                        Logger.info("closeapp", "GodService.stopService");
                        Context ctx = GodService.this.getApplicationContext();

                        {
                            Intent queue = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
                            queue.putExtra("key_ui_event_name", "shutting_down");

                            BroadcastManager.getInstance(ctx).sendBroadcastBlocking(queue);
                        }
                        OurNotificationManager.cancelAllNotifications(ctx);

                        // Stops scheduler
                        GodServiceJobScheduler.stop(ctx);

                        EngineExport.uninit_engine();

                        {
                            Intent queue = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
                            queue.putExtra("key_ui_event_name", "close_app");

                            BroadcastManager.getInstance(ctx).sendBroadcastBlocking(queue);
                        }

                        GodService.this.unregisterReceiver(mCombinedReceiver);

                        BroadcastManager localBroadcastManager = BroadcastManager.getInstance(ctx);
                        localBroadcastManager.unregisterAllReceivers();

                        removeAllSerivces();
                    } catch (Exception e) {
                        Logger.error(e, "GodService.stopService");
                        e.printStackTrace();
                    }

                    stopSelf();
                }
            }).start();
        }

        // If we get killed, after returning from here, re-create the service
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Each entry must name a fully qualified class with a (Context) constructor. Objects that are
     * not ServiceModules are skipped silently. Failures are logged per entry, so one bad name does
     * not stop the rest.
     */
    private static void tryRegisterDefaultServiceModules(Context appCxt) {
        String[] moduleNames = appCxt.getResources().getStringArray(R.array.default_god_service_modules);
        if (moduleNames.length == 0) {
            return;
        }

        for (String moduleName : moduleNames) {
            Class clazz;
            try {
                clazz = Class.forName(moduleName);
                Constructor c = clazz.getDeclaredConstructor(android.content.Context.class);
                Object obj = c.newInstance(appCxt);

                if (obj instanceof ServiceModule) {
                    String name = clazz.getSimpleName();

                    ServiceModule module = (ServiceModule) obj;
                    Logger.dbg("Adding default ServiceModule " + name + ": " + module);
                    // An existing module with the same name is overwritten
                    synchronized (serviceModuleMap) {
                        serviceModuleMap.put(name, module);
                    }
                }
            } catch (Exception e) {
                Logger.error("Could not start default ServiceModule %s", moduleName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Relays every changed key as ACTION_PREFERENCES_CHANGED, whose extras
     * GodServiceIntentReceiver passes on to the modules.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Intent intent = new Intent("de.melverel.diagnostics.ACTION_PREFERENCES_CHANGED");
            intent.putExtra("key", key);
            BroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Iterate through the HashMap and process actions. If our object supports the action, it is executed on the current
     * thread.
     *
     * @param action Action to be performed
     * @param extras Optional map of extras.
     */
    static void processServiceModuleActions(String action, Bundle extras) {
        if (TextUtils.isEmpty(action)) {
            Logger.warn("GodService", "Action is empty or null, aborting");
            return;
        }

        // With no modules registered this returns before taking the lock. During dispatch the lock
        // blocks add and remove from other threads until every module has handled the action.
        Collection<ServiceModule> modules = serviceModuleMap.values();
        if (modules.isEmpty()) {
            Logger.warn("GodService", "No service modules are listening, aborting");
            return;
        }

        // Modules process actions one at a time
        synchronized (serviceModuleMap) {

            for (ServiceModule module : modules) {
                module.processAction(action, extras);
            }

        }
    }

    private static void removeAllSerivces() {
        synchronized (serviceModuleMap) {
            serviceModuleMap.clear();
        }
    }

}
