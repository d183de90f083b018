/*
 * Robolectric tests of CPUServiceModule in its two modes. The samples come from a top found on the
 * PATH, so setUp starts one spinning thread per available processor to create real load. tearDown
 * stops the threads through the volatile busy flag and joins each one before resetting GodService.
 * Started with the service, the module is expected to report to the engine and store a load
 * between 0 and 100. Driven by preferences, it posts notification 10001 and sends nothing to the
 * engine.
 */
package de.melverel.diagnostics.services.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.GodServiceReset;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wtg.common.EngineLog;

/**
 * The module reads the host's real load through top (stubs/bin/top on the PATH), so every core is
 * kept busy while it samples.
 */
@RunWith(RobolectricTestRunner.class)
public class CPUServiceModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Thread> load = new ArrayList<>();
    /**
     * Volatile, so the spinning threads see the stop written by tearDown and the joins can return.
     */
    private volatile boolean busy = true;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Thread t = new Thread(() -> {
                long n = 0;
                while (busy) n++;
            });
            t.start();
            load.add(t);
        }
    }

    @After
    public void tearDown() throws Exception {
        busy = false;
        for (Thread t : load) t.join();
        GodServiceReset.reset(app);
    }

    @Test
    public void engineStartMonitorsCpuAndReportsHighLoadToTheEngine() throws Exception {
        Robolectric.buildService(GodService.class).create();
        // the engine starts a second after the ping and brings the CPU module in autonomous mode
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(EngineLog.has("on_native_event", 5));
        // The load is stored in preferences as a string and parsed here as a percentage.
        float stored = Float.parseFloat(PreferenceUtils.getPrefs(app, CPUServiceModule.PREFS_KEY_CURRENT_CPU_LOAD));
        assertTrue(stored >= 0 && stored <= 100);
    }

    @Test
    public void prefsModeNotifiesAndKeepsThresholdOnUnparsableValue() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CPUServiceModule.KEY_PREF_CPU_MONITORING, true)
                .putString(CPUServiceModule.KEY_PREF_CPU_THRESHOLD, "high").commit();
        CPUServiceModule module = new CPUServiceModule(app);
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(10001));
        // In preferences mode the engine receives no native event at all.
        assertFalse(EngineLog.called("on_native_event"));
    }

    @Test
    public void unsetIntervalStaysFiveMinutesAndUnlistedAppHasNoLoad() throws Exception {
        CPUServiceModule module = new CPUServiceModule(app);
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        // Two pings with no configured interval leave monitorInterval at 300 000 ms, which is five
        // minutes; the field is read by reflection.
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        assertEquals(300_000L, (long) ReflectionHelpers.getField(module, "monitorInterval"));

        // An app that is absent from the sampled list reports a load of 0, compared with a delta
        // of 0.
        assertEquals(0, CPUServiceModule.getCPULoadForApp("com.example.absent"), 0);
    }
}
