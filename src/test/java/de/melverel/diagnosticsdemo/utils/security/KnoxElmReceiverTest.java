/*
 * Checks the gate in front of the VNC server. makeVncServerReady first asks for device admin for
 * DeviceAdmin with request code 445; once that is granted, a licence check runs. Its outcome is
 * stored under the KNOX_ACTIVATED preference and decides whether the service gets bound. setUp
 * resets the launcher statics and WTGActivity.vncService before building the activity, so no bound
 * service comes from an earlier test.
 */
package de.melverel.diagnosticsdemo.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnosticsdemo.R;
import de.melverel.diagnosticsdemo.UnifiedMainActivity;
import de.melverel.diagnosticsdemo.UnifiedMainReset;
import de.melverel.diagnosticsdemo.gui.WTGActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnoxElmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UnifiedMainActivity activity;

    @Before
    public void setUp() throws Exception {
        UnifiedMainReset.reset(app);
        WTGActivity.vncService = null;
        activity = Robolectric.buildActivity(UnifiedMainActivity.class).setup().get();
    }

    /**
     * Starts the gate and asserts the admin request names DeviceAdmin in this application under
     * code 445; the request is returned so a test can answer it.
     */
    private ShadowActivity.IntentForResult askForVnc() {
        activity.makeVncServerReady();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(new ComponentName(app, DeviceAdmin.class),
                request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(445, request.requestCode);
        return request;
    }

    @Test
    public void withoutLicenceTheGateAsksForDeviceAdminAndTheLicenceIsRefused() {
        ShadowActivity.IntentForResult request = askForVnc();
        // Granting admin leads to the licence check, which is refused here. The preference then
        // reads "false", nothing is bound and vncService stays null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("false", PreferenceUtils.getPrefs(app, "KNOX_ACTIVATED"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(WTGActivity.vncService);
        // Still refused: the next try asks again.
        askForVnc();
    }

    @Test
    public void offlineTheLicenceIsNotAskedFor() {
        // With no active network the app counts as offline. After admin is granted, only the
        // no-internet toast appears, and the stored result stays something other than "false".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowActivity.IntentForResult request = askForVnc();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.NO_INTERNET_CONNECTION_TEXT), ShadowToast.getTextOfLatestToast());
        assertNotEquals("false", PreferenceUtils.getPrefs(app, "KNOX_ACTIVATED"));
    }
}
