/*
 * Hosts a web view fragment as the app's main screen and links it to the platform. The fragment
 * and the native engine call in through the listener, proxy and interact interfaces, and results
 * go back through EngineImport and EngineExport calls. onCreate reuses or creates the fragment,
 * replaces the shared static Wi-Fi peer handler, fetches the messaging token and registers a
 * memory-trim listener whose reports go through the same crash handler as web view crashes. The
 * location settings dialog, the SMS default-app request codes and in-app updates report back in
 * onActivityResult, matched by request code, and the pending location request id is kept in a
 * field between the two steps. While resumed, the global wtg.Context points at this activity and
 * the appOpen preference is "true"; onDestroy moves the context to the application context and
 * sets appOpen to "false".
 */
package de.melverel.diagnosticsdemo;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.transfer.wifip2p.WifiPeerHandler;
import de.melverel.diagnostics.unified.AppCallback;
import de.melverel.diagnostics.unified.InteractInterface;
import de.melverel.diagnostics.unified.UnifiedBGProxy;
import de.melverel.diagnostics.unified.UnifiedDiagnosticsListener;
import de.melverel.diagnostics.unified.WebviewFragment;
import de.melverel.diagnostics.utils.AppUpdateManagerUtil;
import de.melverel.diagnostics.utils.MemoryUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnosticsdemo.app.App;
import de.melverel.diagnosticsdemo.gui.ContactActivity;
import de.melverel.diagnosticsdemo.gui.WTGActivity;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.UserBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import wtg.common.EngineExport;
import wtg.common.EngineImport;
import wtg.common.NativeHandle;
import wtg.common.Storage;

public class UnifiedMainActivity extends WTGActivity implements UnifiedDiagnosticsListener, UnifiedBGProxy, InteractInterface, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WifiPeerHandler.WifiP2PCallbacks {

    /**
     * Request code for the location settings dialog; onActivityResult matches it to answer the
     * engine request stored in nRequestCode.
     */
    public static final int REQUEST_LOCATION_SETTINGS_REQ_CODE = 1111;
    private GoogleApiClient googleApiClient;
    /**
     * Static, so every instance of this activity reports web view crashes and memory warnings
     * through one shared handler.
     */
    private static final WebviewCrashHandler webViewCrashHandler = new WebviewCrashHandler();
    private static final String TAG = "unified-main";
    private static final String FRAGMENT_TAG_WEB_VIEW = "web-view";

    private WebviewFragment mWebviewFragment;
    /**
     * Static, so it outlives a single activity instance; onCreate cleans up the previous handler
     * before creating a new one and giving it to EngineImport.
     */
    static WifiPeerHandler wifiPeerHandler;

    public static final String REMOTE_TAG = "Remote access";

    /**
     * Engine request id of the latest location request. A second turnOnLocation call before the
     * first completes overwrites it, so both answers go to the newer id.
     */
    int nRequestCode;
    List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    /**
     * A non-null value marks the memory listener as already registered for this activity instance.
     */
    private ComponentCallbacks2 mMemoryComplaints;

    @Override
    protected void attachBaseContext(Context context) {

        // The language is chosen before the base context exists, so resources load in that
        // language. For example, a system language "fr" that is not in languages_array falls back
        // to default_language.
        String lang = Locale.getDefault().getLanguage();
        List<String> allowed_languages = Arrays.asList(context.getResources().getStringArray(R.array.languages_array));

        if ( !allowed_languages.contains( lang ) ) {
            // Fall back to the default language when the system language is not supported
            lang = context.getResources().getString(R.string.default_language);
        }

        // The fragment gets the same language before the wrapped context is attached, so web
        // content and native resources use one language.
        WebviewFragment.setLang(lang);
        super.attachBaseContext( ContextWrapper.wrap( context, new Locale( lang )) );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView, because window features must be
        // set before content is added.
        setContentView(R.layout.activity_unified_main);

        // Looks for an image named splash in the app's own pictures folder. When it exists, the
        // built-in logo, app name and company name are hidden and the image becomes the
        // background; otherwise the default layout stays.
        File pictures_dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures_dir, "splash");
        Timber.e("Splash_Screen %s", file);
        if ( file.exists() ) {
            ImageView logo = findViewById(R.id.app_logo);
            ImageView bg = findViewById(R.id.splash_bg);
            TextView appName = findViewById(R.id.app_name);
            TextView companyName = findViewById(R.id.company_name);
            logo.setVisibility(View.GONE);
            appName.setVisibility(View.GONE);
            companyName.setVisibility(View.GONE);
            bg.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }

