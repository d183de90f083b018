/*
 * Checks that WebviewCrashHandler sends a page crash over the network to the host and port taken
 * from the sentry_dsn string resource. The test listens on that address itself and reads the first
 * line of the request.
 */
package de.melverel.diagnosticsdemo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.melverel.diagnostics.unified.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewCrashHandlerTest {

    /** App started Sentry with the sentry_dsn setting, so a page crash goes out to that address. */
    @Test
    public void pageCrashIsSentToTheSentryAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        URI dsn = URI.create(app.getString(R.string.sentry_dsn));
        // Binds to the DSN's own host and port with a backlog of one; if another process holds
        // that port, the test fails when binding.
        try (ServerSocket server = new ServerSocket(dsn.getPort(), 1, InetAddress.getByName(dsn.getHost()))) {
            // accept gives up after twenty seconds, so a report that never arrives fails with a
            // timeout instead of hanging the run.
            server.setSoTimeout(20_000);
            new WebviewCrashHandler().onCrash("TypeError", "x is undefined", "file:///android_asset/index.html", "at f");
            try (Socket request = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // Only the request line is read; it must be a POST to the store path over
                // HTTP/1.1.
                assertEquals("POST /api/1/store/ HTTP/1.1", line);
            }
        }
    }
}
