/*
 * Shows a web page in a dimmed, non-cancelable Dialog docked to the right side or bottom of the
 * owner activity's screen, with a close bar above it. The constructor builds the close bar, the
 * RelativeLayout container and a spinner dialog. load() attaches the WebView and close bar, shows
 * the dialog, registers it with PartialViewManager and starts loading. Each measure pass of the
 * container calls fixLayout, which picks a DialogDockMode from screen size and tablet status and
 * resizes the WebView and bar. The inner PartialViewClient routes page events back to the dialog:
 * spinner, error page or alert, and dismiss and login-required commands that close it. The context
 * must be an Activity, since it is cast and becomes the owner activity.
 */
package com.ralnevan.android.partialview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.QueryParser;
import com.ralnevan.android.utils.ResourceStrings;

/**
 * Dialog whose content is a RelativeLayout holding one WebView and an optional close bar; the
 * WebView and its client are paired through the webView and webViewClient fields, which subclasses
 * can replace through initWebView, setWebView and setWebViewClient.
 */
public class PartialViewDialog
extends Dialog {

    /**
     * Docking layouts chosen by fixLayout; each carries the name of a style resource that
     * fixLayout looks up in the owner activity's package and sets as the window animations. Both
     * right-docked modes share one style name.
     */
    public static enum DialogDockMode {
        DrawerDockRightLowDef("switchBackDialogAnimationNoFade"),
        DrawerDockRightHighDef("switchBackDialogAnimationNoFade"),
        DrawerDockBottom80per("bottomDrawerDialogAnimationNoFade");

        String animationStyle;

        DialogDockMode(String animationStyle) {
            this.animationStyle = animationStyle;
        }

        /**
         * Returns the style name, not a resource id; fixLayout resolves it with getIdentifier.
         */
        public final String getAnimations() {
            return animationStyle;
        }
    }

    /**
     * Recomputed on every fixLayout call, so it tracks the latest screen size rather than staying
     * fixed after the first measure.
     */
    private DialogDockMode dockMode = null;
    private PartialViewClient webViewClient = null;
    private WebView webView = null;
    private RelativeLayout contentLayout = null;
    private LinearLayout closeBar = null;
    /**
     * Close button's maximum width and height in pixels, 40 dp times display density; e.g. density
     * 1.5 gives 60. fixLayout also subtracts it from the WebView height to leave room for the bar.
     */
    private int closeButtonSize;
    /**
     * Spinner driven by PartialViewClient.showLoading and hideLoading; it is not cancelable, so in
     * this class it closes only through hideLoading or the Platform.isKorea() error path.
     */
    private ProgressDialog loadingDialog;

    /**
     * Holds the constructor's theme argument, which is not the theme given to Dialog; that one
     * comes from resolveTheme. It is assigned after initWebView, so an overriding initWebView sees
     * 0 from getThemeResId.
     */
    private int theme;
    protected final int getThemeResId() {
        return theme;
    }

    /**
     * Builds the view tree except for attaching the WebView, which load() does. Throws
     * SDKException when initWebView does.
     */
    public PartialViewDialog(Context context, int theme) throws SDKException {
        super(context, resolveTheme(context));
        // Must come before initWebView, which creates the ExtendedWebView from getOwnerActivity();
        // a context that is not an Activity throws ClassCastException at this cast.
        setOwnerActivity((Activity)context);
        // Back presses and outside touches don't cancel by default; dispatchKeyEvent and the click
        // listeners below call cancel() themselves.
        setCancelable(false);

        initWebView();
        this.theme = theme;

        // Looks up the close icon by name in the application's package; getIdentifier returns 0
        // when no such drawable exists.
        int resourceId = getContext().getResources().getIdentifier("ralnevan_partialview_close", "drawable", getContext().getPackageName());
        ImageButton closeButton = new ImageButton(getContext());
        // 40 dp in pixels: e.g. density 2.0 gives 80.
        closeButtonSize = (int)(40f * getContext().getResources().getDisplayMetrics().density);
        closeButton.setImageResource(resourceId);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PartialViewDialog.this.cancel();
                }
            });
        closeButton.setPadding(0, 0, 0, 0);
        // With adjustViewBounds the max sizes below cap the image at closeButtonSize square while
        // keeping its aspect ratio.
        closeButton.setAdjustViewBounds(true);
        closeButton.setMaxHeight(closeButtonSize);
        closeButton.setMaxWidth(closeButtonSize);
        // Removes the default button background so only the icon is drawn over the bar.
        closeButton.setBackgroundResource(0);

        LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeBar = new LinearLayout(getContext());
        closeBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) { /* Consumes clicks so they do not fall through to the frame behind */ }
            });
        // Pushes the single button to the right end of the bar.
        closeBar.setGravity(Gravity.RIGHT);
        closeBar.addView(closeButton, closeButtonParams);

        // Bar background depends on the platform: a vertical gradient, a flat opaque color, or
        // none on other platforms.
        if(Platform.isKorea()) {
            ShapeDrawable closeBarBackground = new PaintDrawable();
            closeBarBackground.setShape(new RectShape());
            // The factory is called with the drawable's size whenever it is resized, so the
            // gradient always spans the bar's current height.
            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                    @Override
                        public final Shader resize(int width, int height) {
                        int colors[] = {0xFF236B99, 0xFF1B4A71, 0xFF17375A};
                        float positions[] = {0.0f, 0.5f, 0.89f};
                        // Gradient runs top to bottom along the horizontal middle with stops at 0,
                        // 0.5 and 0.89 of the height; CLAMP holds the last color over the bottom
                        // 11%.
                        return new LinearGradient(width/2, 0.0f, width/2, height, colors, positions, Shader.TileMode.CLAMP);
                    }
                };
            closeBarBackground.setShaderFactory(sf);
            closeBar.setBackgroundDrawable(closeBarBackground);
        } else if(Platform.isJapan()) {
            closeBar.setBackgroundColor(0xFF242424);
        }
        closeBar.setPadding(0, 0, 0, 0);

        // RIGHT and BOTTOM are separate gravity bits, so adding them gives the same value as
        // OR-ing them.
        this.getWindow().setGravity(Gravity.RIGHT + Gravity.BOTTOM);
        // Android requires window features to be requested before setContentView, which follows
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Each measure pass first calls fixLayout with the sizes the parent offers, so the layout
        // params it sets take effect in the same pass.
        contentLayout = new RelativeLayout(context) {
            @Override
                protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                Logger.info("PartialViewDialog", "onMeasure"+"("+widthMeasureSpec+","+heightMeasureSpec+")");
                Logger.info("PartialViewDialog", "widthMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(widthMeasureSpec)) + ":" + widthSize);
                Logger.info("PartialViewDialog", "heightMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(heightMeasureSpec)) + ":" + heightSize);
                // A size of 0, e.g. under an UNSPECIFIED spec, makes fixLayout fall back to the
                // window's visible display frame.
                fixLayout(widthSize, heightSize);
                // Runs after fixLayout so children are measured with the updated params.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        setContentView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        // Dim behind the dialog and keep the fullscreen flag of the current window
        int windowFlags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Reads the flags of this dialog's own window, treating a missing window or attributes as
        // no flags.
        int parentWindowFlags = getWindow() == null || getWindow().getAttributes() == null ? 0 : getWindow().getAttributes().flags;
        // Keeps only the fullscreen bit; e.g. if it is set, windowFlags becomes DIM_BEHIND plus
        // FULLSCREEN.
        windowFlags = windowFlags | (parentWindowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passing the same value as flags and mask sets those bits and leaves all other window
        // flags unchanged.
        getWindow().setFlags(windowFlags, windowFlags);
        getWindow().getAttributes().dimAmount = 0.6f;
        // The window fills the screen; the visible panel size is set by fixLayout on the child
        // views instead.
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        loadingDialog = new ProgressDialog(context);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(ResourceStrings.getString("読み込み中\nしばらくお待ちください"));
        // The spinner cannot be dismissed with back; it stays until hideLoading or the error path
        // cancels it.
        loadingDialog.setCancelable(false);

        contentLayout.setGravity(Gravity.RIGHT + Gravity.BOTTOM);
        // Any click that reaches the container, i.e. outside the WebView and the close bar, closes
        // the dialog; the close bar's empty listener keeps taps on its blank area from counting as
        // such clicks.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
                public final void onClick(View view) {
                Logger.debug("PartialViewDialog", "WebView frame onClick");
                PartialViewDialog.this.cancel();
            }
        });
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists. Picks a
     * translucent style by name from the app package, with a Fullscreen variant when the activity
     * window has FLAG_FULLSCREEN, and falls back to android.R.style.Theme_Panel when the context
     * is not an Activity or has no window.
     */
    private static int resolveTheme(Context context) {

        int id = -1;

        Activity activity = null;
        try {
            // The cast is the check; a ClassCastException means the context is something else,
            // such as an application context.
            activity = (Activity)context;
        } catch( ClassCastException e ) {
            Logger.warn("PartialViewDialog", "Received context is not a activity.", e);
            return android.R.style.Theme_Panel;
        }

        if( activity.getWindow() == null ) {
            Logger.warn("PartialViewDialog", "Parent activity is not visible.");
            id = android.R.style.Theme_Panel;
        } else {
            int parentWindowFlags = activity.getWindow().getAttributes().flags;
            boolean isFullscreen = (parentWindowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if( isFullscreen ) {
                Logger.debug("PartialViewDialog", "The parent of PartialViewDialog is fullscreen.");
                // getIdentifier returns 0 when the style is missing from the app package, and that
                // 0 is returned as the theme.
                id =
                    activity.getResources().getIdentifier(
                                                          "WebView.Translucent.Fullscreen",
                                                          "style",
                                                          activity.getPackageName()
                                                      );
            } else {
                Logger.debug("PartialViewDialog", "The parent of PartialViewDialog is not fullscreen.");
                id =
                    activity.getResources().getIdentifier(
                                                              "WebView.Translucent",
                                                              "style",
                                                              activity.getPackageName()
                                                          );
            }
        }

        return id;
    }

    /**
     * Creates the WebView and a PartialViewClient bound to it and connects them. Called from the
     * constructor after setOwnerActivity, so getOwnerActivity is already set; overrides run before
     * the theme field is assigned and before any views are built.
     */
    protected void initWebView()
        throws SDKException {
        webView = new ExtendedWebView(getOwnerActivity());
        webViewClient = new PartialViewClient(webView);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Replacing the view reattaches the current client, if any, so the pair stays connected in
     * either set order. The client keeps the WebView it was constructed with.
     */
    protected final void setWebView(ExtendedWebView webView) {
        this.webView = webView;
        if (this.webViewClient != null) {
            this.webView.setWebViewClient(this.webViewClient);
        }
    }

    /**
     * Counterpart of setWebView: whichever of the two is set last completes the pairing. A null
     * client makes load() return null.
     */
    protected final void setWebViewClient(PartialViewClient webViewClient) {
        this.webViewClient = webViewClient;
        if (this.webView != null) {
            this.webView.setWebViewClient(this.webViewClient);
        }
    }

    /**
     * Attaches the views, shows the dialog, then starts loading the URL. Returns null and shows
     * nothing when no client is set. options must not be null. Views are added here, not in the
     * constructor; each call first takes off those an earlier call added.
     */
    public final Dialog load(String url, RequestOptions options) {

        // The return value doubles as the success signal: this dialog, or null when nothing was
        // shown.
        Dialog dialog = this;

        if (webViewClient == null) {
            Logger.warn("PartialViewDialog", "No WebView client is set!");
            dialog = null;
        } else {

            if (options.useTimeout) {
                // 10000 ms, i.e. ten seconds, when the options ask for a timeout; 0 otherwise.
                startTimeout(10000);
            } else {
                startTimeout(0);
            }

            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Clears views from an earlier load so repeated calls don't stack WebViews or bars.
            contentLayout.removeAllViews();
            contentLayout.addView(webView, webViewParams);

            // Placeholder params; the measure pass calls fixLayout, which replaces them with the
            // docked size and rules.
            RelativeLayout.LayoutParams closeBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            if (closeBar != null) {
                // Added after the WebView so it is drawn above it in the RelativeLayout.
                contentLayout.addView(closeBar, closeBarParams);
            }

            show();
            // Registers this instance with the shared PartialViewManager singleton on every
            // successful load, after the dialog is on screen.
            PartialViewManager.getInstance().setDialog(this);

            webViewClient.loadUrlWithoutListener(url);
        }

        return dialog;
    }

    /**
     * Passes the value to the client's setTimeoutMillis and installs a callback that only logs. The
     * logged URL is empty when there is no WebView.
     */
    private void startTimeout(final int timeoutMillis) {
        // Does nothing without a client; load() calls this only after checking for one.
        if (webViewClient != null) {
            webViewClient.setTimeoutMillis(timeoutMillis);
            webViewClient.setTimeoutCallback(new JpWebViewClient.Callback() {
                    @Override
                    public final void onComplete() {

                        // Reads the WebView's current URL when the timeout fires, which may differ
                        // from the URL that was requested.
                        String url = (PartialViewDialog.this.webView != null)
                        ? PartialViewDialog.this.webView.getUrl()
                        : "";

                        Logger.error("PartialViewDialog","WebView is timeout!:");
                        Logger.verbose("PartialViewDialog"," in " + url);

                        com.ralnevan.android.Error e = new com.ralnevan.android.Error();
                        e.setCode(500);
                        e.setDescription("Error.  Request timeout.");

                    }
                });
        }
    }

    /**
     * Classifies the screen in dp and picks a dock mode, then sizes and anchors the WebView and
     * close bar in the container and sets matching window animations. width and height are the
     * space offered by onMeasure; values of 0 or less fall back to the visible display frame.
     * Needs the owner activity and window to exist, and returns early when there is no WebView.
     */
    public final void fixLayout(int width, int height) {

        Display display = getOwnerActivity().getWindowManager().getDefaultDisplay();

        int realDeviceWidth = display.getWidth();
        int realDeviceHeight = display.getHeight();

        boolean isTabletDevice = DeviceUtils.isTablet();

        float realDensity = getContext().getResources().getDisplayMetrics().density;
        // Converts pixel size to dp; e.g. a 720 x 1280 screen at density 2.0 is 360 x 640 dp.
        float dipDeviceWidth = realDeviceWidth / realDensity;
        float dipDeviceHeight = realDeviceHeight / realDensity;

        // A side of 400 dp or less counts as small. Small tablets get LowDef, small phones the
        // bottom 80% drawer, and any larger screen the right-docked HighDef; e.g. the 360 x 640 dp
        // phone above gets DrawerDockBottom80per.
        if (isTabletDevice) {
            if (dipDeviceWidth <= 400 || dipDeviceHeight <= 400) {
                dockMode = DialogDockMode.DrawerDockRightLowDef;
            } else {
                dockMode = DialogDockMode.DrawerDockRightHighDef;
            }
        } else {
            if (dipDeviceWidth <= 400 || dipDeviceHeight <= 400) {
                dockMode = DialogDockMode.DrawerDockBottom80per;
            } else {
                dockMode = DialogDockMode.DrawerDockRightHighDef;
            }
        }

        if (dockMode == null || webView == null) {
            return;
        }

        Logger.verbose("PartialViewDialog", "Fixing layout for " + dockMode);

        // Example: an UNSPECIFIED measure spec carries size 0, so the window's visible frame,
        // which excludes system bars, is used instead.
        if (width <= 0 || height <= 0) {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            width = rect.width();
            height = rect.height();
        }

        // Defaults, kept by the default branch: full size, centered.
        int layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
        int layoutHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        int layoutConstraint = RelativeLayout.CENTER_IN_PARENT;
        String layoutConstraintName = "center in parent";
        int closeBarWidth = RelativeLayout.LayoutParams.MATCH_PARENT;

        switch (dockMode) {
            case DrawerDockRightHighDef:
                DisplayMetrics actualDisplayMetrics = new DisplayMetrics();
                float actualDensity = getContext().getResources().getDisplayMetrics().density;
                display.getMetrics(actualDisplayMetrics);
                // Panel width is 400 dp capped at the offered width; e.g. density 1.0 and width
                // 1280 gives 400 px, and the height is the offered height minus 40 px for the bar.
                layoutWidth = (int)Math.min(400*actualDensity, width);
                layoutHeight = height - (closeBar == null ? 0 : closeButtonSize);
                layoutConstraint = RelativeLayout.ALIGN_PARENT_RIGHT;
                layoutConstraintName = "align parent right";
                closeBarWidth = layoutWidth;
                break;
            case DrawerDockRightLowDef:
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Width is set to the available height; e.g. height 600 gives a panel 600 wide and
                // 600 minus closeButtonSize high.
                layoutWidth = height;
                layoutHeight = height - (closeBar == null ? 0 : closeButtonSize);
                layoutConstraint = RelativeLayout.ALIGN_PARENT_RIGHT;
                layoutConstraintName = "align parent right";
                closeBarWidth = layoutWidth;
                break;
            case DrawerDockBottom80per:
                float heightAdjustment = closeBar == null ? 0f : closeButtonSize;
                layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                // 80% of the height minus the bar; e.g. height 1280 with an 80 px bar gives 1024 -
                // 80 = 944.
                layoutHeight = (int)(height * 0.8f - heightAdjustment);
                layoutConstraint = RelativeLayout.ALIGN_PARENT_BOTTOM;
                layoutConstraintName = "align parent bottom";
                closeBarWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                break;
            default:
                break;
        }

        Logger.debug("PartialViewDialog",
                 String.format(
                    "Positioning WebView at [%4d x %4d]\n" +
                    "                within [%4d x %4d], " +
                    layoutConstraintName,
                    layoutWidth,
                    layoutHeight,
                    width,
                    height));
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        webViewParams.addRule(layoutConstraint, RelativeLayout.TRUE);
        // Every mode anchors the panel to the bottom, so right-docked panels sit in the
        // bottom-right corner with the bar above them.
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        webViewParams.alignWithParent = true;

        // Resolves the mode's style name on each call, so the window animations follow the current
        // mode; a missing style gives id 0.
        int windowAnimations = getOwnerActivity().getResources().getIdentifier(dockMode.getAnimations(), "style", getOwnerActivity().getPackageName());
        getWindow().setWindowAnimations(windowAnimations);

        webView.setLayoutParams(webViewParams);
        // A fixed id lets the close bar's ABOVE and ALIGN_RIGHT rules refer to the WebView.
        webView.setId(1);

        // The bar sits directly above the WebView, right-aligned with it; in right-dock modes its
        // width equals the panel's, in bottom mode it spans the container.
        RelativeLayout.LayoutParams closeButtonBarParams = new RelativeLayout.LayoutParams(closeBarWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonBarParams.addRule(RelativeLayout.ABOVE, webView.getId());
        closeButtonBarParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
        if (closeBar != null) {
            closeBar.setLayoutParams(closeButtonBarParams);
            // Keeps the bar at least as tall as the button, matching the height subtracted from
            // the WebView above.
            closeBar.setMinimumHeight(closeButtonSize);
        }
    }

    /**
     * First lets Platform.suppressLongPressMenu swallow the event. A back key release steps back
     * through the WebView history, or cancels the dialog once there is none; other keys and the
     * back key's ACTION_DOWN go to Dialog's handling. Returns true when consumed.
     */
    @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (Platform.suppressLongPressMenu(event)) {
            result = true;
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP &&
                webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    cancel();
                }
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }

    /**
     * Client that ties page events to this dialog: it drives loadingDialog, closes the dialog on
     * dismiss and login-required commands, shows an error page or alert on load errors and
     * forwards mailto links. Several account and purchase commands are only logged here.
     */
    protected class PartialViewClient extends JpWebViewClient {

        /**
         * Set when a load error occurs with no page to go back to; the next finished page, the
         * error page, then clears history, so canGoBack is false and the back key cancels the
         * dialog instead of stepping back.
         */
        private boolean clearHistoryPending = false;

        public PartialViewClient(WebView webview)
            throws SDKException {
            super(webview);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The base client finishes its own handling before history is cleared.
            super.onPageFinished(view, url);

            if( clearHistoryPending ) {
                view.clearHistory();
                clearHistoryPending = false;
            }
        }

        @Override
        protected void handleNgcoreCommand(WebView view, String url, Bundle parameters)
            throws SDKException {

            super.handleNgcoreCommand(view, url, parameters);

            // Only dismiss_window closes the dialog, after the base class has handled the command;
            // it is a prefix match, so a query after the path still matches.
            if( url.startsWith("ngcore:///dismiss_window") ) {
                PartialViewDialog.this.cancel();
            }
        }

        @Override
        protected final void showLoading() {
            loadingDialog.show();
        }

        @Override
        protected final void hideLoading() {
            // cancel() also dismisses the spinner.
            loadingDialog.cancel();
        }

        @Override
        protected final void onSessionCallback(String query)
            throws SDKException {
            // Only please_login has an effect: it tells the listeners a login is required and closes the
            // dialog. Other session queries are ignored.
            if (QueryParser.parse(query).containsKey("please_login")) {
                // Only please_login is handled here
                Logger.verbose("PartialViewDialog", "please_login received");
                LoginController.getInstance().notifyLoginRequired();
                PartialViewDialog.this.cancel();
            }

        }

        /**
         * Token update is not supported in this dialog; like the handlers below it, it logs a
         * warning plus the query at verbose level and does nothing else.
         */
        @Override
        protected final void onOauthCallback(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle token update command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        @Override
        protected final void onLoginSession(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle SSO login command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        @Override
        protected final void onLoginCancel(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle login cancel command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        @Override
        protected final void onLogout(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle logout command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        @Override
        protected final void onIabPurchase(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle in-app billing command:");
            Logger.verbose("PartialViewDialog","command="+query);
        }

        @Override
        protected final void onTstorePurchase(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle T Store purchase command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        @Override
        protected final void onOllehPurchase(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannot handle Olleh purchase command:");
            Logger.verbose("PartialViewDialog", "command=" + query);
        }

        /**
         * Notification counts are ignored in this dialog.
         */
        @Override
        protected final void onNotificationUpdate(int page, int count) throws SDKException {
        }

        @Override
        protected final void onLoginSdkOutCallback(String query) throws SDKException {
            Logger.warn("PartialViewDialog", "Cannnot handle login sdk out command:" + query);
        }

        /**
         * Runs the base client's error handling first, then a platform branch: an inline error
         * page when Platform.isKorea(), the default connection alert when Platform.isJapan(), and
         * nothing more on other platforms.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Logger.debug("PartialViewDialog", "onReceivedError" + errorCode + ":" + description);
            Logger.verbose("PartialViewDialog", " in " + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);

            if(Platform.isKorea()) {

                // Stops the failed load before navigating away from it.
                view.stopLoading();
                // With history, steps back to the previous page; without it, marks history for
                // clearing once the error page finishes.
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    clearHistoryPending = true;
                }

                // Builds a self-contained error page with inline styles, an embedded data: image
                // and fixed text, so nothing on it needs the network.
                String errorHtml = "";
                errorHtml += "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />";
                errorHtml += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
                errorHtml += "<meta http-equiv=\"Cache-Control\" content=\"max-age=0\">";
                errorHtml += "<title>예시 게임</title>";
                errorHtml += "</head><body><div style=\"width:300px; margin:0 auto; padding:96px 0px 0\">";
                errorHtml += "<div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\">";
                errorHtml += "<p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;";
                errorHtml += "background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));";
                errorHtml += "text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">네트워크 에러</p>";
                errorHtml += "<div style=\" padding:22px 17px;\">";
                errorHtml += "<p style=\" text-align:center; margin:0;\">";
                errorHtml += "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS57q79ag04Jtbi9wd8nzEftFIOajA2MowfqNkbSqmr1dt+sb6tRNiqG4TmTjqiCl2IbMUTTMBBc4xMzATo2jkfl7u2ppEpZDx5PlGZYxLDsuUmtUvRT8G0k5BBHvOIRwc+I/Y1WojBFZNxGBQnqD+FTVzyk9uf7lAuo7DbrXbUH9yQXzthAk8DxDczTxXYNF0XDsZ1VSsWwnuXBwX8C4HsFYZeFSLNVh6D5JqSM8Wu5s7N+eyZ4zc8MolpCHYqg2nXBMdVCcTOS/XUrP0rGpt8ZbdtbaEH++DAuP5e2dJ8+BqHRYhYqdKvQZWy2jEj/Ssf+kCTUdZ7O7Nkj8TiqHPbSZ9pYOV8JiFxSVJyBBumqqrtsdj/PtQMe7PuW2x0unOKzKsJhLrTp2RvSzKSsHnRJQT3n3U8EfGDAjjL3O1j7FbrJQXXfO3skk3hKpcuMLZYPpq4bs2Pt+4Y2TCwZQKi+JsqEuvGC2LhkvhbD6XPyX5LltTnu8WGlCwYuMudjCMUCLDwZGTw0t8sNyUaMOa1pUvytRb0kX0JCrv+d5ahjN1X8/CEptC7oaPkqxkMtNhjmZvZlosrb3JCs3zaC/Ebk6Yjfe7ipVfbfN0XX/PttW+5/4oAo3Y6Df3e8KpUkz1gjk8LtWR0lEDnAPTZIyfQcCxuWhVs7m9qKgsLBw1gRsTHt/7OwsTfFNMMKSb25N3Vmmq8j7GLAy/SKTh/3xsIE0+TGtuvNPUf+3nUdj9Ks/SY3YVfAfq5OuDz+WVMgdIeXTCanf5OO+Y3b9pXC2XMaiaY9e5M2yaXJZKPFFq5vWOGcRtUlgsQ8CmxY6QEAC7v3wYKZfJbrFh8OoEuyCJVC4F/OsmTq0S8gLZhN0dXZcOs7DgtfymiqLpnSsGCyu9Y3LqqJ6y1H11M6WPoFjLpAC6sVMS2mH7Zk7HoAsZ0m/c0u9kXuSy8ja+uPS5yrW0xYKMMKdTTzvmwEEHTa6fjlclZplaXn12FHkKjdFlaV2+NAYwq0KUbdUkXtGEYH0IBO3f6Ypr6Kjr4ygk+c2e1QvmmcBlmRSwxmzgiUytOxnxPHfAgYeC7dW4eR3sE3J+GI8LUyhLXNCgxm8ctcQ8ciZaXj0upIYkc0uKuqy8NUk0NWobytLsNIvvXu9eOeJkn3X+KLVj76Zv6YRChjDXtawKwqRsI5ts+pvd4fGtgVp6NaSidTi12Snxl/zN4O8NC6E4qrv6V2QqJbYF6rVM/wg3JNAe1z85xKzP1l6WEwQTH9y+XGhW5fyc1d6tHAG5jiNeCq0Cu3hFUX67d+tn7Rtoo3Ok3Q2/VOMt+YrCl7w0SO/lTw0LeH7hKBNaRQs9XuSmIhV6yDGonaG9k+fWdKgzHRfDNFE/j0FHA3lS6UqTkdjydjQxlqG7u9/N2K6NFvZiwiCJfzfzwKOeHTwhfTGbwaxvTj7f7wfDyylzP3yXhRh7gEwT/1rm4oI7oDvEfjYkMYRDWVI8wjgSNTxC7/BLt+kWoZSStiCfz2eQX1Rtr5eQGxmqwEC5BHk5jt8+aMV2+Tw+yX5yXmtDk7zFlpY8y1P3R4QudMtP+zXg2lrgv+V8Sf0CbjbqeNrl+t/T6JvX6P7rTmY9bSbGq4zwEMPgLe1MOWkq5L3UhfW3Nh58DzbFEuJXVrgT8g51M9qy7cKlQoRq+7WgOHzxRWR+pYMrD5jq6pM+KLNYdUGCvx8mrbr4nD4aS9K7ck1sUS/d7lt1PVzNsrpWTSi9oT1bpXA7N/OYE36nCxeSlKyO6aG+5fmUDR4rKhVZbcGJ7EEyrKv9ZfxH6P9hI7V+Xx4pB9VeoeIb0VJnh2hW09DlaE1I2oPy+4jDsl8o8eOw7NgxnOXqiZ7a55GZUazKcsnYDfoR6n9C3MWP/RVWQY0xqTtHWKzN2JzyzVYkmWQPFYrkW0KNeRwPZvSWqMOWpA0LzHfhWJBdutQStpAgaOXBOwWHeUqm3CFldnubM0Pvmo7uPjWhHPF5GwPJcBH1k9bbBUpcNRIzssBwy0SqtkeOdM6t3QqqKdjkgCo+h8Ah0lR1DU/e+zG/h2d2bRyzXTSaXmwMx1LvGH1kFdL+TWl3jq3bxRE+vqEhLlEfAr6KcsrR6dOK6RbuP/Nfr+FVOnaLprJezMXVQ+4GbCSkrJkjH8wR4w1tAfn00iSoCtrY+Lxq/6nWdSssYa1Az5lDnGNTZLa7GnZK6ROVqjZLAQ5mLYWoLo3zYhPsDjSxAFF4DU84fZ4GdS5PGcgtVfXWz67b7v0jc4fQCxlk0bL5lprlOpxU4x6P5nAObLwkxWBeDLxZrk2iEBFBZx0ZbdxYXNtvdBMfU2r6DYL6D/4YBOEyD1gp2NNdTBRcQkxAuZb5Bj8x2m1y5qAcZkZnq5BIHo2Hb+Du1/xHAKE8sLF2G7yI7lBKVWH1l9rIYZ3Pmk7gdWIS2OoyYtAf6mAv/nGS+RfnxYbPxbHIx4hKfXv7i8oZp7S2x9LjthB2p2J4fhZpdrwOeUAJ5wFeGfD8qlgwPCyTAgp9mYHRIJPHmzDWQZIeX7zzmJpTQWtBcUjZA9UtMzPpTI7Ks6h7wAB+rqPBM4uBBhh41EfW8qPdWQ4UNXmPUqTdFQxoykTTZ4TpLHwbLzWm+pfaR7dVMpqhbK0/PCu5iHe4t0vmY+7LzSmmZuc5AzXF9UH+QnjQ9lHTCQ3emEuxE1c8bcVyJXs/zjqHd2E0CBbCvEoi3F3UpHPnXh2ZSsYZ0UbjI8O8K9brngKjOdx8ErH/CgT7bqS0EdmhB1pGt5fqp+gJ1b/15BGWlxoS8p1N9eQUrqXLzyWJ9lIR1OVU2IYNsTx8F0t3+DhH7+TeNMJ+KXGQ4R2MF+sx5nOLHTE34mSt/q+rrGMKhe5Qb+wAY1kt4i4oHbp7J2UGwvyXWm1l9hvpQdYPA3a0sUvFLMF0kiBbzCpgU3Q4fjoxeM0lGfR5Aj7f56v6Nk0OiR/7vFvvkgFK0Mvt0kpI5L9Ikcj8y0tOIU9A2v8Cb6jzp6dDbF2a5o1JWxN0cF8TUwjJdhbAJyuJ3bqNp+MyAdxm1pkOPMK/5Xq4MfM3p14oLZyFTpllw1JQaOtqLB9LPzpJb6S4NbzhdAsd2C+3g2v7f2Yl3rtI2ZIQWX0p9sUY+Ws3P3YjNwr3YqYiTMc7nNx5m+N1qwsR8Pfvn5lsJ3wdcsg6/g+WJi2h+1y7lLc9mJIwg7Vq9P/4Gdt1Ya0iEJd7/ufivu0lT/PxW0b+d1b/HzXhS/Jf3+sZLl1L4TLS6HkNz/xiY2tb8xvXfrS+k2Xk/OHcZ6GTj8sNuM+VC4+iuuabj9RqaL8SjWwoJ8U8oWhmZI/F2k8VtMxkR8Kk0I4jdgCDK2vN+RRMU10dwMNXSiOuYvZGKuLFu9f6E7Zi6q+b0N6wQ4Ck1n4ZIZvLlvb2gkgj04Uo6hVWzBs2gZXQD1z8yaLd36SgQCsGivlJLVbsYRJfLkt2R4cDHcsJYZ5bg7qKmGhHnZUx+Qpxpnr0Pcnx/FqxY6SeRK4zkoXb6xG/l8bQ/2wMNfmC0y49Cy/5eqRNWGzoP0GRpzWJg0N1wPwK+3cdlHdl5oQ6e4gTiMzf/VzLeSqzSxVyJ3YKQSNMSbpF2SDlO7lVmZlAi1bXq3jiV+WXZSBzMyhDvXs+pdmbg4FLA7/HVkIQIkdngHnB4I5Vqj2b3g3Ws2ZcjcNfqvCMnxxcjRK3WMjqtJ2L1RJtEsD8sK9QLUtYUHx4d0U4EXwvn6nlbVFVOqHcZjQvrVzVjOClHXEEJd7/1Vm/zBBPRbLf2f27/43aVZvMR+hT2/P3dfl7u7vQO+WvY4rU0l6qqYp0Q1H/7xxpvKz70P3ni5y3z7Q4+b8Vl36gvPj+0Dbl/9bPsVPOSx8hnfkHlr8AyRSZyUTHr/9tWD1eH3PuLU/t3sYNTF1LGFKIGDBljNPvX6iBxsS8EkO3ykKa3k/XgBoD/VPQvGQeYKBOQ1RfxXhs5cfN2d7R2+Nh6Ff3DzWf8sUrc9AUi8a+e6vXbTAP8oXRfoQCUXIykoP1ZeZgUZOxRUYxqmJGr8vYXkDGMB3JIBw2fP/bhCOq2+3y+1nqZuM/aGbv+N5zZzJDFxM+3r7ZWBOV+tJ6++lZyWvQe5bcfDXBKXQ/mKc9JCOdbv0EaSDWNdHqKq3rqHQg4xBaeHvbt+6zxZYm1n7tJfCwtsl2cZb0n98YJZsKZCDMldpnM6CjsA+y1T7eQwgN/3/DhaX/kO//vvkl09Fr+dDJrnUO21eTGhwHxgjKPsOCpDm/8s7A4zaTPy0XWbkH7ve4D0frDMPLkH4iBVH1uhgQd6AzO2wRaWxp/H+OX0q78r6bnTDcDcvnq7lhh/DY0TfDJIH1uJh5Rh69VOQhm2F+iy1k6KiT6K6rx+u23Zd3sX3FDhMIqrs27xrDyhfqdtWYSRVh2x0WHLNmT3NJjVAwZPfBl/b3XK8x/G+5V0VZVAjf8mVOYPdbw/1Lj3yKnbz55cJKxkmJsL4+Q+/PoRVhVKxVgfeNOwzCwJU0o3OxtF+vutNT/wKYWufKwrl9Qqo2lnUAaHU3eUxJ3A4LgKsz5qZJ2GZNg6tqjfvOCXqjj7rM7nWAPDaTf0tx9mA7x3c6zpLUEqmMNsK33G5kVfv/sCtJh6DnRk+WOoHUyd0BfKG4XdP4uq8v6T6b/z9hTDo32rV9qJvQ8Fsa3ruUYkPT5e2WvDVbt10kGWvwFhgzvfOK2n5v9IdmMkZ0zHw3Jrfhh1U03SOGoRWV8TK3tyW7bYxA+z5bhL5V+vz9r6F8H+7Mpj5dOfU8IhNVG2M4ndDi3nyQZ0b40cU6tQkC4c1ZPMNJ0HD5x7lfc4b3Y1rq7LzLrqb77EnbNcuEEr5ZTAnoWV9rrFxGyhd+hSqXvbTgzJrq6Y6LVoXn6Xl0YQwTmA6JxZfLZsD98r2kuyoeyCgLSNjzHd2Z7xNmTeD6r2SVwRtP5sPB3yE6Wc7AZGlG7k3JCdZbwZoy/7yUIrDO5Q+/F+Lt0v3pUhKxq/P6Y0qk+UcFSuW8pZd6gjeq+6pbQ0/pwwd5eHvl0ZcczzY7NQc+QBq1m4O6kMzX7DTfAVQnR9+bBNbAyX7p5Gk5sBSQ/z8m+n3Xr8o3aW6bnBUy8R+9SdzyLOFJvL2mPRv0VDtbwp9LdFw3NQb0GTZbZzhnvnCPAbgEr0XJfLV3jr3/RaLgjl+eFD3pBq6/wTzWDyFfBmT5lqVqp83GkoO5fzRg6H6NHtdE4ebP0bFFtClh8Zz5y5kVk3LH7NdtIuaRsY87fz3b3CZRYdZp/w8WjqLLxjbu5M1f8Kmk1X9rZ3/LJUBiSZ1RJ+hbeJ5bNbP6r9kxFgR/Oq5zHXuQhnNPZZqbUa9LaT4tHdDg5KdUTVf4rpLo8Fv+sLqdQEKZHcpe91sO/8vpP7U5/S28cpu5ajbxVsBKvLlzdO0jWuLd5i+IdTy6v0X+0PVVb8zsXp1MqfXZP8AmU4KjN2jBeoZLOq5RZFgS37wFuOSkRW3xUt2/C7WKt6mO0c+FqbSL8hrk1z0fQYy1HIBg2k4lZBJrOIvXodhdkq0U1lrkmUZLxTW/XJ7C1nvqcaOwLM6PLq3z9h7iF1J4TrT6P+ItHnOQ3+3e9ln5FX1ReEYSu3+kqHzWz6f3K59f4hzHf8o7XCOUL4rEZ7LA9JB3PZxRmgfkoTC3V0UW3KzXOB+5S6/CxPZ5SN2zEgMMjbkDjEnUSbNNg33vtnD/l1WfT5eN0BJ7Cfc3b9TkYl3oqcgqR9xnwpkhxRYVqEtuYjxbYRMOSN7bj05g2xI4NZtMG6LWkc2w0bUh6zVpt0WZbeSA3PCXtR3iCQY5VhtXEPYYHwo+TmnV1/l2I7i8VOe3q0IJ7KPUEZ7p2N9v1r9Y7iC+6c69gmmtPuJxT2r7pT2IapuX7I5uh19uzBVxHK1C7fSYlJFAx0j9uRVJ3Hz0zxGf5fF+K3N6Q4qZlX5sVoaE5snaX4O0vQxS3aDuKOqt8BFG5fHtDsAbUfPvn2dM8k1wdOVVYMQfMtdhtcWPTz1dyM59WqJTuL/3d0/XsO6tbd2nKUG3oHO+cqgoQhXvJBD1MYWXrFTvvxemWmJsBD7LmbNZsn0TeP/9u3Dq/ukOC5mbKg/i2dXbv4Xcw5j3o75oWVfDG/hVvh+/1/R11CCQLYw5nC5Yhr8hZPVqqBf+1QWKR2XgJFWNnkW7H5N1SH8+38q4wOyWg+t1LdIP/5/4uHxdvOwY7g9i2zh4x9ml1qTxmbLAxT4D/C+A6u7qgg7kPUSlvEvD/k7lYGZpzWn4bcY0Pb3Yl7uqrNDQ0/9pw1vmYZcgOUOHe+/h3YnW2g/5Sax36dh5z0j0/6Wzb3d9TzL0E+Q3vqcw7NVQRh+2T4v4rxDz2xNTL8Q9UGyn3VBlbG24sW1Wk/JFzJj7OHzWLhJVPrLq/+I4TPlXrzdj9c7+gU9fX3p5HRl9v1P9ap/UG3HOjgq3lP8P0rx8wB/ky/C82g/QyLyLdyq4b9t5PqCvKuY5aW7/kFyzTuabPYcfQjJu8tMpVwCDu5Rz2EwWvzxfU5bHvX7T0XjyyBXP4w/Vd9R0OBAAAAElFTkSuQmCC\" width=\"54\" height=\"49\" >";
                errorHtml += "</p>";
                errorHtml += "<p style=\"margin-bottom:0; line-height:1.5;\">네트워크 연결 상태를 확인 하시고 다시 실행해 주세요.</p>";
                errorHtml += "</div></div></div></body></html>";
                // Null base URL; failingUrl becomes the history entry for the error page.
                view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", failingUrl);
                // Hides the spinner directly, since the error page replaces the failed load.
                loadingDialog.cancel();
            } else if( Platform.isJapan() ) {
                Logger.verbose("PartialViewDialog", "errorCode: "+errorCode);
                // The alert comes from the base client; errorCode is only logged.
                showDefaultConnectionAlert();
            }
        }

        @Override
        protected final void handleMailtoLink(String mailto) {
            // ACTION_SENDTO with the mailto URI asks for an email app; it is started through the
            // proxy activity from the main activity rather than from this dialog's owner.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
            RalnevanProxyActivity.startActivityViaProxy(ActivityStateManager.getInstance().getMainActivity(), emailIntent);
        }
    } // End of PartialViewClient
}
