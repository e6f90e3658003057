/*
 * Opens a page of the platform's web site, either as a closable WebDialog over the main activity
 * or through the dashboard activity, and reports its closing through one OnDialogComplete
 * callback. On the dashboard path a random request id goes along with the URL and is matched
 * against the "response_id" extra of each broadcast the receiver gets, so only the answer to this
 * request fires the callback. An SDKException from building the URL or opening the page is logged
 * and turned into an immediate dismiss, so the caller hears back even when nothing was shown.
 */
package com.ralnevan.android.social.kr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.WebDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.UUID;

public final class Service
{
    /**
     * Interface to listen when a document is closed.
     */
    public interface OnDialogComplete {
        void onDismiss();
    }

    /**
     * Shows the page at the given path of the web site: in a dialog over the game when
     * openAsPopup is true, otherwise in the dashboard. callback.onDismiss is called when it is
     * closed, or at once when it cannot be shown.
     */
    public static void showDocument(String path, boolean openAsPopup, final OnDialogComplete callback) {
        try {
            // No separator is put between the base URL and the path, so the path must already be
            // in the form the base URL expects.
            String url = ApiConfig.getInstance().getWebBaseUrl() + path;
            if (openAsPopup) {
                WebDialog dialog = new WebDialog(ActivityStateManager.getInstance().getMainActivity());
                RequestOptions options = new RequestOptions();
                options.clearHistory = true;
                options.closable = true;
                dialog.showUrl(url, options);
                // Set after showUrl: showing the dialog the first time installs its own listener.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                    }
                });
            } else {
                // A fresh id per call keeps the answers to overlapping dashboard requests apart.
                final String requestId = UUID.randomUUID().toString();
                RalnevanDashboardActivity.open(requestId, url, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts carrying another request's id are ignored, and with a null
                        // callback nothing is reported at all.
                        if (requestId.equals(intent.getStringExtra("response_id")) && callback != null) {
                            callback.onDismiss();
                        }
                    }
                });
            }
        } catch (SDKException e) {
            Logger.warn("KR::Service", "cannot show document " + path, e);
            // The failure is reported as a normal dismiss, so callers cannot tell it from a page
            // the user closed.
            if (callback != null) {
                callback.onDismiss();
            }
        }
    }
}
