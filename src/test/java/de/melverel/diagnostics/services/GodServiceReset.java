/*
 * Test helper that clears GodService's static module map and running flag by reflection and
 * unregisters all local receivers, so the next test starts from a clean state.
 */
package de.melverel.diagnostics.services;

import android.content.Context;

import de.melverel.diagnostics.BroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test support: GodService keeps its modules and its running flag in statics, and the local
 * receivers outlive the test's application, so each test clears them afterwards.
 */
public final class GodServiceReset {
    private GodServiceReset() {}

    public static void reset(Context context) throws Exception {
        // The fields are looked up by name, so renaming serviceModuleMap or running in GodService
        // makes this fail at run time.
        Field modules = GodService.class.getDeclaredField("serviceModuleMap");
        modules.setAccessible(true);
        ((Map<?, ?>) modules.get(null)).clear();
        Field running = GodService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(null, false);
        // Done last, after the statics are cleared.
        BroadcastManager.getInstance(context).unregisterAllReceivers();
    }
}
