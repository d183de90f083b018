package de.melverel.diagnostics.transfer.support;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * @usage:This method is used to receive incoming SMS and store them in the SMS database
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage smsMessage;
        Object[] pdus = null;
        Bundle bundle = intent.getExtras();
        // With no extras the broadcast is ignored.
        if (bundle != null)
            try {
                pdus = (Object[]) bundle.get("pdus");
                String sAddress, sRead, sTimeStamp, sSMSBody, sStatus, sSmsType;
                ThreadHelper threadHelper = new ThreadHelper();

                // Each PDU is inserted as its own row, so a message split over several PDUs gives
                // several rows.
                for (Object pdu : pdus) {
                    smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    if (context != null) {
                        sRead = "0";
                        sAddress = smsMessage.getDisplayOriginatingAddress();
                        // The millisecond timestamp and the status on the card are stored as
                        // decimal strings.
                        sTimeStamp = smsMessage.getTimestampMillis() + "";
                        sSMSBody = smsMessage.getMessageBody();
                        sStatus = smsMessage.getStatusOnIcc() + "";
                        sSmsType = "1";//received SMS type
                        insertSmsData(context, threadHelper, sAddress, sRead, sTimeStamp, sSMSBody, sStatus, sSmsType);
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a missing "pdus" extra, stops the remaining PDUs and is
                // only logged.
                Log.d("SmsReceiver", " Exception in SMSReceiver" + e);
            }
    }



    /**
     * @usage:used for inserting one SMS into the SMS database
     */
    public static void insertSmsData(Context context, ThreadHelper threadHelperObj, String sAddress, String sRead, String sTimeStamp,
                                     String sSMSBody, String sStatus, String sSmsType) {

        // The body is stored as given.
        ContentValues smsValues = new ContentValues();
        // Every value except thread_id goes in as a string, including read, date, status and type.
        smsValues.put("body", sSMSBody);
        smsValues.put("Status", sStatus);
        smsValues.put("read", sRead);
        smsValues.put("address", sAddress);
        smsValues.put("date", sTimeStamp);
        // The thread id is looked up per address through the ThreadHelper passed in.
        smsValues.put("thread_id", threadHelperObj.getThreadId(context, sAddress));

        smsValues.put("type", sSmsType);//type=1 received sms
        context.getContentResolver().insert(Uri.parse("content://sms"), smsValues);
        smsValues.clear();
        // Runs after every insert, so a restore of N messages sends N deletes.
        context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
    }


}
