/*
 * A one-call wrapper over Telephony.Threads.getOrCreateThreadId, which looks up the conversation
 * id for an address and adds a thread when none exists yet.
 */
package de.melverel.diagnostics.transfer.support;

import android.content.Context;
import android.provider.Telephony;

/**
 * Finds the conversation of an address in the SMS provider.
 */
public class ThreadHelper {
    /**
     * @usage: returns the thread id of the address's conversation; the provider creates the
     * conversation when there is none yet
     */
    public long getThreadId(Context context, String address) {
        return Telephony.Threads.getOrCreateThreadId(context, address);
    }
}
