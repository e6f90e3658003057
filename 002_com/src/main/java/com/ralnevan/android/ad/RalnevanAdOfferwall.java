/*
 * Shows an offerwall web page in a full-window dialog over an owner activity and reports what
 * happens to a listener. The constructor builds a WebView and an OfferwallWebViewClient, and the
 * client's callback reads and writes this dialog's ready, loading, lastUrl and listener state.
 * loadAd builds the offerwall URL from the API base URL, the frame id and an optional tracking id,
 * then hands it to that client. onCreate inflates the dashboard layout, puts the WebView in it and
 * wires the footer buttons; its show and dismiss handlers notify the listener and attach or detach
 * an activity lifecycle listener. reloadAd serves both the reload button and activity resume. A
 * valid frame id must be set before loadAd is called.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ad.webview.OfferwallWebViewClient;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.jp.widget.NotificationBadgeView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.partialview.KeyboardAwareLayout;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.StringUtils;

public class RalnevanAdOfferwall extends Dialog implements RalnevanAd {
    WebView webView;
    RalnevanAdListener adListener;
    private OfferwallWebViewClient webViewClient;
    private RelativeLayout rootLayout;
    View footerView;
    private ImageButton backToGameButton;
    private ImageButton reloadButton;
    ImageButton backButton;
    private RalnevanAd.FrameId frameId;
    private String trackingId;
    private LinearLayout progressView;
    NotificationBadgeView progressWidget;
    ImageView iconView;
    ActivityStateManager.ActivityListener lifecycleListener;
    /**
     * Written by the web view client through setReady, and cleared by each loadAd.
     */
    boolean ready;
    boolean loading;
    /**
     * True from loadAd until the wrapped listener delivers its first receive or failure callback,
     * so each load reports at most one of them.
     */
    private boolean adRequested;
    /**
     * Stored so onCreate can apply a value that was set before the dialog was created.
     */
    private boolean cancelable = true;

    /**
     * The last real page URL seen before an error page replaced it; data URLs are never stored
     * here.
     */
    String lastUrl;

    /**
     * Starts with FrameId.INVALID, so loadAd throws until setFrameId supplies a real id.
     */
    public RalnevanAdOfferwall(Activity owner) {
        // The theme must reach the Dialog constructor, so it is computed by a static helper before
        // the instance exists.
        super(owner, resolveTheme(owner));
        setOwnerActivity(owner);
        // initWebView reads getOwnerActivity, so the owner must be set first.
        initWebView();
        setFrameId(RalnevanAd.FrameId.INVALID);
    }

    public RalnevanAdOfferwall(Activity owner, RalnevanAd.FrameId frameId) {
        super(owner, resolveTheme(owner));
        setOwnerActivity(owner);
        initWebView();
        setFrameId(frameId);
    }


    @Override
    public void setFrameId(
            RalnevanAd.FrameId frameId) {
        this.frameId = frameId;
    }

    @Override
    public void setExtraParam(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public RalnevanAd.FrameId getFrameId() {
        return this.frameId;
    }

    @Override
    public String getExtraParam() {
        return this.trackingId;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void loadAd() {
        // Set before anything can fail, so the wrapped listener lets the SDKException failure
        // callback through.
        adRequested = true;

        try {
            // Throws SDKException when the SDK is not set up; the catch below turns that into an
            // INTERNAL_ERROR failure callback.
            com.ralnevan.android.LoginController.getInstance().refreshSession();

            // This exception is not caught here and reaches the caller, with adRequested already
            // true.
            if (frameId == RalnevanAd.FrameId.INVALID) {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdOfferwall(Context,FrameId) or RalnevanAdOfferwall.setFrameId() before RalnevanAdOfferwall.loadAd().");
            }

            Uri.Builder uriBuilder = Uri.parse(com.ralnevan.android.ApiConfig.getInstance().getBaseUrl()).buildUpon();
            // path() replaces any path in the base URL. frame_id is the enum ordinal, so the third
            // FrameId constant sends "2".
            uriBuilder.path("/_xpromo_show_offerwall")
                      .appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            // When trackingId is null the tracking_id parameter is left out.
            if (trackingId != null) {
                uriBuilder.appendQueryParameter("tracking_id", trackingId);
            }

            webViewClient.loadUrl(uriBuilder.build().toString());
        } catch (SDKException e) {
            Logger.error("AdOfferWallDialog", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) this.adListener.onFailedToReceiveAd(this, RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
        // Reached after both the load and the SDKException path; the ad stays not ready until the
        // client calls setReady(true).
        loading = true;
        ready = false;
    }


    /**
     * A non-null listener is wrapped, so receive and failure events pass only while adRequested is
     * true, and the first one clears it; later ones are dropped until the next loadAd. Other
     * events pass straight through, and null removes the listener.
     */
    @Override
    public void setAdListener(RalnevanAdListener listener) {
        if( listener == null ) {
            this.adListener = null;
        } else {
            final RalnevanAdListener adListener = listener;
            this.adListener = new RalnevanAdListener() {
                RalnevanAdListener listener = adListener;
                public final void onDismissScreen(RalnevanAd ad) { listener.onDismissScreen(ad); }
                public final void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                    if (adRequested) {
                        listener.onFailedToReceiveAd(ad, errorCode);
                        adRequested = false;
                    }
                }
                public final void onLeaveApplication(RalnevanAd ad) { listener.onLeaveApplication(ad); }
                public final void onPresentScreen(RalnevanAd ad) { listener.onPresentScreen(ad); }
                public final void onReceiveAd(RalnevanAd ad) {
                    if (adRequested) {
                        listener.onReceiveAd(ad);
                        adRequested = false;
                    }
                }
            };
        }
    }

    @Override
    public void stopLoading() {
        // Stops the client's load and marks this dialog as not loading.
        webViewClient.stopLoading();
        loading = false;
    }

    // Android LifeCycle Events
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no owner, no content view is set, but the cancel, show and dismiss handlers
        // below are still installed.
        Activity activity = this.getOwnerActivity();
        if (activity == null) {
            Logger.error("AdOfferWallDialog", "Failed to initialize RalnevanAdOfferwall due to an internal error.");
        } else {
            Resources r = activity.getResources();
            // Layout and view ids are looked up by name in the host app's package, so the app must
            // ship these resources.
            int layoutId = r.getIdentifier("ralnevan_dashboard", "layout", activity.getPackageName());
            LayoutInflater li = LayoutInflater.from(activity);
            rootLayout = (RelativeLayout)li.inflate(layoutId, null);

            int holderId = r.getIdentifier("ralnevan_dashboard_webview_holder", "id", activity.getPackageName());
            LinearLayout layout = (LinearLayout)rootLayout.findViewById(holderId);
            if( layout != null ) {
                // The WebView built in the constructor is placed inside the layout's holder.
                layout.addView(webView);
            } else {
                Logger.warn("AdOfferWallDialog", "Webview holder is null!!");
            }

 			// Footer Bar
            footerView = rootLayout.findViewById(getResourceId("ralnevan_dashboard_footer"));

            backToGameButton = findButton(getResourceId("ralnevan_footer_back_to_game"));
            reloadButton = findButton(getResourceId("ralnevan_footer_reload"));
            backButton = findButton(getResourceId("ralnevan_footer_back"));
            // Stays disabled until the client calls setBackEnabled from the page history.
            backButton.setEnabled(false);

            final ImageView backToGameIcon = (ImageView)rootLayout.findViewById(getResourceId("ralnevan_footer_back_to_game_icon"));
            // Shows the host application's own icon on the back-to-game button.
            backToGameIcon.setImageDrawable(activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo()));

            // Progress
            progressView = (LinearLayout)rootLayout.findViewById(getResourceId("ralnevan_dashboard_progress_view"));
            // Hidden until the client calls showProgress.
            hideProgressView();

            // Header Bar
            rootLayout.findViewById(getResourceId("ralnevan_dashboard_header"));

            // Wraps the layout so the footer is removed while the soft keyboard is shown and comes
            // back when it hides.
            KeyboardAwareLayout keyboardLayout = new KeyboardAwareLayout(activity);
            keyboardLayout.setKeyboardListener(new KeyboardAwareLayout.OnKeyboardVisibilityListener() {
                public final void onKeyboardVisibilityChanged(boolean shown) {
                    if( shown ) {
                        if( footerView != null ) {
                            footerView.setVisibility(View.GONE);
                        }
                    } else {
                        if( footerView != null ) {
                            footerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            keyboardLayout.addView(rootLayout);

            setContentView(keyboardLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            
            if (backToGameButton != null) {
                backToGameButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        // Dismissing runs the dismiss handler below, which reports
                        // onDismissScreen.
                        dismiss();
                    }
                });
            }

            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if( webView.canGoBack() ) {
                            webView.goBack();
                        }
                    }
                });
            }

            if (reloadButton != null) {
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // reloadAd returns false when the page is neither an error page nor the
                        // offerwall, so any other page gets a plain reload.
                        if( !reloadAd() && webView != null ) {
                            webView.reload();
                        }
                    }
                });
            }
            
        }

        // Applies the flag stored by setCancelable, which may have been called before creation.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        // On each show, notifies onPresentScreen, then creates the lifecycle listener if there is
        // none and registers it when ActivityStateManager has an instance.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @SuppressWarnings("deprecation")
            public final void onShow(DialogInterface d) {
                if( RalnevanAdOfferwall.this.adListener != null ) {
                    RalnevanAdOfferwall.this.adListener.onPresentScreen(RalnevanAdOfferwall.this);
                }
                try {
                    if( lifecycleListener == null ) {
                        lifecycleListener = new ActivityStateManager.ActivityListenerAdapter() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public final void onResumed(Activity activity) {
                                // Only events from this dialog's owner activity are acted on.
                                if( webView != null && activity == getOwnerActivity() ) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        webView.onResume();
                                    }
                                    // On resume, steps back off an error page or reloads the
                                    // offerwall, so the page is fresh after returning.
                                    reloadAd();
                                }
                            }

                            @SuppressWarnings("deprecation")
                            @Override
                            public final void onPaused(Activity activity) {
                                if( webView != null && activity == getOwnerActivity() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    webView.onPause();
                                }
                            }

                            @Override
                            public final void onDestroyed(Activity activity) {
                                if( webView != null && activity == getOwnerActivity() ) {
                                    try {
                                        // When the owner is destroyed, the listener unregisters
                                        // itself.
                                        removeLifecycleListener();
                                    } catch (IllegalStateException e) {
                                        Logger.info("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
                                    }
                                }
                            }
                        };
                    }
                    if( com.ralnevan.android.ActivityStateManager.hasInstance() ) {
                        ActivityStateManager.getInstance().addListener(lifecycleListener);
                    }
                } catch (IllegalStateException e) {
                    Logger.info("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });

        // Reports onDismissScreen and unregisters the lifecycle listener, so the next show builds
        // a new one.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface di) {
                if( RalnevanAdOfferwall.this.adListener != null ) {
                    RalnevanAdOfferwall.this.adListener.onDismissScreen(RalnevanAdOfferwall.this);
                }
                try {
                    removeLifecycleListener();
                } catch (IllegalStateException e) {
                    Logger.info("AdOfferWallDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });
    }

    /**
     * Keeps the flag so onCreate can apply it again.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    /**
     * Chooses a translucent, title-less theme that matches the parent's fullscreen state. A
     * context that is not an activity, or an activity with no window, gets the fullscreen variant.
     */
    private static int resolveTheme(Context context) {
        // In case the activity is set to fullscreen, Dialog will be set to fullscreen mode.
        Activity a;
        try {
            a = (Activity) context;
        } catch (ClassCastException e) {
            Logger.warn("AdOfferWallDialog", "Received context is not a activity.", e);
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }

        if (a.getWindow() == null) {
            Logger.warn("AdOfferWallDialog", "Parent activity is not visible.");
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }

        int theme;

        // Masking the flags leaves only the fullscreen bit, so the result equals FLAG_FULLSCREEN
        // only when that bit is set.
        boolean fullscreenFlag = (WindowManager.LayoutParams.FLAG_FULLSCREEN == (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
        if (fullscreenFlag) {
            Logger.debug("AdOfferWallDialog", "The parent of Dialog is fullscreen.");
            theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        } else {
            Logger.debug("AdOfferWallDialog", "The parent of Dialog is not fullscreen.");
            theme = android.R.style.Theme_Translucent_NoTitleBar;
        }

        return theme;
    }

    /**
     * The field is cleared even when no manager exists, so the next show registers a new listener.
     */
    private void removeLifecycleListener() {
        if( lifecycleListener != null ) {
            if (com.ralnevan.android.ActivityStateManager.hasInstance()) {
                ActivityStateManager.getInstance().removeListener(lifecycleListener);
            }
            lifecycleListener = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        // Uses the owner set just before in the constructor.
        webView = new ExtendedWebView(getOwnerActivity());
        webView.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The callback gives the client access to this dialog's state, listener, progress view and
        // back button.
        webViewClient = new OfferwallWebViewClient(webView, new OfferwallWebViewClient.Callback() {
            public final void onLoadStarted() { loading = true; }
            public final void setReady(boolean ready) { RalnevanAdOfferwall.this.ready = ready; }
            public final boolean isReady() { return RalnevanAdOfferwall.this.isReady(); }
            public final void cancelDialog() { cancel(); }
            public final RalnevanAdListener getAdListener() { return adListener; }
            public final RalnevanAd getAd() { return RalnevanAdOfferwall.this; }
            public final boolean isAdUrl(String url) { return RalnevanAdOfferwall.isOfferwallUrl(url); }
            public final void showErrorPage(final WebView view) {
                // Keeps lastUrl as the last real page; a null URL counts as data and is skipped.
                if (!isDataUrl(view.getUrl())){
                    lastUrl = view.getUrl();
                }
                final String network_error = ResourceStrings.getString("ネットワークエラー");
                final String please_confirm_network = ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                // The error page is loaded as a data URL, and reloadAd recognises error pages by
                // that prefix.
                view.loadData(StringUtils.buildErrorHtml(network_error, please_confirm_network, true), "text/html; charset=utf-8", "UTF-8");
            }
            public final void showErrorDialog(final WebView view) {
                try {
                    final String NETWORK_ERROR = ResourceStrings.getString("ネットワークエラー");
                    final String PLEASE_CONFIRM_NETWORK = ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    final String OK = ResourceStrings.getString("OK");
                    // Pressing OK replaces the page with the error page; the load is stopped right
                    // after the dialog is shown, and any exception is only logged.
                    AlertDialogController.getInstance().showOkDialog(NETWORK_ERROR, PLEASE_CONFIRM_NETWORK, OK, new AlertDialogController.AlertListener() {
                        @Override
                        public final void onOk() {
                            showErrorPage(view);
                        }
                    });
                    stopLoading();
                } catch (Exception e) {
                    Logger.error("AdOfferWallDialog", "Could not show network error dialog.");
                }
            }
            public final void showProgress() { showProgressView(); }
            public final void hideProgress() { hideProgressView(); }
            public final NotificationBadgeView getBadgeView() { return progressWidget; }
            public final ImageView getIconView() { return iconView; }
            public final Activity getActivity() { return RalnevanAdOfferwall.this.getOwnerActivity(); }
            // Called by the client to match the back button to the WebView history.
            public final void setBackEnabled(boolean state) {
                if( backButton != null ) {
                    backButton.setEnabled(state);
                }
            }
        });
        webView.setWebViewClient(webViewClient);
    }

    private ImageButton findButton(int id) {
        return (ImageButton)rootLayout.findViewById(id);
    }

    /**
     * Returns 0 when there is no owner, and getIdentifier also returns 0 for a name it cannot
     * find.
     */
    private int getResourceId(String name) {
        Activity a = this.getOwnerActivity();
        if (a == null) {
            Logger.warn("AdOfferWallDialog", "Failed to get resource identifier due to an internal error.");
            return 0;
        } else {
            Resources r = a.getResources();
            return r.getIdentifier(name, "id", a.getPackageName());
        }
    }

    protected void showProgressView() {
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgressView() {
        // INVISIBLE hides the progress view but keeps its space in the layout.
        if (progressView != null) progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Back on key-down walks the WebView history while it can and consumes the key; otherwise the
     * dialog's default back handling runs.
     */
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (isShowing()) {
                        if(webView != null) {
                            if(webView.canGoBack()){
                                webView.goBack();
                                return true;
                            }
                        }
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only the path is compared, so the host and query are ignored: any URL whose path is
     * /_xpromo_show_offerwall matches, whatever its frame_id.
     */
    static boolean isOfferwallUrl(String url) {
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri != null) {
            String path = uri.getPath();
            return "/_xpromo_show_offerwall".equals(path);
        }

        return false;
    }

    /**
     * A null URL counts as data, so a WebView with no page is treated like an error page. The
     * prefix must match exactly.
     */
    static boolean isDataUrl(String url) {
        if (url == null) {
            return true;
        }
        return url.startsWith("data:text/html;");
    }

    /**
     * Returns true when it started a navigation, either stepping back from an error page or
     * reloading the offerwall, and false otherwise.
     */
    final boolean reloadAd() {
        if( webView != null ) {
            Logger.verbose("AdOfferWallDialog", "reloading ad:" + webView.getUrl());

            if(isDataUrl(webView.getUrl())) {
                Logger.verbose("AdOfferWallDialog", "go back to:" + lastUrl);
                WebBackForwardList backForwordList = webView.copyBackForwardList();
                int currentIndex = backForwordList.getCurrentIndex();
                // Walks back from the current entry past consecutive data: entries and stops at
                // the first real page, so backStep is the number of steps back. For example, a history
                // of [offerwall, data, data] at index 2 checks index 1 (data, backStep becomes 2), then
                // index 0 (not data), and goes back 2.
                int backStep = 1;
                // While reading, backStep stays at or below currentIndex, so the index passed to
                // getItemAtIndex is never negative.
                while (backStep <= currentIndex) {
                    WebHistoryItem item = backForwordList.getItemAtIndex(currentIndex - backStep);
                    if (item == null) {
                        break;
                    }
                    if (isDataUrl(item.getUrl())) {
                        backStep += 1;
                    }else{
                        break;
                    }
                }

                Logger.verbose("AdOfferWallDialog", "goBackOrForward(-" + backStep + ")");
                // A negative count moves back that many history entries in one navigation.
                webView.goBackOrForward(-backStep);

                loading = true;
                return true;
            }

            // Only the offerwall page itself is reloaded; any other page is left as it is.
            if (isOfferwallUrl(webView.getUrl())) {
                Logger.verbose("AdOfferWallDialog", "reloading...");
                webView.reload();
                loading = true;
                return true;
            } else {
                Logger.verbose("AdOfferWallDialog", "dont reload.");
            }
        }
        return false;
    }

}
