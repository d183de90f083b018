package de.melverel.diagnostics.utils;

import android.content.Context;
import android.content.res.AssetManager;

import de.melverel.diagnostics.utils.io.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /** Assets folder holding the engine's config files. */
    private static final String CONFIG_ASSETS = "config";

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies the engine's config files from the assets folder "config" into the app's files
     * folder, where the engine reads them; files already there are kept.
     */
    public static void checkAndCopyConfig(Context context) {
        if (context == null) {
            return;
        }
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(CONFIG_ASSETS);
            if (names == null) {
                return;
            }
            File dir = new File(context.getFilesDir(), CONFIG_ASSETS);
            for (String name : names) {
                File target = new File(dir, name);
                if (target.exists()) {
                    continue;
                }
                dir.mkdirs();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(CONFIG_ASSETS + "/" + name);
                    out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
        } catch (IOException e) {
            Logger.error(e, "checkAndCopyConfig");
        }
    }
}
