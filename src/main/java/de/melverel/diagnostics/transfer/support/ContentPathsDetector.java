/*
 * Gives the engine a full view of the shared media folders and keeps it current. start stops and
 * drops any earlier observers. For each public folder that exists it then starts a FileObserver
 * for created or deleted entries. Last, it walks the same folders on a new thread, reporting every
 * file and then the end of the scan. Because the observers start before the walk, a file created
 * during the scan can be reported by both.
 */
package de.melverel.diagnostics.transfer.support;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;

import wtg.common.EngineExport;
import wtg.common.ThreadCPU;

/**
 * Finds the files in the shared content folders (camera, pictures, movies, music, downloads,
 * documents) for the engine: each file goes out as created, the end of the scan as detected, and
 * afterwards files created in or deleted from those folders are reported as they happen.
 */
public class ContentPathsDetector {
    private static final String[] CONTENT_FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DOCUMENTS};
    /**
     * Moves count as create or delete, so a file moved between watched folders shows up as one
     * file leaving and one arriving.
     */
    private static final int CREATED = FileObserver.CREATE | FileObserver.MOVED_TO;
    private static final int DELETED = FileObserver.DELETE | FileObserver.MOVED_FROM;
    /**
     * The observers are held here because a FileObserver stops getting events once it is garbage
     * collected; the list is touched only inside start, under the class lock.
     */
    private static final ArrayList<FileObserver> observers = new ArrayList<FileObserver>();

    /**
     * @usage: replaces the watchers of an earlier call and scans the folders on a thread of its own
     */
    public static synchronized void start() {
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
        final ArrayList<File> folders = new ArrayList<File>();
        for (String sFolder : CONTENT_FOLDERS) {
            final File folder = Environment.getExternalStoragePublicDirectory(sFolder);
            // Missing folders, for example a Documents folder that was never created, are neither
            // watched nor scanned.
            if (!folder.isDirectory()) {
                continue;
            }
            folders.add(folder);
            // A FileObserver watches only the folder itself, not its subfolders, so changes inside
            // a subfolder such as DCIM's camera folder are not reported, although the initial walk
            // does go into subfolders.
            FileObserver observer = new FileObserver(folder.getPath(), CREATED | DELETED) {
                @Override
                public void onEvent(int event, String path) {
                    // path is null for events on the watched folder itself, which carry no file
                    // name.
                    if (path == null) {
                        return;
                    }
                    // Created is checked first when both bits are set; path is relative, so it is
                    // joined to folder to give the full path.
                    if ((event & CREATED) != 0) {
                        EngineExport.WTG_E_xfer_on_file_created(new File(folder, path).getPath());
                    } else if ((event & DELETED) != 0) {
                        EngineExport.WTG_E_xfer_on_file_deleted(new File(folder, path).getPath());
                    }
                }
            };
            observer.startWatching();
            observers.add(observer);
        }
        new Thread(new Runnable() {
            public void run() {
                ThreadCPU.RegisterThread("Transfer-detectContentPaths");
                for (File folder : folders) {
                    reportFiles(folder);
                }
                // Sent as true once all folders have been walked; a folder that cannot be read
                // adds no files but does not stop the scan.
                EngineExport.WTG_E_xfer_on_detect_content_paths(true);
            }
        }).start();
    }

    private static void reportFiles(File folder) {
        // listFiles returns null for a folder that cannot be read or on an I/O error, so such a
        // folder is skipped.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are walked depth-first, and only files are reported; folders themselves
            // are never sent.
            if (file.isDirectory()) {
                reportFiles(file);
            } else {
                EngineExport.WTG_E_xfer_on_file_created(file.getPath());
            }
        }
    }
}
