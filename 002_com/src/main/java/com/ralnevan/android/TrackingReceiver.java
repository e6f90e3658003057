/*
 * Stores the referrer in private shared preferences on each matching broadcast, replacing the
 * previous value. getInstallReferrer reads it back from the same file and key; the receiver and
 * the reader share no other state.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the store's install-referrer broadcast (com.android.vending.INSTALL_REFERRER) and keeps
 * its "referrer" extra for the login cookies.
 */
public class TrackingReceiver extends BroadcastReceiver {

    static final String ACTION = "com.android.vending.INSTALL_REFERRER";
    static final String PREFERENCES = "com.ralnevan.android.TrackingReceiver";
    static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast with another action, or with no referrer extra, leaves the stored value
        // unchanged.
        if (!ACTION.equals(intent.getAction()) || referrer == null) {
            return;
        }
        Logger.debug("TrackingReceiver", "install referrer:" + referrer);
        // commit writes synchronously, so once onReceive returns, getInstallReferrer sees the new
        // value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_REFERRER, referrer).commit();
    }

    /**
     * @return the stored install referrer, or null when none was received.
     */
    public static String getInstallReferrer(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_REFERRER, null);
    }
}
