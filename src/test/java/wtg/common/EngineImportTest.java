/*
 * Robolectric tests that call EngineImport's static entry points and check two kinds of output:
 * the local broadcasts caught by a receiver registered for three actions, and the calls that reach
 * the engine, read back through EngineLog. Before each test, setUp installs the test application
 * in wtg.Context and empties the engine log. After each test, tearDown unregisters the receiver
 * and drops any fake proxy, so that no state leaks into the next test. Broadcasts are read through
 * only(), which first runs whatever is queued on the main looper. Values handed back to the engine
 * are checked in EngineImport.results under the request id the test passed in.
 */
package wtg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.unified.AppCallback;
import de.melverel.diagnostics.unified.UnifiedBGProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class EngineImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fills up for the whole test and is never emptied automatically, so a test that checks a
     * second phase clears it by hand.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // EngineImport's methods take no Context, so the application must be installed here before
        // any of them runs.
        wtg.Context.set(app);
        // Emptied so that has() and called() see only calls made by this test.
        EngineLog.clear();
        IntentFilter filter = new IntentFilter("de.melverel.diagnostics.ACTION_TDC_USERID");
        filter.addAction("de.melverel.diagnostics.ACTION_UI_EVENT");
        filter.addAction("de.melverel.diagnostics.ACTION_FG_APP_CHANGE");
        BroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        BroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The proxy is a static field that the HTTP test replaces with a fake; resetting it keeps
        // that fake out of later tests.
        EngineImport.proxy = null;
    }

    /**
     * Returns the single received intent with this action, or null when there is none, and fails
     * the test when the action arrived twice.
     */
    private Intent only(String action) {
        // Runs everything posted to the main looper first, so that queued deliveries have reached
        // the receiver before the list is scanned.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                assertNull("sent twice: " + action, found);
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void autoDiagnosticsFollowsTheEnginesSetting() {
        NativeHandle.GlobalStorage storage = Storage.Storage_Create();
        // This local shadows the application field; it is the "app" table inside the persistent
        // storage.
        NativeHandle.TableHandle app = Storage.Storage_Table_Create(Storage.Storage_Table_GetPersistent(storage), "app");
        Storage.Storage_Set_String(app, "auto_diagnostics", "true");
        // Only a value stored as a bool counts: the string "true" leaves the setting off.
        assertFalse("a string is not a bool", EngineImport.isAutoDiagnosticsOn());
        Storage.Storage_Set_Bool(app, "auto_diagnostics", true);
        assertTrue(EngineImport.isAutoDiagnosticsOn());
        Storage.Storage_Set_Bool(app, "auto_diagnostics", false);
        assertFalse(EngineImport.isAutoDiagnosticsOn());
        // Clears the storage so that the setting does not carry over into other tests.
        Storage.Storage_Clear(storage);
    }

    @Test
    public void httpAnswersGoToTheLoginOrToTheEnginesRequest() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The fake records each call and answers at once on the calling thread: GET with 200 and a
        // JSON user id, POST with 201 and "created". getBaseUrl and httpPut never call back.
        EngineImport.proxy = new UnifiedBGProxy() {
            public void getBaseUrl(AppCallback callback) {}
            public void httpGet(String url, AppCallback callback) {
                calls.add("GET " + url);
                callback.onResponse(200, "{\"userId\":\"u1\"}");
            }
            public void httpPut(String url, String body, AppCallback callback) {}
            public void httpPost(String url, String body, AppCallback callback) {
                calls.add("POST " + url + " " + body);
                callback.onResponse(201, "created");
            }
        };

        // For the accountinfo URL the answer body goes out as the ACTION_TDC_USERID broadcast, and
        // the engine receives no on_result_available for request 0.
        EngineImport.http_request("http://127.0.0.1/hnd/accountinfo", "GET", "", 0);
        Intent login = only("de.melverel.diagnostics.ACTION_TDC_USERID");
        assertEquals("{\"userId\":\"u1\"}", login.getStringExtra("extra_key_http_request_params"));
        assertFalse(EngineLog.called("on_result_available"));

        // Without this, only() below would still find the login broadcast from the first call.
        received.clear();
        // Any other URL sends no login broadcast: the body is stored under id 17, and the engine
        // is told with on_result_available and 17.
        EngineImport.http_request("http://127.0.0.1/x", "POST", "b", 17);
        assertNull(only("de.melverel.diagnostics.ACTION_TDC_USERID"));
        assertEquals("created", EngineImport.results.get(17));
        assertTrue(EngineLog.has("on_result_available", 17));
        // Both requests went through the proxy in order, with the method, the URL and, for POST,
        // the body exactly as given.
        assertEquals("[GET http://127.0.0.1/hnd/accountinfo, POST http://127.0.0.1/x b]", calls.toString());
    }

    @Test
    public void eventsForThePageCarryNameAndPayload() {
        // The name and the payload reach the page unchanged, including the quotes inside the
        // payload.
        EngineImport.send_event_to_ui("img.path", "'/x.png'");
        Intent event = only("de.melverel.diagnostics.ACTION_UI_EVENT");
        assertEquals("img.path", event.getStringExtra("key_ui_event_name"));
        assertEquals("'/x.png'", event.getStringExtra("key_ui_event_payload"));
    }

    @Test
    public void foregroundAppIsTheLastOneUsed() throws Exception {
        // With no usage stats nothing is broadcast, but an empty string is still stored under id
        // 5.
        EngineImport.detect_foreground_app(5);
        assertNull("no usage stats, nothing sent", only("de.melverel.diagnostics.ACTION_FG_APP_CHANGE"));
        assertEquals("", EngineImport.results.get(5));

        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        for (String pkg : new String[]{"com.example.mail", "com.example.maps"}) {
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = pkg;
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = pkg;
            packageInfo.applicationInfo = info;
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
        // mail was last used at now-2000 and maps at now-1000, so maps, the more recent of the
        // two, is expected as the foreground app.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.mail").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 100).setLastTimeUsed(now - 2000).build());
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.maps").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 100).setLastTimeUsed(now - 1000).build());

        // Drops the lines logged by the first call, so that the check below sees only the second.
        EngineLog.clear();
        EngineImport.detect_foreground_app(6);
        Intent fg = only("de.melverel.diagnostics.ACTION_FG_APP_CHANGE");
        // The extra is a JSON object whose "pkgid" field names the package.
        assertEquals("com.example.maps", new JSONObject(fg.getStringExtra("key_fg_app")).getString("pkgid"));
        // The same JSON string that was broadcast is also stored as the result for id 6.
        assertEquals(fg.getStringExtra("key_fg_app"), EngineImport.results.get(6));
        assertTrue(EngineLog.has("on_result_available", 6));
    }
}
