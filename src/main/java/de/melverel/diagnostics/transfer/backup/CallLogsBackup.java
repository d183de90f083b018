/*
 * Configures ProviderBackup for the call log: handle 2, the Calls content URI, the record type
 * "calllogs" and five tags that pair by position with the columns below.
 */
package de.melverel.diagnostics.transfer.backup;

import android.provider.CallLog;

/**
 * Backs up the call log: one record a call.
 */
public class CallLogsBackup extends ProviderBackup {
    public CallLogsBackup() {
        super(2, CallLog.Calls.CONTENT_URI, "calllogs", "CallLogsBackup.xml",
                new String[]{"number", "name", "type", "date", "duration"},
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                        CallLog.Calls.DATE, CallLog.Calls.DURATION});
    }
}
