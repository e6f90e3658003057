/*
 * Launches an outside activity from a short-lived activity of its own, or turns an incoming deep
 * link into a local broadcast for the SDK. startActivityViaProxy wraps the real intent as an
 * extra. onCreate unwraps that intent and starts it; if there is none but the intent carries data,
 * it broadcasts the data string instead.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.utils.Logger;

/**
 * Starts activities outside the SDK on the app's behalf, and takes the deep links that bring the
 * user back: their URL goes to the SDK as a local broadcast with extra "url_command".
 */
public class RalnevanProxyActivity extends Activity {

    private static final String TAG = "RalnevanProxyActivity";
    /**
     * Extra key under which startActivityViaProxy stores the wrapped intent that onCreate later
     * starts.
     */
    private static final String EXTRA_TARGET = "com.ralnevan.android.activity.target";

    public static String getBroadcastAction() {
        return "com.ralnevan.android.activity.URL_COMMAND";
    }

    public static void startActivityViaProxy(Context context, Intent intent) {
        Intent proxy = new Intent(context, RalnevanProxyActivity.class);
        proxy.putExtra(EXTRA_TARGET, intent);
        context.startActivity(proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent target = intent.getParcelableExtra(EXTRA_TARGET);
        if (target != null) {
            try {
                startActivity(target);
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "No activity for " + target, e);
            }
        } else if (intent.getData() != null) {
            Logger.debug(TAG, "url_command=" + intent.getDataString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent(getBroadcastAction()).putExtra("url_command", intent.getDataString()));
        }
        // Finishes in every branch, including when there is neither an extra nor data, so the
        // proxy never stays on the back stack.
        finish();
    }
}
