/*
 * Loads a named native library once per call. On Android it uses the system loader, loading the
 * shared C++ runtime first on versions before KitKat. Elsewhere it copies /Native/lib<name>.so
 * from the classpath to a temporary file and loads that file by absolute path.
 * ShutdownHook.Install runs after each successful load.
 */
package wtg.common;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeUtils
{
    private NativeUtils() {}

    private static void loadLibraryFromJar(String path) throws IOException {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("The path has to be absolute (start with '/').");
        }

        // Splits the filename at its first dot. For example, /Native/libwtg-common.so gives the
        // prefix libwtg-common and the extension .so. A bare "/" yields no filename.
        String[] parts   = path.split("/");
        String filename  = (parts.length > 1) ? parts[parts.length - 1] : null;

        String prefix    = "";
        String extension = null;
        if (filename != null) {
            parts = filename.split("\\.", 2);
            prefix = parts[0];
            extension = parts.length > 1 ? "." + parts[parts.length - 1] : null;
        }

        // File.createTempFile rejects prefixes shorter than three characters, so such names are
        // refused up front with a clearer message.
        if (filename == null || prefix.length() < 3) {
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }

        File temp = File.createTempFile(prefix, extension);
        // The copy is deleted only when the JVM exits normally, so it stays in place while the
        // library is loaded.
        temp.deleteOnExit();

        if (!temp.exists()) {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }

        byte[] buffer = new byte[1024];
        int read = -1;

        InputStream is = NativeUtils.class.getResourceAsStream(path);
        if (is == null) {
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }

        OutputStream os = new FileOutputStream(temp);
        try {
            // Copies in 1 KB chunks. Both streams are closed even if a read or write throws.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            os.close();
            is.close();
        }

        System.load(temp.getAbsolutePath());
    }

    public static void loadLibrary(String name)
    {
        if (isAndroid()) {
            // Loads the shared C++ runtime into the process before wtg-common itself is loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                System.loadLibrary("c++_shared");
            }

            System.loadLibrary(name);
        }
        else {
            try {
                NativeUtils.loadLibraryFromJar("/Native/lib" + name + ".so");
            }
            catch (IOException e) {
                e.printStackTrace();
                // I/O failures are rethrown as UnsatisfiedLinkError, the same type
                // System.loadLibrary throws, so callers can handle both paths alike.
                throw new UnsatisfiedLinkError("lib" + name + ".so could not be loaded: " + e.getMessage());
            }
        }

        // Runs after every successful load.
        ShutdownHook.Install();
    }

    public static boolean isAndroid()
    {
        // A missing java.vm.name property counts as not Android. The match against Dalvik or art
        // ignores case.
        String env = System.getProperty("java.vm.name");
        return env != null && (env.equalsIgnoreCase("Dalvik") || env.equalsIgnoreCase("art"));
    }
}
