/*
 * Shows web content in a dialog whose WebView client sends page-finished, error, dismiss, command
 * and purchase events to the WebDialogController singleton. The constructor sets the owner
 * activity, builds an ExtendedWebView from it and attaches a DialogWebViewClient. onCreate sizes
 * the view and registers the dismiss notification. showUrl arms or disarms a load timeout, shows
 * the dialog on a first load, then loads the URL. Timeouts and WebView load errors both end in
 * reportError, so the controller gets one error path. handleDismiss cancels a pending timeout.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.ExtendedWebView;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.StringUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

import java.util.HashMap;

/**
 * A Dialog containing a WebView
 */
public final class WebDialog extends WebDialogBase {
  private WebView webView;
  private DialogWebViewClient webClient;

  /**
   * Creates an instance of WebDialog
   * @param context
   * @throws SDKException
   */
  public WebDialog(Context context) throws SDKException {
    super(context);

    // The cast requires the context to be an Activity; any other Context throws
    // ClassCastException. The owner activity must be set here because the next line builds the
    // WebView from getOwnerActivity().
    setOwnerActivity((Activity)context);

    webView = new ExtendedWebView(getOwnerActivity());
    webClient = new DialogWebViewClient(webView);
    webView.setWebViewClient(webClient);
  }

  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    // When Platform.suppressLongPressMenu reports true, the event is consumed and never reaches
    // the dialog's normal key handling.
    if (Platform.suppressLongPressMenu(event))
      return true;

    return super.dispatchKeyEvent(event);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    float size[];
    // The layout size array is picked by device class: tabletSize when DeviceUtils.isTablet() is
    // true, otherwise phoneSize.
    if (DeviceUtils.isTablet()) {
      size = tabletSize;
    } else {
      size = phoneSize;
    }

    layoutWebView(webView, size);

    setCancelable(cancelable);

