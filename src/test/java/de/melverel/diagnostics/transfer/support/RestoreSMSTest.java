/*
 * Round-trips SMS through the backup export and RestoreSMS, with MemoryProvider serving the sms
 * and mms-sms authorities and ShadowTelephony setting the default SMS package. Each backup is made
 * by the fragment's code-3 export; the sms provider is then replaced by an empty one, so every row
 * seen later was inserted by the restore. When another package is the default, the restore first
 * requests the role (request 999). It resumes from the path saved under filePath and afterwards
 * hands the role back (request 998).
 */
package de.melverel.diagnostics.transfer.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;

import de.melverel.diagnostics.transfer.MemoryProvider;
import de.melverel.diagnostics.unified.WebviewFragment;
import de.melverel.diagnostics.utils.OSUtils;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import wtg.common.EngineImport;
import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class RestoreSMSTest {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Activity activity;
    private MemoryProvider sms;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wtg.Context.set(activity);
        // READ_SMS is granted up front; the failure test revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        sms = MemoryProvider.register("sms");
        // mms-sms answers the /threadID look-ups whose ids end up in each row's thread_id.
        MemoryProvider.register("mms-sms");
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /** Waits for the background part of the tasks started so far, then runs their main-thread part. */
    private void finishTasks() throws Exception {
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Backs up the current provider as the page's SMS export does and points the restore at an empty one. */
    private String backupAndEmpty() throws Exception {
        new WebviewFragment().onPermissionGranted(3, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        finishTasks();
        String path = OSUtils.createBackupFile("SMSBackup.xml");
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data", 3, path, 0, 0));
        // A new, empty provider instance replaces the old one and the field follows it; the old
        // rows survive only in the backup file.
        sms = MemoryProvider.register("sms");
        return path;
    }

    @Test
    public void restoreBecomesDefaultSmsAppResumesAndHandsBack() throws Exception {
        for (int i = 0; i < 10; i++) {
            ContentValues values = new ContentValues();
            // Three addresses cycle, so rows 0, 3, 6 and 9 all go to +491510000000.
            values.put("address", "+4915100000" + (i % 3));
            // A newline, an ampersand and angle brackets check that the body survives the XML
            // round trip intact.
            values.put("body", "Hi " + i + "\nsee you & <bye>");
            values.put("date", 1700000000000L + i);
            values.put("read", "1");
            values.put("status", "-1");
            values.put("type", i % 2 == 0 ? "1" : "2");
            sms.insert(Telephony.Sms.CONTENT_URI, values);
        }
        String path = backupAndEmpty();
        // 10 rows were read and 10 written.
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 3, true, 10, 10));
        String packageName = activity.getPackageName();
        // Another package is the default, so the restore may not write yet.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        new RestoreSMS(path, false).execute();
        finishTasks();
        // Instead of inserting, the restore opens SetDefaultMessageAppActivity with request 999
        // and this package as the extra, and the provider stays empty.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, ask.requestCode);
        assertEquals(SetDefaultMessageAppActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(packageName, ask.intent.getStringExtra("defaultSmsApplication"));
        assertTrue(sms.rows(Telephony.Sms.CONTENT_URI).isEmpty());

        // The user made this app the default: result 999 resumes the stored file.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
        // Resumes as the 999 result does, from the path the restore stored under filePath.
        EngineImport.resumeSMSTask(PreferenceUtils.getPrefs(activity.getApplicationContext(), "filePath"));
        finishTasks();
        List<ContentValues> rows = sms.rows(Telephony.Sms.CONTENT_URI);
        assertEquals(10, rows.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("+4915100000" + (i % 3), rows.get(i).getAsString("address"));
            assertEquals("Hi " + i + "\nsee you & <bye>", rows.get(i).getAsString("body"));
            assertEquals(String.valueOf(1700000000000L + i), rows.get(i).getAsString("date"));
            assertEquals(i % 2 == 0 ? "1" : "2", rows.get(i).getAsString("type"));
        }
        // Rows 0 and 3 share an address, so the look-up gives them the same thread id.
        assertEquals(rows.get(0).getAsLong("thread_id"), rows.get(3).getAsLong("thread_id"));
        // Progress is logged as (10, 0) before the rows are written and (10, 10) after.
        assertTrue(EngineLog.has("WTG_E_xfer_on_import_data_status", 3, true, 10, 0));
        assertTrue(EngineLog.has("WTG_E_xfer_on_import_data_status", 3, true, 10, 10));
        // Afterwards the role goes back: request 998 names the package that was the default
        // before.
        ShadowActivity.IntentForResult handBack = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(998, handBack.requestCode);
        assertEquals("com.example.sms", handBack.intent.getStringExtra("defaultSmsApplication"));

        // Restoring the same file again leaves the count at 10, so messages already present are
        // not inserted twice.
        new RestoreSMS(path, true).execute();
        finishTasks();
        assertEquals(10, sms.rows(Telephony.Sms.CONTENT_URI).size());
    }

    @Test
    public void failuresReachTheEngine() throws Exception {
        // This app is the default from the start, so no role request comes before these restores.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        ContentValues values = new ContentValues();
        values.put("address", "+491510000000");
        values.put("body", "one");
        values.put("date", 1700000000000L);
        values.put("read", "0");
        values.put("status", "-1");
        values.put("type", "1");
        sms.insert(Telephony.Sms.CONTENT_URI, values);
        String oneMessage = backupAndEmpty();

        // No READ_SMS: failure is reported before the restore starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        new RestoreSMS(oneMessage, true).execute();
        finishTasks();
        assertTrue(EngineLog.has("WTG_E_xfer_on_import_data_status", 3, false, 0, 0));

        // Empty backup: failure, nothing inserted, the default app is handed back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        // A fresh, empty provider, so the next backup contains no messages.
        sms = MemoryProvider.register("sms");
        String emptyBackup = backupAndEmpty();
        // Discards an earlier started activity, so the 998 check below sees only the one from this
        // restore.
        shadowOf(activity).getNextStartedActivityForResult();
        EngineLog.clear();
        new RestoreSMS(emptyBackup, true).execute();
        finishTasks();
        assertTrue(EngineLog.has("WTG_E_xfer_on_import_data_status", 3, false, 0, 0));
        assertTrue(sms.rows(Telephony.Sms.CONTENT_URI).isEmpty());
        // Even after a failure, the default app is handed back with request 998.
        assertEquals(998, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void multiLineBodyOfAPlainBackupKeepsItsLineBreaks() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        // A hand-written file in the plain backup format, using number rather than address and a
        // body containing both \n and \r\n.
        File file = new File(OSUtils.createBackupFile("PlainSMSBackup.xml"));
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<backupsmsinfo>\n"
                + "<backupsms>\n<id>1</id>\n<number>+491510000000</number>\n<read>1</read>\n"
                + "<date>1700000000000</date>\n<status>-1</status>\n<type>1</type>\n"
                + "<body>Hi,\nsee you\r\nat noon</body>\n</backupsms>\n</backupsmsinfo>\n").getBytes(StandardCharsets.UTF_8));

        new RestoreSMS(file.getPath(), true).execute();
        finishTasks();
        // The expected body has \n in both places, so the \r\n must come back as a plain \n while
        // the lone \n is kept.
        assertEquals("Hi,\nsee you\nat noon", sms.rows(Telephony.Sms.CONTENT_URI).get(0).getAsString("body"));
    }
}