        // After the activity is recreated, the fragment manager still holds the fragment under its
        // tag, so it is reused instead of adding a second one.
        mWebviewFragment = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_WEB_VIEW);
        if ( mWebviewFragment == null ) {
            mWebviewFragment = new WebviewFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mWebviewFragment, FRAGMENT_TAG_WEB_VIEW);
            transaction.commit();
        }

        // The handler may belong to an earlier instance, so it is cleaned up with the current
        // global context before this instance creates its own handler and passes it to the engine.
        if(wifiPeerHandler!=null) {
            wifiPeerHandler.cleanup(wtg.Context.get());
        }
        wifiPeerHandler = null;
        wifiPeerHandler = new WifiPeerHandler(this);
        EngineImport.setPeerHandler(wifiPeerHandler);

        // Runs for both new and reused fragments, so the fragment always calls back into the
        // current activity instance.
        mWebviewFragment.setUnifiedBGProxy(this);

        retrieveRegToken();
        initMemoryComlaintListener();
    }

    /**
     * Turns on automatic messaging initialization and requests the instance id asynchronously. On
     * failure it only logs a warning and stores nothing; on success the token goes to engine
     * storage.
     */
    private void retrieveRegToken()
    {
        // saving the current token
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Timber.tag(TAG).w(task.getException(), "getInstanceId failed");
                return;
            }
            String token = Objects.requireNonNull(task.getResult()).getToken();
            Timber.tag(TAG).d(token);
            storeFirebaseToken(token);
        });
    }
    /**
     * Writes the token under key fcm_token in the persistent table device of a newly created
     * storage root, then calls Storage_Clear on that root. It is static, so it can be called
     * without an activity instance.
     */
    public static void storeFirebaseToken(String regToken)
    {
        NativeHandle.GlobalStorage storage_root = Storage.Storage_Create();
        Storage.Storage_Set_String(Storage.Storage_Table_Create(Storage.Storage_Table_GetPersistent(storage_root), "device"),
                "fcm_token", regToken);
        Storage.Storage_Clear(storage_root);
    }

    @Override
    public void onCrash(String title, String message, String url, String jsCallStack) {
        Timber.tag(TAG).d("onCrash");
        // Both overloads forward to the shared handler; the five-argument form also carries a
        // crash phase, which the memory listener sets to "java".
        webViewCrashHandler.onCrash(title, message, url, jsCallStack);
    }

    @Override
    public void onCrash(String title, String message, String url, String jsCallStack, String crash_phase) {
        Timber.tag(TAG).d("onCrash");
        webViewCrashHandler.onCrash(title, message, url,jsCallStack,crash_phase);
    }

    @Override
    public void onTitleChange(String title, boolean isIndex) {
        Timber.tag(TAG).d("onTitleChange");
        // On the index page the action bar gets the app name; any other page gets its own title.
        String actionBarTitle = getString(R.string.app_name);
        if (!isIndex) {
            actionBarTitle = title;
        }
        setUpActionBar(isIndex, actionBarTitle);
    }

    @Override
    public void enableLocation(int reqCode){
        turnOnLocation(reqCode);
    }

    @Override
    public void onUnifiedLoaded() {
        Timber.d("onUnifiedLoaded");
        // The progress bar is hidden in every case, but the launch intent's bundles go to the
        // fragment only once its web view reports ready.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (mWebviewFragment.isWebviewReady) {
            mWebviewFragment.loadBundles(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent == null ? null : intent.getExtras();
        // Only extras whose screenname is SupportChatScreen are forwarded to the UI.
        if(bundle != null && bundle.getString("screenname")!=null) {
            Timber.d("onNewIntent %s", bundle.toString());
            if(Objects.equals(bundle.getString("screenname"), "SupportChatScreen")) {
                String message = bundle.getString("payload");
                // The order of the checks matters. A payload containing "action" is sent as push
                // even if it also contains "m". One containing "m" but not "action" is sent as
                // message. Anything else, including a missing payload, is sent as status.
                if (message != null && message.contains("action")){
                    EngineImport.send_event_to_ui("interact.conversation.push", message);
                } else if (message != null && message.contains("m")){
                    EngineImport.send_event_to_ui("interact.conversation.message", message);
                } else {
                    EngineImport.send_event_to_ui("interact.conversation.status", message);
                }
            }
        }
    }

    @Override
    public String requestCustomAction(String action, String data) {

        // Handles two action names; any other action does nothing. The result is null in every
        // case.
        if (action.equals("add_crash_reporting_user")) {
            // The same data string becomes the Crashlytics user id and the Sentry user name, and
            // then an info-level login event is sent to Sentry.
            FirebaseCrashlytics.getInstance().setUserId(data);

            io.sentry.context.Context sentryContext = Sentry.getContext();

            // Build a UserBuilder recording the name of the authenticated user
            UserBuilder user = new UserBuilder();
            user.setUsername(data);
            sentryContext.setUser(user.build());

            // Build the EventBuilder
            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.withMessage("login");
            eventBuilder.withLevel(Event.Level.INFO);

            // Send the event
            Sentry.capture(eventBuilder);
        }

        else if(action.equals("contact_us")) {
            ContactActivity.sendFeedback(this,data);
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment receives every permission result unchanged, after the base class has
        // handled it.
        mWebviewFragment.onPermissionGranted(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity finishes only when the fragment reports
        // that it did not consume the press.
        boolean consumed = mWebviewFragment.onBackPressed();
        if (!consumed) {
            finish();
        }
    }

   @Override
    public void onResume() {
        super.onResume();
        // Makes this activity the global context while it is in front, clears all notifications
        // and records appOpen as "true", which onDestroy sets back to "false".
        wtg.Context.set(this);
        OurNotificationManager.cancelAllNotifications(this);
        PreferenceUtils.writeToPrefs(this,"appOpen","true");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects any location client left by turnOnLocation.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        // If a global context is set, it is replaced with the application context, so the shared
        // reference no longer points at this destroyed activity.
        if(wtg.Context.get() != null)
            wtg.Context.set(getApplicationContext());
        PreferenceUtils.writeToPrefs(this,"appOpen","false");
    }

    //implement Interface functions
    @Override
    public void trackButtonClick(String entityName, String buttonName) {

    }

    @Override
    public void trackViewShow(String entityName) {

    }

    @Override
    public void setUpActionBar(boolean isHome, String screenTitle) {

    }

    @Override
    public void startVncServer() {
        startVNC();
    }

    @Override
    public void stopVncServer(){ stopVNC(); }

    @Override
    public void makeVncServerReady(){
        Timber.tag(REMOTE_TAG).d("Making vnc ready");
        // Requires KNOX_ACTIVATED to be "true" in preferences. If it is, the VNC service is bound
        // when none exists, or readiness is reported at once; otherwise App is asked to activate
        // KNOX and the answer arrives in knoxActivated.
        if( PreferenceUtils.getPrefs(this,"KNOX_ACTIVATED").equals("true") ) {
            if(WTGActivity.vncService == null) {
                bindVNCService();
            } else {
                vncServerReady();
            }
        } else {
            Timber.tag(REMOTE_TAG).d("Activate knox called");
            App.get().activateKNOX(this);
        }
    }

    @Override
    public void knoxActivated(boolean isKNOXActivated){
        Timber.tag(REMOTE_TAG).d("Knox activated %b", isKNOXActivated);
        // Only a successful activation binds the VNC service; a failure is only logged.
        if(isKNOXActivated){
            bindVNCService();
        }
    }

   @Override
    public void vncServerReady(){
        Timber.tag(REMOTE_TAG).d("Vnc server ready");
       // After 2000 ms on the main thread, tells the engine to accept remote access with flow 1,
       // action run, the connection id from EngineImport and r true. If the JSON cannot be built,
       // the error is logged and nothing is sent.
       new Handler(Looper.getMainLooper()).postDelayed(() -> {
           try {
               EngineExport.WTG_E_accept_or_reject_remote_access(
                       new JSONObject()
                               .put("flow",1)
                               .put("action","run")
                               .put("cid",EngineImport.nVirutalConnecionId)
                               .put("r",true).toString());
           } catch (JSONException e) {
               Timber.tag(REMOTE_TAG).d("exception %s", e.getMessage());
           }
       }, 2000);
    }

    @Override
    public void getBaseUrl(AppCallback callback) {
        // The service at the base URL answers with the URL of the account API.
        httpRequest("GET", "", null, callback);
    }

    @Override
    public void httpGet(String url,AppCallback callback) {
        httpRequest("GET", url, null, callback);
    }

    @Override
    public void httpPut(String url, String body, AppCallback callback) {
        httpRequest("PUT", url, body, callback);
    }

    @Override
    public void httpPost(String url, String body, AppCallback callback) {
        httpRequest("POST", url, body, callback);
    }

    /**
     * Sends the request on its own thread and answers the status code and body through the
     * callback. A relative URL is resolved against the unified_api_base_url setting. A request
     * that fails to connect answers -1 with an empty body.
     */
    private void httpRequest(String method, String url, String body, AppCallback callback) {
        // The base URL is read on the calling thread; the request itself runs on a new thread for
        // each call.
        String baseUrl = getString(R.string.unified_api_base_url);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The URL is resolved against the base by standard URL rules. A relative path
                // resolves against the base's path, an absolute URL replaces the base, and an
                // empty string gives the base itself, as getBaseUrl relies on.
                // MalformedURLException is an IOException, so a bad URL also answers -1.
                connection = (HttpURLConnection) new URL(new URL(baseUrl), url).openConnection();
                connection.setRequestMethod(method);
                // A body is written only when one is given, so the GET requests from httpGet and
                // getBaseUrl send none.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Responses with status 400 or above carry their body in the error stream. That
                // stream can be null, hence the check below; the body is then empty.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop, and each chunk of up
                    // to 4096 bytes is appended in order.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        response.write(buffer, 0, n);
                    }
                    in.close();
                }
                // The callback runs on this worker thread, not on the main thread.
                callback.onResponse(code, response.toString("UTF-8"));
            } catch (IOException e) {
                // Any IOException answers -1, including one thrown while writing the body or
                // reading the response.
                Timber.tag(TAG).w(e, "%s %s failed", method, url);
                callback.onResponse(-1, "");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Timber.tag(TAG).d("onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.tag(TAG).d("onConnectionSuspended");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.tag(TAG).d("onConnectionFailed");
    }

    /**
     * Checks whether the current location settings satisfy a high-accuracy request with a 30
     * second interval and a 5 second fastest interval. It answers the engine with true or false,
     * either at once or after the system dialog.
     */
    private void turnOnLocation(int reqCode){

        // Kept in a field because the dialog's answer arrives later in onActivityResult, which
        // needs this id.
        nRequestCode = reqCode;

        // Each call builds and connects a new client, after disconnecting the one before. Its
        // callbacks only log.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();


        // Create the location request to start receiving updates
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(locationSettingsRequest);

        // The listener reads nRequestCode when the task completes, not the reqCode value passed to
        // this call.
        task.addOnCompleteListener(completedTask -> {
            try {
                // If the settings are already satisfied, the response is not used; the engine gets
                // success at once.
                completedTask.getResult(ApiException.class);
                EngineImport.putResultAndNotify(nRequestCode, true);
            } catch (ApiException ex) {
                switch (ex.getStatusCode()) {
                    // Only this status opens the system dialog. Its answer arrives in
                    // onActivityResult under REQUEST_LOCATION_SETTINGS_REQ_CODE. Every other
                    // status code answers the engine with failure at once.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        //We need to call startResolutionForResult method
                        try {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                            // If the dialog cannot be started, the engine gets failure.
                            resolvableApiException.startResolutionForResult(this, REQUEST_LOCATION_SETTINGS_REQ_CODE);
                        }  catch (IntentSender.SendIntentException ignored) {
                            EngineImport.putResultAndNotify(nRequestCode, false);
                        } catch (ClassCastException ignored) {
                            // Should be an impossible error.
                            EngineImport.putResultAndNotify(nRequestCode, false);
                        }
                        break;
                    // This status logs before failing, but its result is the same as the default
                    // case.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Timber.d("Setting change not allowed");
                        EngineImport.putResultAndNotify(nRequestCode, false);
                        break;
                    default:
                        EngineImport.putResultAndNotify(nRequestCode, false);
                        break;
                }
            }
        });
    }

    ///////////////////////////////for wifi direct p2p handling
    @Override
    public void onSelfDeviceInfo(String status, String deviceMac) {
        Timber.i("Self Device: "+status+", "+deviceMac);
        // The Wi-Fi Direct callbacks pass the device data to the engine unchanged.
        EngineExport.WTG_E_wd_on_listen(status, deviceMac);
    }
    @Override
    public void onDiscoverInfo(String[] deviceInfo) {

        EngineExport.WTG_E_wd_on_discover(deviceInfo);
    }

    /**
     * Maps WifiP2pDevice status constants to labels; any value not listed gives "Unknown".
     */
    public static String getDeviceStatus(int deviceStatus) {
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";

        }
    }

    @Override
    public void onConnectionInfo(String groupOwnerIp, boolean isGroupOwner) {
        Timber.i("Group Owner IP : %s", groupOwnerIp);
        // Passes the group owner address and whether this device is the owner to the engine.
        EngineExport.WTG_E_wd_on_connect(groupOwnerIp, isGroupOwner);
    }

    @Override
    public void onDisconnect() {
        EngineExport.WTG_E_wd_on_disconnect();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The package name comes from the global context, which onResume sets to this activity. It
        // is compared below with the system's default SMS app.
        String packageName = wtg.Context.get().getPackageName();

        Timber.tag("appUpdateManagerUtil").d("UnifiedMainActivity - onActivityResult: request code: %d result code: %d", requestCode, resultCode);

        if (requestCode== REQUEST_LOCATION_SETTINGS_REQ_CODE) {
            // RESULT_OK becomes true; a cancel or any other result becomes false for the stored
            // engine request.
            EngineImport.putResultAndNotify(nRequestCode, resultCode == RESULT_OK);
        } else if (requestCode == 999){
            String lastpath = PreferenceUtils.getPrefs(wtg.Context.get().getApplicationContext(),"filePath");
            String defaultSMS = PreferenceUtils.getPrefs(wtg.Context.get().getApplicationContext(),"defaultsms");
            boolean isDefault = packageName.equals(Telephony.Sms.getDefaultSmsPackage(wtg.Context.get()));
            // The SMS task resumes only when a saved filePath exists, is not empty, and this app
            // is now the default SMS app. Otherwise the engine gets import status 3 with false and
            // two zero values.
            if (lastpath != null && !lastpath.isEmpty() && isDefault) {
                EngineImport.resumeSMSTask(lastpath);
            } else {
                EngineExport.WTG_E_xfer_on_import_data_status(3,false,(short)0,(short)0);
            }
        } else if(requestCode == 998){
            boolean isDefault = packageName.equals(Telephony.Sms.getDefaultSmsPackage(wtg.Context.get()));
        } else if (requestCode == AppUpdateManagerUtil.APP_UPDATE_MANAGER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Timber.tag("appUpdateManagerUtil").d("UnifiedMainActivity - The user has accepted the update");
            }
            if (resultCode == RESULT_CANCELED) {
                Timber.tag("appUpdateManagerUtil").d("UnifiedMainActivity - The user has rejected the update");
                WebviewFragment.updateAppInstallStatus(AppUpdateManagerUtil.REQUEST_ID, InstallStatus.CANCELED);
            } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                Timber.tag("appUpdateManagerUtil").d("UnifiedMainActivity - The update is failed");
                WebviewFragment.updateAppInstallStatus(AppUpdateManagerUtil.REQUEST_ID, InstallStatus.FAILED);
            }
        }
    }


    private void initMemoryComlaintListener() {
        // Repeated calls on the same instance return here, so no second listener is registered.
        if (mMemoryComplaints != null)
            return;

        mMemoryComplaints = new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }

            @Override
            public void onTrimMemory(int level) {
                // Levels that no case lists, such as TRIM_MEMORY_UI_HIDDEN, leave title and
                // message empty but are still reported.
                String title = "";
                String msg = "";
                String data = "";

                Logger.warn("Memory status", String.valueOf(level));

                switch (level) {
                    case TRIM_MEMORY_BACKGROUND:
                        title = "BACKGROUND MEMORY";
                        msg = "The system is running low on memory and your process is near the beginning of the LRU list. Although your app process is not at a high risk of being killed, the system may already be killing processes in the LRU list, so you should release resources that are easy to recover so your process will remain in the list and resume quickly when the user returns to your app.";
                        break;
                    case TRIM_MEMORY_COMPLETE:
                        title = "BACKGROUND MEMORY LOW";
                        msg = "The system is running low on memory and your process is one of the first to be killed if the system does not recover memory now. You should release absolutely everything that's not critical to resuming your app state.";
                        break;
                    case TRIM_MEMORY_MODERATE:
                        title = "BACKGROUND MEMORY MODERATE";
                        msg = "The system is running low on memory and your process is near the middle of the LRU list. If the system becomes further constrained for memory, there's a chance your process will be killed.";
                        break;
                    case TRIM_MEMORY_RUNNING_CRITICAL:
                        title = "MEMORY RUNNING CRITICAL";
                        msg = "The device is running extremely low on memory. Your app is not yet considered a killable process, but the system will begin killing background processes if apps do not release resources, so you should release non-critical resources now to prevent performance degradation.";
                        break;
                    case TRIM_MEMORY_RUNNING_LOW:
                        title = "MEMORY RUNNING LOW";
                        msg = "The device is running much lower on memory. Your app is running and not killable, but please release unused resources to improve system performance (which directly impacts your app's performance).";
                        break;
                    case TRIM_MEMORY_RUNNING_MODERATE:
                        title = "MEMORY RUNNING MODERATE";
                        msg = "The device is beginning to run low on memory. Your app is running and not killable";
                        break;
                }

                // Total and available RAM are sent as JSON. If collecting them throws, the error
                // is logged and data stays empty.
                try {
                    JSONObject o = new JSONObject();

                    o.put("total RAM", MemoryUtils.getTotalRAMBytes());
                    o.put("available RAM", MemoryUtils.getAvailableRAMBytes());

                    data = o.toString();

                } catch (Exception e) {
                    Logger.error("onTrimMemory", e.toString());
                }

                // Every trim callback is reported through the crash handler with phase "java", and
                // the RAM JSON takes the call stack argument.
                onCrash(title, msg, "", data, "java");
            }
        };
        // Registered on this activity, so trim levels arrive while the instance is alive.
        registerComponentCallbacks(mMemoryComplaints);

   }
}
