/*
 * Drives UnifiedMainActivity under Robolectric and checks what its page, fragment and JavaScript
 * bridge do. Each test starts the activity through start, finds the fragment tagged "web-view",
 * takes the WebView out of its view tree and gets the object registered as "NativeAndroidAPI".
 * Calling that object plays the part of the page. The results are read back from shadows, started
 * intents, EngineLog and the Sentry events held in events. setUp resets static launcher state,
 * clears EngineLog and installs a Sentry client that only collects events, so every test starts
 * alike and no report leaves the process.
 */
package de.melverel.diagnosticsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.unified.WebViewInterface;
import de.melverel.diagnostics.unified.WebviewFragment;
import de.melverel.diagnostics.utils.AppUpdateManagerUtil;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.connection.Connection;
import io.sentry.connection.EventSendCallback;
import io.sentry.context.SingletonContextManager;
import io.sentry.event.Event;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import wtg.common.EngineImport;
import wtg.common.EngineLog;
import wtg.common.NativeHandle;
import wtg.common.Storage;

@RunWith(RobolectricTestRunner.class)
public class UnifiedMainActivityTest {

    /**
     * Every event the Sentry client sends during one test, in send order; tests read the last
     * entry as the report just made. JUnit builds a new instance for each test, so the list always
     * starts empty.
     */
    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The reset has to run before any activity is built, or the static handler and receivers
        // left by an earlier test would still be in place when this one starts.
        UnifiedMainReset.reset(RuntimeEnvironment.getApplication());
        EngineLog.clear();
        // The stored client replaces the one the app set up, so Sentry.getContext and every
        // capture go through this Connection; send only appends to events, and the callback and
        // close hooks do nothing.
        Sentry.setStoredClient(new SentryClient(new Connection() {
            @Override public void send(Event event) { events.add(event); }
            @Override public void addEventSendCallback(EventSendCallback callback) {}
            @Override public void close() {}
        }, new SingletonContextManager()));
    }

    /**
     * setup takes the activity through its lifecycle up to resumed; a null intent gives the plain
     * launch, while extras act as launch-screen data read by the fragment.
     */
    static UnifiedMainActivity start(Intent intent) {
        return Robolectric.buildActivity(UnifiedMainActivity.class, intent).setup().get();
    }

    /**
     * Returns null when no fragment carries the tag, and the helpers built on this one then fail
     * with a NullPointerException.
     */
    static WebviewFragment fragment(UnifiedMainActivity activity) {
        return (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("web-view");
    }

    /**
     * Depends on the fragment's layout shape: the WebView is the first child of the root's first
     * child, so a change to that layout breaks every helper below.
     */
    static WebView webView(UnifiedMainActivity activity) {
        ViewGroup root = (ViewGroup) fragment(activity).getView();
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    /**
     * Calling this object's methods directly stands for the page calling into Java; no JavaScript
     * runs, so each call's effects come only from the Java side.
     */
    static WebViewInterface bridge(UnifiedMainActivity activity) {
        return (WebViewInterface) shadowOf(webView(activity)).getJavascriptInterface("NativeAndroidAPI");
    }

    /**
     * Idles the main looper first so scripts the activity posted have been evaluated, then returns
     * only the latest one the shadow recorded; each assertion must therefore follow the call it
     * checks.
     */
    static String lastJs(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Splash layout, the fragment's WebView loading the page, the engine's default config. */
    @Test
    public void startShowsSplashAndLoadsThePage() {
        UnifiedMainActivity activity = start(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        WebView webView = webView(activity);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        String url = shadowOf(webView).getLastLoadedUrl();
        // Only the start of the URL and one fixed run of parameters are checked, so the parameters
        // between brand and show_permissions_screen may differ.
        assertTrue(url, url.startsWith("file:///android_asset/index.html?brand=unified&"));
        assertTrue(url, url.contains("&show_permissions_screen=true&lang=en&dark_mode=false"));
        // The activity's resources carry the same language as the lang parameter of the URL.
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The "app" table inside the persistent table of the engine storage must already hold
        // permissions_shown after start, and debug must read false.
        NativeHandle.GlobalStorage storage = Storage.Storage_Create();
        NativeHandle.TableHandle app = Storage.Storage_Table_Get(Storage.Storage_Table_GetPersistent(storage), "app");
        assertTrue(Storage.Storage_Has_Bool(app, "permissions_shown"));
        assertFalse(Storage.Storage_Get_Bool(app, "debug"));
        Storage.Storage_Clear(storage);
    }

    /** A system language that languages_array does not list falls back to default_language. */
    @Test
    @Config(qualifiers = "fr")
    public void unlistedLanguageFallsBackToDefault() {
        UnifiedMainActivity activity = start(null);

        // With the device in French, which languages_array does not list, WebviewFragment.lang,
        // the resource locale and the URL's lang parameter must all read "en".
        assertEquals("en", WebviewFragment.lang);
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("&lang=en&"));
    }

    /** The page's ready call starts GodService, hides the progress bar, shows the WebView. */
    @Test
    public void pageReadyStartsServiceAndShowsWebView() throws Exception {
        UnifiedMainActivity activity = start(null);

        // on_ui_ready is the page's loaded signal. Idling runs the work it posted to the main
        // thread before the visibility and service checks.
        bridge(activity).on_ui_ready();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        // getNextStartedService pops the earliest service start not yet read, so GodService must
        // be the first service the activity starts.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GodService.class.getName(), service.getComponent().getClassName());
        // The ready path also reports software use to the engine, with 40 and an empty string as
        // its arguments.
        assertTrue(EngineLog.has("report_software_use", 40, ""));
    }

    /** The page's engine calls reach EngineExport unchanged. */
    @Test
    public void pageEngineCallsReachTheEngine() throws Exception {
        // EngineLog.has matches both the call name and each argument. A changed, dropped or
        // reordered argument on the way to the engine therefore fails the check.
        WebViewInterface bridge = bridge(start(null));

        bridge.perform_test("wifi.speed", "{\"n\":1}", true);
        bridge.clear_test_history();
        bridge.re_run_tests();
        bridge.attempt_interact_token_login();
        bridge.WTG_E_call_from_UI("chat.send", "{\"m\":\"hi\"}", "");
        bridge.WTG_E_xfer_on_back();

        assertTrue(EngineLog.has("perform_test", "wifi.speed", "{\"n\":1}", true));
        assertTrue(EngineLog.has("clear_test_history"));
        assertTrue(EngineLog.has("re_run_tests"));
        assertTrue(EngineLog.has("attempt_interact_token_login"));
        assertTrue(EngineLog.has("WTG_E_call_from_UI", "chat.send", "{\"m\":\"hi\"}", ""));
        assertTrue(EngineLog.has("WTG_E_xfer_on_back"));
    }

    /** Custom actions, share, rate, picture and status bar from the page; an unknown action answers null. */
    @Test
    public void pageActionsReachTheirHandlers() throws Exception {
        UnifiedMainActivity activity = start(null);
        WebViewInterface bridge = bridge(activity);

        // contact_us opens a chooser around a feedback intent; the action's argument becomes that
        // intent's EXTRA_TEXT.
        bridge.request_custom_action("contact_us", "the app is slow");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("the app is slow", feedback.getStringExtra(Intent.EXTRA_TEXT));

        // add_crash_reporting_user puts its argument into the Sentry context as the user name and
        // sends an event with the message "login".
        bridge.request_custom_action("add_crash_reporting_user", "user@example.org");
        assertEquals("user@example.org", Sentry.getContext().getUser().getUsername());
        assertEquals("login", events.get(events.size() - 1).getMessage());

        // logs.save writes its argument into a file whose path contains /unified/log_ and returns
        // that path to the page; the file must start with the text given.
        String log = bridge.request_custom_action("logs.save", "page log");
        assertTrue(log, log.contains("/unified/log_"));
        assertTrue(new String(Files.readAllBytes(Paths.get(log)), StandardCharsets.UTF_8).startsWith("page log"));

        // An action name with no handler returns null to the page instead of throwing.
        assertNull(bridge.request_custom_action("no.such.action", "x"));

        // share_app and rate_app are read from the application's started activities, not the
        // activity's; the shared link arrives inside the chooser's wrapped intent.
        bridge.share_app("https://example.org/app");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.org/app",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bridge.rate_app();
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=de.melverel.wenewa", rate.getDataString());

        // Robolectric's package manager knows no camera, so an activity answering
        // ACTION_IMAGE_CAPTURE in the default category is registered first, which gives the
        // capture intent something to resolve to.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Starts left over from the earlier actions are dropped, so the next started activity read
        // below is the picture intent.
        shadowOf(activity).clearNextStartedActivities();
        bridge.startPictureIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        // The colour string is parsed to ARGB: "#FF0000" has no alpha, so it becomes 0xFFFF0000
        // with full opacity; the window change is posted, hence the idle.
        bridge.setStatusBarColor(false, "#FF0000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());
    }

    /** The launch screens reach the engine or the page once the page is ready. */
    @Test
    public void launchScreensReachEngineAndPage() throws Exception {
        // The string payload "42" must reach accept_or_reject_virtual_connection as the int 42,
        // together with the boolean action, once the page reports ready.
        Intent remote = new Intent().putExtra("screenname", "SupportRemoteScreen")
                .putExtra("payload", "42").putExtra("action", false);
        bridge(start(remote)).on_ui_ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.has("accept_or_reject_virtual_connection", 42, false));

        // A test screen name with component and test name becomes one show_test_result script with
        // the three strings quoted and false last.
        Intent testGroup = new Intent().putExtra("screenname", "wifi")
                .putExtra("component", "router").putExtra("testname", "speed");
        UnifiedMainActivity activity = start(testGroup);
        bridge(activity).on_ui_ready();
        assertEquals("javascript:xui.legacy.show_test_result(\"wifi\",\"router\",\"speed\",false)",
                lastJs(webView(activity)));

        // This intent arrives after the page is ready, so it is handled at once; the payload goes
        // into the engine_event script as raw JSON, not as a quoted string.
        Intent chat = new Intent().putExtra("screenname", "SupportChatScreen").putExtra("payload", "{\"m\":\"hi\"}");
        activity.onNewIntent(chat);
        assertEquals("javascript:xui.on.engine_event(\"interact.conversation.message\",{\"m\":\"hi\"})",
                lastJs(webView(activity)));

        // loadBundles is called directly with screen_intent true; after idling, the window must
        // carry FLAG_KEEP_SCREEN_ON.
        Intent call = new Intent().putExtra("screenname", "VideoCallScreen")
                .putExtra("screen_intent", true).putExtra("payload", "{\"video-request\":1}");
        fragment(activity).loadBundles(call);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** A trim-memory callback, a page crash and an engine error each send a report. */
    @Test
    public void trimMemoryAndPageCrashAreReported() {
        UnifiedMainActivity activity = start(null);

        // TRIM_MEMORY_RUNNING_LOW becomes an event titled "MEMORY RUNNING LOW" with crash_phase
        // "java"; its stack extra holds memory figures that include "total RAM".
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        Event memory = events.get(events.size() - 1);
        assertEquals("MEMORY RUNNING LOW", memory.getMessage());
        assertEquals("java", memory.getTags().get("crash_phase"));
        assertTrue(String.valueOf(memory.getExtra().get("stack")).contains("total RAM"));

        // A page crash sends the error name as the message and the page's stack unchanged, and it
        // sets no crash_phase tag.
        bridge(activity).onCrash("TypeError", "x is undefined", "file:///android_asset/index.html", "at f (index.js:3)");
        Event crash = events.get(events.size() - 1);
        assertEquals("TypeError", crash.getMessage());
        assertEquals("at f (index.js:3)", crash.getExtra().get("stack"));
        assertFalse(crash.getTags().containsKey("crash_phase"));

        // The engine error goes through BroadcastManager to a receiver the activity registered.
        // The "where" extra becomes the message and the "component" extra the crash_phase tag.
        // Delivery runs on the main looper, hence the idle before reading.
        BroadcastManager.getInstance(activity).sendBroadcast(new Intent("de.melverel.diagnostics.ACTION_REPORT_ERROR")
                .putExtra("key_report_error_where", "engine.scan").putExtra("key_report_error_what", "timeout")
                .putExtra("key_report_error_stacktrace", "").putExtra("key_report_error_data", "{}")
                .putExtra("key_report_error_component", "native"));
        shadowOf(Looper.getMainLooper()).idle();
        Event error = events.get(events.size() - 1);
        assertEquals("engine.scan", error.getMessage());
        assertEquals("native", error.getTags().get("crash_phase"));
    }

    /** The location request answers the engine under the request code it came with. */
    @Test
    public void enableLocationAnswersUnderSavedRequestCode() throws Exception {
        UnifiedMainActivity activity = start(null);

        // The request id 12 travels only with this broadcast; the activity must keep it to answer
        // the later settings result.
        BroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("de.melverel.diagnostics.ACTION_ENABLE_LOCATION").putExtra("key_reqid", 12));
        shadowOf(Looper.getMainLooper()).idle();
        // without Play services here the settings check fails, and the engine gets failure
        for (int i = 0; i < 100 && !EngineLog.has("on_result_available", 12); i++) {
            // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main
            // looper each round so the asynchronous answer can land.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // EngineImport.results holds the answer given for each request id; false here is the
        // failure the settings check produced.
        assertEquals(false, EngineImport.results.get(12));

        EngineLog.clear();
        // The log is cleared first, so this assertion sees only the answer caused by RESULT_OK.
        // Because the result carries no id, finding 12 shows the id was saved.
        activity.onActivityResult(UnifiedMainActivity.REQUEST_LOCATION_SETTINGS_REQ_CODE, Activity.RESULT_OK, null);

        assertTrue(EngineLog.has("on_result_available", 12));
    }

    /** The page's update check (no Play Store here) and a cancelled update each answer the engine. */
    @Test
    public void updateCheckAndCancelReachTheEngine() throws Exception {
        UnifiedMainActivity activity = start(null);

        // checkUpdate answers asynchronously, so the same five-second poll waits for
        // on_result_available under the page's id 33.
        bridge(activity).checkUpdate(33);
        for (int i = 0; i < 100 && !EngineLog.has("on_result_available", 33); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(EngineLog.has("on_result_available", 33));

        // A cancelled update flow answers under AppUpdateManagerUtil.REQUEST_ID, not under an id
        // from the page.
        activity.onActivityResult(AppUpdateManagerUtil.APP_UPDATE_MANAGER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(EngineLog.has("on_result_available", AppUpdateManagerUtil.REQUEST_ID));
    }

    /** The HTTP proxy answers status and body through the callback; a refused connection answers -1. */
    @Test
    public void httpProxyAnswersThroughCallback() throws Exception {
        UnifiedMainActivity activity = start(null);
        // Port 0 lets the system pick a free port, which is read back through getAddress. /echo
        // answers 201 with the request method and body, so the callback shows the status and that
        // the body went out as a POST.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] answer = (exchange.getRequestMethod() + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String[] answer = new String[2];
            // The callback may run off the test thread, so the latch waits up to ten seconds and
            // the array carries the values back.
            CountDownLatch done = new CountDownLatch(1);
            activity.httpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", "{\"a\":1}",
                    (code, response) -> { answer[0] = code + ""; answer[1] = response; done.countDown(); });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals("201", answer[0]);
            assertEquals("POST {\"a\":1}", answer[1]);
        } finally {
            server.stop(0);
        }

        // Opening and then closing a socket on port 0 yields a port with nothing listening, so the
        // GET is refused and the callback must receive -1.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        int[] code = new int[1];
        CountDownLatch refused = new CountDownLatch(1);
        activity.httpGet("http://127.0.0.1:" + closedPort + "/", (c, response) -> { code[0] = c; refused.countDown(); });
        assertTrue(refused.await(10, TimeUnit.SECONDS));
        assertEquals(-1, code[0]);
    }
}
