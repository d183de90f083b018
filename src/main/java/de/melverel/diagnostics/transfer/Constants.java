package de.melverel.diagnostics.transfer;

import android.os.Environment;

import java.io.File;

/**
 * Fixed places of the data transfer.
 */
public class Constants {
    /** Folder on external storage that backups and exports are written to. */
    public static final String BACKUP_FILES_FOLDER_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Backups";
}
