/*
 * Shows an ad pop-up: a WebView, nominally 250x250 dp, centered on a translucent overlay that
 * fills the dialog window. loadAd refreshes the login session and builds the request URL from the
 * configured base URL, the frame id's ordinal and an optional tracking id, then hands the URL to
 * an AdWebClient. AdWebClient reports back through a Callbacks object, which updates the shared
 * ready and loading flags, cancels the dialog or shows network-error output. The listener set by
 * the caller is wrapped so that each loadAd delivers at most one receive-or-fail callback. Showing
 * the dialog registers a LifecycleCallback with ActivityStateManager so the WebView pauses,
 * resumes and reloads with the owner activity; dismissal or destruction of the owner activity
 * unregisters it.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ad.web.AdWebClient;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.StringUtils;

/**
 * This class shows the banner by using a WebView and put it on your activity.
 * The size(density independent pixels) is width 250xheight 250
 * Please call {@link #setFrameId(FrameId)} when you instantiate this
 * class with empty constructor and before call {@link #loadAd()}.
 */
public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {

    /**
     * Width and height in density-independent pixels; onCreate swaps the two entries by
     * orientation and scales them. For example, at density 2.0 each side becomes 250 * 2.0 + 0.5 =
     * 500.5, truncated to 500 px.
     */
    private static float defaultSizes[] = {
            250.0f, 250.0f
    };
    /**
     * Holds the wrapper built by setAdListener, not the caller's object; AdWebClient reads it
     * through Callbacks.getAdListener.
     */
    RalnevanAdListener adListener;
    WebView webView;
    private FrameId frameId;
    private String extraParam;
    private AdWebClient adWebClient;
    /**
     * Set by loadAd and cleared by the wrapper after the first onReceiveAd or onFailedToReceiveAd,
     * so later results for the same request are dropped.
     */
    private boolean awaitingAd;
    private RelativeLayout overlay;
    /**
     * Written by AdWebClient through Callbacks.setReady and reset to false by every loadAd.
     */
    boolean ready;
    boolean loading;
    private static final String TAG = "AdPopUpDialog";
    /**
     * Kept here because the overlay's click listener must read it; setCancelable updates it.
     */
    boolean cancelable = true;
    /**
     * Non-null only between show and dismiss (or owner-activity destruction); onShow reuses an
     * existing instance instead of creating a second one.
     */
    ActivityStateManager.ActivityListener lifecycleCallback;

    /**
     * Must set a {@link FrameId} by calling {@link #setFrameId(FrameId)}.
     *
     * @param context the context
     */
    public RalnevanAdPopupDialog(Activity context) {
        // The theme is chosen in a static method because it must be passed to the superclass
        // constructor, before any instance field exists.
        super(context, getDialogTheme(context));

        // Must come before setupWebView(), which builds the ExtendedWebView from getOwnerActivity().
        this.setOwnerActivity(context);
        this.setupWebView();
        // INVALID marks the frame as unset; generateAdUrl rejects it, so setFrameId must be called
        // before loadAd.
        this.setFrameId(FrameId.INVALID);
    }

    /**
     * @param context the context
     * @param frameId the frame id of the banner
     */
    public RalnevanAdPopupDialog(Activity context, FrameId frameId) {
        super(context, getDialogTheme(context));

        this.setOwnerActivity(context);
        this.setupWebView();
        this.setFrameId(frameId);
    }

    /**
     * @param frameId the frame id of the banner
     */
    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }

    /**
     *
     * @param param The extra parameter string.
     */
    public void setExtraParam(String param) {
        this.extraParam = param;
    }

    /**
     *
     * @return The frame id of this ad.
     */
    public FrameId getFrameId() {
        return this.frameId;
    }

    /**
     *
     * @return The extra parameter.
     */
    public String getExtraParam() {
        return this.extraParam;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAd() {
        // Set before the request so that the failure reported in the catch below still passes the
        // wrapper's awaitingAd check.
        awaitingAd = true;
        try {
            // An SDKException here, meaning the system is not initialized, skips the URL load and
            // reports INTERNAL_ERROR. The IllegalArgumentException from generateAdUrl for an unset
            // frame is not caught and leaves loadAd before loading and ready change.
            LoginController.getInstance().refreshSession();
            adWebClient.loadUrl(this.generateAdUrl());
        } catch (SDKException e) {
            Logger.error(TAG, "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(RalnevanAdPopupDialog.this, ErrorCode.INTERNAL_ERROR);
            }
        }

        // These flags are updated even when the request failed above.
        this.loading = true;
        this.ready = false;
    }

    @Override
    public void setAdListener(final RalnevanAdListener adListener) {
        if (adListener == null) {
            this.adListener = null;
        } else {
            // The wrapper reads awaitingAd on each call, so only result callbacks are filtered;
            // dismiss, present and leave-application calls always pass through.
            this.adListener = new RalnevanAdListener() { // wrapper of delegate
                        RalnevanAdListener delegate = adListener;

                        @Override
                        public final void onDismissScreen(RalnevanAd dialog) {
                            delegate.onDismissScreen(dialog);
                        }

                        @Override
                        public final void onFailedToReceiveAd(RalnevanAd dialog, ErrorCode ec) {
                            if (awaitingAd) {
                                delegate.onFailedToReceiveAd(dialog, ec);
                                awaitingAd = false;
                            }
                        }

                        @Override
                        public final void onLeaveApplication(RalnevanAd dialog) {
                            delegate.onLeaveApplication(dialog);
                        }

                        @Override
                        public final void onPresentScreen(RalnevanAd dialog) {
                            delegate.onPresentScreen(dialog);
                        }

                        @Override
                        public final void onReceiveAd(RalnevanAd dialog) {
                            if (awaitingAd) {
                                delegate.onReceiveAd(dialog);
                                awaitingAd = false;
                            }
                        }
                    };
        }
    }

    /**
     * Used by showErrorDialog after a network error; loading is cleared here because AdWebClient
     * only sets it through onLoadStarted.
     */
    public void stopLoading() {
        adWebClient.stopLoading();
        this.loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get display metrics
        Display d = RalnevanAdPopupDialog.this.getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        // Determine size
        float width = ((displayWidth < displayHeight) ? defaultSizes[0] : defaultSizes[1]);
        float height = ((displayWidth < displayHeight) ? defaultSizes[1] : defaultSizes[0]);
        // Non-positive entries are left unscaled; adding 0.5 makes the later int cast round to the
        // nearest pixel.
        if (width > 0) {
            width = width * density + 0.5f;
        }
        if (height > 0) {
            height = height * density + 0.5f;
        }

        // black transparent color + full window
        overlay = new RelativeLayout(RalnevanAdPopupDialog.this.getContext());
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0x99000000);
        // Taps on the overlay cancel the dialog only while cancelable is true; otherwise they are
        // consumed and nothing happens.
        overlay.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (!RalnevanAdPopupDialog.this.cancelable) {
                    // Overlay clicks do nothing.
                } else {
                    RalnevanAdPopupDialog.this.cancel();
                }
            }
        });
        RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // addContentView places the overlay in the dialog window at full size, and the overlay's
        // CENTER gravity centers the WebView added below.
        RalnevanAdPopupDialog.this.addContentView(overlay, overlayLayoutParams);

        // dialog
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
        layoutParams.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(layoutParams);
        overlay.addView(webView);
        Logger.info(TAG, "Icon & Text, targeted Pop-up(" + (int) width + " x " + (int) height + ")");
        // Re-applies the stored flag after the content is built. The overlay fills the window, so
        // a tap around the ad reaches its click listener above, the only handler that cancels.
        this.setCancelable(cancelable);
        this.setCanceledOnTouchOutside(false);
        // Show listener
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (adListener != null) {
                    adListener.onPresentScreen(RalnevanAdPopupDialog.this);
                }
                // Register as activity listener
                try {
                    if (lifecycleCallback == null) {
                        lifecycleCallback = new LifecycleCallback(RalnevanAdPopupDialog.this);
                    }
                    // Without a manager instance the callback object is still created but never
                    // registered, so no pause or resume handling takes place.
                    if (ActivityStateManager.hasInstance()) {
                        ActivityStateManager.getInstance().addListener(
                                RalnevanAdPopupDialog.this.lifecycleCallback
                        );
                    }
                } catch (IllegalStateException ex) {
                    Logger.notice(TAG, "Ralnevan system is not initialized.", ex);
                }
            }
        });
        // Dismiss listener
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adListener != null) {
                    adListener.onDismissScreen(RalnevanAdPopupDialog.this);
                }
                try {
                    if (lifecycleCallback != null) {
                        if (ActivityStateManager.hasInstance()) {
                            ActivityStateManager.getInstance().removeListener(
                                    RalnevanAdPopupDialog.this.lifecycleCallback
                            );
                        }
                        // Remove reference
                        lifecycleCallback = null;
                    }
                } catch (IllegalStateException ex) {
                    Logger.notice(TAG, "Ralnevan system is not initialized.", ex);
                }
            }
        });

    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    /**
     * This method builds url for ad request. If frameId is not set, then throw
     * *IllegalArgumentException*.
     *
     * @return The url for ad request.
     */
    private String generateAdUrl() throws SDKException {
        // Example: a frame with ordinal 3 and extraParam "abc" gives the base URL with its path
        // replaced by /_xpromo_show_popup and the query frame_id=3&tracking_id=abc. Uri.Builder
        // encodes the query values.
        if (frameId == FrameId.INVALID) {
            throw new IllegalArgumentException(
                    "FrameId is not valid value.  Please call RalnevanAdPopupDialog(Context,FrameId) or RalnevanAdPopupDialog.setFrameId() before RalnevanAdPopupDialog.loadAd()."
            );
        } else {
            Uri.Builder builder = Uri.parse(ApiConfig.getInstance().getBaseUrl()).buildUpon();
            // path() replaces any path in the base URL, which is what isPopupUrl later matches
            // against.
            builder.path("/_xpromo_show_popup").appendQueryParameter(
                    "frame_id",
                    String.valueOf(frameId.ordinal())
            );
            if (extraParam != null) {
                builder.appendQueryParameter("tracking_id", extraParam);
            }
            return builder.build().toString();
        }
    }

    /**
     * Determine the appropriate Dialog theme for this context
     *
     * @param context The context
     * @return The theme
     */
    private static int getDialogTheme(Context context) {
        int ret = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        Activity _activity;
        try {
            _activity = (Activity) context;
        } catch (ClassCastException ex) {
            Logger.warn(TAG, "Received context is not a activity.", ex);
            return ret;
        }
        if (_activity.getWindow() == null) {
            Logger.warn(TAG, "Parent activity is not visible.");
            return ret;
        }

        if ((_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            Logger.info(TAG, "The parent of Dialog is fullscreen.");
            ret = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        } else {
            Logger.info(TAG, "The parent of Dialog is not fullscreen.");
            ret = android.R.style.Theme_Translucent_NoTitleBar;
        }
        return ret;
    }

    /**
     * This method setup a WebView.
     */
    @SuppressWarnings("deprecation")
    private void setupWebView() {

        // Set web view.
        this.webView = new ExtendedWebView(this.getOwnerActivity());

        // A transparent background lets the overlay show around the ad content; software layering
        // is only available from API 11, hence the version check.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // These callbacks are the only path by which AdWebClient reads or changes this dialog's
        // state.
        this.adWebClient = new AdWebClient(this.webView, new AdWebClient.Callbacks() {
            @Override
            public void onLoadStarted() {
                // Marks a load in progress; loadAd and onResumed also set this flag directly.
                loading = true;
            }

            @Override
            public void setReady(boolean ready) {
                RalnevanAdPopupDialog.this.ready = ready;
            }

            @Override
            public boolean isReady() {
                return RalnevanAdPopupDialog.this.isReady();
            }

            @Override
            public void cancelDialog() {
                RalnevanAdPopupDialog.this.cancel();
            }

            @Override
            public RalnevanAdListener getAdListener() {
                return RalnevanAdPopupDialog.this.adListener;
            }

            @Override
            public RalnevanAd getAd() {
                return RalnevanAdPopupDialog.this;
            }

            @Override
            public boolean isAdUrl(String url) {
                // Lets AdWebClient recognize the ad request page using the same path check used on
                // resume.
                return RalnevanAdPopupDialog.isPopupUrl(url);
            }

            @Override
            public void showErrorPage(final WebView webView) {
                // The page is loaded as a data: URL, which isDataHtmlUrl detects so that onResumed
                // can step back past it to the real page.
                String error = StringUtils.buildErrorHtml(ResourceStrings.getString("ネットワークエラー"), ResourceStrings.getString(
                        "インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"
                ), true);
                webView.loadData(error, "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public void showErrorDialog(final WebView webView) {
                try {
                    String message = ResourceStrings.getString("ネットワークエラー");
                    String subMessage = ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    String buttonText = ResourceStrings.getString("OK");
                    // The dialog only replaces the WebView content with the error page once OK is
                    // pressed; loading is stopped right after the dialog is requested, without
                    // waiting for OK.
                    AlertDialogController.getInstance().showOkDialog(
                            message,
                            subMessage,
                            buttonText,
                            new AlertDialogController.AlertListener() {
                                @Override
                                public void onOk() {
                                    showErrorPage(webView);
                                }
                            }
                    );

                    RalnevanAdPopupDialog.this.stopLoading();
                } catch (Exception e) {
                    Logger.error(TAG, "Could not show network error dialog.");
                }
            }
        });
        this.webView.setWebViewClient(this.adWebClient);

        // set on touch listener
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes move events, so dragging cannot scroll the ad page;
                // other actions reach the WebView.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        // disable scroll
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        // disable focus
        this.webView.clearFocus();
        this.webView.setFocusable(false);
        this.webView.setSelected(false);
        // setLightTouchEnabled is deprecated, which is the warning the method's annotation
        // suppresses.
        this.webView.getSettings().setLightTouchEnabled(false);
        this.webView.setOnTouchListener(null);

        // disable zoom
        this.webView.getSettings().setSupportZoom(false);
    }

    /**
     *
     * @param url The url to check.
     * @return true if the specified url is a popup url, false otherwise.
     */
    static boolean isPopupUrl(String url) {
        if (url == null)
            return false;

        Uri uri = Uri.parse(url);
        if (uri != null) {
            return "/_xpromo_show_popup".equals(uri.getPath());
        } else {
            return false;
        }
    }

    /**
     *
     * @param url The url to check.
     * @return true if the specified url is of loading data, false otherwise.
     */
    static boolean isDataHtmlUrl(String url) {
        // A null URL counts as data HTML, so a WebView with no current URL takes the step-back
        // branch in onResumed.
        if (url == null)
            return true;

        return url.startsWith("data:text/html;");
    }

    /**
     * Holds the dialog explicitly and ignores events from activities other than the dialog's
     * owner.
     */
    final class LifecycleCallback extends ActivityStateManager.ActivityListenerAdapter {

        final RalnevanAdPopupDialog dialog;

        LifecycleCallback(RalnevanAdPopupDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public final void onResumed(Activity a) {
            // onResume on the WebView exists only from API 11; the reload logic below runs on
            // every version.
            if (this.dialog.webView != null && a == this.dialog.getOwnerActivity()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.dialog.webView.onResume();
                }
                if (this.dialog.webView != null) {
                    Logger.debug(TAG, "reloading ad:" + this.dialog.webView.getUrl());
                    // Example: history [ad page, data, data] with current index 2. At backStep 1,
                    // index 1 is data, so backStep becomes 2. Index 0 is the ad page, so the loop
                    // stops and goBackOrForward(-2) returns to it.
                    if (isDataHtmlUrl(dialog.webView.getUrl())) {
                        // Step back past every data: page to the last real page
                        WebBackForwardList backForwardList = this.dialog.webView.copyBackForwardList();
                        int i = backForwardList.getCurrentIndex();
                        int backStep = 1;
                        while (backStep <= i) {
                            WebHistoryItem item = backForwardList.getItemAtIndex(i - backStep);
                            if (item == null) {
                                break;
                            } else if (isDataHtmlUrl(item.getUrl())) {
                                backStep++;
                            } else {
                                break;
                            }
                        }
                        Logger.debug(TAG, "goBackOrForward(-" + backStep + ")");
                        this.dialog.webView.goBackOrForward(-backStep);
                        this.dialog.loading = true;
                    } else if (isPopupUrl(dialog.webView.getUrl())) {
                        Logger.debug(TAG, "reloading...");
                        this.dialog.webView.reload();
                        this.dialog.loading = true;
                    } else {
                        Logger.debug(TAG, "dont reload.");
                    }
                }
            }
        }

        @Override
        public final void onPaused(Activity a) {
            // Pausing is skipped below API 11, matching the resume handling above.
            if (this.dialog.webView != null && a == this.dialog.getOwnerActivity()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.dialog.webView.onPause();
            }
        }

        @Override
        public final void onDestroyed(Activity a) {
            // Unregisters when the owner activity is destroyed, even without a dismiss, and clears
            // the field so that a later onShow would create and register a new callback.
            if (this.dialog.webView != null && a == this.dialog.getOwnerActivity()) {
                try {
                    if (dialog.lifecycleCallback != null) {
                        if (ActivityStateManager.hasInstance()) {
                            ActivityStateManager.getInstance().removeListener(
                                    dialog.lifecycleCallback
                            );
                        }
                        // Remove reference
                        dialog.lifecycleCallback = null;
                    }
                } catch (IllegalStateException ex) {
                    Logger.notice(TAG, "Ralnevan system is not initialized.", ex);
                }
            }
        }
    }
}
