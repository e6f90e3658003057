/*
 * open registers the caller's receiver with the app's local broadcast manager, then starts this
 * activity with the request id and URL as extras. Every receiver registered through open hears
 * every closed broadcast, whichever request it was for; response_id tells them apart. While the
 * activity is shown, onStart and onStop keep a static visibility flag, and DashboardClient handles
 * the page's ngcore commands. Only a destroy that comes from finishing sends the closed broadcast
 * and posts notification 1.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.BadgeManager;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.utils.Logger;

/**
 * Shows a dashboard page. When it closes it sends a local broadcast whose extra "response_id" is
 * the request id it was opened with. Opening and closing are posted to NotificationCenter (0:
 * opened, 1: dismissed, as RalnevanDashboardObserver reads them). The page's "dismiss_window"
 * command closes it; its purchase commands (the bank page's coin packs) go to the
 * WebDialogController, as the web dialog's do.
 */
public class RalnevanDashboardActivity extends Activity {

    private static final String TAG = "RalnevanDashboardActivity";
    private static final String ACTION_CLOSED = "com.ralnevan.android.activity.DASHBOARD_CLOSED";
    /**
     * Static, so it reflects whichever dashboard instance last started or stopped.
     */
    private static boolean visible = false;

    private String requestId;
    private WebView webView;

    /**
     * Opens the dashboard at url, or at the default dashboard page when url is null; onClosed
     * receives the broadcast sent when it closes.
     */
    public static void open(String requestId, String url, BroadcastReceiver onClosed) {
        // Needs ActivityStateManager to have a main activity. The receiver is registered before
        // the activity starts, so it is in place before any close can happen.
        Activity activity = ActivityStateManager.getInstance().getMainActivity();
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(onClosed, new IntentFilter(ACTION_CLOSED));
        Intent intent = new Intent(activity, RalnevanDashboardActivity.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public static boolean isDashboardVisible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted before any check, so the opened notification goes out even when the
        // missing-config branch below finishes the activity at once. That finish still posts 1
        // from onDestroy.
        NotificationCenter.postNotification(0);
        requestId = getIntent().getStringExtra("request_id");
        String url = getIntent().getStringExtra("url");
        // With no url extra, the page is the base URL plus "/_dashboard"; if ApiConfig is not set,
        // the activity finishes without loading anything.
        if (url == null) {
            try {
                url = ApiConfig.getInstance().getBaseUrl() + "/_dashboard";
            } catch (SDKException e) {
                Logger.error(TAG, "ServerConfig is not initialized.", e);
                finish();
                return;
            }
        }
        webView = new ExtendedWebView(this);
        // The client is set before loadUrl, so commands from the first page are already handled.
        webView.setWebViewClient(new DashboardClient(webView));
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    public void closeDashboard() {
        // Takes the same onDestroy path as dismiss_window, so the closed broadcast and
        // notification 1 are both sent.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the activity without a finish call, for
        // example on a configuration change. In that case no closed broadcast or notification is
        // sent.
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(ACTION_CLOSED).putExtra("response_id", requestId));
            NotificationCenter.postNotification(1);
        }
    }

    /** The dashboard page's commands: closing, and the unread count it reports for the badge. */
    private final class DashboardClient extends JpWebViewClient {

        DashboardClient(WebView view) {
            super(view);
        }

        @Override
        protected void handleNgcoreCommand(WebView view, String url, Bundle parameters) throws SDKException {
            // The base handler runs first, so it still handles the command, and dismiss_window
            // only adds the finish.
            super.handleNgcoreCommand(view, url, parameters);
            if (url.startsWith("ngcore:///dismiss_window")) {
                finish();
            }
        }

        @Override
        protected void onNotificationUpdate(int numRalnevanTotal, int numGame) {
            // Only the total count feeds the badge; numGame is not used.
            BadgeManager.getInstance().setUnreadCount(numRalnevanTotal);
        }

        @Override
        protected void showLoading() {
            // No loading indicator is drawn here; loading states are only logged.
            Logger.verbose(TAG, "loading " + webView.getUrl());
        }

        @Override
        protected void hideLoading() {
            Logger.verbose(TAG, "loaded " + webView.getUrl());
        }

        /** The login commands below have no meaning in the dashboard. */
        private void ignore(String url) {
            // Logs and drops the command; the page gets no response.
            Logger.warn(TAG, "Cannot handle command in the dashboard: " + url);
        }

        @Override
        protected void onSessionCallback(String url) {
            ignore(url);
        }

        @Override
        protected void onOauthCallback(String url) {
            ignore(url);
        }

        @Override
        protected void onLoginSession(String url) {
            ignore(url);
        }

        @Override
        protected void onLoginCancel(String url) {
            ignore(url);
        }

        @Override
        protected void onLogout(String url) {
            ignore(url);
        }

        @Override
        protected void onIabPurchase(String url) throws SDKException {
            // Hands the purchase to the web dialog's controller. If getInstance throws
            // SDKException, it propagates to the caller of this handler.
            WebDialogController.getInstance().startIabPurchase(url);
        }

        @Override
        protected void onTstorePurchase(String url) throws SDKException {
            WebDialogController.getInstance().startTstorePurchase(url);
        }

        @Override
        protected void onOllehPurchase(String url) throws SDKException {
            WebDialogController.getInstance().startOllehPurchase(url);
        }

        @Override
        protected void onLoginSdkOutCallback(String url) {
            ignore(url);
        }
    }
}
