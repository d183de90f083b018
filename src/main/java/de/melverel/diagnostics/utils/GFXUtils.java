package de.melverel.diagnostics.utils;

import android.util.DisplayMetrics;

public class GFXUtils {

    /** Pixels to density-independent pixels on this device's screen, rounded. */
    public static int convertPixelsToDp(int px) {
        DisplayMetrics metrics = wtg.Context.get().getResources().getDisplayMetrics();
        return Math.round(px / metrics.density);
    }
}
