package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Shows a dashboard page. When it closes it sends a local broadcast whose extra "response_id" is
 * the request id it was opened with.
 */
public class RalnevanDashboardActivity extends Activity {

    private static final String TAG = "RalnevanDashboardActivity";
    private static final String ACTION_CLOSED = "com.ralnevan.android.activity.DASHBOARD_CLOSED";
    private static boolean visible = false;

    private String requestId;

    /**
     * Opens the dashboard at url, or at the default dashboard page when url is null; onClosed
     * receives the broadcast sent when it closes.
     */
    public static void open(String requestId, String url, BroadcastReceiver onClosed) {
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
        requestId = getIntent().getStringExtra("request_id");
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            try {
                url = ApiConfig.getInstance().getBaseUrl() + "/_dashboard";
            } catch (SDKException e) {
                Logger.error(TAG, "ServerConfig is not initialized.", e);
                finish();
                return;
            }
        }
        WebView webView = new ExtendedWebView(this);
        webView.setWebViewClient(new WebViewClient());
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
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(ACTION_CLOSED).putExtra("response_id", requestId));
        }
    }
}
