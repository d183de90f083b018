/*
 * Checks that WebviewFragment's update calls report to the engine under the request id they were
 * given, through EngineImport.results and EngineLog. The helper result polls up to 100 times,
 * idling the main looper and sleeping 20 ms each time, and then requires a logged
 * on_result_available for that id.
 */
package de.melverel.diagnostics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import de.melverel.diagnostics.unified.WebviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wtg.common.EngineImport;
import wtg.common.EngineLog;

/** The app update's result codes reach the engine under the engine's request id. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerUtilTest {

    @Before
    public void setUp() throws Exception {
        // The engine-side context must point to the application before any update call; results is
        // not cleared here.
        wtg.Context.set(RuntimeEnvironment.getApplication());
        EngineLog.clear();
    }

    private Object result(int reqid) throws Exception {
        for (int i = 0; i < 100 && !EngineImport.results.containsKey(reqid); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(EngineLog.has("on_result_available", reqid));
        return EngineImport.results.get(reqid);
    }

    @Test
    public void updateResultsReachTheEngine() throws Exception {
        // No Play Store here: the check cannot tell, and the update cannot start.
        WebviewFragment.checkUpdate(41);
        assertEquals(UpdateAvailability.UNKNOWN, result(41));

        WebviewFragment.startUpdate(42);
        // startUpdate keeps its id in the static REQUEST_ID, which later status reports are sent
        // under.
        assertEquals(42, AppUpdateManagerUtil.REQUEST_ID);
        assertEquals(InstallStatus.FAILED, result(42));

        // The user turning the update down is reported under the same request id.
        EngineImport.results.clear();
        WebviewFragment.updateAppInstallStatus(AppUpdateManagerUtil.REQUEST_ID, InstallStatus.CANCELED);
        assertEquals(InstallStatus.CANCELED, result(42));
    }
}
