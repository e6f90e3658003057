package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.DialogUtility;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ad.internal.AdWebViewClient;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.StringUtils;

/**
 * Displays a Ralnevan ad popup dialog.
 * <p>
 * An AdPopupDialog shows an HTML layout retrieved from the Ralnevan servers.
 * <p>
 * An AdPopupDialog can respond to events by implementing the {@link com.ralnevan.android.ad.RalnevanAdListener} interface and
 * calling the setAdListener method.  The RalnevanAdListener can then respond to ad events, such as user clicks.
 */
public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {
    
    /* Default dialog size in dp */
    private static float[] defaultSizes = new float[] {250.0f, 250.0f};
    
    private FrameId frameId;
    
    private String extraParam;
    
    boolean loading;

    boolean ready;
    
    private boolean awaitingAd;

    private RelativeLayout overlay;

    WebView webView;

    boolean cancelable = true;

    RalnevanAdListener adListener;
    
    ActivityStateManager.ActivityListener lifecycleCallback;
    
    private AdWebViewClient adClient;
    
    /**
     * Creates an AdPopupDialog bound to the specified owner activity.
     * <p>
     * The FrameId is {@link FrameId#INVALID} until set with {@link #setFrameId(FrameId)}.
     * 
     * @param ownerActivity an Activity
     */
    public RalnevanAdPopupDialog(final Activity ownerActivity) {
        super(ownerActivity, getDialogTheme(ownerActivity));
        // setupWebView builds the web view from getOwnerActivity(), so the owner activity must be
        // set first.
        setOwnerActivity(ownerActivity);
        setupWebView();
    
        /* To set default FrameId as 'invalid' */
        setFrameId(FrameId.INVALID);
    }

    /**
     * Creates an AdPopupDialog bound to the specified owner activity.
     * 
     * @param ownerActivity an Activity
     * @param frameId {@link FrameId}
     */
    public RalnevanAdPopupDialog(final Activity ownerActivity, final FrameId frameId) {
        super(ownerActivity, getDialogTheme(ownerActivity));
        setOwnerActivity(ownerActivity);
        setupWebView();

        setFrameId(frameId);
    }
    
    /**
     * Set the FrameId for ad-banner
     * 
     * @param frameId {@link FrameId}
     */
    public void setFrameId(final FrameId frameId) {
        this.frameId = frameId;
    }
    
    /**
     * Set a parameter sent as the tracking id when the ad is loaded.
     * <p>
     * This parameter can be used for tracking.
     * 
     * @param extraParam extra parameter string for ad-banner.
     */
    public void setExtraParam(final String extraParam) {
        this.extraParam = extraParam;
    }
    
    /**
     * Get the FrameId that was set by {@link RalnevanAdPopupDialog#setFrameId(FrameId)} or the {@link RalnevanAdPopupDialog(Activity, FrameId)} constructor.
     * 
     * @return FrameId
     */
    public FrameId getFrameId() {
        return this.frameId;
    }

    /**
     * Get the extra parameter that was set by {@link RalnevanAdPopupDialog#setExtraParam}.
     * 
     * @return the extra parameter string set for ad-banner.
     */
    public String getExtraParam() {
        return this.extraParam;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isReady() {
       return ready;
    }
    
    /**
     * {@inheritDoc}
     */
    public void loadAd() {
        awaitingAd = true;
        try {
            LoginController.getInstance().refreshSession();
            final AdWebViewClient client = adClient;
            // frameId must be set and non-null by now. INVALID throws IllegalArgumentException,
            // which is not caught here, so loading and ready stay unchanged. A null frameId passes
            // this check and fails at ordinal().
            if(frameId == RalnevanAd.FrameId.INVALID)
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdPopupDialog(Context,FrameId) or RalnevanAdPopupDialog.setFrameId() before RalnevanAdPopupDialog.loadAd().");
        
            final Uri.Builder uriBuilder = Uri.parse(ApiConfig.getInstance().getServerUrl()).buildUpon();
            uriBuilder.path("/_xpromo_show_popup")
                .appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            // tracking_id is sent only when an extra parameter was set. An empty string is still
            // sent.
            if(extraParam != null)
                uriBuilder.appendQueryParameter("tracking_id", extraParam);
            client.loadAd(uriBuilder.build().toString());
        } catch(SDKException e) {
            Logger.error("AdPopUpDialog", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null)
                adListener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
        }
        
        // This runs both after the request is issued and after the SDKException path, so ready is
        // false until the client reports through setReady.
        loading = true;
        ready = false;
    }

    /**
     * {@inheritDoc}
     */
    public void setAdListener(final RalnevanAdListener adListener) {
        if(adListener == null)
            this.adListener = null;
        else
            this.adListener = new RalnevanAdListener() {
                RalnevanAdListener listener = adListener;
                public final void onReceiveAd(final RalnevanAd ad) {
                    if(awaitingAd) {
                        listener.onReceiveAd(ad);
                        awaitingAd = false;
                    }
                }
                public final void onFailedToReceiveAd(final RalnevanAd ad, final ErrorCode errorCode) {
                    if(awaitingAd) {
                        listener.onFailedToReceiveAd(ad, errorCode);
                        awaitingAd = false;
                    }
                }
                public final void onPresentScreen(final RalnevanAd ad) {
                    listener.onPresentScreen(ad);
                }
                public final void onDismissScreen(final RalnevanAd ad) {
                    listener.onDismissScreen(ad);
                }
                public final void onLeaveApplication(final RalnevanAd ad) {
                    listener.onLeaveApplication(ad);
                }
            };
    }

    /**
     * Stops all background web communications for ads that are in progress.
     */
    public void stopLoading() {
        // Clears loading but leaves ready as it is.
        adClient.stopLoading();
        loading = false;
    }

    /** {@inheritDoc} */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = this.webView;
        
        /*
         * The dialog uses a fixed size taken from the base sizes,
         * with the two values swapped depending on whether the screen is portrait or landscape.
         */
        
        float[] baseSizes = defaultSizes;
        
        final WindowManager wm = this.getWindow().getWindowManager();
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics resourceMetrics = new DisplayMetrics();
        display.getMetrics(resourceMetrics);

        final float density = resourceMetrics.density;
        final int deviceWidth = resourceMetrics.widthPixels;
        final int deviceHeight = resourceMetrics.heightPixels;
        
        // Portrait (width < height) uses the sizes as {x, y}. Landscape, and also a square screen,
        // swaps them.
        float dialogSizeX = deviceWidth < deviceHeight ? baseSizes[0] : baseSizes[1];
        float dialogSizeY = deviceWidth < deviceHeight ? baseSizes[1] : baseSizes[0];
        
        // Converts dp to pixels, and the later int cast rounds to nearest. Example: 250 dp at
        // density 1.5 gives 375.5, which becomes 375. A size of zero or less is left unconverted.
        if(dialogSizeX > 0)
            dialogSizeX = dialogSizeX * density + 0.5f;
        
        if(dialogSizeY > 0)
            dialogSizeY = dialogSizeY * density + 0.5f;
        
        // cover the parent
        overlay = new RelativeLayout(getContext());
        overlay.setGravity(Gravity.CENTER);
        // ARGB black at alpha 0x99, about 60% opacity, behind the web view.
        overlay.setBackgroundColor(0x99000000);
        
        // The overlay fills the window, so taps around the web view reach it and cancel the dialog
        // directly. Touch-outside cancelling is turned off below so that the overlay is the only
        // handler.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancel();
            }
        });
        addContentView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        RelativeLayout.LayoutParams wvp = new RelativeLayout.LayoutParams((int)dialogSizeX, (int)dialogSizeY);
        wvp.setMargins(0, 0, 0, 0);
        
        webView.setLayoutParams(wvp);
        
        overlay.addView(webView);

        Logger.debug("AdPopUpDialog", "Icon & Text, targeted Pop-up("+(int)dialogSizeX+" x "+(int)dialogSizeY+")");
        
        // Re-applies the stored flag. The override of setCancelable keeps it in cancelable for
        // this purpose.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        
        setOnShowListener(new OnShowListener() {
            public final void onShow(final DialogInterface dialog) {
                if(adListener != null)
                    adListener.onPresentScreen(RalnevanAdPopupDialog.this);
                
                try {
                    // The callback is created once and registered on every show. The dismiss
                    // listener and onActivityDestroyed unregister it and null it, so repeated show
                    // and dismiss cycles never stack listeners.
                    if(lifecycleCallback == null) {
                        lifecycleCallback = new ActivityStateManager.ActivityListenerAdapter() {
                            @Override
                            public void onActivityResumed(final Activity activity) {
                                // reload the ad when the owner activity resumes
                                if(webView != null
                                && activity == getOwnerActivity()) {
                                    // WebView.onResume and onPause are only public from API 11,
                                    // hence the version checks here and in onActivityPaused.
                                    if(Build.VERSION.SDK_INT >= 11)
                                        webView.onResume();
                                    if(webView != null) {
                                        final String url = webView.getUrl();
                                        Logger.verbose("AdPopUpDialog", "reloading ad:" + url);
                                        // A null URL also takes this branch, because isDataHtmlUrl
                                        // treats a missing URL as inline HTML.
                                        if(isDataHtmlUrl(url)) {
                                            // go back past all inline HTML pages in the history
                                            final WebBackForwardList bfl = webView.copyBackForwardList();
                                            final int idx = bfl.getCurrentIndex();
                                            int i;

                                            // Walks back over consecutive inline HTML entries
                                            // before the current one, stopping at the first other
                                            // entry or at a null item. Example: history [popup,
                                            // data, data] with current index 2 checks index 1
                                            // (data) and then index 0 (popup), and stops at i = 2,
                                            // so goBackOrForward(-2) lands on the popup page.
                                            for(i = 1; i <= idx; i++) {
                                                final WebHistoryItem item = bfl.getItemAtIndex(idx - i);
                                                if(item == null)
                                                    break;
                                                final String _url = item.getUrl();
                                                if(!isDataHtmlUrl(_url))
                                                    break;
                                            }
                                            Logger.verbose("AdPopUpDialog", "goBackOrForward(-"+i+")");
                                            webView.goBackOrForward(-i);
                                            loading = true;
                                        } else if(isPopupUrl(url)) {
                                            Logger.verbose("AdPopUpDialog", "reloading...");
                                            webView.reload();
                                            loading = true;
                                        } else {
                                            Logger.verbose("AdPopUpDialog", "dont reload.");
                                        }
                                    }
                                }
                            }
                            
                            @Override
                            public void onActivityPaused(final Activity activity) {
                                if(webView != null
                                && activity == getOwnerActivity()
                                && Build.VERSION.SDK_INT >= 11) {
                                    webView.onPause();
                                }
                            }

                            @Override
                            public void onActivityDestroyed(Activity activity) {
                                if(webView != null
                                && activity == getOwnerActivity()) {
                                    try {
                                        if(lifecycleCallback != null) {
                                            if(ActivityStateManager.hasInstance())
                                                ActivityStateManager.getInstance().removeListener(lifecycleCallback);
                                            lifecycleCallback = null;
                                        }
                                    } catch(IllegalStateException e) {
                                        Logger.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
                                    }
                                }
                            }
                        };
                    }
                    // Without an ActivityStateManager instance the callback is not registered, and
                    // resume and pause handling does nothing.
                    if(ActivityStateManager.hasInstance())
                        ActivityStateManager.getInstance().addListener(lifecycleCallback);
                } catch(IllegalStateException e) {
                    Logger.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });
        
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                if(adListener != null)
                    adListener.onDismissScreen(RalnevanAdPopupDialog.this);
                try {
                    // Clears the reference even when no manager instance exists, so the next show
                    // creates and registers a fresh callback.
                    if(lifecycleCallback != null) {
                        if(ActivityStateManager.hasInstance())
                            ActivityStateManager.getInstance().removeListener(lifecycleCallback);
                        lifecycleCallback = null;
                    }
                } catch(IllegalStateException e) {
                    Logger.info("AdPopUpDialog", "Ralnevan system is not initialized.", e);
                }
            }
        });
    }

    /** {@inheritDoc} */
    public void setCancelable(final boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    /**
     * This is static because it runs in the super constructor call, before the instance exists. A
     * fullscreen parent, a missing window, or a non-Activity context all get the fullscreen
     * translucent theme.
     */
    private static int getDialogTheme(final Context ctx) {
        try {
            final Activity activity = (Activity)ctx;
            final Window win = activity.getWindow();
            if(win == null) {
                Logger.warn("AdPopUpDialog", "Parent activity is not visible.");
                return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            }
            final WindowManager.LayoutParams attrs = win.getAttributes();
            final boolean fullscreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if(fullscreen) {
                Logger.debug("AdPopUpDialog", "The parent of Dialog is fullscreen.");
                return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            } else {
                Logger.debug("AdPopUpDialog", "The parent of Dialog is not fullscreen.");
                return android.R.style.Theme_Translucent_NoTitleBar;
            }
        } catch(ClassCastException e) {
            Logger.warn("AdPopUpDialog", "Received context is not a activity.", e);
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
    }

    private void setupWebView() {
        webView = new ExtendedWebView(getOwnerActivity());
        webView.setBackgroundColor(0x00000000);
        // setLayerType exists only from API 11.
        if(Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        adClient = new AdWebViewClient(webView, new AdWebViewClient.Callback() {

            @Override
            public void onLoadStarted() {
                loading = true;
            }

            @Override
            public void setReady(boolean loaded) {
                ready = loaded;
            }

            @Override
            public boolean isAdReady() {
                return isReady();
            }

            @Override
            public void closeAd() {
                cancel();
            }

            @Override
            public RalnevanAdListener getAdListener() {
                return adListener;
            }

            @Override
            public RalnevanAd getAd() {
                return RalnevanAdPopupDialog.this;
            }

            @Override
            public boolean isAdUrl(String url) {
                return isPopupUrl(url);
            }

            @Override
            public void showErrorPage(final WebView webView) {
                webView.loadData(StringUtils.buildErrorHtml(ResourceStrings.getString("ネットワークエラー"),
                                               ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                                               true),
                                 "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public void onNetworkError(final WebView webView) {
                // The error page is loaded only after the user taps OK. Loading is stopped right
                // away. Any failure to show the dialog is only logged.
                try {
                    DialogUtility.getInstance().showNetworkError(ResourceStrings.getString("ネットワークエラー"),
                                                   ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                                                   ResourceStrings.getString("OK"),
                                                   new DialogUtility.OnClickListener() {
                                                       public final void onClick() {
                                                           // Show the error page in the webView
                                                           webView.loadData(StringUtils.buildErrorHtml(
                                                                   ResourceStrings.getString("ネットワークエラー"),
                                                                   ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
                                                                    true),
                                                                   "text/html; charset=utf-8", "UTF-8");
                                                       }
                                                   });
                    stopLoading();
                } catch(Exception e) {
                    Logger.error("AdPopUpDialog", "Could not show network error dialog.");
                }
            }
        });
        webView.setWebViewClient(adClient);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.clearFocus();
        webView.setFocusable(false);
        webView.setSelected(false);
        webView.getSettings().setLightTouchEnabled(false);
        webView.setOnTouchListener(null);
        webView.getSettings().setSupportZoom(false);
    }
    
    static boolean isPopupUrl(final String url) {
        // Matches on the path only, so any host or query qualifies. A null URL is never a popup
        // URL.
        if(url == null)
            return false;
        final Uri uri = Uri.parse(url);
        if(uri != null)
            return "/_xpromo_show_popup".equals(uri.getPath());
        return false;
    }

    // Whether the URL is an inline HTML page; a missing URL counts as one.
    static boolean isDataHtmlUrl(final String url) {
        // "data:text/html;charset=utf-8,..." matches. "data:text/html,..." does not, because the
        // prefix requires the semicolon.
        return (url != null) ? url.startsWith("data:text/html;") : true;
    }
    
}
