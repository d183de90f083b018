/*
 * Checks the remote-access path between UnifiedMainActivity and WTGActivity's static vncService.
 * Binding leads, after a delay on the main looper, to an accept answer sent to the engine, and
 * stopping the server sends a status message through the UI call. setUp resets the launcher
 * statics, clears EngineLog and the static service, and registers a created VncService's binder to
 * answer the bind. tearDown destroys that service and clears the static again.
 */
package de.melverel.diagnosticsdemo.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.melverel.diagnosticsdemo.UnifiedMainActivity;
import de.melverel.diagnosticsdemo.UnifiedMainReset;
import de.melverel.library.droidvnc.VncService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wtg.common.EngineImport;
import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class WTGActivityTest {

    private ServiceController<VncService> service;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        UnifiedMainReset.reset(RuntimeEnvironment.getApplication());
        // The static outlives the test instance, so it is cleared before the bind fills it in.
        WTGActivity.vncService = null;
        // Robolectric does not create bound services: the real VncService answers the bind.
        service = Robolectric.buildService(VncService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("de.melverel.wenewa", VncService.class.getName()),
                service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        service.destroy();
        WTGActivity.vncService = null;
    }

    @Test
    public void pongAcceptsRemoteAccessAndServerStopReachesPortal() throws Exception {
        UnifiedMainActivity activity = Robolectric.buildActivity(UnifiedMainActivity.class).setup().get();
        // The id set here must come back as cid in the JSON sent to the engine.
        EngineImport.nVirutalConnecionId = 42;

        activity.bindVNCService();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the bind nothing has gone out; only after two more seconds of looper time
        // does the accept call appear, with flow 1, action "run" and r true.
        assertFalse(EngineLog.called("WTG_E_accept_or_reject_remote_access"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(EngineLog.has("WTG_E_accept_or_reject_remote_access",
                "{\"flow\":1,\"action\":\"run\",\"cid\":42,\"r\":true}"));

        // startVNC and the static stopVNC both act on WTGActivity.vncService, which the bind set;
        // stopping must also tell the portal that the user closed the connection.
        activity.startVNC();
        assertTrue(WTGActivity.vncService.isVncServerRunning());
        WTGActivity.stopVNC();
        assertFalse(WTGActivity.vncService.isVncServerRunning());
        assertTrue(EngineLog.has("WTG_E_call_from_UI", "interact.support.message.send.status",
                "{\"details\":\"The user closed the remote connection\"}", ""));
    }
}
