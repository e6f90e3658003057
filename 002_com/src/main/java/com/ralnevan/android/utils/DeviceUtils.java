/*
 * Reads the screen size class and orientation from the system Resources configuration, which
 * describes the device rather than any one activity.
 */
package com.ralnevan.android.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen facts of the device, from the current system configuration.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A tablet is a device whose screen is large or extra large.
     */
    public static boolean isTablet() {
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small through normal and large to extra large, so this
        // covers large and extra large; an undefined size (0) counts as no tablet.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape() {
        return Resources.getSystem().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
