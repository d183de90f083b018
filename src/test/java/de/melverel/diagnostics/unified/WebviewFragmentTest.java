/*
 * Drives the launcher's WebviewFragment in both directions. Broadcasts sent through
 * BroadcastManager must become javascript calls evaluated on its WebView. Calls made through the
 * page's "NativeAndroidAPI" bridge must request permissions, answer the engine through EngineLog,
 * or write back to the page. setUp builds the activity through its full lifecycle, digs out the
 * WebView, and reports the page ready. Each test then reads getLastEvaluatedJavascript after
 * idling the main looper, so only the newest script is visible after each step.
 */
package de.melverel.diagnostics.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnosticsdemo.UnifiedMainActivity;
import de.melverel.diagnosticsdemo.UnifiedMainReset;
import de.melverel.diagnosticsdemo.gui.WTGActivity;
import de.melverel.library.droidvnc.VncService;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {

    /**
     * These four fields are rebuilt by setUp before every test, so no test sees another's activity
     * or WebView.
     */
    private UnifiedMainActivity activity;
    private WebviewFragment fragment;
    private WebView webView;
    private WebViewInterface bridge;

    /** The launcher as Android starts it, with the page reported ready. */
    @Before
    public void setUp() throws Exception {
        // Resets app-wide state left by earlier tests before the activity is built, since that
        // state is shared across the run.
        UnifiedMainReset.reset(RuntimeEnvironment.getApplication());
        EngineLog.clear();
        // setup() runs create, start and resume, so the fragment's view exists for the lookups
        // below.
        activity = Robolectric.buildActivity(UnifiedMainActivity.class).setup().get();
        fragment = (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("web-view");
        // The WebView is expected as the first child of the first child of the fragment's root
        // view; a change to that layout breaks these casts.
        webView = (WebView) ((ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0)).getChildAt(0);
        bridge = (WebViewInterface) shadowOf(webView).getJavascriptInterface("NativeAndroidAPI");
        bridge.on_ui_ready();
        // Runs whatever on_ui_ready posted to the main thread before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only the last evaluated script, so if one broadcast caused several scripts, only the
     * final one is checked.
     */
    private String send(Intent intent) {
        BroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Each engine or service broadcast ends as its javascript call on the WebView. */
    @Test
    public void eachBroadcastBecomesItsJavascriptCall() {
        // The short priority appears as a bare number, and strings are double-quoted, in the order
        // title, message, priority, action, test name.
        assertEquals("javascript:xui.notify_user(\"Disk\",\"Almost full\",2,\"open\",\"disk\")",
                send(new Intent("de.melverel.diagnostics.ACTION_MASTERMIND_NOTIFICATION")
                        .putExtra("key_notification_title", "Disk")
                        .putExtra("key_notification_message", "Almost full")
                        .putExtra("key_notification_priority", (short) 2)
                        .putExtra("key_notification_action", "open")
                        .putExtra("key_notification_test_name", "disk")));
        // The request id from key_reqid comes last, after the message and the error code.
        assertEquals("javascript:xui.ask_credentials(\"Login\",4,3)",
                send(new Intent("de.melverel.diagnostics.ACTION_MASTERMIND_ASK_ROUTER_CREDENTIALS")
                        .putExtra("key_reqid", 3)
                        .putExtra("extra_key_router_user_message", "Login")
                        .putExtra("extra_key_router_error_code", (short) 4)));
        assertEquals("javascript:xui.on.tick(5,2,\"busy\")",
                send(new Intent("de.melverel.diagnostics.ACTION_MASTERMIND_WTG_TICK")
                        .putExtra("key_support_message_time_stamp", 5L)
                        .putExtra("key_extra_activity_type", (short) 2)
                        .putExtra("key_extra_details", "busy")));
        assertEquals("javascript:xui.on.engine_event(\"scan.done\",{\"n\":1})",
                send(new Intent("de.melverel.diagnostics.ACTION_UI_EVENT")
                        .putExtra("key_ui_event_name", "scan.done")
                        .putExtra("key_ui_event_payload", "{\"n\":1}")));
        // The cbid "7" is written unquoted, and an empty error string becomes undefined.
        assertEquals("javascript:xui.callback(7,undefined,{\"r\":1})",
                send(new Intent("de.melverel.diagnostics.ACTION_ENG_TO_UI")
                        .putExtra("key_eng_to_ui_event_cbid", "7")
                        .putExtra("key_eng_to_ui_event_error", "")
                        .putExtra("key_eng_to_ui_event_result", "{\"r\":1}")));
        assertEquals("javascript:xui.close_transfer_ui()",
                send(new Intent("de.melverel.diagnostics.ACTION_CLOSE_TRANSFER_UI")));

        // Back does not finish the activity; it is handed to the page as back_button('') with
        // single quotes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:xui.on.back_button('')", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        // Only the close_app UI event finishes the activity.
        send(new Intent("de.melverel.diagnostics.ACTION_UI_EVENT").putExtra("key_ui_event_name", "close_app"));
        assertTrue(activity.isFinishing());
    }

    /** The engine's start_vnc and stop_vnc events start and stop the bound VNC server. */
    @Test
    public void vncEventsStartAndStopTheServer() throws Exception {
        // The service's binder is registered under this component name, so the bindService in
        // bindVNCService connects to this instance.
        ServiceController<VncService> service = Robolectric.buildService(VncService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("de.melverel.wenewa", VncService.class.getName()), service.get().onBind(new Intent()));
        // vncService is static and outlives a test, so it is cleared before binding and again at
        // the end.
        WTGActivity.vncService = null;
        activity.bindVNCService();
        shadowOf(Looper.getMainLooper()).idle();

        // start_vnc is also passed to the page as an engine_event with an empty string payload.
        assertEquals("javascript:xui.on.engine_event(\"start_vnc\",\"\")",
                send(new Intent("de.melverel.diagnostics.ACTION_UI_EVENT").putExtra("key_ui_event_name", "start_vnc")));
        assertTrue(WTGActivity.vncService.isVncServerRunning());
        send(new Intent("de.melverel.diagnostics.ACTION_UI_EVENT").putExtra("key_ui_event_name", "stop_vnc"));
        assertFalse(WTGActivity.vncService.isVncServerRunning());

        service.destroy();
        WTGActivity.vncService = null;
    }

    /** Permission status for the engine: granted and missing ones; an empty list or bad JSON answers {}. */
    @Test
    public void permissionStatusFollowsTheDevice() throws Exception {
        // Only CAMERA is granted; names go in and come out without the android.permission prefix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        assertEquals("{\"CAMERA\":true,\"RECORD_AUDIO\":false}",
                fragment.get_permissions_status("[\"CAMERA\",\"RECORD_AUDIO\"]").toString());
        assertEquals("{}", fragment.get_permissions_status("[]").toString());
        assertEquals("{}", fragment.get_permissions_status("not json").toString());

        // The broadcast form answers the engine under the given request id, here 8, rather than
        // answering the page.
        send(new Intent("de.melverel.diagnostics.ACTION_GET_PERMISSIONS_STATUS")
                .putExtra("key_reqid", 8).putExtra("key_extra_details", "[\"CAMERA\"]"));
        assertTrue(EngineLog.has("on_result_available", 8));
    }

    /** Permission asks from the engine and the page answer whoever asked; after the page's permission screen the app's own set is asked. */
    @Test
    public void askedPermissionsAnswerTheAsker() throws Exception {
        send(new Intent("de.melverel.diagnostics.ACTION_ASK_PERMISSIONS")
                .putExtra("key_reqid", 9).putExtra("key_extra_details", "[\"CAMERA\"]"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Engine asks use request code 125, and the answer goes to the engine under reqid 9.
        assertEquals(125, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(125, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(EngineLog.has("on_result_available", 9));

        bridge.askPermissionsOnDemand("[\"RECORD_AUDIO\"]", "");
        request = shadowOf(activity).getLastRequestedPermission();
        // Page asks use 124, and their answer is handed to the page as a JSON string escaped
        // inside one string argument.
        assertEquals(124, request.requestCode);
        activity.onRequestPermissionsResult(124, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:xui.on.ondemand_permissions_status(\"{\\\"RECORD_AUDIO\\\":false}\")",
                shadowOf(webView).getLastEvaluatedJavascript());

        bridge.permissionsShown();
        request = shadowOf(activity).getLastRequestedPermission();
        // After the permission screen, code 123 asks for a set that must contain at least these
        // three.
        assertEquals(123, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)));

        // an interrupted request (here the log folder's) answers with empty arrays
        activity.onRequestPermissionsResult(250, new String[0], new int[0]);
    }

    /** Reloading puts a new WebView in place of the old one, which is destroyed. */
    @Test
    public void reloadReplacesTheWebView() {
        // webView still holds the instance from setUp, so it can be compared with the replacement
        // and checked for destroy.
        bridge.reloadWebview();
        ViewGroup layout = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(1, layout.getChildCount());
        assertNotSame(webView, layout.getChildAt(0));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    /** An empty list or bad JSON answers without asking: the engine with "", the page with null. */
    @Test
    public void emptyOrBadPermissionListAnswersWithoutAsking() throws Exception {
        send(new Intent("de.melverel.diagnostics.ACTION_ASK_PERMISSIONS")
                .putExtra("key_reqid", 10).putExtra("key_extra_details", "[]"));
        // "[]" is answered at once under reqid 10 with no dialog.
        assertTrue(EngineLog.has("on_result_available", 10));

        bridge.askPermissionsOnDemand("not json", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:xui.on.ondemand_permissions_status(null)", shadowOf(webView).getLastEvaluatedJavascript());
        // Null proves that no permission request was made at all in this test, since setUp makes
        // none either.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    /** Phone hint and SMS code: without Play services each ends in its failure branch, an empty answer to the page. */
    @Test
    public void phoneHintAndSmsCodeEndInTheirFailureBranch() throws Exception {
        bridge.request_ph_number_hint();
        // A cancelled hint result is fed straight to the fragment, and the page gets an empty
        // object under hints.phone.
        fragment.onActivityResult(WebviewFragment.REQUEST_PHONE_HINT_REQ_CODE, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:xui.on.engine_event(\"hints.phone\",{})", shadowOf(webView).getLastEvaluatedJavascript());

        bridge.reg_sms_retriever_client("Code: ", ".");
        String expected = "javascript:xui.on.engine_event(\"auth.code\",\"\")";
        // The failure answer arrives later, so the loop polls up to 100 times at 50 ms, idling the
        // looper each time.
        for (int i = 0; i < 100 && !expected.equals(shadowOf(webView).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, shadowOf(webView).getLastEvaluatedJavascript());

        // an SMS with the start marker but without the end marker answers with no code
        Field sms = WebviewFragment.class.getDeclaredField("smsReceiver");
        sms.setAccessible(true);
        activity.registerReceiver((BroadcastReceiver) sms.get(fragment), new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code: 1234"));
        shadowOf(Looper.getMainLooper()).idle();
        // The text has the "Code: " start marker but lacks the "." end marker, so no code is
        // extracted.
        assertEquals("javascript:xui.on.engine_event(\"auth.code\",{})", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
