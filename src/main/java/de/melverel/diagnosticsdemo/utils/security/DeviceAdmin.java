package de.melverel.diagnosticsdemo.utils.security;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that the licence activation asks the user to enable; KnoxElmReceiver
 * removes it again once the licence is active.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
