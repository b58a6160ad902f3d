/*
 * Records in private preferences whether the device's screen size class is normal or small, and
 * reads that flag back later. determineScreenSize must run before isSmallScreen reports true, and
 * nothing here ever writes false, so a flag once stored stays set.
 */
package com.tormetia.android.kiosk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ScreenSizeUtils {

    private static final String IS_SMALL_SCREEN = "smallscreen";
    public static final String PREFS_NAME = "com.tormetia.android.kiosk.samsung";

    public static void determineScreenSize(Resources r, Context context) {
        // Masking keeps only the size bits of screenLayout, so large and xlarge devices skip the
        // write.
        int screenLayout = r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
            screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(IS_SMALL_SCREEN, true).commit();
        }
    }

    public static boolean isSmallScreen(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(IS_SMALL_SCREEN, false);
    }
}
