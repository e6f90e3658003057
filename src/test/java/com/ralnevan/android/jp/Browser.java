/*
 * Drives the SDK's web views under Robolectric, where a WebView fetches nothing. It reads from the
 * view's shadow the URL that the view was last told to load, fetches that URL over
 * HttpURLConnection and calls the view's WebViewClient as a real view would. The methods pending,
 * open and settle find and fetch URLs that have not been loaded yet. The method load performs one
 * fetch: it copies cookies between the connection and CookieManager, and it passes a 3xx Location
 * to follow, which asks shouldOverrideUrlLoading and loads only what the client declines. The
 * static helpers read private fields by reflection to reach the views the SDK keeps.
 */
package com.ralnevan.android.jp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.WebDialogController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser of the SDK's web views under Robolectric, where a WebView loads nothing. It
 * fetches the page a view was asked to load from the stand-in server (cookies from and into the
 * WebView cookie jar, redirects not followed), hands a redirect to the view's client as a WebView
 * does (shouldOverrideUrlLoading; a location the client leaves is fetched in turn), tells the
 * client of a page it shows (onPageStarted, onPageFinished) and of a connection that fails
 * (onReceivedError).
 */
public final class Browser {

    /**
     * Last URL that load fetched for each view; pending compares against it, so a view whose last
     * requested URL equals this entry counts as idle. Entries are never removed.
     */
    private final Map<WebView, String> fetched = new HashMap<WebView, String>();

    /** The login dialog's views: [0] the dialog's content, [1] the one that loads unseen. */
    public static WebView[] loginViews() throws Exception {
        // Reads the controller's private loginWebView field; it must hold a JPLoginDialog, or the
        // cast throws.
        JPLoginDialog dialog = (JPLoginDialog) field(LoginController.getInstance(), "loginWebView");
        return new WebView[] {dialog.getWebView(0), dialog.getWebView(1)};
    }

    /** The view of the SDK's web dialog (nickname registration, purchase pages). */
    public static WebView dialogView() throws Exception {
        // Two reflective steps: the controller's dialog field, then that dialog's webView field.
        return (WebView) field(field(WebDialogController.getInstance(), "dialog"), "webView");
    }

    /** The view of a dialog or activity that shows one page (its field "webView"). */
    public static WebView webView(Object owner) throws Exception {
        return (WebView) field(owner, "webView");
    }

    /** The first ngcore:/// command of the page whose name starts with the given one (as a link or script has it). */
    public static String command(String page, String name) {
        // The match runs up to the next double or single quote, so it ends with the attribute
        // value or script string. The name is used as a regex, so regex characters in it are not
        // literal.
        Matcher command = Pattern.compile("ngcore:///" + name + "[^\"']*").matcher(page);
        return command.find() ? command.group().replace("&amp;", "&") : null;
    }

    /** The http(s) URL the view was last asked to load, if it has not been fetched yet; else null. */
    public String pending(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Only URLs starting with http count, so an ngcore command or any other scheme the view
        // last loaded is never fetched.
        return url != null && url.startsWith("http") && !url.equals(fetched.get(view)) ? url : null;
    }

    /** Fetches the pending page of the view; returns the body of the page it shows, or null. */
    public String open(WebView view) throws IOException {
        String url = pending(view);
        return url == null ? null : load(view, url);
    }

    /** Opens the pending pages of the views until none is left; returns the last page shown. */
    public String settle(WebView... views) throws IOException {
        String page = null;
        // Full passes repeat until one finds nothing pending, because a page loaded in one view
        // can make its client load a URL in the other view.
        for (boolean more = true; more; ) {
            more = false;
            for (WebView view : views) {
                if (pending(view) != null) {
                    page = open(view);
                    more = true;
                }
            }
        }
        // The page of the view opened last, which is null if that load failed or was taken by the
        // client.
        return page;
    }

    /** Follows a link or a redirect of the page in the view: the client may take it, else it loads. */
    public String follow(WebView view, String url) throws IOException {
        // A true answer means the client handled the URL itself, so nothing is fetched and null is
        // returned.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url) ? null : load(view, url);
    }

    /** Loads the URL in the view, as when the page submits a form; returns the page shown, or null. */
    public String load(WebView view, String url) throws IOException {
        // Recorded before the fetch, so a load that fails to connect does not leave its URL
        // pending.
        fetched.put(view, url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connection does not follow redirects, so each hop goes through follow and the client
        // can intercept it, as shouldOverrideUrlLoading does in a WebView.
        connection.setInstanceFollowRedirects(false);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        int status;
        try {
            // An unreachable server throws here. It is reported as ERROR_CONNECT and
            // onPageFinished is never called; the login test expects this as an error event with
            // that code.
            status = connection.getResponseCode();
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            return null;
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are compared without case, and the null key of the status line never
            // matches. Each Set-Cookie value goes into the jar separately.
            for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
                CookieManager.getInstance().setCookie(url, header.getValue().get(i));
            }
        }
        String location = connection.getHeaderField("Location");
        // Only a 3xx with a Location header counts as a redirect; a 3xx without one is read as a
        // page.
        if (status / 100 == 3 && location != null) {
            return follow(view, location);
        }
        // Responses with status 400 and above are read from the error stream, which may be null
        // and then gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        // onPageFinished comes after the whole body has been read, and before the body is decoded
        // as UTF-8.
        client.onPageFinished(view, url);
        return body.toString("UTF-8");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found and NoSuchFieldException propagates.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
