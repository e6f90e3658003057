/*
 * Abstract hook that loads a page and reports on it to a listener, which gets load errors with the
 * failing URL and is asked about URLs through shouldOverrideUrl.
 */
package com.ralnevan.android;

import android.webkit.WebViewClient;

/**
 * A web view client that can load a URL and report the result to a listener. Logout loads its
 * page through it.
 */
public abstract class ReportingWebViewClient extends WebViewClient {

    public interface Listener {
        void onError(String errorMessage, String errorUrl);
        boolean shouldOverrideUrl(String url);
    }

    public abstract void loadUrl(String url, Listener listener);
}
