/*
 * Restores SMS messages from a backup XML file in the background. restoreSMS parses the file
 * through XmlPullParserHandler into a flat list of name/value entries, assembles the six fields of
 * each message in instance fields, and inserts each completed message through
 * SMSReceiver.insertSmsData unless a device message already has the same date. When
 * OSUtils.isKikat() holds and neither the stored preference nor the caller marks this app as
 * default, onPreExecute stores the current default package and the file path, launches
 * SetDefaultMessageAppActivity with request 999 and cancels the task. Once the restore ends,
 * revertToPreviousDefaultSMSApp asks to hand the default back to the stored package with request
 * 998, and progress and results go to EngineExport.WTG_E_xfer_on_import_data_status.
 */
package de.melverel.diagnostics.transfer.support;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import androidx.core.content.ContextCompat;

import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

public class RestoreSMS extends AsyncTask<Void, Integer, Void> {
    private FileOutputStream fos = null;
    /**
     * Points at this task once onPreExecute runs; restoreSMS cancels through it when there is
     * nothing to restore.
     */
    private AsyncTask<Void, Integer, Void> restoreSMSTask = null;
    String sFilePath;
    /**
     * Set from the parsed entry count divided by seven; zero stops the restore.
     */
    int nTotalSMS = 0;
    File file;
    private FileInputStream fis;
    private InputStream is = null;
    public static String tempFilePath;
    private static ArrayList<String> vCard;
    String sDefaultSmsApp = "";
    /**
     * Fields of the message being assembled; a later entry for a field already set replaces its
     * value, and all six are reset to null after each message is handled.
     */
    private String sNumber, sRead, sSMSTimeStamp, sSMSBody, sStatus, sSmsType = null;
    private ThreadHelper threadHelper = new ThreadHelper();
    /**
     * When true, onPreExecute skips the default-app switch even if the stored preference names
     * another package.
     */
    boolean bDefaultMessagingApp;

    /**
     * Constructor of AsyncTask for importing SMS data in background
     * Description : Used for setting default SMS app and restore SMS from .xml file
     *
     * @param sFilePath path of the SMS backup .xml file
     * @param bDefaultMessagingApp whether this app is already the default messaging app
     */
    public RestoreSMS(String sFilePath, boolean bDefaultMessagingApp) {
        this.sFilePath = sFilePath;
        this.bDefaultMessagingApp = bDefaultMessagingApp;
    }


