package com.ralnevan.android.jp.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ReportingWebViewClient;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.QueryParser;
import com.ralnevan.android.utils.ResourceStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JpWebViewClient
 */
public abstract class JpWebViewClient extends ReportingWebViewClient {

    /**
     * One-shot completion hook, run when the connection alert's OK is pressed, including the alert
     * raised by a load timeout.
     */
    public interface Callback {
        public void onComplete();
    }

    /**
     * Listener that does nothing; its shouldOverrideUrl answer has no effect because
     * shouldOverrideUrlLoading ignores the return value.
     */
    public static class EmptyListener implements Listener {
        @Override
        public void onError(String errorMessage, String errorUrl) {
        }

        public boolean shouldOverrideUrl(String url) {
            return false;
        }
    }

    private WebView webView;
    private String userAgent;

    /**
     * Timeout for each page load in milliseconds; 0 or less disables it, because scheduleTimeout
     * returns early unless this is positive. Every error and cancel path resets it to 0, so it
     * must be set again before the next load.
     */
    private int timeoutMillis = 0;
    /**
     * Passed to showConnectionAlert when the timeout fires; null means OK just closes the alert.
     */
    private Callback timeoutCallback = null;
    /**
     * Set on every loadUrl call, including to null, so commands that load URLs internally detach
     * the caller's listener.
     */
    protected Listener listener = null;

    /**
     * Initialize JPWebViewClient
     * @param _webView WebView
     */
    public JpWebViewClient(WebView _webView) {
        webView = _webView;
        // Read once from the WebView settings at construction; later changes to the settings are
        // not reflected here.
        userAgent = webView.getSettings().getUserAgentString();
        Logger.debug("JPWebViewClient", "mUserAgent=" + userAgent);
        timeoutMillis = 0;
    }

