/*
 * Robolectric tests of GodService's life cycle. They cover start on boot and from the job
 * scheduler, ordered shutdown, connectivity registration, and how GodServiceIntentReceiver routes
 * intents to modules. Timed work is driven by idling the main looper, for example idleFor one
 * second to let the engine start after the ping. The stop test instead polls on the test thread,
 * because shutdown completes asynchronously. EngineLog records engine calls and is cleared before
 * each test, and GodServiceReset clears the service's statics after each one.
 */
package de.melverel.diagnostics.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;


import de.melverel.diagnostics.BroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class GodServiceTest {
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
    public void bootCompletedStartsServiceWhoseModulesAnswerThePing() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The boot broadcast must have started GodService and scheduled job 1001 to repeat every
        // 16 × 60 000 ms, which is 16 minutes.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GodService.class.getName(), started.getComponent().getClassName());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(16 * 60_000L, scheduler.getPendingJob(1001).getIntervalMillis());

        // create() runs onCreate on the same intent that the boot path started.
        ServiceController<GodService> service = Robolectric.buildService(GodService.class, started).create();
        // MastermindServiceModule answers the ping by starting the engine a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(EngineLog.called("init_engine"));
        service.destroy();
    }

    @Test
    public void scheduledJobStartsTheModules() throws Exception {
        GodServiceJobScheduler job = Robolectric.buildService(GodServiceJobScheduler.class).create().get();
        // Returning false from onStartJob tells the scheduler that no work is left running, yet
        // the modules are still expected to bring the engine up.
        assertFalse(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(EngineLog.called("init_engine"));
    }

    @Test
    public void stopForegroundServiceShutsDownInOrder() throws Exception {
        GodService.start(app);
        ServiceController<GodService> service = Robolectric.buildService(GodService.class).create();
        // A CopyOnWriteArrayList is used because UI events may be added from another thread while
        // the test thread polls.
        final List<String> uiEvents = new CopyOnWriteArrayList<>();
        BroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uiEvents.add(intent.getStringExtra("key_ui_event_name"));
            }
        }, new IntentFilter("de.melverel.diagnostics.ACTION_UI_EVENT"));

        // Shutdown finishes asynchronously, so the test polls isStoppedBySelf every 20 ms for up
        // to ten seconds instead of idling the looper.
        service.get().onStartCommand(new Intent("STOP_FOREGROUND_SERVICE"), 0, 1);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The page must receive shutting_down before close_app, with nothing in between.
        assertEquals(Arrays.asList("shutting_down", "close_app"), uiEvents);
        assertTrue(EngineLog.called("uninit_engine"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Shutdown must also cancel every scheduled job, including the periodic one set up at
        // start.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // the service's receivers are gone: a data-saver change reaches the engine no more
        EngineLog.clear();
        // EngineLog was cleared just before, so any event 29 here could only come from a receiver
        // that is still registered.
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EngineLog.has("on_native_event", 29));
    }

    /** Records what GodService hands on. */
    static class RecordingModule extends ServiceModule {
        /**
         * Action and bundle are stored at the same index, so extras.get(i) belongs to
         * actions.get(i).
         */
        final List<String> actions = new ArrayList<>();
        final List<Bundle> extras = new ArrayList<>();

        RecordingModule(Context context) {
            super(context);
        }

        @Override
        public void processAction(String action, Bundle bundle) {
            actions.add(action);
            extras.add(bundle);
        }
    }

    @Test
    public void runningServiceListensForConnectivityChanges() {
        ServiceController<GodService> service = Robolectric.buildService(GodService.class).create();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Checks identity against the static mCombinedReceiver, so the service must register that
        // exact instance for CONNECTIVITY_ACTION.
        assertTrue(shadowOf(app).getReceiversForIntent(change).contains(GodService.mCombinedReceiver));
        service.destroy();
    }

    @Test
    public void receiverDropsEmptyActionsAndPassesExtrasOnlyForListedOnes() {
        GodServiceIntentReceiver receiver = new GodServiceIntentReceiver();
        // no modules yet: dropped quietly
        receiver.onReceive(app, new Intent("de.melverel.diagnostics.ACTION_PING"));

        RecordingModule module = new RecordingModule(app);
        GodService.addServiceModule(module);
        // A null intent, an intent without an action, and a null action passed directly must all
        // be ignored without throwing.
        receiver.onReceive(app, null);
        receiver.onReceive(app, new Intent());
        GodService.processServiceModuleActions(null, null);
        assertTrue(module.actions.isEmpty());

        // Extras are passed only for listed actions: ACTION_APP_OPEN_STATE keeps k=1, while
        // WIFI_CONNECTED arrives with a null bundle.
        receiver.onReceive(app, new Intent("de.melverel.diagnostics.ACTION_APP_OPEN_STATE").putExtra("k", 1));
        receiver.onReceive(app, new Intent("WIFI_CONNECTED").putExtra("k", 1));
        assertEquals(Arrays.asList("de.melverel.diagnostics.ACTION_APP_OPEN_STATE", "WIFI_CONNECTED"), module.actions);
        assertEquals(1, module.extras.get(0).getInt("k"));
        assertNull(module.extras.get(1));
    }
}
