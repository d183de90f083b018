/*
 * The base of the provider backups. A subclass passes the engine handle, the content URI, the
 * record type, the file name and the parallel tags and columns arrays. backup queries the
 * provider, turns every row into one record through toEntryValue (which subclasses may override),
 * writes the file through WriteUtil and reports status and path through EngineExport. It runs off
 * the main thread when started as an AsyncTask, or directly when a caller invokes backup on a
 * worker thread.
 */
package de.melverel.diagnostics.transfer.backup;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import de.melverel.diagnostics.transfer.support.WriteUtil;
import de.melverel.diagnostics.transfer.support.XmlDataList;
import de.melverel.diagnostics.utils.OSUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import wtg.Context;
import wtg.common.EngineExport;

/**
 * Exports the rows of one content provider in the background into an XML backup file (one record
 * a row, one entry a column) and reports progress and the file to the engine under the export's
 * handle. Any error, such as a missing provider or permission, reports failure as the callers'
 * permission checks do.
 */
public abstract class ProviderBackup extends AsyncTask<Void, Integer, Void> {
    /**
     * Every status and file report for this export goes to the engine under this handle; the
     * subclasses use 1, 2 and 3.
     */
    private final long nHandle;
    private final Uri uri;
    private final String sType;
    private final String sFileName;
    /**
     * tags[i] is written from columns[i], so columns needs at least as many entries as tags; a
     * column missing from the result throws from getColumnIndexOrThrow, and the export is reported
     * as failed.
     */
    private final String[] tags;
    private final String[] columns;

    /**
     * @param tags    entry names in the file, in record order
     * @param columns the provider column read for each entry
     */
    ProviderBackup(long nHandle, Uri uri, String sType, String sFileName, String[] tags, String[] columns) {
        this.nHandle = nHandle;
        this.uri = uri;
        this.sType = sType;
        this.sFileName = sFileName;
        this.tags = tags;
        this.columns = columns;
    }

    /**
     * @usage: the value written for an entry; null columns are written empty
     */
    String toEntryValue(String sTag, String sValue) throws Exception {
        return sValue == null ? "" : sValue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        backup();
        return null;
    }

    /**
     * @usage: reads every row, writes the backup file and reports it; progress goes out every ten
     * rows as a row count
     */
    public void backup() {
        Cursor cursor = null;
        try {
            // The projection is the columns array, with no selection and no sort order, so every
            // row comes back in the provider's order.
            cursor = Context.get().getContentResolver().query(uri, columns, null, null, null);
            ArrayList<XmlDataList> xmlList = new ArrayList<XmlDataList>();
            int count = 0;
            while (cursor.moveToNext()) {
                for (int i = 0; i < tags.length; i++) {
                    String sValue = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
                    // The last tag closes the record; for example, with the five call-log tags, i
                    // == 4 marks "duration" as last.
                    WriteUtil.addXmlElementtoList(sType, tags[i], toEntryValue(tags[i], sValue), xmlList, i == tags.length - 1);
                }
                count++;
                // Example: 25 rows send progress at 10 and at 20 with a second count of 0; after
                // the file is written, 25 is sent with both counts equal.
                if (count % 10 == 0) {
                    EngineExport.WTG_E_xfer_on_export_data_status(nHandle, true, (short) count, (short) 0);
                }
            }
            String sFilePath = OSUtils.createBackupFile(sFileName);
            WriteUtil.writXmlFile(xmlList, new FileOutputStream(sFilePath));
            EngineExport.WTG_E_xfer_on_export_data_status(nHandle, true, (short) count, (short) count);
            // The path goes out only after the final status; on failure the engine gets a false
            // status and an empty path instead.
            EngineExport.WTG_E_xfer_on_export_data(nHandle, sFilePath, (short) 0, 0);
        } catch (Exception e) {
            // Both reports are still made on failure, so the engine always hears how the export
            // ended.
            EngineExport.WTG_E_xfer_on_export_data_status(nHandle, false, (short) 0, (short) 0);
            EngineExport.WTG_E_xfer_on_export_data(nHandle, "", (short) 0, 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
