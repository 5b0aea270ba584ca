/*
 * Reads two screen facts from a Context's resources: whether the size class is large or extra
 * large, and the current display width in pixels.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /**
     * True for a screen whose size class is large or more.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask isolates the size class, whose constants rise from small to extra large, so the
        // comparison accepts large and above.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
