package de.melverel.diagnosticsdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.melverel.diagnostics.BroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class H6ScratchTest {
    @Test
    public void scratch() throws Exception {
        UnifiedMainReset.reset(RuntimeEnvironment.getApplication()); wtg.common.EngineLog.clear();
        UnifiedMainActivity a = UnifiedMainActivityTest.start(null);
        BroadcastManager.getInstance(a).sendBroadcast(
                new Intent("de.melverel.diagnostics.ACTION_ENABLE_LOCATION").putExtra("key_reqid", 12));
        UnifiedMainActivityTest.bridge(a).checkUpdate(33);
        for (int i = 0; i < 60; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("LOG " + item.tag + ": " + item.msg + (item.throwable != null ? " ! " + item.throwable : ""));
        }
        for (String l : wtg.common.EngineLog.lines()) if (!l.startsWith("Storage") && !l.startsWith("UpdateCPU") && !l.startsWith("clear")) System.out.println("ENGINE " + l);
    }
}
