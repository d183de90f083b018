/*
 * Exercises the disk module under Robolectric, with ShadowStatFs supplying the data partition's
 * block counts. One test goes through a created GodService and a preference change; the other two
 * build the module directly and drive it with processAction. Every test registers stats before the
 * module reads them, and a later registration for the same path replaces the earlier one. setUp
 * clears EngineLog so engine-call assertions see only this test's calls, and tearDown passes the
 * application to GodServiceReset.reset.
 */
package de.melverel.diagnostics.services.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.GodServiceReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class DiskServiceModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        GodServiceReset.reset(app);
    }

    @Test
    public void lowDiskNotifiesOnceMonitoringIsSwitchedOn() throws Exception {
        // 10 of 100 blocks free and available is ten percent, well under the 20 percent line the
        // second test checks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ServiceController<GodService> service = Robolectric.buildService(GodService.class).create();
        // Idling runs whatever create posted to the main looper. The check below therefore sees
        // the state after start-up: with monitoring still off, there is no notification 10003.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(10003));

        // the preference change reaches the module through GodService's listener
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(DiskServiceModule.KEY_PREF_DISK_MONITORING, true).apply();
        // The preference listener runs on the main thread, so idling is needed before the
        // notification can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(nm).getNotification(10003));
        service.destroy();
    }

    @Test
    public void autonomousModeSendsDiskLowOnlyUnderTwentyPercent() throws Exception {
        // 20 of 100 blocks is exactly 20 percent, the boundary that must not count as low.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20);
        DiskServiceModule module = new DiskServiceModule(app, true);
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        shadowOf(Looper.getMainLooper()).idle();
        // called checks that no on_native_event was logged at all, not only that event 6 is
        // absent.
        assertFalse(EngineLog.called("on_native_event"));

        // This re-registers the same path, so 19 of 100 blocks is one point under the line.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 19, 19);
        module.processAction("de.melverel.diagnostics.ACTION_START_AUTO_DIAG", null);
        shadowOf(Looper.getMainLooper()).idle();
        // has matches the argument as well as the name, so this proves event 6 in particular.
        assertTrue(EngineLog.has("on_native_event", 6));
    }

    @Test
    public void unsetIntervalStaysFiveMinutesOnALaterPing() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        DiskServiceModule module = new DiskServiceModule(app);
        // The first ping sets up the module and the second, also without extras, must not change
        // the interval.
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        module.processAction("de.melverel.diagnostics.ACTION_PING", null);
        // monitorInterval is private, so it is read by reflection; 300_000 ms is five minutes.
        assertEquals(300_000L, (long) ReflectionHelpers.getField(module, "monitorInterval"));
    }
}
