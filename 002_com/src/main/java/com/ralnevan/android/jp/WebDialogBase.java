/*
 * Base for dialogs that show one WebView sized from the display. Subclasses pick tabletSize or
 * phoneSize and call layoutWebView, which turns the fractions into pixels and applies them to both
 * the content view and the window.
 */
package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * Dialog showing one web view. A size is {width, height} as fractions of the display; a value
 * that is not positive fills the display in that direction.
 */
public abstract class WebDialogBase extends Dialog {

    protected boolean cancelable = true;
    protected WebView contentWebView;
    protected float[] tabletSize = new float[] { 0.8f, 0.8f };
    protected float[] phoneSize = new float[] { -1.0f, -1.0f };

    public WebDialogBase(Context context) {
        super(context);
    }

    @Override
    public void setCancelable(boolean flag) {
        // Kept in the field so that subclasses can read the current value.
        cancelable = flag;
        super.setCancelable(flag);
    }

    protected void layoutWebView(WebView webView, float[] size) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // On a display 1080 pixels wide, 0.8 gives 864; the phone default of -1 gives
        // MATCH_PARENT.
        int width = size[0] > 0 ? (int) (metrics.widthPixels * size[0]) : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = size[1] > 0 ? (int) (metrics.heightPixels * size[1]) : ViewGroup.LayoutParams.MATCH_PARENT;
        // requestWindowFeature works only before content is set, so it must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(webView, new ViewGroup.LayoutParams(width, height));
        getWindow().setLayout(width, height);
    }
}
