/*
 * Reads an advertising id synchronously from the secure settings and delivers it, or null, by
 * posting to the main looper. The callback therefore runs after fetch has returned, even when
 * fetch is called on the main thread.
 */
package com.ralnevan.android.ad.advertising;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ralnevan.android.utils.Logger;

/**
 * Reads the device's advertising id from the system settings, where Android offers one, and hands
 * it to the callback once, on the main thread. The id is null when the device has none or the user
 * has limited ad tracking. Nothing goes over the network.
 */
public final class AdvertisingIdFetcher {

    public interface Callback {
        void onAdvertisingId(String adid);
    }

    private AdvertisingIdFetcher() {
    }

    public static void fetch(Activity activity, final Callback callback) {
        String adid = null;
        // A missing limit_ad_tracking setting reads as 0, so the id is looked up unless that
        // setting is present and non-zero.
        if (Settings.Secure.getInt(activity.getContentResolver(), "limit_ad_tracking", 0) == 0) {
            adid = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
        }
        Logger.debug("AdvertisingIdFetcher", "advertising id read: " + (adid != null));
        final String result = adid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAdvertisingId(result);
            }
        });
    }
}