    // Every dismissal, however it is triggered, notifies the controller. An SDKException from it
    // is logged and swallowed so that dismissal is never interrupted.
    setOnDismissListener(new OnDismissListener() {
      @Override
      public final void onDismiss(DialogInterface dialog) {
        Logger.debug("OnDismissListener", "onDismiss");

        try {
          WebDialogController.getInstance().handleOnDismiss();
        } catch (SDKException e) {
          Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnDismiss()", e);
        }
      }
    });
  }

  /**
   * Loads a URL in the WebDialog
   * @param url
   * @param options
   */
  public final void showUrl(String url, RequestOptions options) {
    // With null options the timeout is not touched and the dialog is not shown here, but the URL
    // below is still loaded.
    if (options != null) {
      // start (or kill) timeout before showing dialog
      if (options.useTimeout)
        startTimeout(10000);
      else
        startTimeout(0);

      // show the dialog on a first load, which clears the history
      if (options.clearHistory)
        this.show();

      // set whether we should use the timeout to show loading
      if (webClient != null) {
        webClient.setTimeoutPending(options.timeoutPending);
      }
    }

    // Runs whether or not options is null.
    webClient.loadUrlWithoutListener(url);
  }

  /**
   * Installs a new timeout callback on every call, replacing the previous one. showUrl passes
   * 10000 when options.useTimeout is set and 0 otherwise.
   */
  private void startTimeout(int timeout) {
    if (webClient != null) {
      webClient.setTimeoutMillis(timeout);
      webClient.setTimeoutCallback(new JpWebViewClient.Callback() {
        public final void onComplete() {
          // Used only for the log line; an empty value is logged when the WebView is gone.
          String url = "";
          if (webView != null) {
            url = webView.getUrl();
          }

          Logger.error("JPWebDialog", "WebView is timeout!");
          Logger.info("JPWebDialog", " in " + url);

          Error e = new Error();
          // The timeout is reported with code 500 through the same reportError path that
          // onReceivedError uses for real load failures.
          e.setCode(500);
          e.setDescription("Error.  Request timeout.");
          
          
          if (webClient != null) {
            webClient.reportError(e);
          }
        }
      });
    }
  }

  /**
   *
   * Cancels the timeout
   */
  public final void handleDismiss() {
    // Does nothing if the client was never created.
    if (webClient != null)
      webClient.cancelTimeout();
  }

  /**
   * DialogWebViewClient override of JpWebViewClient
   *
   */
  public final class DialogWebViewClient extends JpWebViewClient {
    public DialogWebViewClient(WebView webView) throws SDKException {
      super(webView);
    }

    /**
     * Invoked when the WebClient recieved a url request
     * 
     * @param view - WebView which initiated the request
     * @param urlString - URL requested
     * @return boolean indicator indicating whether control should be passed to the WebView
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
      // Passes the superclass decision through unchanged.
      if (super.shouldOverrideUrlLoading(view, urlString)) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * WebClient Override for when the page is finished loading
     * Notifies the WebDialogController of the loaded url
     * @param view - WebView which raised the event
     * @param url - the url the page finished loading
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
      // The superclass handles the event first; after that the controller gets the URL, and a
      // failure there is only logged.
      super.onPageFinished(view, url);

      try {
        WebDialogController.getInstance().handleOnPageFinished(url);
      } catch (SDKException e) {
        Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnPageFinished()", e);
      }
    }

    /**
     * Parses the Ngcore URL request and forwards the command to the WebDialogController
     * @param view - WebView which raised the event
     * @param urlString, - URL strong to load
     * @param parameters - JSON data payload
     * @throws SDKException
     */
    @Override
    protected final void handleNgcoreCommand(WebView view, String urlString, Bundle parameters) throws SDKException {
      // The superclass handles the command before it is forwarded here.
      super.handleNgcoreCommand(view, urlString, parameters);

      Uri url = Uri.parse(urlString);
      String command = url.getPath();

      // Ltrim the '/' for everything
      if (command.indexOf("/") == 0) {
        // Only one leading slash is removed. For example, the path "/users_picked" becomes the
        // command "users_picked".
        command = command.substring(1, command.length());
      }

      // Extract the Parameters from the URI Fragment
      String fragment = url.getEncodedFragment();
      // Command arguments come from the encoded fragment after '#', not from the query string.
      HashMap<String, String> params = parseFragmentParams(fragment);

      // Forward the command to the WebDialogController
      WebDialogController.getInstance().handleOnNgCommand(command, params);

      // users_picked, users_invited and dismiss_window close the dialog
      if (command.equals("users_picked")) {
        // The controller has already received the command above. This dismiss then fires the
        // dismiss listener set in onCreate, which calls handleOnDismiss after handleOnNgCommand.
        WebDialog.this.dismiss();
      } else if (command.equals("users_invited")) {
        WebDialog.this.dismiss();
      } else if (command.equals("dismiss_window")) {
        WebDialog.this.dismiss();
      }
    }

    @Override
    protected final void onNotificationUpdate(int num, int numGame) throws SDKException {
    }

    @Override
    protected final void onSessionCallback(String url) throws SDKException {
      // Cannot handle session responses.
      Logger.warn("JPWebDialog", "Cannot handle session response command:");
      Logger.info("JPWebDialog", "command=" + url);
    }

    @Override
    protected final void onOauthCallback(String url) throws SDKException {
      // Cannot handle oauth response.
      Logger.warn("JPWebDialog", "Cannot handle token update command:");
      Logger.info("JPWebDialog", "command=" + url);
    }

    @Override
    protected final void onLoginSession(String url) throws SDKException {
      // Cannot handle sso login session
      Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
      Logger.info("JPWebDialog", "command=" + url);
    }

    @Override
    protected final void onLoginCancel(String url) throws SDKException {
      // Cannot handle login cancel.
      Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
      Logger.info("JPWebDialog", "command=" + url);
    }

    @Override
    protected final void onLogout(String url) throws SDKException  {
    }

    @Override
    protected final void handleOutCommand(String url) throws SDKException {
      super.handleOutCommand(url);
    }

    @Override
    protected final void onIabPurchase(String url) throws SDKException {
      // The raw command URL is passed on unchanged. An SDKException from the controller propagates
      // to the caller, unlike the logged-and-swallowed page and dismiss notifications.
      WebDialogController.getInstance().startIabPurchase(url);
    }

    @Override
    protected final void onTstorePurchase(String url) throws SDKException {
      WebDialogController.getInstance().startTstorePurchase(url);
    }

    @Override
    protected final void onOllehPurchase(String url) throws SDKException {
      WebDialogController.getInstance().startOllehPurchase(url);
    }

    @Override
    protected final void onLoginSdkOutCallback(String data) throws SDKException {
      // Cannot handle login sdk out.
      Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + data);
    }

    @Override
    protected final void showLoading() {
      // The loading hooks only toggle the timeout-pending flag, the same flag showUrl sets from
      // options.timeoutPending; no indicator is drawn here.
      setTimeoutPending(true);
    }

    @Override
    protected final void hideLoading() {
      setTimeoutPending(false);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Replaces the failed page with a local error page built from the resource strings for a
      // network-error title and a check-your-connection message. The failure is then reported with
      // the WebView's own code and description.
      String errorHtml = StringUtils.buildErrorHtml(ResourceStrings.getString("ネットワークエラー"),
              ResourceStrings.getString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"),
              false);

      view.loadData(errorHtml, "text/html; charset=utf-8", "UTF-8");

      Error e = new Error();
      e.setCode(errorCode);
      e.setDescription(description);
      reportError(e);
    }

    /**
     * Public so the timeout callback in the outer dialog can report through it. A controller
     * failure is logged rather than rethrown.
     */
    public void reportError(Error e) {
      try {
        WebDialogController.getInstance().handleOnError(e);
      } catch (SDKException e2) {
        Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnError()", e2);
      }
    }
  }
}
