/*
 * Called first by each launcher test with the application context: sets
 * UnifiedMainActivity.wifiPeerHandler to null, then passes the context to GodServiceReset.reset,
 * whose exceptions reach the caller.
 */
package de.melverel.diagnosticsdemo;

import android.content.Context;

import de.melverel.diagnostics.services.GodServiceReset;

/**
 * Test support: the launcher keeps its Wi-Fi Direct handler in a static, registered with the
 * application of the test that made it, and the fragments' local receivers outlive their test;
 * each test that starts the launcher clears both first.
 */
public final class UnifiedMainReset {
    private UnifiedMainReset() {}

    public static void reset(Context context) throws Exception {
        UnifiedMainActivity.wifiPeerHandler = null;
        GodServiceReset.reset(context);
    }
}
