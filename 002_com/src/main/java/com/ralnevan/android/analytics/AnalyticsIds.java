/*
 * Reads the device ids from the Platform singleton each time they are requested. Returns an empty
 * string instead of null when the platform or the value is missing.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.DeviceIdHasher;

/**
 * The ids the SDK reports for this device: the SDK device id (the hashed platform device id) and
 * the DUID (the platform uuid, JP only). Both are "" before the platform is initialized.
 */
public final class AnalyticsIds {

    private AnalyticsIds() {
    }

    public static String getDeviceId() {
        Platform platform = Platform.getInstance();
        if (platform == null || platform.getDeviceId() == null) {
            return "";
        }
        // Only the hashed form of the device id is returned from this class.
        return DeviceIdHasher.hash(platform.getDeviceId());
    }

    public static String getDuid() {
        Platform platform = Platform.getInstance();
        if (platform == null || platform.getUuid() == null) {
            return "";
        }
        return platform.getUuid();
    }
}