    /**
    * Triggers HTTP Basic Authentication (only for development)
    */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.debug("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);

        // Credentials the WebView already stored for this host and realm take priority over the
        // development config file.
        String[] info = view.getHttpAuthUsernamePassword(host, realm);

        if (info == null) {
            Logger.info("JPWebViewClient", "Http Auth is required");

            // Load info from the credential file
            JSONObject devConfig = Ralnevan.loadDevelopmentConfig();

            // Every path must end in either proceed or cancel on the handler, otherwise the
            // request is left waiting.
            if (devConfig == null) {
                handler.cancel();
                Logger.debug("JPWebViewClient", "There is no development config");
                return;
            }

            try {
                // Expects an array of objects with "host", "realm", "id" and "password"; a missing
                // "basicAuth" key or a missing field throws JSONException, which cancels the
                // request even if a later entry would have matched.
                JSONArray basicAuthInfoFromFile = devConfig.getJSONArray("basicAuth");
                boolean success = false;
                for (int i = 0; i < basicAuthInfoFromFile.length(); i++) {
                    JSONObject infoFromFile = basicAuthInfoFromFile.getJSONObject(i);
                    Logger.debug("JPWebViewClient", "Auth Candidate:" + infoFromFile.optString("host") + ":"
                            + infoFromFile.optString("realm"));

                    String keyHost = infoFromFile.getString("host");
                    String keyRealm = infoFromFile.getString("realm");
                    String id = infoFromFile.getString("id");
                    String pw = infoFromFile.getString("password");

                    // Host and realm must both match exactly and case-sensitively; the first
                    // matching entry wins.
                    if (keyHost.equals(host) && keyRealm.equals(realm)) {
                        handler.proceed(id, pw);
                        success = true;
                        break;
                    }
                }

                if (success == false) {
                    handler.cancel();
                    Logger.debug("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
                }
            }
            catch (JSONException e) {
                handler.cancel();
                Logger.debug("JPWebViewClient", "cannot process HTTP Auth:", e);
                return;
            }
        } else {
            // Index 0 is the user name and index 1 is the password, the order
            // getHttpAuthUsernamePassword returns.
            handler.proceed(info[0], info[1]);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);

        CookieManager cookieManager = CookieManager.getInstance();
        String baseHost = getBaseHost();
        Logger.debug("JPWebViewClient", "baseHost=" + baseHost);

        Logger.debug("JPWebViewClient", "CookieManager.getCookie()=" + cookieManager.getCookie(baseHost + "/"));

        Logger.debug("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());

        if (listener != null) {
            // The returned value is ignored.
            listener.shouldOverrideUrl(url);
        }

        // Returning true keeps the WebView from navigating; command URLs are handled here and
        // never loaded.
        if (url != null && url.startsWith("ngcore://")) {
            try {
                handleNgcoreCommand(view, url, null);
            } catch (SDKException e) {
                Logger.warn("JPWebViewClient", "Unexpected exception is found.", e);
            }

            Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
            return true;
        } else if (url.startsWith("mailto:")) {
            handleMailtoLink(url);

            // Return true to stop loading the URL's page contents.
            return true;
        }

        // A URL without a host, such as a relative or opaque one, is checked as the empty host.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        boolean isSdkHost = false;
        // If the login controller is not available, the host counts as not covered, so the URL is
        // redirected.
        try {
            isSdkHost = com.ralnevan.android.jp.JPLoginController.getInstance().isSdkHost(host);
        } catch (SDKException e) {
            // Treated as a host not covered by the SDK.
        }

        if (isSdkHost == false) {
            try {
                // If the URL is not authorized for the SDK, go
                // through the client external redirector

                String redirectUrl = "http://" + baseHost + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");

                Logger.debug("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to " + redirectUrl);

                loadUrl(redirectUrl, null);
                return true;
            }
            catch (UnsupportedEncodingException encodingException) {
                // Swallow exceptions.
            }
        }

        // Reached for covered hosts, or when encoding fails; returning false lets the WebView load
        // the URL itself.
        Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);

        return false;
    }

    /**
     * Returns the empty string when ApiConfig is not initialized, after logging the failure.
     */
    private static String getBaseHost() {
        String baseHost = "";

        try {
            baseHost = ApiConfig.getInstance().getBaseHost();
        } catch (SDKException e1) {
            Logger.warn("JPWebViewClient", "ServerConfig is not initialized.", e1);
        }
        return baseHost;
    }

    /**
     * Subclasses show and hide their own progress UI. hideLoading is called from the finish,
     * error, cancel and reset paths.
     */
    protected abstract void showLoading();

    protected abstract void hideLoading();

    /**
     * Replaces rejected content with an empty document. A null argument falls back to the WebView
     * given at construction.
     */
    private void showBlankPage(WebView _webView) {
        if (_webView == null) {
            _webView = webView;
        }
        _webView.loadData("<html></html>", "text/html", null);
    }

    @Override
    public void onPageStarted(WebView _webView, String url, Bitmap favicon) {
        Logger.debug("JPWebViewClient", "onPageStarted=" + url);

        // A disallowed page is stopped before the timeout or the loading UI starts, so neither
        // needs undoing here.
        if (QueryParser.isAllowedUrl(url) == false) {
            Logger.error("JPWebViewClient", "Could not load the url:" + url);
            if (listener != null) {
                listener.onError("Could not load the url via the SDK.", url);
            }
            _webView.stopLoading();
            showBlankPage(_webView);
            return;
        }

        if (listener != null) {
            // Nothing is reported to the listener here.
        }
        // Restarts the timeout for each new page, replacing any timer that is still running.
        scheduleTimeout(timeoutMillis);
        showLoading();
        super.onPageStarted(_webView, url, favicon);
    }

    @Override
    public void onLoadResource(WebView _webView, String url) {
        Logger.debug("JPWebViewClient", "onLoadResource=" + url);

        // Every subresource is checked too, so one disallowed image or script blanks the whole
        // page.
        if (QueryParser.isAllowedUrl(url) == false) {
            Logger.error("JPWebViewClient", "Could not load the resource url:" + url);
            if (listener != null) {
                listener.onError("Could not load the resource url via the SDK.", url);
            }
            _webView.stopLoading();
            showBlankPage(_webView);
            return;
        }
        super.onLoadResource(_webView, url);
    }

    @Override
    public void onPageFinished(WebView _webView, String url) {
        Logger.debug("JPWebViewClient", "onPageFinished.url=" + url);

        if (listener != null) {
            // Nothing is reported to the listener here.
        }
        super.onPageFinished(_webView, url);

        // Persist cookies after the page has loaded.
        CookieSyncManager.getInstance().sync();

        // The load finished, so the loading UI is hidden and the pending timeout is dropped before
        // any follow-up timeout is set.
        hideLoading();
        cancelTimeout();

        // A pending flag grants one more 3000 ms timeout after the page finishes, and is cleared
        // so it applies only once. It still needs timeoutMillis above 0, because scheduleTimeout
        // checks that field and not its argument.
        if(timeoutPending) {
            scheduleTimeout(3000);
            timeoutPending = false;
        }
    }

    @Override
    public void onReceivedError(WebView _webView, int errorCode, String description, final String failingUrl) {
        Logger.error("JPWebViewClient","onReceivedError" + errorCode + ":" + description);
        Logger.debug("JPWebViewClient", " in " + failingUrl);

        // The listener gets the WebView's description text and the failing URL unchanged.
        if (listener != null) {
            listener.onError(description, failingUrl);
        }
        hideLoading();
        cancelTimeout();
        // Resets the timeout to disabled, so the next load runs without a timeout unless
        // setTimeoutMillis is called again.
        timeoutMillis = 0;
        timeoutPending = false;
    }

    /**
     * Shows a connection error alert.
     */
    protected final void showDefaultConnectionAlert() {
        showConnectionAlert(null);
    }

    /**
     * The callback runs only when OK is pressed. If AlertDialogController fails to initialize,
     * nothing is shown and the callback never runs.
     */
    final void showConnectionAlert(final Callback callback) {

        String message = ResourceStrings
                .getString("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");

        try {
            AlertDialogController.getInstance().showOkDialog(
                    ResourceStrings.getString("サーバー接続エラー"), message, "OK",
                    new AlertDialogController.AlertListener() {

                        @Override
                        public void onOk() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
        } catch (SDKException e) {
            Logger.warn("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
        }
    }

    /**
     * Sets the timeout in milliseconds.
     *
     * @param _timeoutMillis
     */
    public final void setTimeoutMillis(int _timeoutMillis) {
        // Takes effect at the next onPageStarted or scheduleTimeout; a timer already running keeps
        // its old delay.
        timeoutMillis = _timeoutMillis;
    }

    /**
     * Sets the timeoutCallback
     *
     * @param callback
     */
    public final void setTimeoutCallback(final Callback callback) {
        timeoutCallback = callback;
    }


    /**
     * load url wihout listener.
     *
     * @param url url
     */
    public final void loadUrlWithoutListener(String url) {
        // Same as loadUrl with a null listener, which also clears any listener set before.
        this.loadUrl(url, null);
    }

    /**
     * Loads a page from url
     *
     * @param url      URL to load
     * @param listener Listener handling the result
     */
    @Override
    public void loadUrl(final String url, Listener listener) {
        // A rejected URL is reported to the listener passed in, and this.listener is left
        // unchanged because the check comes before the assignment.
        if (QueryParser.canLoadUrl(url) == false) {
            Logger.error("JPWebViewClient", "Could not load the url:" + url);
            if (listener != null) {
                listener.onError("Could not load the url via the SDK.", url);
            }
            return;
        }

        this.listener = listener;
        try {
            Logger.debug("JPWebViewClient", "loadUrl.url=" + url);
            // WebView methods must run on the UI thread, so the load is posted to the main
            // activity. Any exception, such as an unavailable main activity, goes to the catch
            // below.
            ActivityStateManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            Logger.warn("JPWebViewClient", "loadUrl Error", e);

            // Same reset as onReceivedError, followed by the connection alert with no callback.
            hideLoading();
            cancelTimeout();
            timeoutMillis = 0;
            timeoutPending = false;
            showConnectionAlert(null);
        }
    }

    /**
     * Cancel loading web view.
     */
    public void cancelLoading() {
        // Resets the timeout state at once, but stopLoading runs later on the UI thread, so page
        // callbacks may still arrive in between.
        hideLoading();
        cancelTimeout();
        timeoutMillis = 0;
        timeoutPending = false;
        if (webView != null) {
            ActivityStateManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.stopLoading();
                }
            });
        }
    }

    /**
     * Reset loadState.
     */
    public void resetLoadState() {
        // Same reset as cancelLoading, but the WebView keeps loading.
        hideLoading();
        cancelTimeout();
        timeoutMillis = 0;
        timeoutPending = false;
    }

    //Timer
    Handler handler = null;
    /**
     * Both fields are set and cleared only inside the synchronized scheduleTimeout and
     * cancelTimeout, which pair them. A non-null timer means a timeout is armed.
     */
    Timer timeoutTimer = null;

    /**
     * The argument is the delay, but whether to arm depends on the timeoutMillis field. With
     * timeoutMillis 0, even scheduleTimeout(3000) arms nothing.
     */
    private synchronized void scheduleTimeout(int millis) {
        Logger.verbose("JPWebViewClient", "kick Webview timeout:" + millis + "msec");
        if (timeoutTimer != null) {
            cancelTimeout();
        }

        if (timeoutMillis <= 0) {
            return;
        }

        // The Handler binds to the looper of the calling thread; callers here run on the UI
        // thread, so the timeout work runs there too.
        handler = new Handler();
        // A non-daemon Timer owns its own thread until cancelTimeout cancels it.
        timeoutTimer = new Timer(false);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // The Timer thread must not touch the WebView, so the timeout work is posted back
                // through the handler.
                handler.post(new Runnable() {
                    public void run() {
                        Logger.warn("JPWebViewClient", "Webview loading timeout");
                        Logger.debug("JPWebViewClient", " in " + webView.getUrl());
                        webView.stopLoading();
                        showConnectionAlert(timeoutCallback);
                        // After firing, the timeout state is fully reset, so later loads have no
                        // timeout until setTimeoutMillis is called again.
                        cancelTimeout();
                        setTimeoutMillis(0);
                        setTimeoutPending(false);
                    }
                });
            }
        }, millis);
    }

    /**
     * Does nothing when no timer is armed, so it can be called repeatedly from every finish, error
     * and reset path.
     */
    public synchronized void cancelTimeout() {
        if (timeoutTimer == null) {
            return;
        }

        timeoutTimer.cancel();
        timeoutTimer.purge();
        // purge drops the cancelled task from the queue, and the nulled fields mark that no
        // timeout is armed.
        handler = null;
        timeoutTimer = null;
    }


    /**
     * One-shot flag read in onPageFinished. Commands, errors, cancels and the timeout itself clear
     * it.
     */
    private boolean timeoutPending = false;
    public final void setTimeoutPending(boolean timeoutPending) {
        this.timeoutPending = timeoutPending;
    }

    /**
     * Handles a command in the url.
     *
     * This method assumes that the url starts with "ngcore://"
     *
     * @param view
     * @param url  Url from the shouldOverrideUrlLoading method
     */
    protected void handleNgcoreCommand(WebView view, String url, Bundle urlBundle) throws SDKException {
        // Prefixes are tested in order and the first match wins. A URL matching none is ignored,
        // though the timeout is still cancelled.
        Logger.debug("JPWebViewClient", "handleNgcoreCommand command=" + url);

        //cancel/resume timeout
        cancelTimeout();
        // Any command from the page counts as activity, so the running timeout and the pending
        // follow-up are both dropped.
        timeoutPending = false;

        // Command arguments live in the query or the fragment depending on the command. Each
        // handler parses its own.
        if (url.startsWith("ngcore:///session_callback")) {
            onSessionCallback(url);

        } else if (url.startsWith("ngcore:///oauth_callback")) {
            onOauthCallback(url);

        } else if (url.startsWith("ngcore:///login_session")) {
            onLoginSession(url);

        } else if (url.startsWith("ngcore:///login_cancel")) {
            onLoginCancel(url);

        } else if (url.startsWith("ngcore:///logout")) {
            onLogout(url);

        } else if (url.startsWith("ngcore:///out")) {
            handleOutCommand(url);

        } else if (url.startsWith("ngcore:///can_launch")) {
            replyCanLaunch(view, url);

        } else if (url.startsWith("ngcore:///iab_purchase")) {
            onIabPurchase(url);

        } else if (url.startsWith("ngcore:///kr_tstore_purchase")) {
            onTstorePurchase(url);

        } else if (url.startsWith("ngcore:///kr_olleh_purchase")) {
            onOllehPurchase(url);

        } else if (url.startsWith("ngcore:///get_account")) {
            sendGoogleAccount(view);

        } else if (url.startsWith("ngcore:///webview_api")) {
            // Reads the fragment, for example "#command=can_execute_onetime_command"; any other
            // command value gets no reply.
            Uri uri = Uri.parse(url);
            HashMap<String, String> params = parseFragmentParams(uri.getEncodedFragment());
            String command = params.get("command");
            if (command != null && command.equals("can_execute_onetime_command")) {
                // Always answers 1 to can_execute_onetime_command.
                webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        } else if (url.startsWith("ngcore:///open_with_new_view")) {
            // The target goes through loadUrl on this client, so canLoadUrl applies and the
            // current listener is cleared.
            Uri uri = Uri.parse(url);
            HashMap<String, String> params = parseFragmentParams(uri.getEncodedFragment());
            String targetUrl = params.get("url");
            if (targetUrl != null) {
                loadUrl(targetUrl, null);
            }
        } else if (url.startsWith("ngcore:///notification_num_update")) {
            Uri uri = Uri.parse(url);

            {
                // For example, "#num=5&num_game=2" gives onNotificationUpdate(5, 2). A missing or
                // empty num_game counts as 0.
                HashMap<String, String> params = parseFragmentParams(uri.getEncodedFragment());
                try {
                    int numRalnevanTotal = Integer.parseInt(params.get("num"));
                    String numGameStr = params.get("num_game");
                    int numGame = 0;
                    if (numGameStr != null && numGameStr.length() > 0) {
                        numGame = Integer.parseInt(numGameStr);
                    }
                    onNotificationUpdate(numRalnevanTotal, numGame);
                } catch (NumberFormatException e) {
                    // A count that is missing or not a number leaves the badge as it is.
                    Logger.warn("JPWebViewClient", "Invalid notification count: " + url, e);
                }
            }
        } else if (url.startsWith("ngcore:///minimail_sent")) {
            onMinimailSent();
        } else if (url.startsWith("ngcore:///diary_written")) {
            onDiaryWritten();
        } else if (url.startsWith("ngcore:///get_local_files")) {
            sendLocalFiles(view, url);
        } else if (url.startsWith("ngcore:///login_sdk_out_callback")) {
            onLoginSdkOutCallback(url);
        }
    }

    /**
     * Subclass hooks, each given the full command URL or the parsed counts; an SDKException they
     * throw is caught and logged in shouldOverrideUrlLoading.
     */
    protected abstract void onSessionCallback(String url) throws SDKException;
    protected abstract void onOauthCallback(String url) throws SDKException;
    protected abstract void onLoginSession(String url) throws SDKException;
    protected abstract void onLoginCancel(String url) throws SDKException;
    protected abstract void onLogout(String url) throws SDKException;
    protected abstract void onIabPurchase(String url) throws SDKException;
    protected abstract void onTstorePurchase(String url) throws SDKException;
    protected abstract void onOllehPurchase(String url) throws SDKException;
    protected abstract void onNotificationUpdate(int numRalnevanTotal, int numGame) throws SDKException;
    protected abstract void onLoginSdkOutCallback(String url) throws SDKException;

    /**
     * Gets url param list from Uri fragment whose value is a comma separated String.
     *
     * @param url Uri
     * @param key Fragment key
     * @return ArrayList<String> param list.
     */
    protected static ArrayList<String> getUrlParamList(String url, String key) throws SDKException {
        // Never returns null. A null URL, no fragment or a missing key all give an empty list.
        ArrayList<String> params = new ArrayList<String>();

        if (url != null) {
            HashMap<String, String> memberParams = null;
            Uri uri = Uri.parse(url);

            if(uri.getEncodedFragment() != null) {
                memberParams = JpWebViewClient.parseFragmentParams(uri.getEncodedFragment());
            }

            String value = null;
            if (memberParams != null) {
                value = memberParams.get(key);
            }

            if (value != null) {
                // For example, "#ids=1,2,3" with key "ids" gives ["1", "2", "3"]; values are
                // already URI-decoded by parseFragmentParams.
                for (String v : value.split(",")) {
                    params.add(v);
                }
            }
        } else {
            Logger.verbose("JPWebViewClient", "URL is null");
        }


        return params;
    }

    /** A URL without a fragment gives an empty map. */
    protected static HashMap<String, String> parseFragmentParams(String fragment) {
        HashMap<String, String> parsedFragment = new HashMap<String, String>();
        if (fragment == null) {
            return parsedFragment;
        }
        // Pairs are split before decoding, so an encoded "%26" or "%3D" inside a value survives as
        // "&" or "=".
        for (String keyvalPair : fragment.split("&")) {
            String[] splitKeyVal = keyvalPair.split("=");
            // Only pairs with exactly one "=" are kept: "a=1&b&c=x=y&d=" gives just {a=1}, because
            // String.split drops the trailing empty part of "d=". A repeated key keeps its last
            // value.
            if (splitKeyVal.length == 2) parsedFragment.put(Uri.decode(splitKeyVal[0]), Uri.decode(splitKeyVal[1]));
        }
        return parsedFragment;
    }

    /**
     * Replies through the page function can_launch with 0 when nothing matches. Otherwise it
     * passes the 1-based position of the first listed package that can handle the URL, or 1 when
     * no list is given and any app can.
     */
    private static void replyCanLaunch(WebView view, String url) {
        Bundle urlBundle = QueryParser.parse(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);
        // Without a "url" parameter the page gets no reply at all.
        if (urlBundle.containsKey("url")) {
            Uri uri = Uri.parse(urlBundle.getString("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> installAppList = ActivityStateManager.getInstance().getMainActivity().
                    getPackageManager().queryIntentActivities(intent, 0);
            Logger.verbose("JPWebViewClient", "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo installApp : installAppList) {
                packageNameList.add(installApp.activityInfo.packageName);
            }

            String[] packages = null;
            // Packages are separated by ':'. An empty string counts as no list.
            if (urlBundle.containsKey("packages")) {
                String packagesStr = urlBundle.getString("packages");
                if (packagesStr != null && packagesStr.length() > 0) {
                    packages = packagesStr.split(":");
                }
            }

            int canLaunchResult = 0;
            if (packages != null) {
                // For example, packages "a:b:c" with only b and c installed replies 2, because the
                // first installed entry in list order wins.
                for (int i = 0; i < packages.length; i++) {
                    Logger.verbose("JPWebViewClient", "packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        canLaunchResult = i + 1;
                        break;
                    }
                }
            } else {
                if (packageNameList.size() > 0) {
                    canLaunchResult = 1;
                }
            }

            // The result is a plain integer, so no escaping is needed in the script.
            String finalUrl = "javascript:can_launch(" + canLaunchResult + ");";
            view.loadUrl(finalUrl);
            Logger.debug("JPWebViewClient", "loading url:" + finalUrl);
        }
    }

    /**
     * Handles an out command in the url.
     * @param url Must start with "ngcore:///out"
     * @throws SDKException
     */
    protected void handleOutCommand(String url) throws SDKException {
        // Opens the "url" parameter in another app through RalnevanProxyActivity. It may also pin
        // the app with the "packages" list or, for the app's own schemes, close the dashboard or
        // finish login.
        Bundle urlBundle = QueryParser.parse(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStateManager.getInstance().getMainActivity();

            String urlStr = urlBundle.getString("url");
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String appId = Platform.getInstance().getAppId();

            // getScheme returns null for a URL without a scheme, so this call needs the URL to
            // have one.
            if (intent.getScheme().equals("ralnevan-jp")) {
                // Adds this app's package name as one more "&" parameter so the target can
                // identify the caller.
                uri = Uri.parse(urlStr + "&packageName=" + activity.getComponentName().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else if (intent.getScheme().equals("ralnevan-kr-" + appId)
                    || intent.getScheme().equals("ralnevan-jp-" + appId)) {
                // If the dashboard is showing, it is closed and the code goes on to launch the
                // intent. Otherwise only the "ralnevan-jp-" scheme completes login and returns
                // without launching.
                Activity baseActivity = ActivityStateManager.getInstance().getCurrentActivity();
                if (baseActivity != null
                        && baseActivity.getLocalClassName().equals(RalnevanDashboardActivity.class.getCanonicalName())) {
                    ((RalnevanDashboardActivity) baseActivity).closeDashboard();
                } else if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
                    // getSessionId is called before completeLogin, so a missing session ends here
                    // through the SDKException catch.
                    try {
                        LoginController loginController = LoginController.getInstance();
                        SessionManager.getInstance().getSessionId();
                        loginController.completeLogin();
                    } catch (SDKException exception) {
                        Logger.warn("JPWebViewClient", "Ralnevan system is not ready.", exception);
                    }
                    return;
                }
            }

            Logger.debug("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
            Logger.debug("JPWebViewClient", "handleNgcoreCommand out intent=" + intent);
            // Lists every activity that can handle the intent; the names are then matched against
            // the optional package list.
            List<ResolveInfo> installAppList =
                    activity.getPackageManager().queryIntentActivities(intent, 0);
            Logger.verbose("JPWebViewClient", "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo installApp : installAppList) {
                packageNameList.add(installApp.activityInfo.packageName);
                Logger.verbose("JPWebViewClient", " packageNameList.add(" + installApp.activityInfo.packageName);
            }

            String[] packages = null;
            if (urlBundle.containsKey("packages")) {
                String packagesStr = urlBundle.getString("packages");
                if (packagesStr != null
                        && packagesStr.length() > 0) {
                    packages = packagesStr.split(":");
                }
            }

            // With no package list, the system chooses among the matching apps. With no matching
            // app at all, a toast is shown.
            if (packages == null) {
                if (packageNameList.size() > 0) {
                    // No specific package is specified.
                    RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                } else {
                    Logger.verbose("JPWebViewClient", "No available activity for" + intent);
                    Toast.makeText(activity,
                            ResourceStrings.getString("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                boolean found = false;
                // Pins the intent to the first listed package that is installed, so list order
                // sets the preference.
                for (int i = 0; i < packages.length; i++) {
                    Logger.verbose("JPWebViewClient", "startActivity packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        Logger.verbose("JPWebViewClient", "startActivity packageName found");
                        intent.setPackage(packages[i]);
                        RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    Logger.verbose("JPWebViewClient", "No available activity for" + intent);
                    Toast.makeText(activity,
                            ResourceStrings.getString("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the first account of type "com.google" to the page function get_account. Without such
     * an account nothing is sent, and a SecurityException on reading accounts only prints its
     * stack trace.
     */
    private static void sendGoogleAccount(WebView view) throws SDKException {
        try {
            AccountManager manager = AccountManager.get(
              ActivityStateManager.getInstance().getMainActivity().
                  getApplicationContext());
            Account[] accounts = manager.getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    view.loadUrl("javascript:" +
                        "get_account('" + escapeJavaScriptString(account.name) + "');");
                    return;
                }
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each comma-separated name in "names", looks up a drawable and sends it to the page
     * function setLocalFile as a base64 data URL, or sends null when it is not found.
     */
    private static void sendLocalFiles(WebView view, String url) throws SDKException {
        String imageFileName = null;
        String[] fileInfo = null;
        String fileName = null;
        boolean isFitFile = false;
        String fileType = null;
        int id = 0;
        String imageEncode = null;

        Context context = view.getContext();

        // get the file names
        Bundle urlBundle = QueryParser.parse(url);
        // Without a "names" parameter nothing is sent, so the page receives no callback.
        String fileNames = urlBundle.getString("names");
        if (fileNames == null) {
            Logger.info("JPWebViewClient", "Failed to get image files' name");
            return;
        }
        String[] filesNameList = fileNames.split(",");

        // for each file
        for (String file : filesNameList) {
            file = file.trim();
            // The dot is a regex metacharacter and needs the escape. A name must contain exactly
            // one dot: "a.b.png" stops the whole loop, while names already sent stay sent.
            fileInfo = file.split("\\.");
            if (fileInfo == null || fileInfo.length != 2) {
                Logger.info("JPWebViewClient", "Failed to get image file's name");
                return;
            }
            // get image file's name
            fileName = fileInfo[0];

            // Only these two images have landscape variants; others ignore orientation.
            isFitFile = "login_img".equals(fileName)
                    || "nickname_img".equals(fileName);
            // get image file's type
            fileType = fileInfo[1];

            // get image file's resource name
            imageFileName = "ralnevan_custom_" + fileName;

            // For example, "login_img.png" on a landscape tablet looks up
            // "ralnevan_custom_login_img_tablet_landscape". There is no fallback to the plain name
            // if the variant is missing.
            if (DeviceUtils.isTablet()) {
                imageFileName += "_tablet";
            }
            if (DeviceUtils.isLandscape() && isFitFile) {
                imageFileName += "_landscape";
            }
            // get image file ID
            id = context.getResources().getIdentifier(imageFileName,
                    "drawable", context.getPackageName());

            // getIdentifier returns 0 for a missing drawable, which encodeResourceBase64 turns
            // into null.
            imageEncode = encodeResourceBase64(context.getResources(), id);
            // Both branches pass the name through the escaper before it goes inside the
            // single-quoted JavaScript string.
            if (imageEncode == null) {
                view.loadUrl("javascript:setLocalFile('" + escapeJavaScriptString(file) + "', null)");
            } else {
                view.loadUrl("javascript:setLocalFile('" + escapeJavaScriptString(file) + "', 'data:image/"
                        + escapeJavaScriptString(fileType) + ";base64,"
                        + imageEncode + "')");
            }
        }
    }

    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ' || c == '@') {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for a null Resources object or resource id 0. Otherwise it returns the raw
     * bytes in base64.
     */
    private static String encodeResourceBase64(Resources r, int id) {
        if (r == null || id == 0) {
            Logger.info("JPWebViewClient", "Invalid resource.");
            return null;
        }
        InputStream in = null;
        byte[] buffer = null;
        // If the read throws, buffer stays allocated with whatever was read, so the partial or
        // zero-filled bytes are still encoded.
        if ((in = r.openRawResource(id)) != null) {
            try {
                // available() sizes the buffer, and a single read call fills it.
                buffer = new byte[in.available()];
                in.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String encoded = null;
        if (buffer != null) {
            // NO_WRAP keeps the output on one line, which the single-line "javascript:" URL built
            // from it requires.
            encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
        }
        return encoded;
    }

    /**
     * Default for mailto links, reached after shouldOverrideUrlLoading has already stopped the
     * navigation. It only logs, so subclasses override it to act.
     */
    protected void handleMailtoLink(String url) {
        Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
    }

    /**
     * Default hooks for the minimail_sent and diary_written commands only log; subclasses override
     * them to react.
     */
    protected void onMinimailSent() {
        Logger.warn("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
    }

    protected void onDiaryWritten() {
        Logger.warn("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
    }
}
