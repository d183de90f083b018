/*
 * Exercises VncService through IVncService the way a bound client would. Each test creates the
 * service, turns its binder into the interface and adds a listener that records service messages
 * as "status|detail" and VNC messages as they arrive. Tests then check the running state, the
 * foreground notification and its channel, the missing-permission report, the stop action in the
 * notification, and the rotation settings the service changes at create and restores at destroy.
 * destroyService ends the service after each test unless the test already did.
 */
package de.melverel.library.droidvnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import de.melverel.library.droidvnc.interfaces.VncServerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    /**
     * A Stub is a binder object, as a remote client's listener would be; both callbacks append to
     * one list, so the order in which messages were delivered is checked as well.
     */
    private final VncServerListener.Stub listener = new VncServerListener.Stub() {
        @Override
        public void postServiceMessage(int status, int id, String detail) {
            messages.add(status + "|" + detail);
        }

        @Override
        public void postVncMessage(String message) {
            messages.add(message);
        }
    };

    private ServiceController<VncService> controller;
    private IVncService service;
    private ShadowNotificationManager notifications;

    @Before
    public void bindService() throws Exception {
        // Auto-rotation is switched on before the service is created, so the rotation test can see
        // create turn it off and destroy turn it back on.
        Settings.System.putInt(app.getContentResolver(), SettingsWriter.ACCELEROMETER_ROTATION, 1);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        controller = Robolectric.buildService(VncService.class).create();
        // On a binder from the same process, asInterface returns the service's own stub, so every
        // call below runs synchronously on the test thread.
        service = IVncService.Stub.asInterface(controller.get().onBind(new Intent(app, VncService.class)));
        service.addVncServerListener(listener);
    }

    @After
    public void destroyService() {
        // Null when a test has already destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void runsTheServerWithItsNotificationAndReportsToTheListener() throws Exception {
        assertTrue(service.checkRequirements());
        // ping answers through the listener with status 1 and "Pong", the first recorded message.
        service.ping();
        service.startVncServer();
        assertTrue(service.isVncServerRunning());
        assertEquals(1, notifications.size());
        assertEquals("Remote support is active",
                shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(
                notifications.getAllNotifications().get(0).getChannelId());
        assertEquals("Remote support", channel.getName());

        service.stopVncServer();
        assertFalse(service.isVncServerRunning());
        assertEquals(0, notifications.size());
        // A second stop on a stopped server does not throw; it reports status 2 with "Could not
        // stop the server".
        service.stopVncServer();

        // Once the listener is removed, ping records nothing, so the list must end with exactly
        // these four entries.
        service.removeVncServerListener(listener);
        service.ping();
        assertEquals(Arrays.asList("1|Pong", "N_START: server started", "N_STOP: server stopped",
                "2|Could not stop the server"), messages);
    }

    @Test
    public void reportsMissingPermissionsAndNullWhenAllAreGranted() throws Exception {
        // Every permission but INJECT_EVENTS is granted, so only that one is reported; with all
        // granted the answer is null, not an empty array.
        shadowOf(app).grantPermissions("android.permission.ACCESS_SURFACE_FLINGER",
                "android.permission.READ_FRAME_BUFFER", "android.permission.INTERNET",
                "android.permission.WRITE_SETTINGS", "android.permission.WRITE_SECURE_SETTINGS");
        assertArrayEquals(new String[]{"android.permission.INJECT_EVENTS"}, service.checkPermissions());

        shadowOf(app).grantPermissions("android.permission.INJECT_EVENTS");
        assertNull(service.checkPermissions());
    }

    @Test
    public void notificationActionStopsTheServer() throws Exception {
        service.startVncServer();
        Notification running = notifications.getAllNotifications().get(0);

        // The notification's content intent starts VncService with a stop command. The shadow only
        // records that start, so the test hands the intent to the same controller through
        // startCommand.
        running.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(VncService.class.getName(), stop.getComponent().getClassName());
        controller.withIntent(stop).startCommand(0, 1);

        assertFalse(service.isVncServerRunning());
        assertEquals(0, notifications.size());
        assertTrue(messages.contains("N_STOP: server stopped"));
    }

    @Test
    public void rotationIsLockedWhileInitializedAndRestoredAtDestroy() {
        ContentResolver resolver = app.getContentResolver();
        // After create, auto-rotation reads 0 and the lock-toggle setting 1; the -1 default would
        // show that a key was never written.
        assertEquals(0, Settings.System.getInt(resolver, SettingsWriter.ACCELEROMETER_ROTATION, -1));
        assertEquals(1, Settings.System.getInt(resolver, SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, -1));

        controller.destroy();
        // Cleared so destroyService does not destroy the service a second time.
        controller = null;
        assertEquals(1, Settings.System.getInt(resolver, SettingsWriter.ACCELEROMETER_ROTATION, -1));
        assertEquals(0, Settings.System.getInt(resolver, SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, -1));
    }
}
