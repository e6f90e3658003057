/*
 * Runs a login flow in a dialog that owns two ExtendedWebViews, each with its own
 * LoginWebViewClient. loadPage hands the URL to prepareLoginView. That method stops loading in
 * both views, chooses one from the request options, sets its timeout, loading spinner and
 * pending-timeout flags, and shows the dialog for interactive requests. Commands and errors coming
 * from the pages are forwarded to the LoginController singleton. The dialog also filters keys,
 * maps back to page history in the visible view, and clears that history on dismiss.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

/**
 * Login dialog holding two web views. Index 0 is the dialog's visible content. Index 1 loads pages
 * without the dialog being shown. RequestOptions.interactive picks between them per request.
 */
public final class JPLoginDialog extends WebDialogBase {

    private static final String TAG = "JPLoginDialog";

    /**
     * Keeps a web view together with the client installed on it, so the timeout callback can read
     * the view's URL and report through the same client.
     */
    final class WebViewHolder {
        public WebView webView;

        public LoginWebViewClient client;

    }

    /**
     * Both views use this client type; it reads the outer dialog's portrait, showLoading and
     * loadingDialog fields, so those settings apply to whichever view is loading.
     */
    public final class LoginWebViewClient extends JpWebViewClient {

        public LoginWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load the page's own layout_portrait or layout_landscape script
            // function is called, chosen by the orientation captured in onCreate; before onCreate
            // runs portrait is false, so landscape is used.
            super.onPageFinished(view, url);
            if (portrait) {
                view.loadUrl("javascript:layout_portrait();");
            } else {
                view.loadUrl("javascript:layout_landscape();");
            }
        }

        @Override
        protected void onSessionCallback(String command) throws SDKException {
            LoginController.getInstance().handleSessionCallback(command);
        }
        
        @Override
        protected void onOauthCallback(String command) throws SDKException {
        	LoginController.getInstance().handleOauthCallback(command);
        }

        @Override
        protected void onLoginSession(String command) throws SDKException {
            LoginController.getInstance().handleLoginSession(command);
        }

        @Override
        protected void onLoginCancel(String command) throws SDKException {
            LoginController.getInstance().cancelLoginDialog();
        }

