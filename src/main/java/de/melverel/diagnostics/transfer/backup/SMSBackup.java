package de.melverel.diagnostics.transfer.backup;

import android.provider.Telephony;

import java.net.URLEncoder;

/**
 * Backs up the SMS provider in the form RestoreSMS reads back: seven entries a message, the body
 * URL-encoded so line breaks survive the reader.
 */
public class SMSBackup extends ProviderBackup {
    public SMSBackup() {
        super(3, Telephony.Sms.CONTENT_URI, "sms", "SMSBackup.xml",
                new String[]{"id", "number", "read", "date", "status", "type", "body"},
                new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.READ, Telephony.Sms.DATE,
                        Telephony.Sms.STATUS, Telephony.Sms.TYPE, Telephony.Sms.BODY});
    }

    @Override
    String toEntryValue(String sTag, String sValue) throws Exception {
        String sEntry = super.toEntryValue(sTag, sValue);
        // Example: the body "Hi you" becomes "Hi+you", and a line break becomes "%0A"; a null body
        // has already become "" and stays empty.
        return sTag.equals("body") ? URLEncoder.encode(sEntry, "UTF-8") : sEntry;
    }
}
