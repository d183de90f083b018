/*
 * Every method answers through its AppCallback instead of a return value; httpGet sends no body,
 * while httpPut and httpPost send the one passed in.
 */
package de.melverel.diagnostics.unified;

/**
 * HTTP access that the host app lends to the engine and the background modules.
 */
public interface UnifiedBGProxy {
    void getBaseUrl(AppCallback callback);
    void httpGet(String url, AppCallback callback);
    void httpPut(String url, String body, AppCallback callback);
    void httpPost(String url, String body, AppCallback callback);
}
