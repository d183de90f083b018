// Stand-in for Firebase Crashlytics, which Maven Central does not serve: with no crash reporting
// server here, each report goes to the device log under the tag "Crashlytics", with the user id.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier == null ? "" : identifier;
    }

    public void log(String message) {
        Log.i(TAG, "[" + userId + "] " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "[" + userId + "] non-fatal", throwable);
    }
}
