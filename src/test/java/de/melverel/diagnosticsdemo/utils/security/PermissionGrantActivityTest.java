/*
 * Checks that PermissionGrantActivity works through three steps in turn: the overlay settings
 * screen, the write-settings screen, and then one runtime request made through
 * PermissionRequestActivity. Steps already granted are skipped, and the activity finishes once the
 * runtime request is answered, whether granted or denied. askedHost builds the request activity
 * from the intent the app started, and answer feeds it one result per permission, as the system
 * would.
 */
package de.melverel.diagnosticsdemo.utils.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.tbruyelle.rxpermissions.PermissionRequestActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionGrantActivityTest {

    /** Overlay screen, then write-settings screen, then the runtime request, finishing after a denial. */
    @Test
    public void screensFollowInTurnThenFinish() {
        // The overlay permission is withheld, so the first step opens its settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        PermissionGrantActivity activity = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        Intent overlay = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:de.melverel.wenewa", overlay.getDataString());
        // started in this task, so its result waits for the user's choice
        assertEquals(0, overlay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The grant is set before the result is delivered, so the activity sees it and moves on to
        // the write-settings step.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlay, Activity.RESULT_OK, null);
        Intent writeSettings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertEquals(0, writeSettings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(activity.isFinishing());

        // Earlier starts are dropped, so askedHost reads the request intent that follows the
        // write-settings answer.
        shadowOf(app).clearNextStartedActivities();
        shadow.receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
        // Write settings stays ungranted after the cancel, so WRITE_SETTINGS is asked for at
        // runtime after the two storage permissions, in that order.
        Activity ask = askedHost(STORAGE[0], STORAGE[1], Manifest.permission.WRITE_SETTINGS);
        assertFalse(activity.isFinishing());
        answer(ask, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    /** With overlay and write settings granted, only the missing storage permissions are asked for. */
    @Test
    public void grantedScreensAreSkipped() {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay and WRITE_SETTINGS granted in the shadow, both settings screens are
        // skipped, and the request holds only the storage pair.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);

        PermissionGrantActivity activity = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();
        Activity ask = askedHost(STORAGE);
        assertFalse(activity.isFinishing());
        answer(ask, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());

        // with everything granted, nothing is asked and it finishes at once
        shadowOf(app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();
        // No activity was started: no screen and no request, and the activity is already finishing
        // after setup.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /**
     * The order matters, because assertArrayEquals compares the requested permissions position by
     * position.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the request started, as the host does: it makes one system request. */
    private Activity askedHost(String... permissions) {
        // The started intent is rebuilt as a real PermissionRequestActivity, whose setup makes
        // exactly one system request. Afterwards no further start may be left in the application's
        // list.
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity ask = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        assertArrayEquals(permissions, shadowOf(ask).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        return ask;
    }

    /** The host's answer, the same for every permission asked for. */
    private static void answer(Activity ask, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // One result per requested permission, all the same value, sent back with the request's
        // own code; the request activity must finish after it.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(ask.isFinishing());
    }
}
