/*
 * Drives the backup exports through WebviewFragment.onPermissionGranted and checks the engine
 * calls and XML files they produce. In these tests, request codes 0 and 1 report under 1
 * (contacts), 2 is call logs, 3 is SMS, 4 is content-path detection and 10 is installed apps.
 * AsyncTask background work runs on a single-thread executor. permissionResult waits for that work
 * by queuing an empty task behind it, then idles the main looper for the completion step.
 * Content-path results arrive later, hence the polling waitFor.
 */
package de.melverel.diagnostics.transfer.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import de.melverel.diagnostics.transfer.MemoryProvider;
import de.melverel.diagnostics.transfer.support.XmlDataList;
import de.melverel.diagnostics.transfer.support.XmlPullParserHandler;
import de.melverel.diagnostics.unified.WebviewFragment;
import de.melverel.diagnostics.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * With a single thread, a task submitted later runs only after everything queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebviewFragment fragment;

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
        // Routes AsyncTask background work onto this executor, so the test can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Each test stores a fully set-up Activity in wtg.Context before the fragment is used.
        wtg.Context.set(Robolectric.buildActivity(Activity.class).setup().get());
        fragment = new WebviewFragment();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any task still running, so it cannot outlive the test.
        executor.shutdownNow();
    }

    private void permissionResult(int requestCode, String permission) throws Exception {
        fragment.onPermissionGranted(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the empty task completes, all earlier background work has finished; 10 s bounds a
        // hang. Idling then runs the main-thread part that logs the result.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> entries(String path, String type) throws Exception {
        List<String> entries = new ArrayList<>();
        // Each entry becomes "name=value" in file order, so whole lists can be compared.
        for (XmlDataList entry : new XmlPullParserHandler().parse(new FileInputStream(path), type)) {
            entries.add(entry.getName() + "=" + entry.getValue());
        }
        return entries;
    }

    private static void waitFor(String function, Object... args) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a failure names the
        // call and its arguments.
        for (int i = 0; i < 100 && !EngineLog.has(function, args); i++) {
            Thread.sleep(50);
        }
        assertTrue(function + " " + Arrays.toString(args), EngineLog.has(function, args));
    }

    @Test
    public void contactsAndCallLogsExportTheirRows() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        MemoryProvider contacts = MemoryProvider.register(ContactsContract.AUTHORITY);
        // Twelve phone rows, each giving three entries (name, number, type), make 36 in all. The
        // last three belong to Contact 11.
        for (int i = 0; i < 12; i++) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, "Contact " + i);
            values.put(Phone.NUMBER, "+49 170 " + i);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            contacts.insert(Phone.CONTENT_URI, values);
        }
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "030123");
        call.put(CallLog.Calls.CACHED_NAME, "Bob");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.DURATION, 0);
        MemoryProvider.register(CallLog.AUTHORITY).insert(CallLog.Calls.CONTENT_URI, call);

        // Code 0 exports contacts; the call log needs its own result under code 2.
        permissionResult(0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionResult(2, Manifest.permission.READ_CALL_LOG);

        String contactsFile = OSUtils.createBackupFile("ContactsBackup.xml");
        // Two status calls are expected for contacts, (10, 0) and (12, 12); the latter matches the
        // 12 rows.
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 1, true, 10, 0));
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 1, true, 12, 12));
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data", 1, contactsFile, 0, 0));
        List<String> contactEntries = entries(contactsFile, "contacts");
        // 12 rows times 3 entries each.
        assertEquals(36, contactEntries.size());
        assertEquals(Arrays.asList("name=Contact 11", "number=+49 170 11", "type=2"), contactEntries.subList(33, 36));

        String callsFile = OSUtils.createBackupFile("CallLogsBackup.xml");
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 2, true, 1, 1));
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data", 2, callsFile, 0, 0));
        // MISSED_TYPE is 3, and the date and duration come back as decimal strings.
        assertEquals(Arrays.asList("number=030123", "name=Bob", "type=3", "date=1700000000000", "duration=0"),
                entries(callsFile, "calllogs"));
    }

    @Test
    public void appsListAndContentPathsAreReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This file exists before detection starts, and it must still be reported as created.
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File old = new File(camera, "trip/old.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();

        // Code 10 reports zero counts, yet the written file must list this test app's package.
        permissionResult(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String appsFile = OSUtils.createBackupFile("InstalledApps.xml");
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 10, true, 0, 0));
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data", 10, appsFile, 0, 0));
        assertTrue(entries(appsFile, "apps").contains("package=" + RuntimeEnvironment.getApplication().getPackageName()));

        // Code 4 starts content-path detection; its results are logged asynchronously, so the test
        // polls.
        permissionResult(4, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor("WTG_E_xfer_on_detect_content_paths", true);
        assertTrue(EngineLog.has("WTG_E_xfer_on_file_created", old.getPath()));
        // Files created and deleted after detection began must be reported too, each in its own
        // call.
        File fresh = new File(camera, "new.jpg");
        fresh.createNewFile();
        waitFor("WTG_E_xfer_on_file_created", fresh.getPath());
        fresh.delete();
        waitFor("WTG_E_xfer_on_file_deleted", fresh.getPath());
    }

    @Test
    public void exportsWithoutPermissionOrProviderReportFailure() throws Exception {
        // Each row holds the request code, the denied permission and the code the failure is
        // reported under.
        Object[][] cases = {{0, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1}, {1, Manifest.permission.READ_CONTACTS, 1},
                {2, Manifest.permission.READ_CALL_LOG, 2}, {3, Manifest.permission.READ_SMS, 3},
                {10, Manifest.permission.WRITE_EXTERNAL_STORAGE, 10}};
        for (Object[] c : cases) {
            EngineLog.clear();
            // A denied result must be reported without background work, since nothing is awaited
            // before the asserts.
            fragment.onPermissionGranted((Integer) c[0], new String[]{(String) c[1]}, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue("code " + c[0], EngineLog.has("WTG_E_xfer_on_export_data_status", c[2], false, 0, 0));
            assertTrue("code " + c[0], EngineLog.has("WTG_E_xfer_on_export_data", c[2], "", 0, 0));
        }
        EngineLog.clear();
        // Content-path detection reports failure through its own call rather than through the
        // export pair.
        fragment.onPermissionGranted(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(EngineLog.has("WTG_E_xfer_on_detect_content_paths", false));

        // Permission but no call log provider: the export itself fails.
        EngineLog.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        permissionResult(2, Manifest.permission.READ_CALL_LOG);
        assertTrue(EngineLog.has("WTG_E_xfer_on_export_data_status", 2, false, 0, 0));

        // A full disk: writing the file fails, and failure is reported, not the empty file.
        EngineLog.clear();
        // With a call log provider now present, the export can run, so only the file write is left
        // to fail.
        MemoryProvider.register(CallLog.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Path callsFile = Paths.get(OSUtils.createBackupFile("CallLogsBackup.xml"));
        Path appsFile = Paths.get(OSUtils.createBackupFile("InstalledApps.xml"));
        for (Path file : new Path[]{callsFile, appsFile}) {
            Files.deleteIfExists(file);
            // Every write to /dev/full fails with no space left, as on a full disk.
            Files.createSymbolicLink(file, Paths.get("/dev/full"));
        }
        try {
            permissionResult(2, Manifest.permission.READ_CALL_LOG);
            permissionResult(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } finally {
            // The links are removed even if a result call throws, so later tests can create real
            // files.
            Files.delete(callsFile);
            Files.delete(appsFile);
        }
        // Failure is reported with an empty path, not with the path of a partial file.
        for (int code : new int[]{2, 10}) {
            assertTrue("code " + code, EngineLog.has("WTG_E_xfer_on_export_data_status", code, false, 0, 0));
            assertTrue("code " + code, EngineLog.has("WTG_E_xfer_on_export_data", code, "", 0, 0));
        }
    }
}
