/*
 * All five calls return nothing; only knoxActivated carries a value, its activation flag.
 */
package de.melverel.diagnostics.unified;

/**
 * Remote support calls between the engine and the host app.
 */
public interface InteractInterface {
    void startVncServer();
    void stopVncServer();
    void makeVncServerReady();
    void knoxActivated(boolean isKNOXActivated);
    void vncServerReady();
}
