/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface. Each call arrives on a
 * web view background thread and goes to one of three places: the WebviewFragment set by
 * SetWVAObj, WebviewFragment's static methods, or EngineExport. SetWVAObj has to run before the
 * page calls any fragment method, because those methods dereference wva. Only the reload, phone
 * hint, SMS retriever, picture and update-start calls are posted to the UI thread; the rest run on
 * the calling thread, so their targets must accept being called off the main thread.
 */
package de.melverel.diagnostics.unified;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import wtg.common.EngineExport;

/**
 * The page's side of the bridge, added to the web view as "NativeAndroidAPI". Each method hands
 * the page's call on to the fragment or to the engine. The page calls in on the web view's own
 * thread, so calls that touch views run on the activity's UI thread.
 */
public class WebViewInterface {

    private final Activity activity;
    /**
     * Set after construction through SetWVAObj, and null until then.
     */
    private WebviewFragment wva;

    public WebViewInterface(Activity activity) {
        this.activity = activity;
    }

    public void SetWVAObj(WebviewFragment wva) {
        this.wva = wva;
    }

    @JavascriptInterface
    public void on_ui_ready() {
        wva.on_ui_ready();
    }

    @JavascriptInterface
    public void askPermissionsOnDemand(String sPermissions, String json_callback) {
        wva.askPermissionsOnDemand(sPermissions, json_callback);
    }

    @JavascriptInterface
    public void permissionsShown() {
        wva.permissionsShown();
    }

    @JavascriptInterface
    public String request_custom_action(String action, String params) {
        // Runs synchronously on the JavaScript thread and returns the fragment's string straight
        // to the page's call.
        return wva.request_custom_action(action, params);
    }

    @JavascriptInterface
    public void onCrash(String title, String message, String url, String jsCallStack) {
        // Uses the listener's four-argument onCrash, so a crash from the page never carries a
        // crash phase.
        wva.getListener().onCrash(title, message, url, jsCallStack);
    }

    @JavascriptInterface
    public void setUpActionBar(boolean bMenuEnabled, String sScreenTitle) {
        wva.setUpActionBar(bMenuEnabled, sScreenTitle);
    }

    @JavascriptInterface
    public void setStatusBarColor(boolean bIsHomeScreen, String sColorCode) {
        wva.setStatusBarColor(bIsHomeScreen, sColorCode);
    }

    @JavascriptInterface
    public void reloadWebview() {
        // Posted to the UI thread because the web view may only be touched there, so the page's
        // call returns before the reload runs.
        activity.runOnUiThread(() -> wva.reloadWebview());
    }

    @JavascriptInterface
    public void showTestGroup(String feature, String component, String category, boolean moreInfo) {
        wva.showTestGroup(feature, component, category, moreInfo);
    }

    @JavascriptInterface
    public void request_ph_number_hint() {
        activity.runOnUiThread(() -> wva.request_ph_number_hint());
    }

    @JavascriptInterface
    public void reg_sms_retriever_client(String startText, String endText) {
        // Both markers are stored before the UI-thread task is posted, so reg_sms_retriever_client
        // already sees them when it runs.
        wva.SMSTokenStartText = startText;
        wva.SMSTokenEndText = endText;
        activity.runOnUiThread(() -> wva.reg_sms_retriever_client());
    }

    @JavascriptInterface
    public void startPictureIntent() {
        activity.runOnUiThread(() -> wva.startPictureIntent());
    }

    @JavascriptInterface
    public void rate_app() {
        // These static calls need no fragment, so they work even before SetWVAObj has been called.
        WebviewFragment.rate_app();
    }

    @JavascriptInterface
    public void share_app(String url) {
        WebviewFragment.share_app(url);
    }

    @JavascriptInterface
    public void checkUpdate(int reqid) {
        WebviewFragment.checkUpdate(reqid);
    }

    @JavascriptInterface
    public void startUpdate(int reqid) {
        // Only starting the update moves to the UI thread; checkUpdate runs on the JavaScript
        // thread.
        activity.runOnUiThread(() -> WebviewFragment.startUpdate(reqid));
    }

    @JavascriptInterface
    public void closeWebview() {
        wva.closeWebview();
    }

    // Engine calls from the page

    @JavascriptInterface
    public void perform_test(String id, String data, boolean block) {
        // Engine calls go straight from the JavaScript thread to EngineExport without touching the
        // fragment.
        EngineExport.perform_test(id, data, block);
    }

    @JavascriptInterface
    public void clear_test_history() {
        EngineExport.clear_test_history();
    }

    @JavascriptInterface
    public void re_run_tests() {
        EngineExport.re_run_tests();
    }

    @JavascriptInterface
    public void attempt_interact_token_login() {
        EngineExport.attempt_interact_token_login();
    }

    @JavascriptInterface
    public void WTG_E_call_from_UI(String long_handlePtr, String function, String result) {
        // The handle arrives from JavaScript as a string and is passed on unchanged.
        EngineExport.WTG_E_call_from_UI(long_handlePtr, function, result);
    }

    @JavascriptInterface
    public void WTG_E_xfer_on_back() {
        EngineExport.WTG_E_xfer_on_back();
    }
}
