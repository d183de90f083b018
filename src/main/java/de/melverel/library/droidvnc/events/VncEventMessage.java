/*
 * Immutable holder of one text message from the native VNC server, posted on the bus.
 */
package de.melverel.library.droidvnc.events;

/**
 * A message of the native VNC server, sent on the bus to the service.
 */
public class VncEventMessage {

    private final String message;

    public VncEventMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
