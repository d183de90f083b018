package de.melverel.diagnosticsdemo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

/**
 * Sends the crashes of the web UI and the engine, and memory warnings, as reports: an error event
 * to Sentry and a non-fatal report to crash reporting.
 */
public class WebviewCrashHandler {

    public void onCrash(String title, String message, String url, String jsCallStack) {
        onCrash(title, message, url, jsCallStack, null);
    }

    public void onCrash(String title, String message, String url, String jsCallStack, String crash_phase) {
        EventBuilder eventBuilder = new EventBuilder()
                .withMessage(title)
                .withLevel(Event.Level.ERROR)
                .withExtra("message", message)
                .withExtra("url", url)
                .withExtra("stack", jsCallStack);
        if (crash_phase != null) {
            eventBuilder.withTag("crash_phase", crash_phase);
        }
        Sentry.capture(eventBuilder);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(url + "\n" + jsCallStack);
        crashlytics.recordException(new Exception(title + ": " + message));
    }
}
