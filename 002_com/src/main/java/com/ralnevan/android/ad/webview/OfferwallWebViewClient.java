/*
 * Adds the offerwall's progress view and back-button state to AdWebClient's page handling, calling
 * the extra Callback around each super call.
 */
package com.ralnevan.android.ad.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.ralnevan.android.ad.web.AdWebClient;

/**
 * The ad client for the offerwall: besides what AdWebClient does, it shows the progress view while
 * a page loads and enables the back button when there is history to go back to.
 */
public class OfferwallWebViewClient extends AdWebClient {

    public interface Callback extends AdWebClient.Callbacks {
        void showProgress();

        void hideProgress();

        void setBackEnabled(boolean state);
    }

    private final Callback callback;

    public OfferwallWebViewClient(WebView webView, Callback callback) {
        super(webView, callback);
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Progress is hidden and the back state refreshed before super, so the UI is updated
        // before any onReceiveAd call.
        callback.hideProgress();
        callback.setBackEnabled(view.canGoBack());
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // An error also hides the progress, so a failed load does not leave it showing.
        callback.hideProgress();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
