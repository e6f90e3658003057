/*
 * A WebView that turns JavaScript on in its constructor, so every instance starts with it enabled.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's web view: pages call back into the SDK and are called through javascript: URLs, so
 * JavaScript is on.
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
