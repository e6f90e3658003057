/*
 * Keeps the cookies of an Apache HTTP request in step with the WebView cookie jar. setCookies
 * seeds the store from a Cookie header without touching the jar. Every later addCookie, as called
 * when a response sets a cookie, also writes that cookie to CookieManager and syncs it.
 */
package com.ralnevan.android.http.cookie;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookie store of an HTTP request made on behalf of the activity's web views: it starts from
 * their cookies (setCookies), and cookies the server sets are written back to the WebView
 * cookie jar.
 */
public class ActivityCookieStore extends BasicCookieStore {

    private final Activity activity;

    public ActivityCookieStore(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the cookies of a "Cookie:" header value ("a=b; c=d") for the domain, path "/"; null
     * adds none.
     */
    public void setCookies(String domain, String cookieHeader) {
        if (cookieHeader == null) {
            return;
        }
        // Each segment of "a=b; c=d" is split at its first '=', so a value may itself hold '='. A
        // segment with no '=', or with '=' at index 0, is skipped.
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                cookie.setDomain(domain);
                cookie.setPath("/");
                // Calling super here keeps seeded cookies out of the jar; calling the override
                // would write them back to WebView.
                super.addCookie(cookie);
            }
        }
    }

    /** Called for each cookie a response sets. */
    @Override
    public synchronized void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        if (cookie != null) {
            String host = cookie.getDomain().startsWith(".") ? cookie.getDomain().substring(1) : cookie.getDomain();
            CookieManager.getInstance().setCookie("http://" + host,
                    cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain());
            CookieSyncManager.createInstance(activity).sync();
        }
    }
}
