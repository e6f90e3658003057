/*
 * Drives an ad's WebView and turns its page events into ad state and listener calls, through the
 * Callbacks the ad supplies. A page start clears the failed flag, and an error sets it and marks
 * the ad not ready, so the onPageFinished after a failed load reports nothing. onReceiveAd fires
 * only for the ad's own URL and only while the ad is not yet ready. ngcore links are handled here
 * rather than loaded.
 */
package com.ralnevan.android.ad.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.utils.QueryParser;

/**
 * Loads an ad's pages (the popup's; the offerwall's through OfferwallWebViewClient) and tells the
 * ad what happened: its page loaded (ready, onReceiveAd) or failed, by a connection or an HTTP
 * error of the ad's own page (error dialog, onFailedToReceiveAd). The page's commands, as in the SDK's other web views:
 * ngcore:///dismiss_window closes the ad, ngcore:///out?url=... opens the url outside the app.
 */
public class AdWebClient extends WebViewClient {

    public interface Callbacks {
        void onLoadStarted();

        void setReady(boolean ready);

        boolean isReady();

        void cancelDialog();

        RalnevanAdListener getAdListener();

        RalnevanAd getAd();

        boolean isAdUrl(String url);

        void showErrorPage(WebView webView);

        void showErrorDialog(WebView webView);
    }

    private final WebView webView;
    private final Callbacks callbacks;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it covers only the current load.
     */
    private boolean failed;

    public AdWebClient(WebView webView, Callbacks callbacks) {
        this.webView = webView;
        this.callbacks = callbacks;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        failed = false;
        callbacks.onLoadStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The isReady check lets onReceiveAd fire once per change to ready; a further finish while
        // already ready reports nothing.
        if (!failed && callbacks.isAdUrl(url) && !callbacks.isReady()) {
            callbacks.setReady(true);
            if (callbacks.getAdListener() != null) {
                callbacks.getAdListener().onReceiveAd(callbacks.getAd());
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        failed = true;
        callbacks.setReady(false);
        callbacks.showErrorDialog(view);
        if (callbacks.getAdListener() != null) {
            callbacks.getAdListener().onFailedToReceiveAd(callbacks.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors of other resources the page loads are ignored; only a failure of the ad's
        // own URL counts as a failed load.
        if (callbacks.isAdUrl(request.getUrl().toString())) {
            onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load any other URL itself; every ngcore URL returns
        // true, so an unknown command is dropped silently.
        if (!url.startsWith("ngcore:")) {
            return false;
        }
        if (url.startsWith("ngcore:///dismiss_window")) {
            callbacks.cancelDialog();
        } else if (url.startsWith("ngcore:///out")) {
            // When the url parameter comes back null, nothing is opened and the listener is not
            // told.
            final String target = QueryParser.parse(url).getString("url");
            if (target != null) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                if (callbacks.getAdListener() != null) {
                    callbacks.getAdListener().onLeaveApplication(callbacks.getAd());
                }
            }
        }
        return true;
    }
}
