/*
 * Implemented by the hosting activity. WebViewInterface passes the page's four-argument onCrash to
 * it through WebviewFragment.getListener. requestCustomAction is the only method that returns a
 * value, a string handed back to its caller.
 */
package de.melverel.diagnostics.unified;

/**
 * Core events of the web UI that the hosting activity handles.
 */
public interface UnifiedDiagnosticsListener {
    void onCrash(String title, String message, String url, String jsCallStack);
    void onCrash(String title, String message, String url, String jsCallStack, String crash_phase);
    void onTitleChange(String title, boolean isIndex);
    void enableLocation(int reqCode);
    void onUnifiedLoaded();
    String requestCustomAction(String action, String data);
    void trackButtonClick(String entityName, String buttonName);
    void trackViewShow(String entityName);
    void setUpActionBar(boolean isHome, String screenTitle);
}
