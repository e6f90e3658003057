/*
 * Holds one process-wide advertising id; volatile makes a value set on one thread visible to
 * readers on other threads.
 */
package com.ralnevan.android.analytics;

/**
 * Keeps the advertising id last read from the device ("" when there is none) for the analytics
 * events.
 */
public final class AdIdTracker {

    private static volatile String advertisingId = "";

    private AdIdTracker() {
    }

    public static void setAdvertisingId(String id) {
        advertisingId = id;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }
}
