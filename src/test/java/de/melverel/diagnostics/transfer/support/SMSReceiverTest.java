/*
 * Checks that an SMS_DELIVER broadcast carrying 3GPP PDUs ends up as rows in the in-memory "sms"
 * provider. Each test registers MemoryProvider for "sms" and "mms-sms" before broadcasting,
 * because the receiver runs during the broadcast. It then idles the main looper so onReceive runs,
 * and reads back what was written under Telephony.Sms.CONTENT_URI.
 */
package de.melverel.diagnostics.transfer.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import de.melverel.diagnostics.transfer.MemoryProvider;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    /** GSM SMS-DELIVER from +31641600986: "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    @Test
    public void deliveredSmsIsStoredAsReceived() {
        // Only the "sms" provider is kept, since it is the one read back; "mms-sms" is registered
        // but never queried here.
        MemoryProvider sms = MemoryProvider.register("sms");
        MemoryProvider.register("mms-sms");
        Application app = RuntimeEnvironment.getApplication();
        // BigInteger.toByteArray returns exactly the hex bytes only because the first hex pair is
        // nonzero and below 80; otherwise a leading byte would be dropped or a sign byte added.
        byte[] pdu = new BigInteger(PDU, 16).toByteArray();
        // The same PDU is sent twice, and two rows are expected, so each PDU is stored as a
        // message of its own.
        byte[][] pdus = {pdu, pdu};

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(app.getPackageName()).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // sendBroadcast only queues the delivery; idling the paused main looper runs the receiver
        // before the assertions read the provider.
        shadowOf(Looper.getMainLooper()).idle();

        List<ContentValues> rows = sms.rows(Telephony.Sms.CONTENT_URI);
        assertEquals(2, rows.size());
        ContentValues row = rows.get(0);
        assertEquals("+31641600986", row.getAsString("address"));
        assertEquals("How are you?", row.getAsString("body"));
        // The date is the timestamp carried inside the PDU, not the moment the row was written.
        assertEquals(String.valueOf(SmsMessage.createFromPdu(pdu).getTimestampMillis()), row.getAsString("date"));
        assertEquals("0", row.getAsString("read"));
        // Telephony.Sms.MESSAGE_TYPE_INBOX is 1; read "0" means unread.
        assertEquals("1", row.getAsString("type"));
        // Two messages from the same sender must land in one conversation thread.
        assertEquals(row.getAsLong("thread_id"), rows.get(1).getAsLong("thread_id"));
    }

    @Test
    public void bodyWithPercentSignIsStoredAsSent() {
        MemoryProvider sms = MemoryProvider.register("sms");
        MemoryProvider.register("mms-sms");
        Application app = RuntimeEnvironment.getApplication();
        // UCS-2 SMS-DELIVER from +31641600986: "Save 50% on all shoes".
        byte[] pdu = new BigInteger("07911326040000F0040B911346610089F6000820806291731408"
                + "2A005300610076006500200035003000250020006F006E00200061006C006C002000730068006F00650073", 16).toByteArray();

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(app.getPackageName()).putExtra("pdus", new byte[][]{pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();

        // The '%' in the body must reach the provider unaltered.
        assertEquals("Save 50% on all shoes", sms.rows(Telephony.Sms.CONTENT_URI).get(0).getAsString("body"));
    }
}
