/*
 * Scans one file through a MediaScannerConnection in three steps: scan() connects,
 * onMediaScannerConnected asks for the file with the given MIME type, and onScanCompleted
 * disconnects. The wrapper is the connection's own client, so it has to stay reachable until the
 * callbacks arrive, and each instance serves one scan.
 */
package de.melverel.diagnostics.transfer;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner index one file, so it shows up in the device's media apps.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final String path;
    private final String mimeType;

    public MediaScannerWrapper(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
        // The context comes from wtg.Context.get(), so callers pass only the path and the MIME
        // type.
        connection = new MediaScannerConnection(wtg.Context.get(), this);
    }

    /** Connects to the scanner; the file is scanned once the connection is up. */
    public void scan() {
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
