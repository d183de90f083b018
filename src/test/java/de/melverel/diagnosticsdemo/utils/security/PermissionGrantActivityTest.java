package de.melverel.diagnosticsdemo.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionGrantActivityTest {

    /** J18: overlay screen, then write-settings screen, then the runtime request, then finish. */
    @Test
    public void screensFollowInTurnThenFinish() {
        ShadowSettings.setCanDrawOverlays(false);
        PermissionGrantActivity activity = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        Intent overlay = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:de.melverel.wenewa", overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlay, Activity.RESULT_OK, null);
        Intent writeSettings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertFalse(activity.isFinishing());

        shadow.receiveResult(writeSettings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /** With overlay and write settings already granted, the runtime request answers and it finishes at once. */
    @Test
    public void grantedScreensAreSkipped() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);

        PermissionGrantActivity activity = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
