package com.ralnevan.android.ad.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.utils.QueryParser;

/**
 * Loads the offerwall's pages and tells the offerwall what happened: loading (progress shown), its
 * page loaded (ready, onReceiveAd) or failed (error dialog, onFailedToReceiveAd), and whether there
 * is history to go back to. The page's commands, as in the SDK's other web views:
 * ngcore:///dismiss_window closes the offerwall, ngcore:///out?url=... opens the url outside the
 * app.
 */
public class OfferwallWebViewClient extends WebViewClient {

    public interface Callback {
        void markLoading();

        void setReady(boolean ready);

        boolean isReady();

        void cancelDialog();

        RalnevanAdListener getAdListener();

        RalnevanAd getAd();

        boolean isOfferwallUrl(String url);

        void showNetworkErrorDialog(WebView view);

        void showProgress();

        void hideProgress();

        Activity getActivity();

        void setBackEnabled(boolean state);
    }

    private final WebView webView;
    private final Callback callback;
    private boolean failed;

    public OfferwallWebViewClient(WebView webView, Callback callback) {
        this.webView = webView;
        this.callback = callback;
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
        callback.markLoading();
        callback.showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        callback.hideProgress();
        callback.setBackEnabled(view.canGoBack());
        if (!failed && callback.isOfferwallUrl(url) && !callback.isReady()) {
            callback.setReady(true);
            if (callback.getAdListener() != null) {
                callback.getAdListener().onReceiveAd(callback.getAd());
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        failed = true;
        callback.setReady(false);
        callback.hideProgress();
        callback.showNetworkErrorDialog(view);
        if (callback.getAdListener() != null) {
            callback.getAdListener().onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("ngcore:")) {
            return false;
        }
        if (url.startsWith("ngcore:///dismiss_window")) {
            callback.cancelDialog();
        } else if (url.startsWith("ngcore:///out")) {
            final String target = QueryParser.parse(url).getString("url");
            if (target != null) {
                callback.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                if (callback.getAdListener() != null) {
                    callback.getAdListener().onLeaveApplication(callback.getAd());
                }
            }
        }
        return true;
    }
}