        @Override
        protected void onLogout(String command) throws SDKException {
            LoginController.getInstance().logout(new Ralnevan.OnLogoutComplete() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSuccess() {
                }
            });
        }

        /**
         * Notification counts are ignored in the login flow.
         */
        @Override
        protected void onNotificationUpdate(int unreadNotifications,
                int unreadFriendRequests) throws SDKException {
        }

        @Override
        protected void handleOutCommand(String command) throws SDKException {
            LoginController.getInstance().handleOutCommand(command);
        }

        /**
         * Purchase commands are only logged; this client performs no billing.
         */
        @Override
        protected void onIabPurchase(String command) throws SDKException {
            Logger.warn(TAG, "Cannot handle in-app billing command:");
            Logger.info(TAG, "command=" + command);
        }

        @Override
        protected void onTstorePurchase(String command) throws SDKException {
            Logger.warn(TAG, "Cannot handle T Store purchase command:");
            Logger.info(TAG, "command=" + command);
        }

        @Override
        protected void onOllehPurchase(String command) throws SDKException {
            Logger.warn(TAG, "Cannot handle Olleh purchase command:");
            Logger.info(TAG, "command=" + command);
        }

        @Override
        protected void showLoading() {
            // The spinner appears only if the last request passed through prepareLoginView set
            // showLoading; hideLoading dismisses it regardless.
            if (showLoading) {
                loadingDialog.show();
            }
        }

        @Override
        protected void hideLoading() {
            loadingDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs the base client handles are claimed first; only the rest are routed by path
            // below.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            // In Korea only the /_from_sdk path goes to the external browser, through the proxy
            // activity, and every other path loads in the view. Elsewhere the rule is inverted:
            // the listed login paths stay in the view and any other path opens the browser. For
            // example, /_lg stays and /help leaves.
            if (Platform.isKorea()) {
                if (path.equals("/_from_sdk")) {
                    Logger.info(TAG,
                            "show url in default browser:" + url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                    RalnevanProxyActivity.startActivityViaProxy(view.getContext(), launchBrowser);
                    return true;
                } else {
                    return false;
                }
            } else {
                // paths outside the login flow are opened in the default browser
                if (!path.equals("/_lg") && !path.equals("/_logout")
                        && !path.equals("/_sdk_auth")
                        && !path.equals("/_sdk_chk2")
                        && !path.equals("/_sdk_chk_initialize")
                        && !path.equals("/_sdk_chk_and_auth")
                        && !path.equals("/_sdk_remember_me")
                        && !path.equals("/_sdk_remember_me_grant")) {
                    Logger.info(TAG,
                            "show url in default browser:" + url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                    RalnevanProxyActivity.startActivityViaProxy(view.getContext(), launchBrowser);
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onLoginSdkOutCallback(String command) throws SDKException {
            LoginController.getInstance().handleLoginSdkOutCallback(command);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // With the inherited listener set, the base client handles the error; without it, the
            // code and description are wrapped in an Error and sent to
            // LoginController.onAuthError.
            if (listener != null) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                error.setCode(errorCode);
                error.setDescription(description);
                reportError(error);
            }
        }

        /**
         * If LoginController throws SDKException the error is only logged and goes no further.
         */
        public void reportError(com.ralnevan.android.Error error) {
            try {
                LoginController.getInstance().onAuthError(error);
            } catch (SDKException e) {
                Logger.warn(TAG, "LoginController is not initialized.", e);
            }
        }
    }

    private ProgressDialog loadingDialog;

    private boolean portrait;

    /**
     * Always two entries, filled in the constructor; entry 0 also becomes contentWebView.
     */
    WebViewHolder[] webViews = new WebViewHolder[2];

    /**
     * Overwritten from RequestOptions.showLoading on each prepared request with options, and read
     * by the clients' showLoading.
     */
    private boolean showLoading;

    public JPLoginDialog(Context ctx)
            throws SDKException {
        super(ctx);
        // The context must be an Activity, or this cast throws ClassCastException.
        setOwnerActivity((Activity) ctx);
        // create 2 webViews
        for (int i = 0; i < webViews.length; ++i) {
            WebViewHolder webViewHolder = new WebViewHolder();
            webViewHolder.webView = new ExtendedWebView(
                    getOwnerActivity());
            webViewHolder.client = new LoginWebViewClient(
                    webViewHolder.webView);
            webViewHolder.webView.setWebViewClient(webViewHolder.client);

            webViews[i] = webViewHolder;
        }

        // Only the first view becomes the dialog's content and is laid out in onCreate; the second
        // view is used for loads while the dialog stays hidden.
        contentWebView = webViews[0].webView;
        contentWebView.setId(2140733441);
        
        loadingDialog = new ProgressDialog(ctx);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(ResourceStrings.getString("読み込み中\nしばらくお待ちください"));
        loadingDialog.setCancelable(false);
        showLoading = false;

        // Dismissing wipes the visible view's back history, so the back key on the next showing
        // cannot return to pages from an earlier login.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearHistory();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager wm = getWindow().getWindowManager();
        Display d = wm.getDefaultDisplay();
        // remember the orientation
        if (d.getWidth() < d.getHeight()) { // portrait orientation
            portrait = true;
        } else { // landscape orientation
            portrait = false;
        }

        float[] containerSize = null;
        // Korea passes {-1, -1} to layoutWebView; other regions pass the base class's tabletSize
        // or phoneSize depending on DeviceUtils.isTablet.
        if (Platform.isKorea()) {
            containerSize = new float[] {
                    -1.0f, -1.0f
            };
        } else if (DeviceUtils.isTablet()) {
            containerSize = tabletSize;
        } else {
            containerSize = phoneSize;
        }

        layoutWebView(webViews[0].webView, containerSize);
        setCancelable(cancelable);

        // Only at API level 16 is the visible view switched to software rendering.
        if ( Build.VERSION.SDK_INT == 16 ) {
            webViews[0].webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Cancelling the dialog, for example by back when cancelable, cancels the login in
        // LoginController; if the controller is not ready the exception is logged.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    LoginController.getInstance()
                            .cancelLogin();
                } catch (SDKException e) {
                    Logger.warn(TAG, "LoginController is not initialized.", e);
                }
            }
        });
    }

    /**
     * Nothing loads when prepareLoginView returns null.
     */
    public void loadPage(String url, RequestOptions options) {
        JpWebViewClient client = prepareLoginView(options);
        if (client != null) {
            client.loadUrl(url, null);
        }
    }

    /**
     * The millisecond value is always passed to the client. Only a positive value installs a
     * callback that logs the current URL and reports a code 500 error through reportError.
     */
    private void startTimeout(final WebViewHolder holder, int timeoutMillisecond) {
        if (holder == null || holder.client == null) {
            return;
        }
        holder.client.setTimeoutMillis(timeoutMillisecond);

        // set timeout handler
        if (timeoutMillisecond > 0) {
            holder.client.setTimeoutCallback(new JpWebViewClient.Callback() {
                @Override
                public void onComplete() {
                    String currentUrl = "";

                    if (holder.webView != null) {
                        currentUrl = holder.webView.getUrl();
                    }

                    Logger.error(TAG, "WebView is timeout!");
                    Logger.info(TAG, " in " + currentUrl);

                    com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");
                    if(holder.client != null){
                        holder.client.reportError(error);                       
                    }
                }
            });
        }
    }

    /**
     * Loading is cancelled in both views before one is chosen, so an earlier request cannot finish
     * in either view. Example: interactive true with useTimeout true picks view 0 with a 10000 ms
     * timeout and shows the dialog if it is hidden. Null options pick view 1 and change no
     * timeout, spinner or pending setting.
     */
    protected JpWebViewClient prepareLoginView(RequestOptions options) {
        if (webViews == null) {
            return null;
        }
        for (WebViewHolder w : webViews) {
            if (w != null && w.client != null) {
                w.client.cancelLoading();
            }
        }

        WebViewHolder usingWebViewHolder = null;

        if (options != null && options.interactive) {
            usingWebViewHolder = webViews[0];
        } else {
            usingWebViewHolder = webViews[1];
        }

        if (usingWebViewHolder != null && options != null) {

            if (options.useTimeout) {
                startTimeout(usingWebViewHolder, 10000);
            } else {
                startTimeout(usingWebViewHolder, 0);
            }

            if (options.interactive) {
                // setCancelable is applied again after show so each new showing uses the current
                // cancelable value.
                if (!isShowing()) {
                    show();
                    setCancelable(cancelable);
                }
            }

            showLoading = options.showLoading;

            if (usingWebViewHolder.client != null) {
                usingWebViewHolder.client.setTimeoutPending(options.timeoutPending);
            }
        }

        if (usingWebViewHolder == null) {
            Logger.warn(TAG,
                    "WebView for login is not initialized");
            return null;
        } else {
            return usingWebViewHolder.client;
        }
    }

    /**
     * Resets the load state of both clients.
     */
    public void pauseWebViews() {
        if (webViews != null) {
            for (WebViewHolder w : webViews) {
                if (w != null && w.client != null) {
                    w.client.resetLoadState();
                }
            }
        }
    }

    /**
     * The order of checks matters. The search key is always consumed, then long-press menus are
     * suppressed. Then, on a back key press, the visible view goes back in its history if it can.
     * Otherwise the key is consumed when the dialog is not cancelable, or passed to the default
     * handling, which cancels the dialog.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // always consume KEYCODE_SEARCH (including UP and DOWN action)
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (Platform.suppressLongPressMenu(event)) {
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (isShowing() && getWebView(0) != null
                        && getWebView(0).canGoBack()) {
                    getWebView(0).goBack();
                    return true;
                } else {
                    if (!cancelable) {
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Valid indexes are 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    public WebView getWebView(int index) {
        if (webViews != null && webViews[index] != null) {
            return webViews[index].webView;
        } else {
            return null;
        }
    }

    public void clearHistory() {
        // clear history
        if (getWebView(0) != null) {
            getWebView(0).clearHistory();
        }
    }
}
