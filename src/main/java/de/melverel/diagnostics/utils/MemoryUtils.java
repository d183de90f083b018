package de.melverel.diagnostics.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The device's RAM, in bytes.
 */
public class MemoryUtils {

    public static long getTotalRAMBytes() {
        return getMemoryInfo().totalMem;
    }

    public static long getAvailableRAMBytes() {
        return getMemoryInfo().availMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager manager = (ActivityManager) wtg.Context.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info;
    }
}
