/*
 * There is only one method, so a lambda can implement it; status and body arrive together in one
 * call.
 */
package de.melverel.diagnostics.unified;

/**
 * Answer of an HTTP request made through {@link UnifiedBGProxy}: the status code and the body.
 */
public interface AppCallback {
    void onResponse(int code, String response);
}
