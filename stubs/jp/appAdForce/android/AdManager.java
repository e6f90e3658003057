/*
 * Stand-in for the third-party ad-conversion SDK's AdManager (package jp.appAdForce.android),
 * which cannot be had here. It sends nothing anywhere: it records what the SDK hands it, in the
 * order received, so tests can read what would have been reported.
 */
package jp.appAdForce.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    /** One entry per sendConversionForRalnevan call: {url, buid}. */
    public static final List<String[]> conversions = new ArrayList<String[]>();
    /** One entry per sendUserIdForRalnevan call. */
    public static final List<String> userIds = new ArrayList<String>();

    public AdManager(Activity activity) {
    }

    public void sendConversionForRalnevan(String url, String buid) {
        synchronized (conversions) {
            conversions.add(new String[] { url, buid });
        }
    }

    public void sendUserIdForRalnevan(String userId) {
        synchronized (userIds) {
            userIds.add(userId);
        }
    }
}
