/*
 * Hosts a WebView that loads the bundled HTML interface from the app assets and connects it to the
 * native engine in both directions. Engine broadcasts reach the receiver that onViewCreated
 * registers, which turns them into JavaScript calls. Those calls pass through loadJSUrlInWebview,
 * which drops them until on_ui_ready has set isWebviewReady, except scripts containing "callback".
 * Permission requests, dark mode, status bar colour, video-call window flags, SMS codes, phone
 * hints, image capture and in-app updates send their results back through EngineImport. Static
 * fields (listener, activity, lang, debug flag, update helper) carry state between instances and
 * the static helpers.
 */
package de.melverel.diagnostics.unified;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.modules.MastermindServiceModule;
import de.melverel.diagnostics.services.modules.SensorServiceModule;
import de.melverel.diagnostics.transfer.backup.CallLogsBackup;
import de.melverel.diagnostics.transfer.backup.ContactsBackup;
import de.melverel.diagnostics.transfer.backup.SMSBackup;
import de.melverel.diagnostics.utils.AppUpdateManagerUtil;
import de.melverel.diagnostics.utils.GFXUtils;
import de.melverel.diagnostics.utils.IOUtils;
import de.melverel.diagnostics.utils.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import wtg.common.EngineExport;
import wtg.common.EngineImport;
import wtg.common.NativeHandle;
import wtg.common.Storage;
import wtg.common.ThreadCPU;

public class WebviewFragment extends Fragment {

    /**
     * Shared by all instances. It is set by onAttach, by newInstance, or as a fallback inside
     * on_ui_ready. The receiver calls it for onCrash and enableLocation, so those broadcasts need
     * it to be non-null.
     */
    private static UnifiedDiagnosticsListener listener; //core events (onCrash/onUnifiedLoaded)
    /**
     * Last home-screen flag applied by setStatusBarColor. onConfigurationChanged reads it to bring
     * back light status bar icons when the device leaves night mode.
     */
    private static boolean bHomeScreen;
    /**
     * Root view kept from onViewCreated so that reloadWebview can build a new WebView into the
     * same layout later.
     */
    private View _view;

    /**
     * Read when initDefaultConfig writes the "debug" key, when makeWebview builds the debug_mode
     * URL parameter, and when it decides on WebView content debugging. It must therefore be set
     * before those calls to take effect.
     */
    public static boolean bDebugMode=false;
    /**
     * Changes only when the WebView supports FORCE_DARK. Otherwise it keeps its last value, which
     * goes into the page URL as dark_mode.
     */
    public static boolean bDarkMode=false;

    /**
     * Appended to the page URL as it is, without encoding. If it was never set, the page receives
     * the text lang=null.
     */
    public static String lang;
    /**
     * Stores the parameters of the last logs.save request so that onRequestPermissionsResult can
     * call saveLogFile again once the folder permission is granted.
     */
    public static String sActionParams;

    /**
     * Static copy of the host activity taken in onViewCreated. The static update helpers and the
     * window changes in onConfigurationChanged use it because they have no fragment instance at
     * hand.
     */
    private static Activity activity;

