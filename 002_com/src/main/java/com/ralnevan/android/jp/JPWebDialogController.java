/*
 * Runs one WebDialog for nickname registration and coin purchases, and passes the dialog's
 * callbacks on to registered listeners. registerNickname installs a one-shot listener, builds a
 * registration URL from ApiConfig, recreates the dialog and loads the URL. The handleOn* methods
 * then hand commands, page finishes and page errors to a snapshot of the listener list. The
 * purchase starters read query parameters from a URL and pass them to a store controller; on
 * completion they refresh the session and load a result page in the same dialog. All these paths
 * share the dialog field, which createDialog replaces, so callbacks act on whichever dialog was
 * created last.
 */
package com.ralnevan.android.jp;

import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.kr.KROllehController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.QueryParser;
import com.ralnevan.android.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JPWebDialogController extends WebDialogController
{
    private static final String TAG = "JPWebDialogController";
    /**
     * Guarded by this object's monitor in addListener, removeListener and copyListeners; dispatch
     * walks a copy, so a listener can remove itself from inside its own callback.
     */
    private List<WebDialogListener> listeners;
    /**
     * Set only by createDialog; if building a new WebDialog fails, the field keeps its earlier
     * value, which is null right after construction.
     */
    private WebDialog dialog;

    /**
     * createDialog logs its SDKException instead of throwing it, so construction can finish with
     * dialog still null.
     */
    public JPWebDialogController() throws SDKException {
        Logger.debug(TAG, "constructor of JPWebDialogController called");
        listeners = new ArrayList<WebDialogListener>();
        createDialog();
    }

    /**
     * Takes the same lock as add and remove, so the snapshot never sees a half-done change;
     * callers then iterate it without holding the lock.
     */
    private synchronized List<WebDialogListener> copyListeners() {
        final ArrayList<WebDialogListener> result = new ArrayList<WebDialogListener>();
        result.addAll(listeners);
        return result;
    }

    /**
     * When a session is already logged in, the call reports onSuccess(true) at once and adds no
     * listener or dialog. Otherwise it registers a listener that finishes the flow on the
     * dismiss_window command, then loads the registration page.
     */
    @Override
    public final synchronized void registerNickname(final String defaultNickname, final Ralnevan.OnNicknameRegistrationComplete callback)
    {
        if (SessionManager.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onSuccess(true);
            }
            return;
        }
        this.addListener(new WebDialogListener() {
            // Set by onPageError when a page error is reported. The next finished page shows
            // one retry alert and clears it, so one error gives at most one alert.
            private boolean pendingError = false;

            @Override
            public void onDialogResult(String cmd, HashMap<String, String> params) {
                // Every other command is ignored by this listener, so it stays registered until
                // dismiss_window arrives.
                if ("dismiss_window".equals(cmd)) {
                    boolean nicknameAlreadyExist = false;
                    if (params != null) {
                        // Only the exact value "true" sets the flag; "TRUE", any other value or a
                        // missing key leaves it false.
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            if ("nickname_already_registered".equals(entry.getKey())) {
                                nicknameAlreadyExist = "true".equals(entry.getValue());
                            }
                        }
                    }
                    // Logged-in is set before the callback runs, so any later registerNickname
                    // call takes the early onSuccess(true) path.
                    SessionManager.getInstance().setLoggedIn(true);
                    if (callback != null) {
                        callback.onSuccess(nicknameAlreadyExist);
                    }
                    dialog.dismiss();
                    // The listener removes itself here, so one registration completes once;
                    // handleOnNgCommand iterates a copy, so this removal does not disturb the loop
                    // in progress.
                    removeListener(this);
                }
            }

            @Override
            public synchronized void onPageError() {
                pendingError = true;
            }

            @Override
            public synchronized void onPageFinished(final String url) {
                if (pendingError) {
                    pendingError = false;

                    final String message = ResourceStrings.getString("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
                    try {
                        final String title = ResourceStrings.getString("ネットワークエラー");
                        final String button = ResourceStrings.getString("再試行");

                        // Pressing the button reloads the page that just finished, through the
                        // shared dialog field.
                        AlertDialogController.getInstance().showOkDialog(title, message, button, new AlertDialogController.AlertListener() {
                            @Override
                            public synchronized void onOk() {
                                final RequestOptions options = new RequestOptions();
                                // The retry load leaves clearHistory false, while the first load
                                // sets it true; the other three options match the first load.
                                options.clearHistory = false;
                                options.showLoading = true;
                                options.closable = true;
                                options.fullScreen = false;
                                // url is the page whose finish triggered the alert, as passed to
                                // handleOnPageFinished.
                                dialog.showUrl(url, options);
                            }
                        });
                    } catch (SDKException e) {
                        Logger.error(TAG, "ConnectionAlertDialog initialize error:", e);
                    }
                }
            }
        });

        String hint = defaultNickname;
        Uri.Builder builder;
        try {
            // Any failure here, whether an SDKException, another Throwable or a null builder
            // below, is only logged and ends the call without invoking the callback.
            builder = Uri.parse(ApiConfig.getInstance().getRegistrationUrl()).buildUpon();
        } catch (SDKException e) {
            Logger.error(TAG, "ServerConfig error", e);
            Logger.error(TAG, "Fail to load nickname registration URL");
            return;
        } catch (Throwable e) {
            Logger.error(TAG, "Fail to load nickname registration URL");
            return;
        }
        if (builder == null) {
            Logger.error(TAG, "Fail to load nickname registration URL");
            return;
        }
        // A null default becomes an empty hint, so the hint parameter is always appended.
        if (hint == null) {
            hint = "";
        }
        // Uri.Builder.path replaces the path of the configured URL; appendQueryParameter encodes
        // values, so a hint of "a b" is sent as a%20b.
        builder.path("_sdk_nm_reg");
        builder.appendQueryParameter("hint", hint);
        if (DeviceUtils.isTablet()) {
            builder.appendQueryParameter("tablet", "1");
        }
        // The _CODE parameter takes one of two fixed characters, chosen by Platform.isJapan.
        if (Platform.isJapan()) {
            builder.appendQueryParameter("_CODE", "\u3042");
        } else {
            builder.appendQueryParameter("_CODE", "\ub3c4");
        }
        final String url = builder.build().toString();
        final RequestOptions options = new RequestOptions();
        options.clearHistory = true;
        options.showLoading = true;
        options.closable = true;
        options.fullScreen = false;
        try {
            // A fresh dialog is built for each registration before loading. If refreshSession
            // throws SDKException, the URL is not shown and the error is only logged.
            createDialog();
            LoginController.getInstance().refreshSession();
            dialog.showUrl(url, options);
            Logger.debug(TAG, "loading url:" + url);
        } catch (SDKException e) {
            Logger.error(TAG, "Fail to load nickname registration URL", e);
        }
    }

    /**
     * Passes a command from the web dialog to the listeners.
     * @param cmd
     *        command.
     * @param params
     *        command parameters.
     */
    @Override
    public final void handleOnNgCommand(String cmd, HashMap<String, String> params) {
        // Logs each parameter as key:value, then hands the command to every listener in a snapshot
        // taken at call time.
        Logger.debug(TAG, "at handleOnNgCommand:" + cmd);
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Logger.debug(TAG, "  " + entry.getKey()+":"+entry.getValue());
            }
        }
        // listeners is assigned in the constructor and never reassigned in the code shown, so this
        // check does not change the flow.
        if (listeners != null) {
            List<WebDialogListener> tmpListeners = copyListeners();
            for (WebDialogListener listener : tmpListeners) {
                listener.onDialogResult(cmd, params);
            }
        }
    }

    /**
     * Notifies the listeners that a page finished loading.
     * @param message
     *          url of the page.
     */
    @Override
    public final void handleOnPageFinished(String message) {
        // The URL given here is what the nickname listener's retry alert later reloads.
        Logger.debug(TAG, "at handleOnPageFinished:" + message);
        if (listeners != null) {
            List<WebDialogListener> tmpListeners = copyListeners();
            for (WebDialogListener listener : tmpListeners) {
                listener.onPageFinished(message);
            }
        }
    }

    /**
     * Reports error.
     * @param error
     *          error.
     */
    @Override
    public final void handleOnError(com.ralnevan.android.Error error) {
        // A page error reaches listeners as onPageError. They learn of finished pages only
        // through handleOnPageFinished.
        Logger.debug(TAG, "at handleOnError:" + error.getDescription());
        if (null != listeners) {
            List<WebDialogListener> tmpListeners = copyListeners();
            for (WebDialogListener listener : tmpListeners) {
                listener.onPageError();
            }
        }
    }

    @Override
    public final void handleOnDismiss() {
        // Logs only; the loop body is empty, so the snapshot has no effect.
        Logger.debug(TAG, "at handleOnDismiss");
        if (null != listeners) {
            List<WebDialogListener> tmpListeners = copyListeners();
            // listeners are not notified of the dismissal
            for (WebDialogListener listener : tmpListeners) {
            }
        }
    }

    /**
     * Duplicates are kept in the ArrayList, so a listener added twice is called twice per event;
     * removeListener drops only the first occurrence.
     */
    public synchronized void addListener(final WebDialogListener listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(final WebDialogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Create WebDialog.
     */
    private void createDialog() {
        try{
            dialog = new WebDialog(ActivityStateManager.getInstance().getMainActivity());
            dialog.setCancelable(false);
        }catch (SDKException e) {
            Logger.error(TAG, "createWebDialog error:", e);
        }
    }

    /**
     * Acts only when the parsed URL has order_id; otherwise nothing happens. When the V3 billing
     * controller is enabled, the result page depends on the purchase outcome; if not, the older
     * controller is used and the done page is shown at once.
     */
    @Override
    public final void startIabPurchase(final String url) {
        Bundle urlBundle = QueryParser.parse(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);

        if( urlBundle.containsKey( "order_id" ) )
        {
            // coin purchase using google in app billing
            java.lang.String orderId = urlBundle.getString("order_id");
            java.lang.String productId = urlBundle.getString("product_id");
            java.lang.String type = urlBundle.getString("type");
            java.lang.String unitPrice = urlBundle.getString("unit_price");
            
            // Success, a result code and a failure each map to their own path from
            // GoogleInAppBillingV3Controller, all shown through showCompletionPage.
            if (GoogleInAppBillingV3Controller.isEnabled()) {
                GoogleInAppBillingV3Controller.getInstance().startPurchase(orderId, productId, unitPrice, new GoogleInAppBillingV3Controller.PurchaseListener() {
                    
                    @Override
                    public void onSuccess() {
                        showCompletionPage(GoogleInAppBillingV3Controller.getDonePath());
                    }
                    
                    @Override
                    public void onResultCode(int resultCode) {
                        showCompletionPage(GoogleInAppBillingV3Controller.getProcessedErrorPath());
                    }
                    
                    @Override
                    public void onFailure(int reason, String message) {
                        showCompletionPage(GoogleInAppBillingV3Controller.getFailedErrorPath());
                    }
                    
                    // Appends the path to the web URL, clears history and makes the page
                    // non-closable. An SDKException from refreshing or config is logged, and no
                    // page is shown.
                    private void showCompletionPage(String path) {
                        try {
                            LoginController.getInstance().refreshSession();
                            final String url = ApiConfig.getInstance().getWebUrl() + path;
                            final RequestOptions options = new RequestOptions();
                            options.clearHistory = true;
                            options.closable = false;
                            dialog.showUrl(url, options);
                        } catch (SDKException e) {
                            Logger.warn(TAG, "cannot show coin purchase complete page.", e);
                        }        
                    }
                });
            } else {
                // The completion listener does nothing on dismiss; the result page does not depend
                // on it.
                GoogleInAppBillingController.getInstance().requestPurchase(orderId, productId, unitPrice, new Service.OnDialogComplete() {

                    @Override
                    public void onDismiss() {
                    }
                    
                });

                try {
                    // The purchase complete page is shown right away, without waiting for the purchase result.
                    LoginController.getInstance().refreshSession();
                    final String completeUrl = ApiConfig.getInstance().getWebUrl() + "/_coin_iab_done";
                    final RequestOptions options = new RequestOptions();
                    options.clearHistory = true;
                    options.closable = false;
                    dialog.showUrl(completeUrl, options);
                } catch (SDKException e) {
                    Logger.warn(TAG, "cannot show coin purchase complete page.", e);
                }
            }
        }
    }

    /**
     * Acts only when t_id is present. The other five parameters are read as strings, and any that
     * are missing reach purchaseItem as null.
     */
    @Override
    public final void startTstorePurchase(final String url) {
        Bundle urlBundle = QueryParser.parse(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);

        if( urlBundle.containsKey( "t_id" ) )
        {
            String app_id = urlBundle.getString("app_id");
            String product_id = urlBundle.getString("product_id");
            String t_id = urlBundle.getString("t_id");
            String price = urlBundle.getString("price");
            String bp_ip = urlBundle.getString("bp_ip");
            // bp_port must be present and numeric; otherwise Integer.parseInt throws
            // NumberFormatException out of startTstorePurchase before any purchase starts.
            int bp_port = Integer.parseInt(urlBundle.getString("bp_port"));

            KRTStoreController.getInstance().purchaseItem( app_id, product_id, t_id, price, bp_ip, bp_port, new KRTStoreController.OnPurchaseComplete(){
                @Override
                public void onSuccess(final int status){
                    // Without a dialog there is nowhere to show the result, so success is dropped
                    // quietly.
                    if (null == dialog) {
                        return;
                    }
                    try {
                        // refresh the session before showing the completion page
                        LoginController.getInstance().refreshSession();
                        final String url = ApiConfig.getInstance().getWebUrl() + "/_coin_done";
                        // The status code is added as a query parameter; for example, status 0
                        // gives the done URL followed by ?type=1&status=0.
                        final String statusUrl = url + "?type=1&status="+String.valueOf(status);
                        final RequestOptions options = new RequestOptions();
                        options.clearHistory = true;
                        options.closable = false;
                        dialog.showUrl(statusUrl, options);
                    } catch (SDKException e) {
                        Logger.warn(TAG, "cannot show coin purchase complete page.", e);
                    }

                }

                @Override
                public void onError(com.ralnevan.android.Error error){
                    // On error the dialog is dismissed instead of showing a result page.
                    Logger.error(TAG, "Cannot complete T Store purchase:" + error);
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Same flow as startTstorePurchase, but gated on di_id, passing four string parameters to
     * KROllehController and leaving out price and port.
     */
    @Override
    public final void startOllehPurchase(final String url) {
        Bundle urlBundle = QueryParser.parse(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);

        if( urlBundle.containsKey( "di_id" ) )
        {
            String user_id = urlBundle.getString("user_id");
            String app_id = urlBundle.getString("app_id");
            String olleh_app_id = urlBundle.getString("olleh_app_id");
            String di_id = urlBundle.getString("di_id");

            KROllehController.getInstance().purchaseItem( user_id, app_id, olleh_app_id, di_id, new KROllehController.OnPurchaseComplete(){
                @Override
                public void onSuccess(final int status){
                    // Like the T Store path, a missing dialog means success is dropped without a
                    // page.
                    if (null == dialog) {
                        return;
                    }
                    try {
                        // refresh the session before showing the completion page
                        LoginController.getInstance().refreshSession();
                        final String url = ApiConfig.getInstance().getWebUrl() + "/_coin_done";
                        final String statusUrl = url + "?type=1&status="+String.valueOf(status);
                        final RequestOptions options = new RequestOptions();
                        options.clearHistory = true;
                        options.closable = false;
                        dialog.showUrl(statusUrl, options);
                    } catch (SDKException e) {
                        Logger.warn(TAG, "cannot show coin purchase complete page.", e);
                    }
                }

                @Override
                public void onError(com.ralnevan.android.Error error){
                    // A failed Olleh purchase dismisses the dialog when one exists.
                    Logger.error(TAG, "Cannot complete Olleh purchase:" + error);
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Calls handleDismiss on the current dialog, or does nothing when none was created; registered
     * listeners stay in the list.
     */
    @Override
    public final void reset() {
        if (dialog != null) {
            dialog.handleDismiss();
        }
    }

}