    @Override
    protected void onPreExecute() {
        // Assigned first, since the cancel below and the one in restoreSMS both go through this
        // field.
        restoreSMSTask = this;
        file = new File(sFilePath);
        sDefaultSmsApp = PreferenceUtils.getPrefs(Context.get()
                .getApplicationContext(), "defaultsms");

        if (ContextCompat.checkSelfPermission(Context.get(), Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // A failed status is reported but the task is not stopped; if the later query in
            // restoreSMS throws SecurityException, it ends with the same report.
            EngineExport.WTG_E_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
        }
        // For example, a stored "defaultsms" naming another package with bDefaultMessagingApp
        // false leads into the switch; if either one names this app, the restore runs at once.
        if (OSUtils.isKikat() && !(sDefaultSmsApp.equals(Context.get().getPackageName())) && !bDefaultMessagingApp) {
            // Saved for the result 999, which resumes this file, and for the hand-back afterwards.
            PreferenceUtils.writeToPrefs(Context.get().getApplicationContext(), "defaultsms", Telephony.Sms.getDefaultSmsPackage(Context.get()));
            PreferenceUtils.writeToPrefs(Context.get().getApplicationContext(), "filePath", sFilePath);
            Intent intent = new Intent(Context.get(), SetDefaultMessageAppActivity.class);
            intent.putExtra("defaultSmsApplication", Context.get().getPackageName());
            ((Activity) Context.get()).startActivityForResult(intent, 999);
            /* Cancel this task while the default SMS app is being changed. */
            restoreSMSTask.cancel(true);
        }
    }


    /**
     * @usage :This method is used to revert to older default SMS Application after restoring SMS
     */
    public void revertToPreviousDefaultSMSApp() {
        // Reads the current default and the package saved by onPreExecute.
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(Context.get());
        String sPreviousSmsApp = PreferenceUtils.getPrefs(Context.get().getApplicationContext(), "defaultsms");
        // Acts only when this app currently holds the default role; otherwise nothing is started.
        if (OSUtils.isKikat() && Context.get().getPackageName().equals(defaultSmsApp)) {
            Intent defaultSmsAppIntent = new Intent(Context.get(), SetDefaultMessageAppActivity.class);
            defaultSmsAppIntent.putExtra("defaultSmsApplication", sPreviousSmsApp);
            ((Activity) Context.get()).startActivityForResult(defaultSmsAppIntent, 998);
        }
    }


    @Override
    protected Void doInBackground(Void... params) {
        // restoreSMS runs on the worker thread and reports its own outcome, so nothing is
        // returned.
        restoreSMS();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs only when the task was not cancelled, which includes the case where restoreSMS
        // caught an exception, so the default app is handed back then too.
        revertToPreviousDefaultSMSApp();
    }

    /**
     * @usage : This method parses the XML file and gets SMS data from it and inserts it into the SMS DB
     */
    public void restoreSMS() {
        boolean isDuplicate = false;
        int count = 0;
        Cursor localCursor = null;
        try {
            file = new File(sFilePath);
            is = new FileInputStream(file);

            XmlPullParserHandler xmlPullParseObj = new XmlPullParserHandler();

            // One entry per field element of each record, all carrying type "sms".
            ArrayList<XmlDataList> xmlDataArr = xmlPullParseObj.parse(is, "sms");
            // Integer division: 70 entries give 10, while fewer than 7 entries give 0 and end the
            // restore below.
            nTotalSMS = xmlDataArr.size() / 7;
            try {
                // All device messages, newest first; the cursor stays open for the duplicate check
                // and is closed on each way out of the try block.
                localCursor = Context.get().getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date desc");
            } catch (SecurityException e) {
                // Without READ_SMS the query throws, and zero routes into the failure branch
                // below.
                nTotalSMS = 0;
            }
            // Empty backup or refused query: failure is reported and the task cancelled, so the
            // loop never runs.
            if (nTotalSMS == 0) {
                if (localCursor != null) {
                    localCursor.close();
                }
                EngineExport.WTG_E_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
                // Cancelled from inside doInBackground, so onCancelled runs instead of
                // onPostExecute; the default app is handed back here.
                revertToPreviousDefaultSMSApp();
                restoreSMSTask.cancel(true);
                return;
            }
            if (xmlDataArr.size() != 0) {
                for (int i = 0; i < xmlDataArr.size(); i++) {
                    // Checked before each entry; after the break the cursor is still closed and
                    // the final status is still sent with the entries counted so far.
                    if (isCancelled()) {
                        revertToPreviousDefaultSMSApp();
                        break;
                    }
                    XmlDataList xmlElement = xmlDataArr.get(i);
                    String sKey = xmlElement.getName();
                    String sValue = xmlElement.getValue();
                    // Keys match case-insensitively; an entry with any other name is ignored but
                    // still counted.
                    if (sKey.equalsIgnoreCase("number")) {
                        sNumber = sValue;
                    } else if (sKey.equalsIgnoreCase("read")) {
                        sRead = sValue;
                    } else if (sKey.equalsIgnoreCase("date")) {
                        sSMSTimeStamp = sValue;
                    } else if (sKey.equalsIgnoreCase("body")) {
                        try {
                            // The backup body is URL-decoded, e.g. "Hi+there%21" becomes "Hi
                            // there!".
                            sSMSBody = URLDecoder.decode(sValue, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (sKey.equalsIgnoreCase("status")) {
                        sStatus = sValue;
                    } else if (sKey.equalsIgnoreCase("type")) {
                        sSmsType = sValue;
                    }
                    // A message is handled only once all six fields are set, whatever order its
                    // entries come in.
                    if ((sNumber != null) && (sRead != null)
                            && (sSMSTimeStamp != null) && (sSMSBody != null) && (sStatus != null) && (sSmsType != null)) {
                        /* An SMS with the same timestamp already on the device counts as a duplicate */
                        if ((localCursor != null) && (localCursor.getCount() > 0)) {
                            // Linear scan over every device row, comparing the date column as a
                            // string, so "1500000000000" matches only that exact text.
                            localCursor.moveToFirst();
                            for (int k = 0; k < localCursor.getCount(); k++) {
                                localCursor.moveToPosition(k);
                                if (localCursor.getString(localCursor.getColumnIndex("date")).equals((sSMSTimeStamp))) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                        }
                        if (!(isDuplicate)) {
                            SMSReceiver.insertSmsData(Context.get(), threadHelper, sNumber, sRead, sSMSTimeStamp, sSMSBody, sStatus, sSmsType);
                        }
                        // Reset so the next record starts empty.
                        sNumber = null;
                        sSMSTimeStamp = null;
                        sSMSBody = null;
                        sRead = null;
                        sStatus = null;
                        sSmsType = null;
                    }
                    // count counts entries, not messages, and isDuplicate is cleared for the next
                    // entry.
                    count++;
                    isDuplicate = false;
                    // Every 70 entries a progress report goes out with count / 7, e.g. 140 entries
                    // report 20.
                    if (count % 70 == 0) {
                        EngineExport.WTG_E_xfer_on_import_data_status(3L, true, (short) (count / 7), (short) 0);
                    }
                }
                if (localCursor != null) {
                    localCursor.close();
                }
                // Final report with count / 7 as both values; the cast to short keeps only the low
                // 16 bits of larger counts.
                EngineExport.WTG_E_xfer_on_import_data_status(3L, true, (short) (count / 7), (short) (count / 7));
            }
        } catch (Exception e) {
            // Any failure in reading, parsing, querying or inserting lands here: the cursor is
            // closed and a failed status sent, and since the task is not cancelled, onPostExecute
            // still reverts the default app.
            if (localCursor != null) {
                localCursor.close();
            }
            EngineExport.WTG_E_xfer_on_import_data_status(3L, false, (short) 0, (short) 0);
        }

        // Closes the backup stream after the loop or a caught error.
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
