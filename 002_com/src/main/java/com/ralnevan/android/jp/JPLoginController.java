/*
 * Runs the SDK's web-based login. It writes device and app identity cookies into the WebView
 * cookie jar and loads signed server pages in a hidden or visible login dialog. The command URLs
 * those pages send back update SessionManager, the remember-me token store and the listeners
 * registered with Platform. A login starts from authenticate, showLoginDialog or startLoginFlow
 * and moves through handleSessionCallback; it ends when a token reaches setAuthToken, which stores
 * it, starts a refresh timer and notifies listeners. Flags such as waitingLoginComplete,
 * credentialsCheckPending, hasResumed and showInfoView carry state between these callbacks and the
 * lifecycle methods onResume, onPause and onStop. A splash screen with a two-second timer and a
 * push-token upload hang off the same flow.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ReportingWebViewClient;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.analytics.AnalyticsIds;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.HttpRequest;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.ResponseCallback;
import com.ralnevan.android.http.ResponseParser;
import com.ralnevan.android.http.cookie.ActivityCookieStore;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.partialview.PartialViewDialog;
import com.ralnevan.android.partialview.PartialViewManager;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.DeviceIdHasher;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.QueryParser;
import com.ralnevan.android.utils.RequestBuilder;
import com.ralnevan.android.utils.SessionStore;
import com.ralnevan.android.utils.TargetInfo;
import com.ralnevan.android.utils.apptoappsso.RecentAppsStore;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JPLoginController extends LoginController {
    /**
     * Query parameter names used when startLoginFlow and onSsoResponse build login URLs, and when
     * onResume and the proxy broadcast receiver read SSO URIs; changing one changes what the
     * server receives and what is parsed back.
     */
    public static String userUpgradable = "user_upgradable";
    public static String skipBrowserSso = "skip_browser_sso";
    public static String redirectUri = "redirect_uri";
    public static String sso = "sso";
    public static String token = "token";
    public static String provider = "provider";
    public static String rememberMeToken = "remember_me_token";
    public static String bundleSeedId = "bundle_seed_id";

    /**
     * Bound to the context last passed to setupDialogs, which rebuilds it whenever a different
     * activity resumes; every page load in this class goes through it.
     */
    private JPLoginDialog loginWebView;
    private PartialViewDialog infoViewDialog;

    private boolean fromDashboard;
    /**
     * True only when the last info_view value from the server was enabled while no login dialog,
     * partial view or dashboard was showing. It makes showLoginDialog open the info popup instead,
     * and it turns logged_in and already_login callbacks into notifyLoginRequired; the popup's
     * dismiss listener and logoutWithOptions clear it.
     */
    private boolean showInfoView;
    private String infoViewUrl;
    /**
     * Set when the server's feedbacks ask for a notification token update; cleared once
     * setAuthToken, or the receiver it registers, has sent the stored registration id.
     */
    boolean pendingUpdateToken;
    /**
     * False until the first onResume, so the resume-time token check runs only on later resumes;
     * the login_complete and sso_response broadcasts reset it so the resume that follows them does
     * not start a second check.
     */
    private boolean hasResumed;
    /**
     * Set by the login_complete broadcast; the next onResume then looks for a stored token pair
     * and either reports completion or fetches new tokens. Cleared at the end of onResume and of
     * handleSessionCallback.
     */
    private boolean credentialsCheckPending;
    /**
     * Guards notifyLoginComplete so listeners hear onLoginComplete once per login started by
     * showLoginDialog, authenticate or loginWithIdAndPassword, and not on every timed token
     * refresh.
     */
    private boolean waitingLoginComplete;
    /**
     * Sent as skip_browser_sso=1 in later login and SSO URLs after a from_aff_app_launch broadcast
     * carried that value; any other value sets it back to false.
     */
    private boolean fromAffAppLaunch;
    /**
     * Hosts sent by the server in allowed_hosts; isSdkHost accepts a host equal to one of them or
     * ending in a dot plus one of them.
     */
    private List<String> allowedHosts;
    /**
     * Fixed variants of the API host, built on the first isSdkHost call that finds the list empty;
     * these match only exactly.
     */
    private List<String> allowedDomains;

    /**
     * Null until showSplashScreen; onPause and the activity listener read its state to pause and
     * resume the splash timer.
     */
    private SplashScreen splashScreen = null;
    /**
     * Refresh timer and the handler of the thread that started it; startTokenUpdater sets both and
     * stopTokenUpdater clears both together.
     */
    Timer tokenUpdateTimer = null;
    Handler tokenUpdateHandler = null;

    /**
     * Set by handleLoginSdkOutCallback so that the next setAuthToken opens outgoingUrl through the
     * proxy activity instead of notifying login completion; both are reset after that one use.
     */
    private boolean launchBrowserOnTokenUpdated;
    private String outgoingUrl;

    /**
     * Only ON_RESUME changes the request, through buildLoginParams; every other value produces the
     * same parameters.
     */
    private enum TokenFetchReason {
        DEFAULT,  ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    }

    private enum LoginState {
        NOT_IN_SEQUENCE, STARTED, CALLBACK_RECEIVED, LOGIN_DONE
    }
    /**
     * handleSessionCallback only tells NOT_IN_SEQUENCE apart from the rest: a no_reload callback
     * is ignored only while a login is in sequence. authenticate sets STARTED, each session
     * callback sets CALLBACK_RECEIVED, completeLogin sets LOGIN_DONE, and cancelLogin or
     * onAuthError resets it.
     */
    private LoginState loginState;

    /**
     * Remember-me token last read from the local store; Korea builds send this cached value in
     * getAccessToken, while Japan builds read the store again on each call.
     */
    private Token cachedToken;
    /**
     * Created lazily by the load, save and remove helpers; the constructor's loadRememberMeToken
     * call makes sure it exists before startLoginFlow calls fetch on it without a null check.
     */
    SharedKeyValueStoreManager rememberMeStore;
    boolean loginStarted = false;

    /**
     * The single receiver waiting for a registration id; setAuthToken unregisters an earlier one
     * before registering a new one.
     */
    BroadcastReceiver tokenUpdateReceiver;

    /**
     * Needs ActivityStateManager to hold a main activity. Builds the dialogs on it, writes the SDK
     * cookies, loads the remember-me token (creating rememberMeStore as a side effect), then
     * registers an activity listener and the proxy broadcast receiver. Throws SDKException when
     * the dialogs cannot be built.
     */
    public JPLoginController() throws SDKException {
        Logger.debug("JPLoginController", "constructor of JPLoginController called");
        final Activity activity = ActivityStateManager.getInstance().getMainActivity();
        setupDialogs(activity);
        this.pendingUpdateToken = false;
        this.hasResumed = false;
        this.fromDashboard = false;
        this.credentialsCheckPending = false;

        this.launchBrowserOnTokenUpdated = false;
        this.outgoingUrl = null;

        this.refreshSession();
        this.waitingLoginComplete = false;

        this.allowedHosts = new ArrayList<String>();
        this.allowedDomains = new ArrayList<String>();

        this.loginState = LoginState.NOT_IN_SEQUENCE;
        this.fromAffAppLaunch = false;

        this.cachedToken = loadRememberMeToken();

        ActivityStateManager.getInstance().addListener(new ActivityStateManager.ActivityListenerAdapter() {
            // Remembers which activity the dialogs belong to, so they are rebuilt only when a
            // different activity resumes, not on every resume of the same one.
            Activity currentActivity = activity;
            @Override
            public void onResumed(Activity activity) {
                if (this.currentActivity != activity) {
                    this.currentActivity = activity;
                    try {
                        // Dialogs keep the Context they were built with, so a newly resumed
                        // activity needs new ones; a failure is logged and the old dialogs stay in
                        // use.
                        setupDialogs(activity);
                    } catch (SDKException e1) {
                        Logger.error("JPLoginController", "cannot setup LoginDialog.", e1);
                    }
                }

                // State 2 means onPause paused the splash; resuming restarts its two-second timer
                // from the beginning.
                if (splashScreen != null && splashScreen.getState() == 2) {
                    splashScreen.resumeSplash();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(RalnevanProxyActivity.getBroadcastAction());
        // Receives commands forwarded by the proxy activity as a url_command string; only the path
        // of that URI is matched, so its scheme and host make no difference.
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // the path of the url_command selects the action
                String method;
                Uri uri;

                String action = intent.getStringExtra("url_command");
                if (action == null) {
                    Logger.info("JPLoginController", "Cannot get url_command");;
                    return;
                }

                uri = Uri.parse(action);
                method = uri.getPath();
                if (method == null) {
                    Logger.info("JPLoginController", "Cannot get path");;
                    return;
                }

                // The real check waits for the next onResume; hasResumed is cleared so that resume
                // does not also start a token check.
                if (method.equals("/login_complete")) {
                    hasResumed = false;
                    credentialsCheckPending = true;
                } else if (method.equals("/sso_response")) {
                    hasResumed = false;
                    String _redirectUri = uri.getQueryParameter(JPLoginController.redirectUri);
                    String _token = uri.getQueryParameter(JPLoginController.token);
                    String _provider = uri.getQueryParameter(JPLoginController.provider);
                    onSsoResponse(_redirectUri, _token, _provider);
                }

                // Checked apart from the branches above. For example, path /from_aff_app_launch
                // with skip_browser_sso=1 sets the flag, and a missing or different value clears
                // it.
                if (method.equals("/from_aff_app_launch")) {
                    String skipFlag = uri.getQueryParameter(JPLoginController.skipBrowserSso);
                    fromAffAppLaunch = "1".equals(skipFlag);
                }
            }
        }, filter);
    }

    /**
     * Dismisses any showing dialog before replacing it, so the old window does not stay on screen.
     * The new login dialog starts non-cancelable; showLoginDialog sets cancelability for each
     * call.
     */
    public void setupDialogs(Context context) throws SDKException {
        Logger.info("JPLoginController", "setting up LoginDialog for " + context);

        if (this.loginWebView != null && this.loginWebView.isShowing()) {
            this.loginWebView.dismiss();
        }
        this.loginWebView = new JPLoginDialog(context);
        loginWebView.setCancelable(false);

        if (this.infoViewDialog != null && this.infoViewDialog.isShowing()) {
            this.infoViewDialog.dismiss();
        }
        this.infoViewDialog = new PartialViewDialog(context, 0);
    }

    /**
     * Writes the SDK identity cookies into the WebView CookieManager for the base URL, with a
     * leading-dot domain so they go to every subdomain of the API host. It runs before each server
     * request and at the end of clearAuthData, after the cookies were erased. Returns without
     * writing anything if ApiConfig is not initialized.
     */
    @Override
    public void refreshSession() {
        String gameId = Platform.getInstance().getAppId();
        int versionCode = Platform.getInstance().getVersionCode();

        String baseUrl;
        String domain;
        try {
            baseUrl = ApiConfig.getInstance().getBaseUrl() + "/";
            domain = "." + ApiConfig.getInstance().getHost();
        } catch (SDKException exc) {
            Logger.error("JPLoginController", "ServerConfig is not initialized:", exc);
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setCookie(baseUrl, "SP_SDK_DEVICE_ID=" + AnalyticsIds.getDeviceId() + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_TYPE=" + TargetInfo.getTargetWithOs() + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_GAME_ID=" + gameId + ";domain=" + domain);

        String packageName = ActivityStateManager.getInstance().getMainActivity().getComponentName().getPackageName();
        cookieManager.setCookie(baseUrl, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + Platform.getInstance().getPackageName() + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_APP_IDENTIFIER=android:" + packageName + ";domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_A_ID=android_id;domain=" + domain);
        cookieManager.setCookie(baseUrl, "SP_SDK_VERSION_CODE=" + versionCode + ";domain=" + domain);

        // The DUID cookie is written only in Japan builds, and the install referrer only when
        // TrackingReceiver has one.
        if (Platform.isJapan()) {
            cookieManager.setCookie(baseUrl, "SP_SDK_DUID=" + AnalyticsIds.getDuid() + ";domain=" + domain);
        }

        cookieManager.setCookie(baseUrl, "SP_SDK_PLAYABLE_WITHOUT_LOGIN=" + Platform.getInstance().getPlayableMode() + ";domain=" + domain);
        String installReferrer = TrackingReceiver.getInstallReferrer(ActivityStateManager.getInstance().getMainActivity());
        if (installReferrer != null) {
            cookieManager.setCookie(baseUrl, "SP_SDK_INSTALL_REFERRER=" + installReferrer + ";domain=" + domain);
        }
        Logger.debug("JPLoginController", baseUrl + "'s cookies:" + cookieManager.getCookie(baseUrl));
    }

    /**
     * Loads infoViewUrl, a path relative to the base URL, into the partial view dialog and shows
     * it. Cancelling the popup finishes the login through completeLogin. Dismissing it, which also
     * follows a cancel, clears showInfoView so the next showLoginDialog opens the login page. Both
     * listeners are set again on every call.
     */
    private synchronized void showLoginPopup() throws SDKException {
        String url = ApiConfig.getInstance().getBaseUrl() + this.infoViewUrl;

        // Reset if PartialViewDialog is showing.
        if (this.infoViewDialog != null && this.infoViewDialog.isShowing()) {
            this.infoViewDialog.dismiss();
        }

        this.infoViewDialog.load(url, new RequestOptions());
        this.infoViewDialog.show();

        this.infoViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    LoginController loginController = LoginController.getInstance();
                    SessionManager.getInstance().getSessionId();
                    loginController.completeLogin();
                } catch (SDKException exc) {
                    exc.printStackTrace();
                }
            }
        });

        this.infoViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                showInfoView = false;
            }
        });
        Logger.debug("JPLoginController", "popup url: " + url);
    }

    /**
     * Refreshes the cookies, then either shows the info popup or marks a completion as awaited and
     * starts the remember-me login flow. The URI from that flow may arrive later, after a remote
     * token fetch.
     */
    @Override
    public synchronized void showLoginDialog(boolean cancelable) throws SDKException {
        this.refreshSession();
        // On this path the login dialog is closed and waitingLoginComplete is left as it was.
        if(showInfoView) {
            this.dismissLoginDialog();
            this.showLoginPopup();
            return;
        }
        this.waitingLoginComplete = true;
        this.loginWebView.setCancelable(cancelable);
        startLoginFlow(new UriCallback() {

            @Override
            public void onUriReady(Uri uri) {
                onUriReceived(uri);
            }
        }, true);
    }

    /**
     * Does nothing when no login dialog is showing, so callers can use it freely before starting
     * another page.
     */
    public synchronized void dismissLoginDialog() {
        if (this.loginWebView != null && this.loginWebView.isShowing()) {
            this.loginWebView.dismiss();
        }
    }

    /**
     * Every registered listener is asked to start a login, then any active partial view is hidden.
     */
    @Override
    public void notifyLoginRequired() {
        Set<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
        if (listeners != null) {
            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginRequired();
            }
        }

        PartialViewManager.getInstance().hide();
    }

    /**
     * Callbacks for the two stages of startLoginFlow, the remember-me token lookup and the
     * finished login URI; either may run at once or after an asynchronous store fetch.
     */
    interface TokenCallback {
        void onTokenReady(Token token);
    }

    interface UriCallback {
        void onUriReady(Uri uri);
    }

    /**
     * Uploads the push registration id through the JSON-RPC updateToken call. The device id is
     * hashed and wrapped in RemoteNotificationToken, but only the token string goes into the
     * parameters. JSON and not-initialized errors are reported as BAD_REQUEST and
     * RALNEVAN_NOT_INITIALIZED, and the outcome is only logged.
     */
    private static void sendNotificationToken(String token, TokenUpdateNotifier callback) {
        String hashed_device_id = DeviceIdHasher.hash(Platform.getInstance().getDeviceId());
        RemoteNotificationToken notificationToken = new RemoteNotificationToken(token,
                hashed_device_id, Platform.getInstance().getPackageName(), "GCM");
        try {
            JsonRpcClient apiClient = ApiClientFactory.getClient(false);
            JSONObject params;
            params = new JSONObject();
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("token", notificationToken.getToken());
            // The reply goes to TokenUpdateRequestCallback; the callback object passed in is kept
            // there but only its static reporter is used.
            apiClient.request("remotenotification.updateToken", params, new TokenUpdateRequestCallback(callback));
        } catch (JSONException e) {
            TokenUpdateNotifier.reportError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            TokenUpdateNotifier.reportError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Ends the visible part of a login: the dialog closes, the state becomes LOGIN_DONE and a
     * token request goes out with reason ON_LOGIN. Listeners are told only when that token reaches
     * setAuthToken, and only if waitingLoginComplete is set.
     */
    @Override
    public void completeLogin() {
        this.dismissLoginDialog();

        loginState = LoginState.LOGIN_DONE;
        try {
            this.getAccessToken(TokenFetchReason.ON_LOGIN);
        } catch (SDKException e) {
            Logger.error("JPLoginController", "getAccessToken error:", e);
        }
    }

    /**
     * Resets the sequence, so a later no_reload callback is no longer ignored, then tells each
     * listener the login was cancelled.
     */
    @Override
    public void cancelLogin() {
        this.loginState = LoginState.NOT_IN_SEQUENCE;
        Set<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
        if (listeners != null) {
            for(Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginCancel();
            }
        }
    }

    /**
     * Resets the sequence like cancelLogin and passes the same error object to every listener.
     */
    @Override
    public void onAuthError(Error error) {
        this.loginState = LoginState.NOT_IN_SEQUENCE;
        Set<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
        if (listeners != null) {
            for(Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginError(error);
            }
        }
    }

    /**
     * Marks a token upload as pending when any array element has type
     * remote_notification_token_update. An element that is not an object makes the cast throw,
     * which is caught and ends the loop. Malformed JSON leaves the flag as it was.
     */
    private void handleFeedbacks(String feedbacks) {
        try {
            JSONArray array = new JSONArray(feedbacks);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);
                if (obj.has("type") && obj.getString("type").equals("remote_notification_token_update")) {
                    pendingUpdateToken = true;
                }
            }
        } catch (Exception e) {
            Logger.error("JPLoginController", "json serialize error:", e);
        }
    }

    /**
     * Replaces the list on each call. Entries are split on commas without trimming, so "a.com,
     * b.com" keeps " b.com" with its leading space. Korea builds add one fixed extra host.
     */
    private void setAllowedHosts(String allowedHosts) {
        this.allowedHosts.clear();
        String[] hosts = allowedHosts.split(",");
        for (String host : hosts) {
            this.allowedHosts.add(host);
        }
        if (Platform.isKorea()) {
            this.allowedHosts.add("daum.net");
        }
        for (String host : this.allowedHosts) {
            Logger.debug("JPLoginController", "allowed_hosts:" + host);
        }
    }

    /**
     * Returns true only when enabled parses as an integer above zero, and stores the url only
     * then, so a disabled info view keeps the previous url. A missing enabled key or bad JSON is
     * logged and gives false.
     */
    private boolean parseInfoView(String infoView) {
        boolean enabled = false;
        try {
            JSONObject obj = new JSONObject(infoView);
            enabled = (obj.getInt("enabled") > 0);
            if(enabled) {
                this.infoViewUrl = obj.optString("url");
            }
        } catch(Exception e) {
            Logger.error("JPLoginController", "json parse error:", e);
        }
        return enabled;
    }

    /**
     * Accepts an exact match against the fixed SDK domains, or an allowed host matched exactly or
     * as a dot-separated suffix. For example, with allowed host example.com, "example.com" and
     * "login.example.com" match but "myexample.com" does not, because a longer host must end with
     * ".example.com". The comparison is case-sensitive, which is why onSsoResponse lowercases the
     * host first.
     */
    @Override
    public boolean isSdkHost(String url) {
        if (this.allowedDomains.isEmpty()) {
            String dom;
            try {
                dom = ApiConfig.getInstance().getHost();
            } catch (SDKException e) {
                Logger.error("JPLoginController", "Ralnevan is not initialized.", e);
                return false;
            }

            // Sixteen names, each sub prefix placed before each top prefix; with API host h they
            // include "h", "ssl.h", "pf.h" and "ssl.sp.ff.h". The list is built once and does not
            // follow later changes to the host.
            String[] tops = new String[]{"", "pf.", "kt.", "ff."};
            String[] subs = new String[]{"", "ssl.", "sp.", "ssl.sp."};
            for (int i = 0; i < tops.length; ++i) {
                for (int j = 0; j < subs.length; ++j) {
                    allowedDomains.add(subs[j] + tops[i] + dom);
                }
            }
        }
        for (String host : this.allowedDomains) {
            if (url.equals(host)) {
                Logger.debug("JPLoginController", url + " == " + host);
                return true;
            }
            Logger.debug("JPLoginController", url + " != " + host);
        }
        // A host longer than the url can match neither way and is skipped. An equal length needs
        // equality, and a longer url needs the dotted suffix.
        int urlLength = url.length();
        for (String host : this.allowedHosts) {
            int hostLength = host.length();
            if (urlLength < hostLength) {
                Logger.debug("JPLoginController", url + " != " + host);
                continue;
            }
            if (urlLength == hostLength){
                if (url.equals(host)) {
                    Logger.debug("JPLoginController", url + " == " + host);
                    return true;
                }
            }else{
                if (url.endsWith("." + host)) {
                    Logger.debug("JPLoginController", url + " == " + host);
                    return true;
                }
            }
            Logger.debug("JPLoginController", url + " != " + host);
        }
        return false;
    }

    /**
     * Parses the callback query and applies its parts in order. Identity values go into
     * SessionManager, feedbacks and allowed_hosts update fields, and info_view sets showInfoView
     * before the action keys are examined, because the logged_in and already_login branches read
     * it. Only the first matching action key in the chain is acted on, and credentialsCheckPending
     * is cleared whichever branch runs.
     */
    @Override
    public void handleSessionCallback(String urlStr) throws SDKException {
        Bundle urlBundle = QueryParser.parse(urlStr);
        Logger.debug("JPLoginController", "urlBundle=" + urlBundle);

        // Read before the state is overwritten, so the no_reload check sees whether a login was
        // already running when this callback arrived.
        boolean inLoginSequence = (loginState != LoginState.NOT_IN_SEQUENCE);
        loginState = LoginState.CALLBACK_RECEIVED;

        String userId;
        userId = urlBundle.getString("user_id");
        if (userId != null) {
            SessionManager.getInstance().setUserId(userId);
        }

        String sessionKey;
        sessionKey = urlBundle.getString("user_id_hash");
        if (sessionKey != null) {
            SessionManager.getInstance().setSessionKey(sessionKey);
        }

        String hasNickname;
        hasNickname = urlBundle.getString("has_nickname");
        if (hasNickname != null) {
            // A has_nickname of "1" marks the user as logged in, any other present value marks
            // them as not logged in, and a missing value leaves the flag unchanged.
            SessionManager.getInstance().setLoggedIn("1".equals(hasNickname));
        }

        String feedbacks;
        feedbacks = urlBundle.getString("feedbacks");
        if (feedbacks != null) {
            this.handleFeedbacks(feedbacks);
        }

        String allowedHostsString = urlBundle.getString("allowed_hosts");
        if (allowedHostsString != null) {
            this.setAllowedHosts(allowedHostsString);
        }

        String infoView = urlBundle.getString("info_view");
        if (infoView != null) {
            boolean infoViewEnabled = this.parseInfoView(infoView);
            boolean loginShowing = this.loginWebView != null && this.loginWebView.isShowing();
            boolean partialViewActive = PartialViewManager.getInstance().isActive();
            // The info view shows only when it is enabled and nothing else is on screen: no login
            // dialog, no active partial view, and not opened from the dashboard.
            this.showInfoView = infoViewEnabled & (!loginShowing && !partialViewActive && !this.fromDashboard);
        }

        // no_reload counts only inside a login sequence; outside one, the remaining keys are
        // checked as usual.
        if (inLoginSequence && urlBundle.containsKey("no_reload")) {
            Logger.debug("JPLoginController", "There is no_reload param.  Nothing to do.");
        } else if (urlBundle.containsKey("please_login")) {
            Logger.debug("JPLoginController", "please_login received");
            // other_user restarts the login at /_lg and skips the remember-me page; without it the
            // listeners are asked to start a login.
            if (urlBundle.containsKey("other_user")) {
                startLoginFlow(new UriCallback() {

                    @Override
                    public void onUriReady(Uri uri) {
                        onUriReceived(uri);
                    }
                }, false);
            } else {
                notifyLoginRequired();
            }
        } else if (urlBundle.containsKey("login_complete")) {
            Logger.debug("JPLoginController", "login_complete: user_id=[" + userId + "]");

            completeLogin();
        } else if (urlBundle.containsKey("logged_in") && urlBundle.containsKey("credentialsInfo")) {
            if (showInfoView) {
                Logger.debug("JPLoginController", "to show the info view, invoking onLoginRequired().");
                notifyLoginRequired();
            } else {
                String credentialsInfoJson;
                Logger.debug("JPLoginController","updating credentials info...");
                credentialsInfoJson = urlBundle.getString("credentialsInfo");
                urlBundle.getString("appInfo");
                clearAuthToken();

                this.setAuthTokenData(credentialsInfoJson);
                this.dismissLoginDialog();
            }
        } else if (urlBundle.containsKey("already_login")) {
            if (showInfoView) {
                notifyLoginRequired();
            } else {
                Logger.debug("JPLoginController", "already_login: user_id=[" + userId + "]");
                this.dismissLoginDialog();
                Logger.debug("JPLoginController", "already_login received");
                completeLogin();
            }
        }
        this.credentialsCheckPending = false;
    }

    /**
     * An error field that is present, non-empty and not the text "null" counts as a bad signature
     * and is reported as error 500. Otherwise the credentials object's token and secret are stored
     * with a fixed 3600-second lifetime. A parse error or a missing token inside credentials is
     * only logged, and JSON without credentials changes nothing.
     */
    private void setAuthTokenData(String credentialsJson) {
        try {
            JSONObject json = null;
            json = new JSONObject(credentialsJson);

            String error = json.optString("error", null);
            // For example, {"error":""} and {"error":"null"} both count as no error and fall
            // through to the credentials check.
            if(json.has("error") && !error.equals("") && !error.equals("null")) {
                Logger.warning("JPLoginController", "credentials json has some error:");
                Logger.debug("JPLoginController", "json is " + json);
                JPLoginController.this.onAuthError(new Error(500, "invalid sign"));
                return;
            }
            Logger.debug("JPLoginController", "credentials json has no error");
            if(json.has("credentials")) {
                String token,    tokenSecret;
                JSONObject credentials = json.getJSONObject("credentials");
                token = credentials.getString("oauth_token");
                tokenSecret = credentials.getString("oauth_token_secret");

                Logger.debug("JPLoginController", "successfully loading token " + token);

                // 3600 seconds makes startTokenUpdater refresh every 2700 seconds.
                setAuthToken(token, tokenSecret, 3600);
            }
        } catch (JSONException je) {
            Logger.warning("JPLoginController", "parse error...");
            Logger.debug("JPLoginController", " creadentialsJson is " + credentialsJson);
        }
    }

    /**
     * Reads the token, secret and lifetime from the callback query and stores them through
     * setAuthToken, whose lifetime sets the refresh interval. A non-empty remember_me_token is
     * saved, which also adds this package to the recent apps list that startLoginFlow consults.
     */
    @Override
    public void handleOauthCallback(String urlStr) {
        this.dismissLoginDialog();

        Bundle urlBundle = QueryParser.parse(urlStr);

        String userId;
        userId = urlBundle.getString("user_id");
        if(userId != null) {
            SessionManager.getInstance().setUserId(userId);
        }

        String token;
        String tokenSecret;
        String appInfo;
        String rememberMeToken;
        token = urlBundle.getString("oauth_token");
        tokenSecret = urlBundle.getString("oauth_token_secret");
        int tokenExpires;
        // The lifetime is in seconds, as setAuthToken expects.
        tokenExpires = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
        appInfo = urlBundle.getString("app_info");
        rememberMeToken = urlBundle.getString("remember_me_token");

        Logger.debug("JPLoginController", "at handleTokenUpdateResponse:"
                + "token" + token
                + ":"   + "appInfo:"     + appInfo
                + ":"   + "rememberMeToken:" + rememberMeToken
        );

        this.setAuthToken(token, tokenSecret, tokenExpires);

        if (!TextUtils.isEmpty(rememberMeToken)) {
            this.saveRememberMeToken(rememberMeToken);
        }
    }

    @Override
    public void handleLoginSession(String urlStr) throws SDKException {
        this.handleSessionCallback(urlStr);
    }
    
    @Override
    public void cancelLoginDialog() throws SDKException {
        if(this.loginWebView != null && this.loginWebView.isShowing()) {
            this.loginWebView.cancel();
        }
    }

    /**
     * Opens the url parameter outside the SDK. A URL whose scheme is the game-specific one, for
     * example ralnevan-jp-123 for game id 123, only completes the login. A URL with the bare
     * scheme gets the package name appended, and any other URL is used as is. The intent is
     * started through the proxy activity only if an installed activity can handle it.
     */
    @Override
    public void handleOutCommand(String urlStr) {
        Bundle urlBundle = QueryParser.parse(urlStr);
        Logger.debug("JPLoginController", "urlBundle=" + urlBundle);

        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStateManager.getInstance().getMainActivity();
            String url = urlBundle.getString("url");
            Intent newIntent;
            Uri uri = Uri.parse(url);
            newIntent = new Intent(Intent.ACTION_VIEW, uri);

            String gameId = Platform.getInstance().getAppId();
            String scheme = Platform.isKorea()? "ralnevan-kr" : "ralnevan-jp";
            String schemeWithGid = scheme + "-" + gameId;

            if (newIntent.getScheme().equals(schemeWithGid)) {
                try {
                    LoginController loginController = LoginController.getInstance();
                    SessionManager.getInstance().getSessionId();
                    loginController.completeLogin();
                } catch (SDKException e) {
                    Logger.warning("JPLoginController", "Ralnevan is not initialized.");
                }
                return;
            } else if (newIntent.getScheme().equals(scheme)) {
                // Appends with "&", so the URL is expected to carry a query already.
                url += "&packageName=" + activity.getPackageName();
                if (Platform.isKorea()) {
                    url += "&className=jp.obtarel.ralnevan.android.RalnevanActivity";
                }
                uri = Uri.parse(url);
                newIntent = new Intent(Intent.ACTION_VIEW, uri);
            }
            Logger.debug("JPLoginController", "handleNgcoreCommand out uri=" + uri);
            Logger.debug("JPLoginController", "handleNgcoreCommand out intent=" + newIntent);

            // Used to check that some installed package handles the intent, and to match against
            // the preferred packages below.
            List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(newIntent, 0);
            Logger.info("JPLoginController", "installAppList" + installAppList);

            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo i : installAppList) {
                packageNameList.add(i.activityInfo.packageName);
                Logger.info("JPLoginController", " packageNameList.add(" + i.activityInfo.packageName);
            }

            String packageStr;
            String[] packages = null;
            // packages is a colon-separated preference list, e.g. "a:b". The first listed package
            // that can handle the intent is pinned with setPackage and started; if none can,
            // nothing is launched.
            if (urlBundle.containsKey("packages")) {
                packageStr = urlBundle.getString("packages");
                if (packageStr != null && packageStr.length() > 0) {
                    packages = packageStr.split(":");
                }
            }

            if (packages == null) {
                if (packageNameList.size() > 0) {
                    RalnevanProxyActivity.startActivityViaProxy(activity, newIntent);
                }
            } else {
                for (int i = 0; i < packages.length; ++i) {
                    Logger.info("JPLoginController", "startActivity packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        Logger.info("JPLoginController", "startActivity packageName found");
                        newIntent.setPackage(packages[i]);
                        RalnevanProxyActivity.startActivityViaProxy(activity, newIntent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends a token request at once, then restores the user id and key and keeps the server URL
     * joined with sdk_out. setAuthToken opens that URL once the new token is stored, in place of
     * notifying listeners. The token request is already out even when the user id or path is
     * missing and the method returns early.
     */
    @Override
    public void handleLoginSdkOutCallback(String urlStr) {
        Bundle urlBundle = QueryParser.parse(urlStr);
        this.dismissLoginDialog();
            try {
                this.getAccessToken(TokenFetchReason.ON_LOGIN);
            } catch (SDKException e) {
                e.printStackTrace();
            }
            String userId = urlBundle.getString("user_id");
            String relativePath = urlBundle.getString("sdk_out");
            if (userId == null || relativePath == null) {
                Logger.error("JPLoginController", "Failed to restore user ID or outgoing path");
                return;
            }
            SessionManager.getInstance().setUserId(userId);
            String sessionKey = urlBundle.getString("user_id_hash");
            if (sessionKey != null) {
                SessionManager.getInstance().setSessionKey(sessionKey);
            } else {
                Logger.error("JPLoginController", "Failed to restore user ID hash");
            }

            String signinUrl = null;
            try {
                signinUrl = ApiConfig.getInstance().getServerUrl() + relativePath;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (signinUrl == null) {
                Logger.error("JPLoginController","Failed to generate outgoing URL");
                return;
            }
            // Both are used up by the next setAuthToken, whichever login delivers it.
            launchBrowserOnTokenUpdated = true;
            outgoingUrl = signinUrl;
            Logger.debug("JPLoginController",
                "handling login_sdk_out_callback command: flagged launch-browser-on-token-updated and the url is "
                + outgoingUrl);
    }

    /**
     * Stores the token pair, handles any pending push-token upload, and restarts the refresh timer
     * with the lifetime given in seconds. It then either opens the deferred outgoing URL or
     * notifies login completion. The lifetime must be positive, because the timer period is
     * derived from it and Timer rejects a period of zero.
     */
    public void setAuthToken(String token, String tokenSecret, int expires) {
        Logger.debug("JPLoginController", "on setAuthToken(" + token + ")");
        SessionManager.getInstance().setUserInfo(token, tokenSecret);

        String registrationId = C2DMBaseReceiver.getStoredRegistrationId();
        if (pendingUpdateToken){
            // With no registration id yet, a local broadcast receiver waits for a REGISTRATION
            // event, sends the id and unregisters itself; pendingUpdateToken stays set until then.
            if (registrationId.length() > 0) {
                sendNotificationToken(registrationId, new TokenUpdateNotifier());
                Logger.debug("JPLoginController", "Sending registration id to send to the server.");
                pendingUpdateToken = false;
            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction(C2DMBaseReceiver.getResultAction());

                // A receiver of an earlier call that still waits is replaced, not left registered.
                if (tokenUpdateReceiver != null) {
                    // Unregistered through the same application-context LocalBroadcastManager it
                    // was registered with.
                    LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getMainActivity().getApplicationContext()).unregisterReceiver(tokenUpdateReceiver);
                }
                tokenUpdateReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String registrationId = C2DMBaseReceiver.getStoredRegistrationId();
                        // Only REGISTRATION events are acted on, and only while an upload is still
                        // pending and an id is stored.
                        if(intent.getStringExtra("event_type").equals("REGISTRATION")) {
                            if (registrationId.length() > 0 && pendingUpdateToken) {
                                Logger.debug("JPLoginController", "Retry sending registration id to send to the server.");
                                sendNotificationToken(registrationId, new TokenUpdateNotifier());
                                LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getMainActivity().getApplicationContext()).unregisterReceiver(tokenUpdateReceiver);
                                pendingUpdateToken = false;
                            }
                        }
                    }

                };
                LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getMainActivity().getApplicationContext()).registerReceiver(tokenUpdateReceiver, filter);
            }
        }
        Logger.debug("JPLoginController", "registration_id length=" + registrationId.length()
                + " isPendingUpdateToken=" + pendingUpdateToken);

        this.startTokenUpdater(expires);

        // A deferred outgoing URL replaces the completion notice, so listeners do not hear of this
        // login; an empty URL is only logged.
        if (launchBrowserOnTokenUpdated) {
            if (TextUtils.isEmpty(outgoingUrl)) {
                Logger.warning("JPLoginController","The outgoing url is not defined.");
            } else {
                Uri u = Uri.parse(outgoingUrl);
                Intent newIntent = new Intent(Intent.ACTION_VIEW, u);
                RalnevanProxyActivity.startActivityViaProxy(ActivityStateManager.getInstance().getMainActivity(), newIntent);
            }

            // Reset the pending launch.
            outgoingUrl = null;
            launchBrowserOnTokenUpdated = false;
        } else {
            this.notifyLoginComplete(SessionManager.getInstance().getSessionId());
        }
    }

    /**
     * Sends the user id to Platform, notifies each listener and refreshes the badge, then clears
     * waitingLoginComplete; further calls are only logged until a new login sets it again. Badge
     * failures are caught so they cannot stop the flag from being cleared.
     */
    private void notifyLoginComplete(String userId) {
        if (this.waitingLoginComplete) {
            Platform.getInstance().sendUserId();
            Set<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
            if (listeners != null) {
                for(Ralnevan.PlatformListener listener : listeners) {
                    listener.onLoginComplete(userId);
                }
            }
            try {
                BadgeManager.getInstance().refreshBadge();
            } catch (RuntimeException e) {
                Logger.info("JPLoginController","Could not update notification badge.");
            }
            this.waitingLoginComplete = false;
        } else{
            Logger.info("JPLoginController", "IsWaitingLoginComplete flag is false:" + userId);
        }
    }

    /**
     * Stops the refresh timer while the app is in the background; only the next setAuthToken
     * starts it again. A running splash is paused and will wait its full two seconds after
     * resuming.
     */
    @Override
    public void onPause() {
        this.loginWebView.pauseWebViews();
        this.stopTokenUpdater();

        if (this.splashScreen != null && this.splashScreen.getState() == 1) {
            this.splashScreen.pauseSplash();
        }
    }

    /**
     * Replaces any running timer, then schedules a repeating refresh at three quarters of the
     * token lifetime. For example, 3600 seconds gives a first delay and a period of 2,700,000 ms,
     * or 45 minutes. The Handler binds to the calling thread's looper, so getAccessToken runs on
     * that thread rather than on the Timer thread.
     */
    private synchronized void startTokenUpdater(int interval) {
        if (this.tokenUpdateTimer != null) {
            stopTokenUpdater();
        }
        this.tokenUpdateHandler = new Handler();

        this.tokenUpdateTimer = new Timer(false);
        long delay = (long) (interval * 1000 * 0.75);
        this.tokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                JPLoginController.this.tokenUpdateHandler.post(new Runnable() {
                    public void run() {
                        try {
                            Logger.info("JPLoginController","The access token updating now...");
                            getAccessToken(TokenFetchReason.DEFAULT);
                        } catch (SDKException e) {
                            Logger.warning("JPLoginController","Ralnevan is not initialized.");
                        }
                    }
                });
            }
        }, delay, delay);
    }

    /**
     * cancel stops future runs and purge drops the cancelled task from the queue; returns at once
     * when no timer is running.
     */
    private synchronized void stopTokenUpdater() {
        if (this.tokenUpdateTimer == null) {
            return;
        }
        Logger.info("JPLoginController","Stop tokenUpdater.");
        this.tokenUpdateTimer.cancel();
        this.tokenUpdateTimer.purge();

        this.tokenUpdateHandler = null;
        this.tokenUpdateTimer = null;
    }

    /**
     * Creates a new SplashScreen on the main activity each call and shows it; any earlier one is
     * not hidden here.
     */
    public void showSplashScreen(int splashLayoutId) {
        Logger.debug("JPLoginController","showing splash screen");
        final Activity activity = ActivityStateManager.getInstance().getMainActivity();
        this.splashScreen = new SplashScreen(activity, splashLayoutId);
        this.splashScreen.showSplash();
    }

    @Override
    public void hideSplashScreen() {
        Logger.debug("JPLoginController","hides splash screen");
        if (this.splashScreen != null) {
            this.splashScreen.hideSplash();
        }
    }

    /**
     * state is 0 when hidden, 1 when showing with the timer running, and 2 when showing with the
     * timer paused. After two seconds of running, Platform.notifySplashComplete is posted to the
     * thread that showed it.
     */
    private final class SplashScreen {
        private View splashView = null;
        private Activity hostActivity = null;
        private int state = 0;  // 0:Hiding 1:Showing/Running 2:Showing/Paused
        private Timer timer = null;
        private Handler handler = null;

        public SplashScreen(Activity activity, int splashScreenLayout){
            this.hostActivity = activity;
            this.splashView = activity.getLayoutInflater().inflate(splashScreenLayout, null);
        }

        public int  getState(){
            return state;
        }

        /**
         * Japan builds choose an image for the image_view view by resource name. Every build then
         * adds the view over the activity's content and starts a two-second timer.
         */
        public synchronized void showSplash() {
            if (Platform.isJapan()) {
                String logTag = "JPLoginController";
                ImageView splashImageView = (ImageView) splashView.findViewById(
                        hostActivity.getResources().getIdentifier("image_view", "id", hostActivity.getPackageName()));
                if (splashImageView != null) {
                    Activity activity = hostActivity;

                    // Resources are looked up by name, picking the first size at least as wide as the display.
                    Display display = hostActivity.getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    boolean isLandscape = width > height;
                    Logger.info(logTag, "display width = " + width + ", height = " + height
                            + ", isLandscape = " + isLandscape);

                    int resource = 0;
                    String foundName = null;
                    String[] sizeList;
                    if (isLandscape) {
                        sizeList = new String[] { "800x480", "960x540", "1280x720", "1920x1080" };
                    } else {
                        sizeList = new String[] { "480x800", "540x960", "720x1280", "1080x1920" };
                    }
                    // Keeps the last existing resource and stops at the first one at least as wide
                    // as the display. For a portrait display 720 wide with only 480x800 and
                    // 1080x1920 present: 480 is found but too narrow, 540 and 720 are missing, and
                    // 1080 is found and wide enough, so 1080x1920 is used. If none is wide enough,
                    // the widest one found is kept.
                    for (int i = 0; i < sizeList.length; i++) {
                        String size = sizeList[i];
                        // Landscape names carry a landscape_ prefix before the size, for example
                        // ralnevan_splash_landscape_1280x720.
                        String name = "ralnevan_splash_" + (isLandscape ? "landscape_" : "") + size;
                        int r = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
                        if (r != 0) {
                            Logger.info(logTag, "found splash image: name = " + name);
                            resource = r;
                            foundName = name;
                            String widthString = size.substring(0, size.indexOf('x'));
                            int bmpWidth = Integer.parseInt(widthString);
                            if(bmpWidth >= width)
                                break;
                        }
                    }

                    if (resource != 0) {
                        Logger.info(logTag, "using splash image: " + foundName);
                    } else {
                        resource = 0;
                    }

                    if (resource != 0) {
                        splashImageView.setImageResource(resource);
                    }
                }
            }
            // Added on top of the existing content and filling the window, so it covers the
            // activity until hideSplash.
            hostActivity.addContentView(splashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            this.handler = new Handler();
            this.timer = new Timer(false);

            final int KJPSplashDisplayTime = 2000;

            Logger.debug("JPLoginController","SplashTimer starts...");
            this.timer.schedule(new SplashTimerTask(), KJPSplashDisplayTime);

            this.state = 1;
        }

        /**
         * Cancels the timer without recording the time already elapsed, so resumeSplash waits the
         * full two seconds again.
         */
        public void pauseSplash() {
            this.pauseTimer();
            this.state = 2;
        }

        public void resumeSplash() {
            this.resumeTimer();
            this.state = 1;
        }

        /**
         * Only hides the view; it stays attached and a pending timer still posts
         * notifySplashComplete.
         */
        public void hideSplash() {
            if (this.splashView != null) {
                this.splashView.setVisibility(View.INVISIBLE);
            }
            this.state = 0;
        }

        /**
         * Runs on the Timer thread, so the completion notice is posted to the handler; if the
         * handler is already cleared, the notice is skipped.
         */
        private final class SplashTimerTask extends TimerTask {
            @Override
            public void run() {
                Logger.debug("JPLoginController","SplashTimerTask runs");
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Logger.debug("JPLoginController","SplashHandler runs");
                            Platform.getInstance().notifySplashComplete();
                        }
                    });
                }
                // Each task runs once, and clearing the timer and handler afterwards marks the run
                // as finished for pauseTimer.
                terminateTimer();
            }
        }

        private synchronized void pauseTimer() {
            if(timer == null) {
                return;
            }

            Logger.debug("JPLoginController","SplashTimer pausing...");

            timer.cancel();
            timer.purge();
            timer = null;
        }

        private synchronized void resumeTimer() {
            timer = new Timer(false);

            final int KJPSplashDisplayTime = 2000;

            Logger.debug("JPLoginController","SplashTimer resuming...");
            this.timer.schedule(new SplashTimerTask(), KJPSplashDisplayTime);
        }

        private synchronized void terminateTimer() {
            if (timer == null) {
                return;
            }

            Logger.debug("JPLoginController","SplashTimer terminating...");

            timer.cancel();
            timer.purge();
            timer = null;
            handler = null;
        }
    }

	/**
	 * Prepares a visible, non-interactive, non-fullscreen login view marked for logout and passes
	 * its client to logoutWithOptions.
	 */
	@Override
	public void logout(Ralnevan.OnLogoutComplete callback) {
        RequestOptions options = new RequestOptions();
        options.interactive = false;
        options.visible = true;
        options.forLogout = true;
        options.fullScreen = false;
		
        logoutWithOptions(callback, this.loginWebView.prepareLoginView(options));
	}
	
    /**
     * Post a logout request.  Any and all cookies will be cleared locally.
     */
    @Override
    public void logoutWithOptions(final Ralnevan.OnLogoutComplete callback, ReportingWebViewClient client) {
        String url;
        try {
            // Korea builds add a query flag to the logout path.
            String path = Platform.isKorea()? "/_logout?daum_logout=1" : "/_logout";
            url = ApiConfig.getInstance().getServerUrl() + path;
        } catch (SDKException e) {
            // Ralnevan is not initialized, so we cannot log out.
            // Invoke callback anyway.
            if(callback != null) {
                callback.onCancel();
            }
            e.printStackTrace();
            return;
        }

        // With a null client nothing is loaded and the callback is never called. Success is
        // reported either when a page redirects to a URL carrying please_login or when loading
        // fails; both paths clear local auth data first.
        if (client != null) {
            client.loadUrl(url, new JpWebViewClient.EmptyListener() {
                @Override
                public boolean shouldOverrideUrl(String url) {
                    Logger.debug("JPLoginController", "shouldOverrideUrlLoading:" + url);
                    Bundle urlBundle = QueryParser.parse(url);
                    if (urlBundle.containsKey("please_login")) {
                        Logger.debug("JPLoginController", "please_login found.  Maybe login session was expired.");
                        clearAuthData();
                        CookieSyncManager.getInstance().sync();
                        if (callback != null) {
                            callback.onSuccess();
                        }

                        try {
                            BadgeManager.getInstance().refreshBadge();
                        } catch (RuntimeException e) {
                            Logger.info("JPLoginController","Could not update notification badge.");
                        }

                        PartialViewManager.getInstance().hide();
                    }
                    // Returning false lets the web view go on loading the URL.
                    return false;
                }

                @Override
                public void onError(String description, String failingUrl) {
                    Logger.debug("JPLoginController", "onReceivedError:" + failingUrl + ":" + description);
                    clearAuthData();
                    if (callback != null) {
                        callback.onSuccess();
                    }

                    try {
                        BadgeManager.getInstance().refreshBadge();
                    } catch (RuntimeException e) {
                        Logger.info("JPLoginController","Could not update notification badge.");
                    }
                }
            });
        }
        // Cleared at once, before the logout page answers.
        this.showInfoView = false;
    }

    /**
     * refreshSession comes last because eraseSdkCookie expires every cookie of the host, including
     * the SDK identity cookies that later requests still need.
     */
    private void clearAuthData() {
        SessionManager.getInstance().reset();
        stopTokenUpdater();
        eraseSdkCookie();
        removeRememberMeToken();

        refreshSession();
    }

    /**
     * Expires every cookie of the SDK host.
     */
    private void eraseSdkCookie() {

        String baseUrl;
        String domain;
        try {
            baseUrl = "http://" + ApiConfig.getInstance().getHost() + "/";
            domain = "." + ApiConfig.getInstance().getHost();
        } catch (SDKException e1) {
            Logger.error("JPLoginController", "eraseSdkCookie error:", e1);
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        Logger.info("JPLoginController", "cookies pre:" + cookieManager.getCookie(baseUrl));
        // Each cookie is overwritten with a 1970 expiry, then removeExpiredCookie drops it; the
        // domain matches the one refreshSession writes with, so the same cookie is replaced.
        for (String key : parseCookies(baseUrl).keySet()) {
            Logger.debug("JPLoginController", "removing:" + key);
            cookieManager.setCookie(baseUrl, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + domain);
        }
        cookieManager.removeExpiredCookie();
        Logger.info("JPLoginController", "cookies post:" + cookieManager.getCookie(baseUrl));
    }

    /**
     * Splits the cookie string on semicolons, then on equals signs. "a=1; b" gives a→"1" and b→"";
     * a value that itself contains "=" splits into three parts and is left out. With no cookies it
     * returns an empty map.
     */
    private static HashMap<String, String> parseCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        HashMap<String, String> result = new HashMap<String, String>();
        if (cookies == null) {
            return result;
        }
        String[] cookieStrings = cookies.split(";");
        for (String cookieString : cookieStrings) {
            String pairs[] = cookieString.split("=");
            if (pairs.length == 1) {
                result.put(pairs[0].trim(), "");
            }
            if (pairs.length == 2) {
                result.put(pairs[0].trim(), pairs[1].trim());
            }
        }
        return result;
    }

    @Override
    public void onStop() {
        this.loginStarted = true;
    }

	/**
	 * Works through, in order: an SSO URI in the launch intent's extras (which returns early), a
	 * leftover API call bundle, the resume-time token check, and the credentials check asked for
	 * by a login_complete broadcast.
	 */
	@Override
	public void onResume() {
        Activity mainActivity = ActivityStateManager.getInstance().getMainActivity();
        Intent intent = mainActivity.getIntent();
        Logger.info("JPLoginController", "onResume() intent=" + intent);

        Logger.info("JPLoginController", "onResume() data=" + intent.getDataString());

        Bundle bundle = intent.getExtras();
        // Read on every resume; handleSessionCallback uses it to keep the info view from opening
        // over the dashboard.
        this.fromDashboard = RalnevanDashboardActivity.isDashboardVisible();
        Logger.info("JPLoginController", "Invoking intent=" + intent.toString());
        Logger.info("JPLoginController", "Intent data=" + intent.getDataString());
        Logger.info("JPLoginController", "Intent extras=" + intent.getExtras());
        if (bundle != null) {
            Logger.debug("JPLoginController", "onResume() uri=" + bundle.getString("uri"));
            try {
                if (bundle.getString("uri") != null) {
                    Uri launchUri = Uri.parse(bundle.getString("uri"));
                    // The early return skips setting hasResumed and the credentials check for this
                    // resume.
                    onSsoResponse(launchUri.getQueryParameter(redirectUri),
                                  launchUri.getQueryParameter(token),
                                  launchUri.getQueryParameter(provider));
                    return;
                }
            } catch (Exception e) {
                Logger.error("JPLoginController", "failed to get token", e);
            }
        }
        bundle = intent.getBundleExtra("RALNEVAN_API_CALL");
        if(bundle != null) {
            Logger.error("JPLoginController", "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString() );
            intent.removeExtra("RALNEVAN_API_CALL");
        }

        try {
            // Skipped on the first resume and on the resume right after an SSO or login_complete
            // broadcast, which cleared hasResumed.
            if (this.hasResumed) {
                this.updateAccessToken(TokenFetchReason.ON_RESUME);
            }
        } catch (SDKException e){
            Logger.warn("JPLoginController", "updateAccessToken() failed.", e);
        }

        this.hasResumed = true;

        // A stored token and secret mean the login finished, so listeners are told; otherwise
        // completeLogin requests new tokens.
        if (this.credentialsCheckPending) {
            SessionStore store = com.ralnevan.android.SessionManager.getInstance().getStore();
            String oauthToken = null;
            String oauthTokenSecret = null;
            if (store != null) {
                oauthToken = store.getOAuthToken();
                oauthTokenSecret = store.getOAuthTokenSecret();
            }

            if ((store != null)
                    && !TextUtils.isEmpty(oauthToken)
                    && !TextUtils.isEmpty(oauthTokenSecret)) {
                this.notifyLoginComplete(SessionManager.getInstance().getSessionId());
            } else {
                Logger.error("JPLoginController", "The credentials is not valid.  Fetching new tokens...");
                SessionManager.getInstance().getSessionId();
                this.completeLogin();
            }
        }
        this.credentialsCheckPending = false;
    }

    /**
     * Loads /_sdk_chk2 with on_resume=1 in the hidden login view; RequestBuilder builds the query
     * from the current session store.
     */
    private void updateAccessToken(TokenFetchReason reason) throws SDKException {
        Logger.debug("JPLoginController", "getting access token");
        this.refreshSession();

        String method = "GET";
        String url = ApiConfig.getInstance().getServerUrl() + "/_sdk_chk2";

        RequestBuilder builder = new RequestBuilder();
        TreeMap<String, String> params = buildLoginParams(reason);
        builder.setSession(SessionManager.getInstance().getStore());
        builder.setRequest(method, url, params);
        url += "?" + builder.toQueryString();
        RequestOptions options = new RequestOptions();
        options.interactive = false;
        options.visible = false;
        options.forLogout = false;
        options.fullScreen = false;
        loadUrl(url, options);
    }

    private void onSsoResponse(String url, String _token, String _provider) {
        Uri uri;
        if (url == null) {
            // Build a URI from the state.
            try {
                Uri.Builder builder = Uri.parse(ApiConfig.getInstance().getServerUrl()).buildUpon();
                builder.path("/_lg").appendQueryParameter(sso, "end")
                                     .appendQueryParameter(userUpgradable, "true")
                                     .appendQueryParameter(skipBrowserSso, fromAffAppLaunch? "1" : "0");
                if (_token != null) {
                    builder.appendQueryParameter(token, _token);
                }
                if (_provider != null) {
                    builder.appendQueryParameter(provider, _provider);
                }
                uri = builder.build();
            } catch (SDKException e1) {
                Logger.error("JPLoginController", "Ralnevan is not initialized.", e1);
                return;
            }
        } else {
            uri = Uri.parse(url);
        }
        boolean isValid = true;
        if(uri == null) {
            isValid = false;
            Logger.info("JPLoginController","null url");
        } else {
            String scheme = uri.getScheme();
            if(scheme != null) {
                scheme = scheme.toLowerCase();
                if(!"http".equals(scheme) && ! "https".equals(scheme)) {
                    isValid = false;
                    Logger.info("JPLoginController", "Unexpected protocol:" + scheme);
                }
            }
            String host = uri.getHost();
            // The host is lowercased because isSdkHost compares case-sensitively.
            if (isValid && (host == null || !isSdkHost(host.toLowerCase()))) {
                isValid = false;
                Logger.info("JPLoginController", "Unexpected host:" + host);
            }
        }

        if (!isValid) {
            Logger.warning("JPLoginController", "Could not load the URL as SSO response." + uri);
            return;
        }
        this.loadSignedUrl(uri);
    }

    /**
     * Builds the login URL from the server URL with user_upgradable, skip_browser_sso, a tablet
     * flag and, in Japan builds, sso=begin. silent chooses the path: false gives /_lg and calls
     * back at once. true gives /_sdk_remember_me and first looks for a remember-me token, locally
     * and then in the shared store of recently used apps, so the callback may come later from that
     * fetch.
     */
    private void startLoginFlow(final UriCallback callback, boolean silent) throws SDKException {
        final Uri.Builder builder;
        final boolean showRememberMeLoginOverlay;

        builder = Uri.parse(ApiConfig.getInstance().getServerUrl()).buildUpon();
        builder.appendQueryParameter(userUpgradable, "true")
               .appendQueryParameter(skipBrowserSso, fromAffAppLaunch ? "1" : "0");
        if (DeviceUtils.isTablet()) {
            builder.appendQueryParameter("tablet", "1");
        }

        if (Platform.isJapan()) {
            builder.appendQueryParameter(sso, "begin");
        }
        showRememberMeLoginOverlay = silent;
        if (showRememberMeLoginOverlay) {
            builder.path("/_sdk_remember_me");
            final TokenCallback tokenCallback = new TokenCallback() {

                public void onTokenReady(Token token) {
                    // A usable token is cached and added as remember_me_token; without one, the
                    // URI is still delivered, just without that parameter.
                    if(token != null && !TextUtils.isEmpty(token.getToken())) {
                        cachedToken = token;
                        builder.appendQueryParameter(rememberMeToken, token.getToken());
                    }
                    if (callback != null) {
                        callback.onUriReady(builder.build());
                    }
                }
            };

            final Token cachedRememberMeToken = loadRememberMeToken();
            if (cachedRememberMeToken != null) {
                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "calling callback");
                tokenCallback.onTokenReady(cachedRememberMeToken);
            } else {
                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "could not get local value");
                SharedKeyValueStoreManager.KeyValueCallback valueCallback = new SharedKeyValueStoreManager.KeyValueCallback() {
                    @Override
                    public void onResult(Value value) {
                        Logger.debug("JPLoginController", "loadRememberMeToken_:" + "got remote value:" + value);
                        if(value == null) {

                            if (tokenCallback != null) {
                                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "calling callback");
                                tokenCallback.onTokenReady(null);
                            }
                            return;
                        }
                        Token remoteToken = Token.castFrom(value);
                        if (remoteToken != null) {
                            Logger.debug("JPLoginController", "loadRememberMeToken_:" + "got remote token:" + remoteToken.getToken());
                            if (tokenCallback != null) {
                                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "calling callback");
                                tokenCallback.onTokenReady(remoteToken);
                            }
                        } else if (tokenCallback != null) {
                            tokenCallback.onTokenReady(null);
                        }
                    }
                };
                List<String> sourceAppCandidates = new RecentAppsStore().loadRecentApps();
                // This app is dropped from the candidates because its own token was already looked
                // for locally; with no other app left, the callback runs at once with no token.
                sourceAppCandidates.remove(ActivityStateManager.getInstance().getMainActivity().getPackageName());
                Logger.debug("TokenManager", "sourceAppCandidates:" + sourceAppCandidates.size());
                if (sourceAppCandidates.isEmpty()) {
                    valueCallback.onResult(null);
                } else {
                    rememberMeStore.fetch("remember_me_token", sourceAppCandidates, valueCallback);
                }
                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "waiting for remote token");
            }
        } else {
            builder.path("/_lg");
            if (callback != null) {
                callback.onUriReady(builder.build());
            }
        }
    }

    void onUriReceived(Uri uri) {
        this.loadSignedUrl(uri);
    }

    /**
     * Moves the query of the given URI into a sorted map and rebuilds it through RequestBuilder,
     * after setting the session's OAuth token to empty, so the loaded URL carries whatever
     * RequestBuilder adds to those parameters. The page opens visible and interactive in the login
     * dialog.
     */
    private void loadSignedUrl(Uri signedUrl) {
        RequestOptions options = new RequestOptions();
        options.interactive = true;
        options.visible = true;
        options.forLogout = false;
        options.fullScreen = false;

        RequestBuilder builder = new RequestBuilder(SessionManager.getInstance().getStore());
        builder.getSession().setOAuthToken("");

        java.util.TreeMap<String, String> params = new java.util.TreeMap<String, String>();
        // The query is removed from the base so that each parameter appears only once, taken from
        // the map.
        String baseUrl = signedUrl.buildUpon().query(null).build().toString();
        String method = "GET";
        for (NameValuePair p : QueryParser.parseParams(signedUrl.getQuery())) {
            params.put(p.getName(), p.getValue());
        }
        builder.setRequest(method, baseUrl, params);
        String url = baseUrl + "?" + builder.toQueryString();
        this.loadUrl(url, options);
    }

    /**
     * Every page load goes through the current login dialog, so setupDialogs must already have run
     * for the current activity.
     */
    private void loadUrl(final String url, final RequestOptions options) {
        Logger.debug("JPLoginController", "loading url:" + url);
        this.loginWebView.loadPage(url, options);
    }

    /**
     * Take cookies from {@link android.webkit.CookieManager} and places them in the {@link CookieStore}.
     */
    private static void copyCookiesToStore(String domain, CookieStore cookieStore) {
        String url = "http://" + domain;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesAsString = cookieManager.getCookie(url);
        if (cookiesAsString == null) {
            return;
        }
        for (String cookie : cookiesAsString.split(";")) {
            cookie = cookie.trim();
            // The limit of 2 keeps "=" inside a value: "t=a=b" gives name t and value "a=b". Each
            // cookie is given the domain and path "/".
            String[] keyValue = cookie.split("=", 2);
            BasicClientCookie httpCookie = new BasicClientCookie(keyValue[0], keyValue[1]);
            httpCookie.setDomain(domain);
            httpCookie.setPath("/");
            cookieStore.addCookie(httpCookie);
        }
    }

    /**
     * Debug login: sends the id and password to /_sdk_debug_auth with the WebView cookies copied
     * into the HTTP client. On success, the client's cookies for the host are copied back into
     * CookieManager before the user id and a token with a 3600-second lifetime are stored. A bad
     * JSON reply clears waitingLoginComplete and reports SERVER_UNEXPECTED_RESPONSE; a network
     * failure is only logged and leaves waitingLoginComplete set.
     */
    @Override
    public void loginWithIdAndPassword(String id, String pw) {
        this.waitingLoginComplete = true;
        try {
            String url = ApiConfig.getInstance().getServerUrl() + "/_sdk_debug_auth";
            RequestBuilder builder = new RequestBuilder();
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("debug_login_id", id);
            params.put("debug_login_pw", pw);
            params.put("oauth_callback", "ngcore:///oauth_callback");
            builder.setSession(SessionManager.getInstance().getStore());
            builder.setRequest("GET", url, params);
            final String urlWithQuery = url + "?" + builder.toQueryString();
            Logger.debug("JPLoginController", "url:" + urlWithQuery);
            final HttpRequest request = new HttpRequest();
            String domain = ApiConfig.getInstance().getHost();
            copyCookiesToStore(domain, request.getClient().getCookieStore());
            request.setUrl(urlWithQuery);
            // The user agent of login web view 1 is reused, so this request carries the same user
            // agent as the web pages.
            String userAgent = loginWebView.getWebView(1).getSettings().getUserAgentString();
            request.setUserAgent(userAgent);
            final String host = domain;
            request.execute(new ResponseParser(), new ResponseCallback() {
                @Override
                public void onSuccess(String responseText) {
                    Logger.debug("JPLoginController", "onSuccess:" + responseText);
                    try {
                        // Sync CookieStore with CookieManager to make WebView happy.
                        CookieStore cookieStore = request.getClient().getCookieStore();
                        CookieManager cookieManager = CookieManager.getInstance();
                        List<Cookie> cookies = cookieStore.getCookies();
                        for (Cookie cookie : cookies) {
                            // Only cookies whose domain equals the API host exactly are copied
                            // back.
                            if (host.equals(cookie.getDomain())) {
                                cookieManager.setCookie(host, cookie.getName() + "=" + cookie.getValue());
                            }
                        }
                        CookieSyncManager.getInstance().sync();

                        JSONObject json = new JSONObject(responseText);
                        String userId = json.getString("user_id");
                        String token = json.getString("oauth_token");
                        String secret = json.getString("oauth_token_secret");
                        SessionManager.getInstance().setUserId(userId);
                        setAuthToken(token, secret, 3600);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        JPLoginController.this.waitingLoginComplete = false;
                        JPLoginController.this.onAuthError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.error("JPLoginController", "onFailure:" + error.toString());
                }

            });
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Ralnevan system is not ready.", e);
        }
    }

    /**
     * Called once the advertising id is known, before reportInitialize: the SDK cookies that
     * reportInitialize sends are written again.
     */
    public void onAdvertisingReady() {
        this.refreshSession();
    }

    /**
     * Sends one request to /_sdk_chk_initialize with on_launch=1 and does not wait for it; the
     * response is only logged.
     */
    public void reportInitialize() {
        try {
            HttpRequest request = new HttpRequest();
            String domain = ApiConfig.getInstance().getHost();
            // The report carries the session and device cookies, so it takes the scheme of the secure
            // web URL (https in PRODUCTION).
            String baseUrl = Uri.parse(ApiConfig.getInstance().getServerUrl()).getScheme() + "://" + domain + "/_sdk_chk_initialize?on_launch=1";
            ActivityCookieStore cookieStore = new ActivityCookieStore(ActivityStateManager.getInstance().getMainActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            String cookiesAsString = cookieManager.getCookie(baseUrl);
            Logger.debug("JPLoginController", "report initialize url " + baseUrl);
            Logger.debug("JPLoginController", "cookies " + cookiesAsString);
            // The WebView's cookies for that URL are copied into an ActivityCookieStore for the
            // host, so the HTTP request sends the same SDK cookies.
            cookieStore.setCookies(domain, cookiesAsString);
            request.setUrl(baseUrl);
            String userAgent = loginWebView.getWebView(1).getSettings().getUserAgentString();
            request.setUserAgent(userAgent);
            // The store is attached to this request's context, so the client uses it for this
            // request.
            request.getContext().setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            request.execute(new ResponseParser(), new ResponseCallback() {
                @Override
                public void onSuccess(String responseText) {
                    Logger.warn("JPLoginController", "reportInitializeWithHttpClient.onsucess:" + responseText);
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.error("JPLoginController", "reportInitializeWithHttpClient.error:" + error.toString());
                }
            });
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Ralnevan System is not ready.", e);
        }
    }

    /**
     * Returns null unless the local store holds a value that converts to a Token and that token
     * reports itself valid.
     */
    private Token loadRememberMeToken() {
        Token token = null;
        if(rememberMeStore == null) {
            Logger.debug("JPLoginController", "loadRememberMeTokenLocal:" + "creating kvs manager");
            rememberMeStore = new SharedKeyValueStoreManager(ActivityStateManager.getInstance().getMainActivity().getApplicationContext());
        }
        Value value = rememberMeStore.get("remember_me_token");
        Logger.debug("JPLoginController", "loadRememberMeToken_:" + "got local value:" + (value != null ? value.getKey() : null));
        if (value != null) {
            token = Token.castFrom(value);
            if (token != null && token.isValid()) {
                Logger.debug("JPLoginController", "loadRememberMeToken_:" + "got local token:" + token.getToken());
            } else {
                token = null;
            }
        }
        return token;
    }

    /**
     * Stores the value as a Token tagged with this package and adds the package to the recent apps
     * list, then reloads cachedToken from the store; cachedToken ends up null if the saved token
     * does not count as valid. An empty value stores nothing but still reloads.
     */
    private void saveRememberMeToken(String value) {
        Logger.debug("JPLoginController", "saveRememberMeToken:" + "start processing");
        if(rememberMeStore == null) {
            Logger.debug("JPLoginController", "saveRememberMeToken:" + "creating kvs manager");
            rememberMeStore = new SharedKeyValueStoreManager(ActivityStateManager.getInstance().getMainActivity().getApplicationContext());
        }
        if (TextUtils.isEmpty(value)) {
            Logger.error("TokenManager", "Cannot store null string as remember me token.");
        } else {
            String packageName = ActivityStateManager.getInstance().getMainActivity().getPackageName();
            Token token = new Token();
            token.setToken(value);
            token.setOrigin(packageName);
            Logger.debug("TokenManager", "start saving remember me token:" + token.getToken() + ":" + token.getOrigin());
            // Saved under the same remember_me_token key that loadRememberMeToken reads and that
            // startLoginFlow fetches from other apps.
            rememberMeStore.set("remember_me_token", token);
            Logger.debug("TokenManager", "finished saving remember me token, start updating recent apps list.");
            new RecentAppsStore().addRecentApp(packageName);
            Logger.debug("TokenManager", "finished updating recent apps list.");
        }
        Logger.debug("JPLoginController", "saveRememberMeToken:" + "done");
        this.cachedToken = this.loadRememberMeToken();
    }

    /**
     * Removes only the local entry; the recent apps list is not changed.
     */
    private void removeRememberMeToken() {
        Logger.debug("JPLoginController", "removeRememberMeToken:" + "start processing");
        if(rememberMeStore == null) {
            Logger.debug("JPLoginController", "removeRememberMeToken:" + "creating kvs manager");
            rememberMeStore = new SharedKeyValueStoreManager(ActivityStateManager.getInstance().getMainActivity().getApplicationContext());
        }
        Logger.debug("TokenManager", "start removing local remember me token");
        rememberMeStore.remove("remember_me_token");
        Logger.debug("TokenManager", "finished removing remember me token, start updating recent apps list.");
        Logger.debug("TokenManager", "finished updating recent apps list.");
        Logger.debug("JPLoginController", "removeRememberMeToken:" + "done");
    }

    /**
     * Clears the stored token pair and refreshes the cookies. It then loads /_sdk_auth in the
     * hidden login view with the login parameters, an oauth_callback URL, the package name in
     * Korea builds, and a remember-me token when one is available. No token is returned here; the
     * stored pair stays empty until the server's reply is handled.
     */
    public void getAccessToken(final TokenFetchReason reason) throws SDKException {
        Logger.debug("JPLoginController", "getting access token");
        this.clearAuthToken();

        String packageName = "";
        try {
            Activity mainActivity = ActivityStateManager.getInstance().getMainActivity();
            // If encoding fails, the package name stays empty.
            packageName = URLEncoder.encode(mainActivity.getComponentName().getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        this.refreshSession();

        String method = "GET";
        String url = ApiConfig.getInstance().getServerUrl() + "/_sdk_auth";

        RequestBuilder builder = new RequestBuilder();
        TreeMap<String, String> params = buildLoginParams(reason);

        if(Platform.isKorea()) {
            params.put("package_name", packageName);
        }
        params.put("oauth_callback", "ngcore:///oauth_callback");
        Token localRememberMeToken = null;

        // Japan builds read the store again, Korea builds use cachedToken, and other builds send
        // no remember-me token.
        if(Platform.isJapan()) {
            localRememberMeToken = this.loadRememberMeToken();
        } else if(Platform.isKorea()) {
            localRememberMeToken = this.cachedToken;
        }
        if(localRememberMeToken != null) {
            params.put(JPLoginController.rememberMeToken, localRememberMeToken.getToken());
        }
        builder.setSession(SessionManager.getInstance().getStore());
        builder.setRequest(method, url, params);
        url += "?" + builder.toQueryString();
        RequestOptions options = new RequestOptions();
        options.interactive = false;
        options.visible = false;
        options.forLogout = false;
        options.fullScreen = false;
        loadUrl(url, options);
    }

    private static void clearAuthToken() {
        Logger.debug("JPLoginController", "on clearAuthToken()");
        SessionManager.getInstance().setUserInfo("", "");
    }

    public static void setConsumerInfo(String consumerKey, String consumerSecret) {
        Logger.debug("JPLoginController", "on setConsumerInfo(" + consumerKey + ")");
        SessionManager.getInstance().setAppInfo(consumerKey, consumerSecret);
    }

    /**
     * Launch-time check: marks a login as started and awaited, clears the token pair and loads
     * /_sdk_chk_and_auth in the hidden view. Korea builds also send the package name and device
     * identifiers. Every build sends the bundle identifiers, the encoded target and the
     * notification token type; the answer arrives later as callback URLs.
     */
    @Override
    public void authenticate() throws SDKException {
        Logger.debug("JPLoginController", "checking login status");
        this.clearAuthToken();

        this.refreshSession();
        this.loginState = LoginState.STARTED;
        this.waitingLoginComplete = true;

        String target = "";
        String packageName = "";

        try {
            target = URLEncoder.encode(TargetInfo.getTargetWithOs(), "UTF-8");

            Activity mainActivity = ActivityStateManager.getInstance().getMainActivity();
            packageName = URLEncoder.encode(mainActivity.getComponentName().getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        String method = "GET";
        String url = ApiConfig.getInstance().getServerUrl() + "/_sdk_chk_and_auth";

        RequestBuilder builder = new RequestBuilder();
        TreeMap<String, String> params = buildLoginParams(TokenFetchReason.ON_LAUNCH);

        if(Platform.isKorea()) {
            params.put("package_name", packageName);

            String device_id = Platform.getInstance().getDeviceId();
            String android_id = Platform.getInstance().getAndroidId();
            String mac_address = Platform.getInstance().getCarrierName();

            params.put("device_id", device_id);
            params.put("android_id", android_id);
            params.put("mac_address", mac_address);
        }
        // packageName and target are URL-encoded above, and each is empty if encoding failed.
        params.put("SP_SDK_BUNDLE_IDENTIFIER", packageName);
        params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", Platform.getInstance().getPackageName());
        params.put("SP_SDK_TYPE", target);
        params.put("SP_SDK_NOTIFICATION_TOKEN_TYPE", "GCM");

        builder.setSession(SessionManager.getInstance().getStore());
        builder.setRequest(method, url, params);
        url += "?" + builder.toQueryString();
        RequestOptions options = new RequestOptions();
        options.interactive = false;
        options.visible = false;
        options.forLogout = false;
        options.fullScreen = false;
        loadUrl(url, options);

    }

    /**
     * TreeMap keeps the keys in sorted order. For example, ON_RESUME gives on_launch="",
     * on_resume="1" and game_id set to the app id; every other reason sends on_resume="".
     */
    private static TreeMap<String, String> buildLoginParams(TokenFetchReason reason) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("on_launch", "");
        params.put("on_resume", reason == TokenFetchReason.ON_RESUME ? "1" : "");
        params.put("game_id", Platform.getInstance().getAppId());
        return params;
    }

    /**
     * Success is only logged. Transport failures are reported as NETWORK_UNAVAILABLE and server
     * errors as returned, both through TokenUpdateNotifier, which only logs them.
     */
    protected static final class TokenUpdateRequestCallback extends JsonResponseHandler {
        protected TokenUpdateNotifier callback;

        TokenUpdateRequestCallback(TokenUpdateNotifier callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject response) {
            Logger.info("JPLoginController", "updateRemoteNotificationToken response from server:" + response);
            Logger.debug("RemoteNotificationOnUpdateTokenComplete",
                    "Updated remote notification token.");
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Logger.warning("JPLoginController", "updateRemoteNotificationToken - request failure due to not connecting to the server: " + error.getMessage());
            TokenUpdateNotifier.reportError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public void onError(Error error, JSONObject response) {
            Logger.warning("JPLoginController",
                    "updateRemoteNotificationToken - request failure" + error.getCode() + error.getDescription());
            TokenUpdateNotifier.reportError(error);
        }

    }

    /**
     * Logs the error under the update-complete tag; nothing else happens.
     */
    public static final class TokenUpdateNotifier {
        public static void reportError(Error error) {
            Logger.warning("RemoteNotificationOnUpdateTokenComplete", error.toString());
        }
    }
}