    // registers each calling thread once for CPU time accounting
    private static final ThreadLocal<Boolean> ThreadCPUInitialized = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // initialValue runs only on the first get() in each thread, so RegisterThread is
            // called once per thread. The returned true is never read.
            ThreadCPU.RegisterThread("Webview");
            return true;
        }
    };

    /**
     * Engine request id of the most recent askPermissions call. -1 marks a request from the page.
     * A newer call overwrites it, so only the latest id is answered in onPermissionGranted.
     */
    private int nReqIDForPermissions=-1;
    /**
     * Holds the UI_MODE_NIGHT_* bits of the configuration. setStatusBarColor does nothing while
     * this equals UI_MODE_NIGHT_YES.
     */
    private int currentNightMode;
    public String sHomeScreenColorCode = "#FFFFFF";

    /**
     * Last colour successfully applied by setStatusBarColor, used again when night mode ends. It
     * stays empty until the first such call. In that case Color.parseColor in
     * onConfigurationChanged throws, and the surrounding catch logs the exception.
     */
    private String sScreenColorCode = "";


    private IntentFilter mFilter = new IntentFilter();
    /**
     * Becomes true only inside on_ui_ready, and only when a listener exists. reloadWebview resets
     * it. canCallJSFunction gates every non-callback script on it.
     */
    public boolean isWebviewReady = false;
    /**
     * Dispatches engine broadcasts by action. Most branches build a "javascript:" call to an
     * interface function named by makeXUIFunctionName and hand it to loadJSUrlInWebview, with
     * string arguments quoted by jsString. Numbers and JSON payloads are inserted as they are.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Counts the receiver's thread for CPU accounting before any work is done.
            DoThreadCPU();

            switch (intent.getAction()) {
                case "de.melverel.diagnostics.ACTION_MASTERMIND_NOTIFICATION":
                    String sTitle = intent.getStringExtra("key_notification_title");
                    String sMessage = intent.getStringExtra("key_notification_message");
                    short priority = intent.getShortExtra("key_notification_priority", (short) 1);
                    String action = intent.getStringExtra("key_notification_action");
                    String testName = intent.getStringExtra("key_notification_test_name");
                    // Produces, for example, <prefix>notify_user("Title","Body",1,"act","test").
                    // The priority is a bare number that defaults to 1, and a missing string extra
                    // becomes the quoted text "null".
                    loadJSUrlInWebview("javascript:"+makeXUIFunctionName("notify_user")+"(" + jsString(sTitle) + "," + jsString(sMessage) + "," + priority +","+jsString(action)+","+jsString(testName)+")");
                    break;
                case "diag_device_movement":
                    SensorServiceModule.DeviceMovement deviceMovement = (SensorServiceModule.DeviceMovement) intent.getSerializableExtra("diag_device_movement_extra");
                    break;
                case "de.melverel.diagnostics.ACTION_MASTERMIND_ASK_ROUTER_CREDENTIALS":
                    int reqid = intent.getIntExtra("key_reqid",-1);
                    String sUserMessage = intent.getStringExtra("extra_key_router_user_message");
                    short errorCode = intent.getShortExtra("extra_key_router_error_code", (short) 1);
                    // Argument order is message, error code, request id. A missing request id
                    // arrives as -1 and a missing error code as 1.
                    loadJSUrlInWebview("javascript:"+makeXUIFunctionName("ask_credentials")+"(" +  jsString(sUserMessage)+ "," + errorCode+","+reqid+")");
                    break;

                case "de.melverel.diagnostics.ACTION_MASTERMIND_WTG_TICK": {
                    long supportMessageTimeStamp = intent.getLongExtra("key_support_message_time_stamp", -1);
                    short activityType = intent.getShortExtra("key_extra_activity_type", (short) 1);
                    String sDetails = intent.getStringExtra("key_extra_details");
                    // The time stamp defaults to -1 and the activity type to 1. Only the details
                    // string is quoted.
                    loadJSUrlInWebview("javascript:"+makeXUIFunctionName("on.tick")+"(" +supportMessageTimeStamp + "," + activityType + "," + jsString(sDetails) + ")");
                    break;
                }
                case "de.melverel.diagnostics.ACTION_UI_EVENT":
                    String sKey = intent.getStringExtra("key_ui_event_name");
                    String sPayload = intent.getStringExtra("key_ui_event_payload");
                    // An empty or missing payload becomes the two characters "" so the generated
                    // call still has a valid second argument. Any other payload is inserted
                    // unquoted, so it must already be a JavaScript or JSON literal.
                    sPayload = (sPayload == null || sPayload.isEmpty()) ? "\"\"" : sPayload;
                    final String FG_APP_ID = PreferenceUtils.getPrefs(context, "fg_app_id");
                    final String GC_APP_ID = context.getApplicationContext().getPackageName();
                    // The app counts as being in the foreground when the stored foreground app id
                    // equals this package's own name.
                    final boolean bAppInForeground = FG_APP_ID.equals(GC_APP_ID);
                    // Cases that return skip the background report below. Only screen_off and
                    // fg_app_change fall through to it.
                    switch (sKey) {
                        case "screen_on":
                            if(bAppInForeground) {
                                // A screen-on event is tracked only while this app is in the
                                // foreground, with {"screen_on":true} as its payload.
                                EngineExport.report_software_use(TRACKING_EVENT_APP_SCREEN_ON_OFF, "{\"screen_on\":true}");
                            }
                            return;
                        case "screen_off":
                            if(bAppInForeground) {
                                EngineExport.report_software_use(TRACKING_EVENT_APP_SCREEN_ON_OFF, "{\"screen_on\":false}");
                            }
                            break;
                        case "fg_app_change":
                            break;
                        case "start_vnc":
                            // The VNC server is started through the host's InteractInterface, and
                            // only then is the same event passed on to the page.
                            EngineImport.interactInterface.startVncServer();
                            loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.engine_event") + "(" + jsString(sKey) + "," + sPayload + ")");
                            return;
                        case "interact.wrtc.configuration.message":

                            // The payload is searched as plain text. "video-request" sets the wake
                            // and lock-screen flags, and "video-close" clears them. The event is
                            // passed on to the page either way.
                            if (sPayload.contains("video-request")) {
                                addVideoCallFlags();
                            } else if (sPayload.contains("video-close")) {
                                clearVideoCallFlags();
                            }
                            loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.engine_event") + "(" + jsString(sKey) + "," + sPayload + ")");
                            return;
                        case "stop_vnc":
                            EngineImport.interactInterface.stopVncServer();
                            loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.engine_event") + "(" + jsString(sKey) + "," + sPayload + ")");
                            return;
                        case "close_app":
                            // Finishes the host activity. No JavaScript is sent.
                            closeWebview();
                            return;
                        default:
                            // Any other event name is passed on unchanged. For example, key "x"
                            // with payload {"a":1} becomes <prefix>on.engine_event("x",{"a":1}).
                            loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.engine_event") + "(" + jsString(sKey) + "," + sPayload + ")");
                            return;
                    }
                    // Reached only for screen_off and fg_app_change. A real payload that is not
                    // this app's own package name, such as another app's id from fg_app_change,
                    // marks the app as closed and reports the payload as a background event.
                    if(!sPayload.isEmpty() && !sPayload.equals("\"\"") && !sPayload.equals(GC_APP_ID)) {
                        sendAppOpenState(false);
                        EngineExport.report_software_use(TRACKING_EVENT_APP_BACKGROUND, sPayload);
                    }

                    break;
                case "de.melverel.diagnostics.ACTION_ENG_TO_UI":
                    String sCallbackID = intent.getStringExtra("key_eng_to_ui_event_cbid");
                    String sError = intent.getStringExtra("key_eng_to_ui_event_error");
                    String sResult = intent.getStringExtra("key_eng_to_ui_event_result");
                    // The callback id is parsed as an integer, and an empty error or result
                    // becomes undefined. For example, id "7", error "" and result {"ok":true} give
                    // callback(7,undefined,{"ok":true}). Because the text contains "callback", the
                    // call runs even before the page is ready.
                    if(!sCallbackID.isEmpty()){
                        loadJSUrlInWebview("javascript:"+makeXUIFunctionName("callback")+"("+Integer.valueOf(sCallbackID)+","+(sError.isEmpty()?"undefined":sError)+","+(sResult.isEmpty()?"undefined":sResult)+")");
                    }
                    break;
                case "de.melverel.diagnostics.ACTION_REPORT_ERROR":
                    String sWhere = intent.getStringExtra("key_report_error_where");
                    String sWhat = intent.getStringExtra("key_report_error_what");
                    String sStacktrace = intent.getStringExtra("key_report_error_stacktrace");
                    String sData = intent.getStringExtra("key_report_error_data");
                    String sComponent = intent.getStringExtra("key_report_error_component");
                    Logger.dbg("receiveError", String.format("%s %s %s %s %s", sWhere, sWhat, sStacktrace, sData, sComponent));
                    // Passes the five error strings on to the host listener's onCrash after
                    // logging them.
                    getListener().onCrash(sWhere, sWhat, sStacktrace, sData, sComponent);
                    break;
                case "de.melverel.diagnostics.ACTION_GET_PERMISSIONS_STATUS": {
                    Logger.dbg("ACTION_GET_PERMISSIONS_STATUS", "ACTION_GET_PERMISSIONS_STATUS");
                    int reqId = intent.getIntExtra("key_reqid", -1);
                    String sDetails = intent.getStringExtra("key_extra_details");
                    Logger.dbg("ACTION_GET_PERMISSIONS_STATUS", String.format("%d %s", reqId, sDetails));
                    // Builds a map from permission name to granted state and returns it as a
                    // string to the engine request that asked for it.
                    JSONObject jsonObject=get_permissions_status(sDetails);
                    Logger.dbg("ACTION_GET_PERMISSIONS_STATUS","result - "+jsonObject.toString());
                    reportResult(reqId, jsonObject.toString());
                    break;
                }
                case "de.melverel.diagnostics.ACTION_ASK_PERMISSIONS": {
                    int reqId = intent.getIntExtra("key_reqid", -1);
                    String sDetails = intent.getStringExtra("key_extra_details");
                    Logger.dbg("ACTION_ASK_PERMISSIONS", String.format("%d %s", reqId, sDetails));
                    // The answer comes later from onPermissionGranted for code 125, or at once
                    // with an empty result when the list is empty, malformed or needs no request.
                    askPermissions(sDetails,reqId);
                    break;
                }
                case "de.melverel.diagnostics.ACTION_ENABLE_LOCATION":
                    int reqId = intent.getIntExtra("key_reqid",-1);
                    WebviewFragment.listener.enableLocation(reqId);
                break;

                case "de.melverel.diagnostics.ACTION_CLOSE_TRANSFER_UI":
                    loadJSUrlInWebview("javascript:" + makeXUIFunctionName("close_transfer_ui") + "()");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The first call on a thread triggers the ThreadLocal initialiser, which registers the thread.
     * Every call then updates the CPU time. It is called at lifecycle points and in callbacks so
     * that each thread's time is counted.
     */
    public void DoThreadCPU()
    {
        ThreadCPUInitialized.get();
        ThreadCPU.UpdateCPUTime();
    }



    /**
     * When the host activity implements these interfaces it becomes the listener, the engine proxy
     * and the interact handler. Those are shared static slots, so the most recently attached
     * fragment decides them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof UnifiedDiagnosticsListener){
            listener = (UnifiedDiagnosticsListener) context;
        }

        if (context instanceof UnifiedBGProxy) {
            setUnifiedBGProxy((UnifiedBGProxy) context);
        }
        if (context instanceof InteractInterface) {
            setUnifiedInteractListener((InteractInterface) context);
        }
    }

    /**
     * A null argument keeps whatever listener was stored earlier. The proxy and interact handler
     * are then wired from the resulting static listener, so a host that implements them is
     * connected even before attach.
     */
    public static WebviewFragment newInstance(UnifiedDiagnosticsListener listener) {
        WebviewFragment fragment= new WebviewFragment();
        if(listener != null) {
            WebviewFragment.listener = listener;
        }
        if (WebviewFragment.listener instanceof UnifiedBGProxy) {
            fragment.setUnifiedBGProxy((UnifiedBGProxy) WebviewFragment.listener);
        }
        if (WebviewFragment.listener instanceof InteractInterface) {
            fragment.setUnifiedInteractListener((InteractInterface) WebviewFragment.listener);
        }
        return fragment;
    }

    public static void setLang(String language) {
        lang=language;
    }

    public static void setDebug(boolean debugMode) { bDebugMode=debugMode;}

    /**
     * Writes default entries into the engine's persistent storage. With a null context it uses
     * wtg.Context and returns without writing if that is also unset. It fills the tables app,
     * device, interact and intractable from resources and the debug flag. As elsewhere in this
     * class, the handle from Storage_Create is passed to Storage_Clear when the work is done.
     */
    public static void initDefaultConfig(Context context) {
        if (context == null) {
            if (wtg.Context.get() == null) {
                return;
            }
            context = wtg.Context.get();
        }
        if (wtg.Context.get() == null) {
            wtg.Context.set(context);
        }

        NativeHandle.GlobalStorage storage = Storage.Storage_Create();
        NativeHandle.TableHandle table = Storage.Storage_Table_GetPersistent(storage);
        NativeHandle.TableHandle tabhandle;
        tabhandle = Storage.Storage_Table_Create(table, "app");
        Storage.Storage_Set_String(tabhandle, "name", context.getString(R.string.app_name));
        Storage.Storage_Set_String(tabhandle, "version", "1.0");
        Storage.Storage_Set_String(tabhandle, "gitrev", context.getString(R.string.gitRev));
        // Every call rewrites these keys, so permissions_shown goes back to false and debug takes
        // the current bDebugMode value.
        Storage.Storage_Set_Bool(tabhandle, "permissions_shown", false);
        Storage.Storage_Set_Bool(tabhandle, "debug", bDebugMode);

        tabhandle = Storage.Storage_Table_Create(table, "device");
        Storage.Storage_Set_String(tabhandle, "os", "Android");

        tabhandle = Storage.Storage_Table_Create(table, "interact");
        Storage.Storage_Set_String(tabhandle, "host", context.getResources().getString(R.string.unified_interact_host));
        Storage.Storage_Set_Integer(tabhandle, "ssl_port", context.getResources().getInteger(R.integer.unified_interact_port));
        Storage.Storage_Set_Integer(tabhandle, "domain", context.getResources().getInteger(R.integer.unified_interact_domain));

        tabhandle = Storage.Storage_Table_Create(table, "intractable");
        Storage.Storage_Set_String(tabhandle, "endpoint", context.getResources().getString(R.string.unified_intractable_host));

        Storage.Storage_Clear(storage);
    }

    public void setUnifiedBGProxy(UnifiedBGProxy proxy){
        // Static slot in EngineImport, so one proxy serves every fragment instance.
        EngineImport.proxy=proxy;
    }

    /*
     * interface  implementing the following:
     *  - startVncServer
     *  - stopVncServer
     */
    public void setUnifiedInteractListener(InteractInterface listener) {
        EngineImport.interactInterface = listener;
    }

    protected UnifiedDiagnosticsListener getListener() {
        return listener;
    }

    /**
     * 123 marks the startup batch, 124 a request from the page, and 125 a request from the engine.
     * onPermissionGranted uses 124 and 125 to choose where results go and has no branch for 123.
     */
    private static final int REQ_CODE_INIT_PERMISSIONS = 123;
    private static final int REQ_CODE_PERMISSIONS_FROM_UI = 124;
    private static final int REQ_CODE_PERMISSIONS_FROM_ENG = 125;


    /**
     * Event ids passed to EngineExport.report_software_use for app start, app in background and
     * screen on/off.
     */
    private final static int TRACKING_EVENT_APP_START        = 40;
    private final static int TRACKING_EVENT_APP_BACKGROUND   = 42;
    private final static int TRACKING_EVENT_APP_SCREEN_ON_OFF= 43;

    /**
     * Cancels this app's notifications every time the view is created. The inflated layout's first
     * child must be the RelativeLayout that makeWebview adds the WebView to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OurNotificationManager.cancelAllNotifications(getContext());
        return inflater.inflate(R.layout.fragment_unified, container, false);
    }

    /**
     * Runs its work once per page load: after isWebviewReady is set it returns at once. The
     * runnable starts GodService and, without a listener, takes the activity as one. Only with a
     * listener does it mark the page ready, report the app start, notify onUnifiedLoaded and show
     * the WebView that makeWebview left invisible. Without a listener, non-callback scripts keep
     * being dropped.
     */
    void on_ui_ready() {
        Timber.e("on_ui_ready");
        if(isWebviewReady) return;

        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    GodService.start(getActivity());
                                                                    if (listener == null && getActivity() instanceof UnifiedDiagnosticsListener){
                                                                        listener = (UnifiedDiagnosticsListener) getActivity();
                                                                    }
                                                                    if(listener != null){
                                                                        isWebviewReady = true;
                                                                        EngineExport.report_software_use(TRACKING_EVENT_APP_START, "");

                                                                        listener.onUnifiedLoaded();

                                                                        webview.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                            });
    }


    /**
     * The order matters: the view and activity are stored, the config is copied, wtg.Context is
     * set, the receiver is registered and then the WebView is built. Broadcasts that arrive before
     * the WebView exists are dropped by loadJSUrlInWebview's null check.
     */
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _view = view; // to be able to reload

        activity = getActivity();

        IOUtils.checkAndCopyConfig(getContext());

        if (wtg.Context.get() == null) {
            wtg.Context.set(getContext());
        }
        try {
            // Stores whether mobile data is on in the private "mobileData" preferences. Both
            // Exception and Error are caught so that a failed check cannot stop the view from
            // being set up.
            SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("mobileData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mobileData", NetworkUtils.isMobileDataEnabled(getActivity()));
            editor.apply();
        } catch (Exception | Error e) {
            Logger.error("Mobile-data", " - WebviewFragment - Exception - " + e);
        }



        mFilter.addAction("de.melverel.diagnostics.ACTION_MASTERMIND_NOTIFICATION");
        mFilter.addAction("diag_device_movement");
        mFilter.addAction("de.melverel.diagnostics.ACTION_MASTERMIND_ASK_ROUTER_CREDENTIALS");
        mFilter.addAction("de.melverel.diagnostics.ACTION_TDC_USERID");
        mFilter.addAction("de.melverel.diagnostics.ACTION_MASTERMIND_WTG_TICK");
        mFilter.addAction("de.melverel.diagnostics.ACTION_UI_EVENT");
        mFilter.addAction("de.melverel.diagnostics.ACTION_ENG_TO_UI");
        mFilter.addAction("de.melverel.diagnostics.ACTION_REPORT_ERROR");
        mFilter.addAction("de.melverel.diagnostics.ACTION_GET_PERMISSIONS_STATUS");
        mFilter.addAction("de.melverel.diagnostics.ACTION_ASK_PERMISSIONS");
        mFilter.addAction("de.melverel.diagnostics.ACTION_ENABLE_LOCATION");
        mFilter.addAction("de.melverel.diagnostics.ACTION_CLOSE_TRANSFER_UI");


        // Registered with the app's own BroadcastManager. It is unregistered in onDestroyView and
        // again in onDestroy.
        BroadcastManager.getInstance(getActivity()).registerReceiver(receiver, mFilter);

        makeWebview(view);

        // True from API 23 on. In that case the page's permissions screen leads to
        // permissionsShown, which asks for usage access itself, so the prompt here only covers
        // older devices.
        if (!shouldShowPermissionsScreen()) {
            askUsageStatsPermissionIfNotGranted();
        }

        DoThreadCPU();
    }
    private boolean shouldShowPermissionsScreen() {
        // API 23 is where runtime permissions begin. The same value goes into the page URL as
        // show_permissions_screen.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }



    private void reportResult(int reqId,String result){
        // Hands the result string to the engine under the waiting request id.
        EngineImport.putResultAndNotify(reqId,result);
    }
    /**
     * Works in two modes. A non-empty string is a JSON array of names; only names not yet granted
     * are requested, and the answer goes to the page when reqId is -1 or to the engine otherwise.
     * An empty string requests the startup batch chosen by resource flags under code 123, reports
     * nothing, and then asks for usage access.
     */
    private void askPermissions(String sPermissions,int reqId){
        nReqIDForPermissions=reqId;
        if (!sPermissions.isEmpty() && sPermissions!=null) {

            // -1 is the marker used by askPermissionsOnDemand and permissionsShown for requests
            // that come from the page.
            boolean bOnDemandRequest = nReqIDForPermissions == -1;
            try {
                /*  sPermissions is a JSON array of permission names, e.g.
                         [
                              "CAMERA",
                              "RECORD_AUDIO"
                              "ACCESS_FINE_LOCATION",
                              "READ_PHONE_STATE",
                              "STORAGE",
                              "USAGE"
                          ]
                 */
                JSONArray jsonList = new JSONArray(sPermissions);
                //json empty means "no final list"
                if (jsonList.length() <= 0) {
                    // An empty array is answered at once: null to the page, or an empty string to
                    // the engine.
                    Logger.error("askPermissions", "askPermissions-no list");
                    if (bOnDemandRequest) {
                        loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.ondemand_permissions_status") + "(" + null + ")");
                    }else{
                        reportResult(nReqIDForPermissions,"");
                    }
                    return;
                }
                // Runtime requests do not exist below API 23. The method returns here without
                // sending any answer.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                List<String> lPermissions = new ArrayList<>();
                for (int i = 0; i < jsonList.length(); i++) {
                    Logger.dbg("askPermissions","askPermissions--"+jsonList.getString(i));
                    // Names are compared in upper case, so "camera" matches CAMERA, and unknown
                    // names are skipped. STORAGE maps to WRITE_EXTERNAL_STORAGE. USAGE is not a
                    // runtime permission and is handled separately below.
                    if (jsonList.getString(i).toUpperCase().equals("CAMERA") && ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                        lPermissions.add(Manifest.permission.CAMERA);
                    } else if (jsonList.getString(i).toUpperCase().equals("RECORD_AUDIO") && ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                        lPermissions.add(Manifest.permission.RECORD_AUDIO);
                    } else if (jsonList.getString(i).toUpperCase().equals("ACCESS_FINE_LOCATION")) {
                        // On API 29 and later, fine and background location are both requested
                        // when either one is missing, which matches the rule
                        // get_permissions_status uses for "granted".
                        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            lPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                lPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            }

                        }
                    } else if (jsonList.getString(i).toUpperCase().equals("READ_PHONE_STATE") && ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
                        lPermissions.add(Manifest.permission.READ_PHONE_STATE);

                    } else if (jsonList.getString(i).toUpperCase().equals("STORAGE") && ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                        lPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    } else if (jsonList.getString(i).toUpperCase().equals("USAGE") && !OSUtils.isAppUsagePermissionGranted(getContext())) {
                        // The literal "USAGE" stays in the requested array, so it also comes back
                        // as key USAGE in the result map. At the same time the usage-access
                        // settings screen is opened.
                        lPermissions.add("USAGE");
                        askUsageStatsPermissionIfNotGranted();
                    }
                }
                int size = lPermissions.size();
                if (size > 0) {
                    // Requested through the activity, so results reach the activity's callback and
                    // not this fragment's onRequestPermissionsResult; onPermissionGranted takes
                    // them back. For example, ["camera","USAGE"] from the page with neither
                    // granted sends [CAMERA, "USAGE"] with code 124.
                    Objects.requireNonNull(getActivity()).requestPermissions(lPermissions.toArray(new String[size]), bOnDemandRequest ? REQ_CODE_PERMISSIONS_FROM_UI : REQ_CODE_PERMISSIONS_FROM_ENG);
                } else {

                    // Everything named is already granted, so the caller gets the same empty
                    // answer as for an empty list. An empty answer therefore does not tell the
                    // caller which of the two happened.
                    Logger.error("askPermissions", "askPermissions-no matching permissions list");
                    if (bOnDemandRequest) {
                        loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.ondemand_permissions_status") + "(" + null + ")");
                    }else{
                        reportResult(nReqIDForPermissions,"");
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is answered the same empty way, so the page or engine request
                // does not wait forever.
                Logger.error("askPermissions", "askPermissions-exception-" + e);
                if (bOnDemandRequest) {
                    loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.ondemand_permissions_status") + "(" + null + ")");
                }else{
                    reportResult(nReqIDForPermissions,"");
                }
            }
        } else {
            // Startup batch: each permission is added only when it is not yet granted and its
            // boolean resource enables it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                List<String> permissions = new ArrayList<>();

                // In this check, the Q test combines only with the background-location check, so
                // location is added when fine location is missing, or background location is
                // missing on API 29 and later, and the location_permission resource is true.
                if ( ( ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED ) &&
                      Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.location_permission)) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                }
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.phone_state)) {

                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.camera)) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.record_audio)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
                // Reads the app.demo flag from persistent storage. Storage_Has_Bool is checked
                // first so that a missing key counts as not demo. In demo mode the storage
                // permissions are left out.
                NativeHandle.GlobalStorage storage = Storage.Storage_Create();
                NativeHandle.TableHandle table = Storage.Storage_Table_GetPersistent(storage);

                boolean bIsDemo=false;
                if(Storage.Storage_Table_Has(table, "app")){
                    NativeHandle.TableHandle tabhandle = Storage.Storage_Table_Get(table, "app");
                    bIsDemo =  Storage.Storage_Has_Bool(tabhandle, "demo") && Storage.Storage_Get_Bool(tabhandle, "demo");
                }
                Storage.Storage_Clear(storage);
                if (!bIsDemo) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.read_storage)) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.write_storage)) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                int size = permissions.size();
                if (size > 0) {
                    // Code 123 has no branch in onPermissionGranted's switch, so only its generic
                    // location handling applies to this batch.
                    Objects.requireNonNull(getActivity()).requestPermissions(permissions.toArray(new String[size]), REQ_CODE_INIT_PERMISSIONS);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askUsageStatsPermissionIfNotGranted();
            }
        }
    }
    /**
     * Opens the system usage-access settings when access is missing and the usage_access resource
     * allows it. Any exception, for example from a detached fragment or missing settings screen,
     * is logged and not thrown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void askUsageStatsPermissionIfNotGranted() {
        try {
            // Usage Stats is in Lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!OSUtils.isAppUsagePermissionGranted(getContext()) && Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.usage_access)) {
                    Intent i = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(i);
                }
            }

        }catch (Exception e){
            Logger.error(e,"askUsageStatsPermissionIfNotGranted");
            e.printStackTrace();
        }
    }

    /**
     * Returns an object keyed by the names exactly as given, each with a granted flag. For
     * example, ["camera","USAGE"] gives {"camera":true,"USAGE":false}. Unknown names are left out,
     * and an empty list, malformed JSON or API below 23 gives {}.
     */
    public JSONObject get_permissions_status(String sPermissions){

        Logger.dbg("get_permissions_status", "get_permissions_status-"+sPermissions);
        JSONObject jsonObject=new JSONObject();
        try {
            JSONArray jsonList = new JSONArray(sPermissions);

            //json empty means "no final list"
            if(jsonList.length()<=0) {
                Logger.error("get_permissions_status", "get_permissions_status-no list");
                return jsonObject;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.error("get_permissions_status", "get_permissions_status-API less than M");
            } else {
                List<String> lPermissions = new ArrayList<>();
                for (int i=0;i<jsonList.length();i++) {
                    Logger.dbg("get_permissions_status","get_permissions_status--"+jsonList.getString(i));
                    if (jsonList.getString(i).toUpperCase().equals("CAMERA")) {
                        jsonObject.put(jsonList.getString(i), ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED);
                    }else if (jsonList.getString(i).toUpperCase().equals("RECORD_AUDIO")) {
                        jsonObject.put(jsonList.getString(i), ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED);
                    }else if (jsonList.getString(i).toUpperCase().equals("ACCESS_FINE_LOCATION")) {
                        // Location counts as granted only when fine location is granted and, on
                        // API 29 and later, background location too.
                        jsonObject.put(jsonList.getString(i), ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED&&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                       ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
                    }else if (jsonList.getString(i).toUpperCase().equals("READ_PHONE_STATE")) {
                        jsonObject.put(jsonList.getString(i), ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED);
                    }else if (jsonList.getString(i).toUpperCase().equals("STORAGE")) {
                        jsonObject.put(jsonList.getString(i), ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
                    } else if (jsonList.getString(i).toUpperCase().equals("USAGE")) {
                        jsonObject.put(jsonList.getString(i), OSUtils.isAppUsagePermissionGranted(getContext()));
                    }
                }
            }
        } catch (JSONException e) {

            Logger.error("get_permissions_status", "get_permissions_status-exception-" + e);
        }
        Logger.dbg("get_permissions_status","get_permissions_status--result -- "+jsonObject.toString());
        return jsonObject;
    }
    /**
     * Uses reqId -1, so the result reaches the page through on.ondemand_permissions_status by way
     * of code 124.
     */
    void askPermissionsOnDemand(String sPermissions,String json_callback){
        askPermissions(sPermissions,-1);
    }
    /**
     * The empty string selects the startup batch in askPermissions.
     */
    void permissionsShown(){
        askPermissions("",-1);
    }
    /**
     * Works out the night-mode bits again. Only when the WebView supports FORCE_DARK does it
     * switch force-dark, update bDarkMode, send darkmode.status to the page and recolour the
     * status bar. Day mode brings back the last screen colour with light icons on the home screen.
     * Night mode uses black with default icons.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        JSONObject jsonObject = new JSONObject();
        switch (currentNightMode) {

            case Configuration.UI_MODE_NIGHT_NO:
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    bDarkMode=false;
                    try {
                        jsonObject.put("darkmode",false);
                        EngineImport.send_event_to_ui("darkmode.status", jsonObject.toString());
                        Window window = activity.getWindow();
                        View decor = window.getDecorView();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // sScreenColorCode is empty until setStatusBarColor has succeeded. In that
                        // case parseColor throws here, and the catch below logs it and skips the
                        // rest of the block.
                        window.setStatusBarColor(Color.parseColor(sScreenColorCode));

                        // Clears the light-status-bar flag first, so the icons are light only when
                        // the home-screen branch sets the flag again.
                        decor.setSystemUiVisibility(0);
                        if (WebviewFragment.bHomeScreen) {
                            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            window.setStatusBarColor(Color.parseColor(sScreenColorCode));
                        }
                    } catch (Exception e) {
                        Logger.error("onConfigurationChanged", "Exception in UI_MODE_NIGHT_NO - " + e);
                    }


                }

                break;

            case Configuration.UI_MODE_NIGHT_YES:

                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    bDarkMode=true;
                    try {
                        jsonObject.put("darkmode",true);
                        EngineImport.send_event_to_ui("darkmode.status", jsonObject.toString());
                        Window window = activity.getWindow();
                        View decor = window.getDecorView();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.parseColor("#000000"));
                        decor.setSystemUiVisibility(0);
                    } catch (Exception e) {
                        Logger.error("onConfigurationChanged", "Exception in : " + e);
                    }
                }

                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
    }
    /**
     * Builds a new WebView and adds it to the layout's first child, a RelativeLayout. It then
     * applies the settings, the JavaScript bridge and the dark mode, and loads the asset page
     * while the view stays hidden. onViewCreated calls it, and so do onResume after the view was
     * destroyed and reloadWebview.
     */
    public void makeWebview(View view) {

        // Built with the application context instead of the activity, so the WebView does not hold
        // on to an activity instance.
        webview = new WebView(Objects.requireNonNull(getContext()).getApplicationContext());

        //(1) Set webview dimensions
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setLayoutParams(params);

        ViewGroup viewg = (ViewGroup) view;

        //(2) Add webview to RelativeLayout[main]
        RelativeLayout relativeLayout = (RelativeLayout) viewg.getChildAt(0);
        relativeLayout.addView(webview);
        view.invalidate();

        //(3) Set settings
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview , true);
        }else{
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Lets the page start audio or video playback without a user tap.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().getLoadsImagesAutomatically();
        webview.getSettings().setAppCacheEnabled(true);

        if (bDebugMode){
            WebView.setWebContentsDebuggingEnabled(true); // enable hybrid debugger
        }

        // The bridge object is exposed to page scripts as NativeAndroidAPI. SetWVAObj gives it a
        // reference back to this fragment.
        WebViewInterface wvi = new WebViewInterface(getActivity());
        webview.addJavascriptInterface(wvi, "NativeAndroidAPI");
        wvi.SetWVAObj(this);

        // Same night-mode handling as onConfigurationChanged, but without touching the status bar,
        // because the window colour is set later by setStatusBarColor.
        currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        JSONObject jsonObject = new JSONObject();
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    bDarkMode=false;
                    try {
                        jsonObject.put("darkmode", false);
                        EngineImport.send_event_to_ui("darkmode.status", jsonObject.toString());
                    } catch (Exception e) {
                        Logger.error("Webview", "Exception in UI_MODE_NIGHT_NO : " + e);
                    }
                }

                break;

            case Configuration.UI_MODE_NIGHT_YES:
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    bDarkMode=true;
                    try {
                        jsonObject.put("darkmode", true);
                        EngineImport.send_event_to_ui("darkmode.status", jsonObject.toString());
                    } catch (Exception e) {
                        Logger.error("Webview", "Exception in UI_MODE_NIGHT_NO : " + e);
                    }
                }

                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:

                break;
        }

        Log.e("darkmode","bDarkMode - "+bDarkMode);
        // Produces, for example,
        // index.html?brand=<brand>&debug_mode=false&nbh=0&show_permissions_screen=true&lang=de&dark_mode=false.
        // nbh is the action bar height in dp, or 0. Values are not URL-encoded.
        String url="file:///android_asset/index.html?brand="+getString(R.string.unified_xui_brand)+"&debug_mode="+bDebugMode+"&nbh="+getActionBarHeight()+"&show_permissions_screen="+shouldShowPermissionsScreen()+"&lang="+lang+"&dark_mode="+bDarkMode;
        webview.loadUrl(url);
        // Stays hidden until on_ui_ready makes it visible, so the page is not shown before it has
        // reported that it is ready.
        webview.setVisibility(View.INVISIBLE);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webview, url);
                // Every completed page load, including reloads, tells listeners that the app is
                // open.
                sendAppOpenState(true);

            }

            // Load errors are only logged. No retry is made and no error page is shown.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Timber.d("webview - onReceivedError - " + description);
            }

            // Newer variant of the same error callback, also only logged.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //Handle the error
                Timber.d("webview - onReceivedError - " + request.toString());
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
                                       // Maps console levels to Logger levels under the tag XUI.
                                       // Only errors include the source and line. Returning true
                                       // marks each message as handled.
                                       @Override
                                       public boolean onConsoleMessage(ConsoleMessage message) {
                                           switch (message.messageLevel()) {
                                               case ERROR:
                                                   Logger.error("XUI", String.format("%s (%s:%d)", message.message(), message.sourceId(), message.lineNumber()));
                                                   break;
                                               case WARNING:
                                                   Logger.warn("XUI", message.message());
                                                   break;
                                               case LOG:
                                                   Logger.info("XUI", message.message());
                                                   break;
                                               case TIP:
                                                   Logger.dbg("XUI", message.message());
                                                   break;
                                               case DEBUG:
                                               default:
                                                   Logger.verb("XUI", message.message());
                                           }
                                           return true;
                                       }

                                       @Override
                                       public void onPermissionRequest(final PermissionRequest request) {
                                           Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                                                                           @Override
                                                                                           @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                                                                           public void run() {
                                                                                               if (request.getOrigin().toString().equals("file:///")) {
                                                                                                   request.grant(request.getResources());
                                                                                               } else {
                                                                                                   request.deny();
                                                                                               }
                                                                                           }
                                                                                       });


                                       }

                                   }
        );
        DoThreadCPU();
    }

    /**
     * Finishes the host activity unless it is gone or already finishing. The close_app UI event
     * uses it.
     */
    public void closeWebview() {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Routes the extras of an incoming intent by "screenname". A null intent or missing screenname
     * does nothing except CPU accounting. Unknown screen names are treated as test-result screens.
     */
    public void loadBundles(Intent intent) {
        Bundle bundles = (intent == null) ? null : intent.getExtras();

        if (bundles != null && bundles.getString("screenname") != null) {
            Timber.d( bundles.toString() );
            // Get extra
            switch (Objects.requireNonNull(bundles.getString("screenname"))) {
                case "SupportChatScreen":
                    String json = bundles.getString("payload");
                    // The payload is classified by substring. "action" means a push, otherwise "m"
                    // means a message, and anything else, including null, is a status. For
                    // example, {"m":"hi"} is sent as interact.conversation.message.
                    if (json != null && json.contains("action")) {
                        EngineImport.send_event_to_ui("interact.conversation.push", json);
                    }else if (json != null && json.contains("m")) {
                        EngineImport.send_event_to_ui("interact.conversation.message", json);
                    } else {
                        EngineImport.send_event_to_ui("interact.conversation.status", json);
                    }
                    break;
                case "VideoCallScreen":
                    NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.NOTIFICATION_SERVICE);
                    if (null != notificationManager) notificationManager.cancel(5001);
                    // screen_intent true passes the payload on as a call configuration message.
                    // Otherwise the action flag decides between the supportcall and dismiss
                    // notifications.
                    if (bundles.getBoolean("screen_intent")) {
                        EngineImport.send_event_to_ui("interact.wrtc.configuration.message", bundles.getString("payload"));
                    } else {
                        if (bundles.getBoolean("action")) {
                            EngineImport.send_event_to_ui("interact.wrtc.notify.supportcall", bundles.getString("payload"));
                        } else {
                            EngineImport.send_event_to_ui("interact.wrtc.notify.dismiss", bundles.getString("payload"));
                        }
                    }
                    break;
                case "SupportRemoteScreen":
                    // The payload must be a decimal connection id; non-numeric text throws
                    // NumberFormatException. Accepting only prepares the VNC server through the
                    // host, while denying rejects the connection with the engine straight away.
                    EngineImport.nVirutalConnecionId = Integer.valueOf(Objects.requireNonNull(bundles.getString("payload")));
                    if (bundles.getBoolean("action")) {
                        Timber.d( "Connection accepted" );
                        EngineImport.interactInterface.makeVncServerReady();
                    } else {
                        Timber.d( "Connection denied" );
                        EngineExport.accept_or_reject_virtual_connection(EngineImport.nVirutalConnecionId, false);
                    }
                    break;
                default:
                    // Shows the named test result in the page. It is dropped while the page is not
                    // ready.
                    showTestGroup(bundles.getString("screenname"),
                            bundles.getString("component"),
                            bundles.getString("testname"),
                            bundles.getBoolean("moreinfo"));
                    break;
            }
        }
        DoThreadCPU();
    }

    /**
     * Handles permission results passed in from the activity. Codes 124 and 125 map each name,
     * without the android.permission. prefix, to granted. For example, [CAMERA, RECORD_AUDIO] with
     * [0,-1] gives {"CAMERA":true,"RECORD_AUDIO":false}. Then the location check and the transfer
     * codes are processed.
     */
    public void onPermissionGranted(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQ_CODE_PERMISSIONS_FROM_UI: {
                Logger.dbg("askPermissions", "askPermissions-done with permissions");
                JSONObject jsonObject = new JSONObject();
                try {
                    for (int i = 0; i < permissions.length; i++) {
                        jsonObject.put(permissions[i].replace("android.permission.", ""), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                } catch (JSONException e) {
                    Logger.error("onPermissionGranted", "onPermissionGranted-exception-" + e);
                }
                Logger.dbg("askPermissions", "askPermissions-done with permissions-" + jsonObject.toString());
                // The map goes to the page as a quoted JSON string, while the engine path below
                // receives the raw JSON text.
                loadJSUrlInWebview("javascript:" + makeXUIFunctionName("on.ondemand_permissions_status") + "(" + jsString(jsonObject.toString()) + ")");
                break;
            }
            case REQ_CODE_PERMISSIONS_FROM_ENG: {
                Logger.dbg("askPermissions", "askPermissions-done with permissions");
                JSONObject jsonObject = new JSONObject();
                try {
                    for (int i = 0; i < permissions.length; i++) {
                        jsonObject.put(permissions[i].replace("android.permission.", ""), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                } catch (JSONException e) {
                    Logger.error("onPermissionGranted", "onPermissionGranted-exception-" + e);
                }
                Logger.dbg("askPermissions", "askPermissions-done with permissions-" + jsonObject.toString());

                // final result
                reportResult(nReqIDForPermissions,jsonObject.toString());

                 break;
            }
        }
        // An interrupted request can deliver empty arrays. Returning here keeps the
        // grantResults[0] read below within bounds.
        if ((permissions.length == 0) | (grantResults.length == 0))
            return;

        // Only the first result is checked, while fine location may be anywhere in the list. A
        // startup batch of [FINE, BACKGROUND, PHONE] with the first granted therefore sends the
        // engine-start event and stores the IMEI.
        if (grantResults.length >= 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions.length >= 0 &&
            Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            EngineExport.on_native_event((short) MastermindServiceModule.NativeEventState.ENGINE_START.intVal);

            String IMEI = OSUtils.getIMEI(getContext());
            // A value with lower-case letters is not treated as an IMEI and is dropped. Only a
            // non-empty value is written to interact.device/device_imei.
            if (IMEI.matches(".*[a-z].*"))
                IMEI = "";
            if (!IMEI.isEmpty()) {
                NativeHandle.GlobalStorage storage = Storage.Storage_Create();
                NativeHandle.TableHandle table = Storage.Storage_Table_GetPersistent(storage);
                NativeHandle.TableHandle tabhandle = Storage.Storage_Table_Create(table, "interact.device");
                Storage.Storage_Set_String(tabhandle, "device_imei", IMEI);
                Storage.Storage_Clear(storage);
            }
        }

        // Codes 0, 1, 2, 3, 10 and 4 belong to data export. A missing permission reports a failed
        // status and empty data for that id; otherwise the matching export runs. For code 0, when
        // OSUtils.checkOSVersionAndPermissions reports true, READ_CONTACTS is asked with code 1,
        // and that result comes back here under code 1.
        if (requestCode == 0) { // Backup
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_export_data_status(1, false, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(1, "", (short) 0, 0);
            } else {
                if (OSUtils.checkOSVersionAndPermissions(Manifest.permission.READ_CONTACTS)) {
                    OSUtils.askPermissions(Manifest.permission.READ_CONTACTS, 1);
                } else {
                    new ContactsBackup().execute();
                }
            }
        } else if (requestCode == 1) { // ContactBackup
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_export_data_status(1, false, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(1, "", (short) 0, 0);
            } else {
                new ContactsBackup().execute();
            }
        } else if (requestCode == 2) { // Call Logs

            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_export_data_status(2, false, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(2, "", (short) 0, 0);
            } else {
                new CallLogsBackup().execute();
            }


        } else if (requestCode == 3) { // SMS Backup
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_export_data_status(3, false, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(3, "", (short) 0, 0);
            } else {
                new SMSBackup().execute();
            }
        } else if (requestCode == 10) {
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_export_data_status(10, false, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(10, "", (short) 0, 0);
            } else {
                // The status is true only when a file was produced, and its path is sent with it;
                // otherwise the path is sent empty.
                File filePath = EngineImport.getInstalledAppsList();
                EngineExport.WTG_E_xfer_on_export_data_status(10, filePath != null, (short)0, (short)0);
                EngineExport.WTG_E_xfer_on_export_data(10, filePath != null ? filePath.toString() : "", (short)0, 0);
            }
        } else if (requestCode == 4) {
            // Code 4 starts content-path detection, or reports false when storage access is
            // missing.
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                EngineExport.WTG_E_xfer_on_detect_content_paths(false);
            } else {
                EngineImport.startDetectingContentPaths();
            }
        }
    }

    /**
     * logs.save is handled here and its parameters are remembered for a retry after the folder
     * permission. Other actions go to the host listener, and without a listener the answer is the
     * empty string.
     */
    public String request_custom_action(String action, String params) {
        if (action.equals("logs.save")) {
            sActionParams = params;
            return OSUtils.saveLogFile(params);
        } else if (listener != null)
            return listener.requestCustomAction(action, params);

        return "";
    }
    /**
     * Unregisters the receiver, empties the layout and destroys the WebView. Setting the field to
     * null lets onResume build a new one when the view comes back.
     */
    @Override
    public void onDestroyView() {
        DoThreadCPU();
        super.onDestroyView();

        BroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        if (getView() != null) {
            ViewGroup viewg = (ViewGroup) getView();
            RelativeLayout relativeLayout = (RelativeLayout) viewg.getChildAt(0);
            relativeLayout.removeAllViews();
        }

        if (webview != null) {
            webview.removeAllViews();
            // Destroyed after being taken out of the layout, as WebView.destroy expects a detached
            // view.
            webview.destroy();
            webview = null;
        }


    }


    /**
     * Window most recently changed by the video-call flag methods.
     */
    public Window window;
    /**
     * Set by setUpActionBar. onBackPressed uses it to let the activity handle back in tdc_version
     * builds.
     */
    private boolean isMainScreen = false;


    /**
     * Turns the screen on, shows the activity over the lock screen and keeps the screen on for an
     * incoming video call. From API 27 the activity methods are set as well, since the platform
     * prefers them to the window flags there.
     */
    public void addVideoCallFlags(){
        window = Objects.requireNonNull(getActivity()).getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && getActivity() != null) {
            getActivity().setShowWhenLocked(true);
            getActivity().setTurnScreenOn(true);

        }
    }

    /**
     * Clears every flag and activity setting that addVideoCallFlags turned on.
     */
    public void clearVideoCallFlags(){
        window = Objects.requireNonNull(getActivity()).getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  );
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && getActivity() != null) {
            getActivity().setShowWhenLocked(false);
            getActivity().setTurnScreenOn(false);
        }
    }

    /**
     * Prefixes name with the xui_api_name resource. getString needs an attached fragment, so while
     * detached or finishing it returns an empty string. loadJSUrlInWebview checks the activity
     * again before running the script.
     */
    String makeXUIFunctionName(String name) {
        if(isAdded() && getActivity() != null && !getActivity().isFinishing())
            return getString(R.string.xui_api_name)+name;
        else
            return "";
    }

    /**
     * Runs only once the page is ready, unless the script contains "callback". Posting to the
     * WebView runs the script on the UI thread, whichever thread called. The checks inside the
     * runnable are repeated because onDestroyView may destroy the WebView between posting and
     * running.
     */
    void loadJSUrlInWebview(final String script)  {

        if (canCallJSFunction() || script.contains("callback")) {

            if (webview != null) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.dbg( "@@@@@@ cb callback " + script );
                        if (webview != null && getActivity() != null && !getActivity().isFinishing()) {
                            webview.evaluateJavascript(script, null);
                            DoThreadCPU();
                        }
                    }
                });
            }
        }
    }

    /**
     * True only after on_ui_ready and while a WebView exists.
     */
    private boolean canCallJSFunction() {
        return webview != null && isWebviewReady;
    }

    /**
     * Returns true when the page handles back via on.back_button(''). It returns false while
     * detached, or on the main screen of a tdc_version build, so that the activity's default back
     * action runs.
     */
    public boolean onBackPressed() {
        if(!isAdded()){ return false;}

        if(getResources().getBoolean(R.bool.tdc_version) && isMainScreen){
            return false;
        }
        loadJSUrlInWebview("javascript:"+makeXUIFunctionName("on.back_button")+"('')");
        return true;
    }

    /**
     * Unregisters both receivers, tells listeners the app is closed and drops any pending update
     * listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        BroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        try {
            Objects.requireNonNull(getContext()).unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered: no SMS retriever waits, or it has answered already
        }

        sendAppOpenState(false);

        unregisterUpdateListener();

        DoThreadCPU();
    }

    /**
     * Tells the engine about the foreground app with -1 on every pause. onResume does the same.
     */
    @Override
    public void onPause() {
        super.onPause();

        EngineImport.detect_foreground_app(-1);

        DoThreadCPU();
    }

    /**
     * Null after onDestroyView until makeWebview runs again; every use checks for null first.
     */
    private WebView webview;

    /**
     * Points wtg.Context at the current activity and marks the app open. When the view still
     * exists but the WebView was destroyed, it builds a new one. It then resumes any pending
     * in-app update.
     */
    @Override
    public void onResume() {
        super.onResume();

        wtg.Context.set(getActivity() == null ? getContext() : getActivity());

        sendAppOpenState(true);

        if (getView() != null && webview == null && getActivity() != null && !getActivity().isFinishing()) {
            makeWebview(getView());

            ViewGroup viewg = (ViewGroup) getView();
            RelativeLayout relativeLayout = (RelativeLayout) viewg.getChildAt(0);
            if (relativeLayout.getChildCount() == 0) {
                relativeLayout.addView(webview);
            }

        }

        EngineImport.detect_foreground_app(-1);

        resumeUpdate();

        DoThreadCPU();
    }

    /**
     * Sent as true on resume and after each page load. It is sent as false on destroy and when
     * another app is reported in the foreground.
     */
    private void sendAppOpenState(boolean bAppOpenState) {
        Intent intent = new Intent("de.melverel.diagnostics.ACTION_APP_OPEN_STATE");
        intent.putExtra("key_app_open_state", bAppOpenState);
        BroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * False until the first title is applied, which allows an empty first title to show the
     * default header.
     */
    private boolean titleSet = false;

    /**
     * isMainScreen is true when the menu is on and the title is null or non-empty: (true,"Tests")
     * gives true, (true,"") gives false. On the UI thread, an empty title on the first call, or an
     * empty title with the menu enabled later, shows the default header. Anything else is passed
     * on as given.
     */
    public void setUpActionBar(final boolean bMenuEnabled, final String sScreenTitle) {
        isMainScreen = bMenuEnabled && (sScreenTitle == null || !sScreenTitle.isEmpty());

        if(isAdded() && getActivity() != null && !getActivity().isFinishing()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        if(!titleSet && sScreenTitle.isEmpty()) {
                            listener.onTitleChange(getString(R.string.app_header_title_tdc), true);
                        } else if(sScreenTitle != null && sScreenTitle.isEmpty() && bMenuEnabled) {
                            listener.onTitleChange(getString(R.string.app_header_title_tdc), true);
                        } else {
                            listener.onTitleChange(sScreenTitle, bMenuEnabled);
                        }
                        titleSet = true;
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread from API 21 when not in night mode. It colours the status bar and uses
     * light icons on the home screen, then sets the task colour in recents. Finally it remembers
     * the colour and passes it to the listener. A bad colour string is only logged.
     */
    public void setStatusBarColor(final boolean bIsHomeScreen, final String sColorCode) {
        Logger.dbg("setStatusBarColor","setStatusBarColor--"+sColorCode+" --- "+bIsHomeScreen);

        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing()) || !isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DoThreadCPU();

                // In night mode nothing is stored, so sScreenColorCode keeps the previous day
                // colour for onConfigurationChanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    Activity activity = getActivity();
                    if (activity == null || activity != null && activity.isFinishing()) {
                        return;
                    }
                    Window window = activity.getWindow();
                    try {

                    View decor = window.getDecorView();

                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.parseColor(sColorCode));

                        decor.setSystemUiVisibility(0);
                        // Updated only after parseColor has succeeded, so a bad colour keeps the
                        // previous home-screen flag.
                        bHomeScreen = bIsHomeScreen;
                        Log.e("setStatus1BarColor","bIsHomeScreen - "+bIsHomeScreen);
                        if (bIsHomeScreen) {
                            Log.e("setStatu1sBarColor","color is white - "+sColorCode);
                            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            window.setStatusBarColor(Color.parseColor(sColorCode));
                        }
                    } catch (IllegalArgumentException e) {
                        Logger.error("setStatusBarColor", "could not set StatusBarColor: " + sColorCode);
                    }

                        try {
                            String title;
                            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);

                            Bitmap icBitmap = BitmapFactory.decodeResource(activity.getResources(), applicationInfo.icon);
                            title = String.valueOf(activity.getTitle());
                            ActivityManager.TaskDescription td;
                            // From API 28 the task description takes the icon resource id. Older
                            // versions need the decoded bitmap.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                td = new ActivityManager.TaskDescription(title, applicationInfo.icon, Color.parseColor(sColorCode));

                            } else {
                                td = new ActivityManager.TaskDescription(title, icBitmap, Color.parseColor(sColorCode));
                            }
                            activity.setTaskDescription(td);
                        } catch (Exception ignore) {
                        }

                    sScreenColorCode = sColorCode;
                    setTopBarBackgroundColor(sColorCode);

                } else {
                    Logger.dbg("setStatusBarColor","Nightmode is ON - "+sColorCode);
                }
            }
        });
    }

    /**
     * Passed on only when the listener also implements StatusBarColorChangeListener.
     */
    private void setTopBarBackgroundColor(String colorCode) {
        if (listener != null && listener instanceof StatusBarColorChangeListener) {
            ((StatusBarColorChangeListener) listener).changeStatusBarColor(colorCode);
        }
    }

    public void showTestGroup(String feature, String component, String category, boolean moreInfo) {
        if (canCallJSFunction()) {

            loadJSUrlInWebview("javascript:"+makeXUIFunctionName("legacy.show_test_result")+"(" + jsString(feature) + "," + jsString(component) + "," + jsString(category) + "," + moreInfo + ")");
        }
    }

    /**
     * String.valueOf turns null into the text null before quoting. JSONObject.quote escapes
     * quotes, backslashes and control characters, so the result can be embedded as a JavaScript
     * string literal. For example, He said "hi" becomes "He said \"hi\"".
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Does nothing before onViewCreated. Clearing isWebviewReady makes non-callback scripts drop
     * until the new page calls on_ui_ready again.
     */
    public void reloadWebview() {

        if(_view != null) {
            isWebviewReady = false;
            if (webview != null) {
                ((RelativeLayout) ((ViewGroup) _view).getChildAt(0)).removeView(webview);
                webview.destroy();
            }
            makeWebview(_view);
        }

    }

    /**
     * Resolves the theme's actionBarSize in pixels and converts it to dp with GFXUtils. It returns
     * 0 when no wtg.Context is set, in tdc_version builds, or when the attribute is missing. The
     * value is sent to the page as nbh.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();

        if (Objects.requireNonNull(getActivity()).getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        if (wtg.Context.get() == null) {
            return 0;
        }


        if (!getResources().getBoolean(R.bool.tdc_version) && actionBarHeight != 0) {
            return GFXUtils.convertPixelsToDp(actionBarHeight);
        } else {
            return 0;
        }
    }

    /**
     * Handles only the save-folder code here: with the permission granted, the log save runs again
     * with the parameters stored by request_custom_action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        switch (requestCode) {
            case OSUtils.REQUEST_CODE_FOR_SAVE_FOLDER:
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                    OSUtils.saveLogFile(sActionParams);
                } else {
                    Logger.dbg("media_request", "Permission Denied");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, result);
        }
    }
    public static final int REQUEST_PHONE_HINT_REQ_CODE = 4444;
    /**
     * Builds a phone-number hint request and launches the Credentials API picker for a result. The
     * choice arrives in onActivityResult with code 4444. If launching fails, it is only logged and
     * no hints.phone event is sent.
     */
    public void request_ph_number_hint(){
         HintRequest hintRequest = new HintRequest.Builder()
                 .setHintPickerConfig(new CredentialPickerConfig.Builder()
                         .setShowCancelButton(true)
                         .build())
                 .setPhoneNumberIdentifierSupported(true)
                 .build();
         GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Objects.requireNonNull(getActivity()));
         builder.addApi(Auth.CREDENTIALS_API);
         GoogleApiClient apiClient = builder.build();
         PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                 apiClient, hintRequest);
         try {
             startIntentSenderForResult(intent.getIntentSender(), REQUEST_PHONE_HINT_REQ_CODE, null, 0, 0, 0,null);
         } catch (Exception e){
             Logger.dbg("request_ph_number_hint ex"+ e.getMessage());
         }

     }

    /**
     * The SMS receiver is registered only after the retriever has started. A failed start sends
     * auth.code with an empty payload, so the page is not left waiting.
     */
    public void reg_sms_retriever_client(){
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(Objects.requireNonNull(getContext()));
        // Starts SmsRetriever, which waits for ONE matching SMS message until timeout(5 minutes).
        //  The matching SMS message will be sent via a Broadcast Intent with action SmsRetriever#SMS_RETRIEVED_ACTION
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.e("SMS Code ", "Starting SMS retriever");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                Objects.requireNonNull(getContext()).registerReceiver(smsReceiver, intentFilter);
            }

        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever, inspect Exception for more details
                Log.e("SMS Code ", "Failed to start SMS retriever");
                EngineImport.send_event_to_ui("auth.code", "");
            }

        });
    }

    /**
     * Markers around the code inside the expected SMS. Both must be set before a message arrives,
     * because smsReceiver searches the text for them.
     */
    String SMSTokenStartText;
    String SMSTokenEndText;
    /**
     * Handles one SMS result and then unregisters itself on every status, so it works once per
     * reg_sms_retriever_client call. On success the code is the trimmed text between the markers.
     * For example, markers "code: " and "." in "Your code: 1234. Bye" give {"c":1234}. Anything
     * else sends {}.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DoThreadCPU();
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals(SmsRetriever.SMS_RETRIEVED_ACTION)) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                JSONObject jsonObject = new JSONObject();

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if(message != null && message.contains(SMSTokenStartText)) {
                            int startIndex = message.indexOf(SMSTokenStartText) + SMSTokenStartText.length();
                            int endIndex = message.indexOf(SMSTokenEndText,startIndex);
                            // Without the end marker the code is empty, and answered below as no code.
                            String code = message.substring(startIndex,endIndex < 0 ? startIndex : endIndex).trim();
                            Log.e("SMS Code",code);
                            try {
                                // Integer.valueOf drops leading zeros: "0123" is sent as 123.
                                // Non-numeric text throws, and the catch sends the empty object
                                // instead.
                                jsonObject.put("c",Integer.valueOf(code));
                                EngineImport.send_event_to_ui("auth.code", jsonObject.toString());
                            } catch (Exception ex) {
                                EngineImport.send_event_to_ui("auth.code", jsonObject.toString());
                            }
                        }
                        else{
                            EngineImport.send_event_to_ui("auth.code", jsonObject.toString());
                        }
                        if(smsReceiver != null){
                            context.unregisterReceiver(smsReceiver);
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        Log.e("SMS Code ", "time out");
                        // Waiting for SMS timed out (5 minutes)
                        if(smsReceiver != null) {
                            context.unregisterReceiver(smsReceiver);
                        }
                        EngineImport.send_event_to_ui("auth.code", jsonObject.toString());
                        break;
                    default:
                        Log.e("SMS Code ", "Status" + status.getStatusCode());
                        if(smsReceiver != null) {
                            context.unregisterReceiver(smsReceiver);
                        }
                        EngineImport.send_event_to_ui("auth.code", jsonObject.toString());
                        break;
                }
            }
        }
    };

    /**
     * Handles three request codes. A phone hint always sends hints.phone, with {"n":number} when
     * one was picked or {} otherwise. Update cancel or failure is reported to the engine, while
     * success is only logged. A captured photo is saved as PNG and its path sent to the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DoThreadCPU();
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("appUpdateManagerUtil","WebviewFragment - onActivityResult - request code: "+requestCode+" result code: "+resultCode+" data: "+data);
        if (requestCode ==  REQUEST_PHONE_HINT_REQ_CODE) {
            JSONObject jsonObject = new JSONObject();
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (credential != null) {
                    String phNumber = credential.getId();
                    Log.d("phNumber",""+phNumber);
                    if (!phNumber.isEmpty()) {
                        try {
                            jsonObject.put("n", phNumber);
                        } catch (Exception e) {
                            Log.e("phNumber","cannot create JSON object - "+e);
                        }
                    }
                }
            }
                EngineImport.send_event_to_ui("hints.phone", jsonObject.toString());
        }
        if (requestCode == AppUpdateManagerUtil.APP_UPDATE_MANAGER_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                Log.d("appUpdateManagerUtil","WebviewFragment - The user has accepted the update");
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("appUpdateManagerUtil","WebviewFragment - The user has rejected the update");
                updateAppInstallStatus(AppUpdateManagerUtil.REQUEST_ID, InstallStatus.CANCELED);
            } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                Log.d("appUpdateManagerUtil","WebviewFragment - The update is failed");
                updateAppInstallStatus(AppUpdateManagerUtil.REQUEST_ID, InstallStatus.FAILED);
            }
        }
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK){
            Bundle extras = data.getExtras();
            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
            // "data" extra, and that is what gets saved.
            Bitmap imageBitmap = (Bitmap)extras.get("data");
            try {
                imagePath = getDestinationFile();
            FileOutputStream out = new FileOutputStream(imagePath);
                Timber.e("Captured image path: "+imagePath);
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
                out.flush();
                out.close();

                // The path is wrapped in single quotes so the page receives it as a string
                // literal.
                EngineImport.send_event_to_ui("img.path", "'"+imagePath+"'");

           } catch (Exception e) {
                Timber.e("Capturing image: "+e.getMessage());
           }

        }
    }

    private String imagePath;

    public static final int REQUEST_IMAGE_CAPTURE = 2222;

    /**
     * Builds a name from a fixed prefix and a 14-digit time stamp accurate to the second, inside
     * the app's external Pictures folder. Two captures in the same second get the same name, and
     * the second one overwrites the first.
     */
    public static String getDestinationFile() {
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "WENEWA_" + date + ".png";
        File storageDir = wtg.Context.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File destinationFile = new File(storageDir, imageFileName);
        return destinationFile.getAbsolutePath();
    }

    /**
     * Holds the engine request id of an update check. It delivers the result to the engine and
     * then releases the shared update helper's listener.
     */
    private static class UpdateReceiver implements AppUpdateManagerUtil.AppUpdateReceiver {

        int reqid;
        UpdateReceiver(int reqid){
            this.reqid = reqid;
        }
        public void onReceiveUpdate(int result){
            EngineImport.putResultAndNotify(reqid,result);
            unregisterUpdateListener();
        }
    }

    /**
     * Replaced on every check, start or resume. unregisterUpdateListener acts on whichever
     * instance is current.
     */
    private static AppUpdateManagerUtil appUpdateManagerUtil;

    public static void checkUpdate(int reqid){
        // Each check creates a new helper and replaces any previous one in the static field.
        UpdateReceiver rec = new UpdateReceiver(reqid);
        appUpdateManagerUtil = new AppUpdateManagerUtil();
        appUpdateManagerUtil.checkUpdate(rec);
    }

    public static void startUpdate(int reqid){
        appUpdateManagerUtil = new AppUpdateManagerUtil();
        // Uses the static activity stored in onViewCreated. The cancel and failure results come
        // back through onActivityResult.
        appUpdateManagerUtil.startUpdate(reqid,activity);
    }

    /**
     * Sends the install status to the waiting engine request and releases the update listener.
     */
    public static void updateAppInstallStatus(int requestID,int status){
        Logger.dbg("appUpdateManagerUtil","update app install status: "+status);
        EngineImport.putResultAndNotify(requestID,status);
        unregisterUpdateListener();
    }

    private void resumeUpdate(){
        appUpdateManagerUtil = new AppUpdateManagerUtil();
        appUpdateManagerUtil.resumeUpdate(activity);
    }

    /**
     * Safe to call when no helper exists. It always leaves the field null.
     */
    private static void unregisterUpdateListener(){
        if(null != appUpdateManagerUtil) {
            appUpdateManagerUtil.unregisterListener();
        }
        appUpdateManagerUtil = null;
    }

    public interface StatusBarColorChangeListener {
        void changeStatusBarColor(String sColorCode);
    }

    /**
     * Starts the camera only when an app can handle the intent. Otherwise nothing happens and no
     * img.path event is sent.
     */
    public void startPictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(wtg.Context.get().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Opens the store listing through a market: URI. NEW_TASK is needed because wtg.Context may
     * not be an activity. A device without a store app only logs the failure.
     */
    public static void rate_app() {
        Uri uri = Uri.parse("market://details?id=de.melverel.wenewa");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            wtg.Context.get().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Timber.e("rate_app - " + e);
        }
    }

    /**
     * Shares the given URL as plain text through a system chooser started from wtg.Context. Any
     * failure, including an unset context, is logged.
     */
    public static void share_app(String url){
        try {
            Context context = wtg.Context.get();
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Wenewa");
            i.putExtra(Intent.EXTRA_TEXT, url);
            i = Intent.createChooser(i, null);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        }catch (Exception e){
            Timber.e("share_app - " + e);
        }
    }
}
