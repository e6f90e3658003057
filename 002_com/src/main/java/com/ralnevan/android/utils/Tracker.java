/*
 * Writes purchase steps through Logger.info under the tag "Tracker", always on, as "[orderId]
 * step" or "[orderId] step: detail".
 */
package com.ralnevan.android.utils;

/**
 * Traces the steps of a purchase, tagged with its order id, in the SDK log.
 */
public final class Tracker {

    private Tracker() {
    }

    public static void track(String orderId, String step) {
        Logger.info("Tracker", "[" + orderId + "] " + step);
    }

    public static void track(String orderId, String step, String detail) {
        Logger.info("Tracker", "[" + orderId + "] " + step + ": " + detail);
    }
}
