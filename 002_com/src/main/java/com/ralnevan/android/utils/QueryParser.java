/*
 * Turns the query and fragment of a URL into decoded name/value pairs, and decides by scheme which
 * URLs a web view may load. parse splits both parts with parseParams and copies the pairs into a
 * Bundle. Later keys overwrite earlier ones, so a fragment parameter wins over a query parameter
 * of the same name.
 */
package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the parameters of page and command URLs, and tells which URLs the SDK's web views may load.
 */
public final class QueryParser {

    private QueryParser() {
    }

    /**
     * The decoded parameters of the URL's query and fragment (for example
     * {@code ngcore:///session_callback?user_id=1#please_login}); a key without a value maps to "".
     */
    public static Bundle parse(String url) {
        Bundle bundle = new Bundle();
        if (url == null) {
            return bundle;
        }
        Uri uri = Uri.parse(url);
        for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            for (NameValuePair pair : parseParams(part)) {
                bundle.putString(pair.getName(), pair.getValue());
            }
        }
        return bundle;
    }

    public static List<NameValuePair> parseParams(String query) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        // Empty pieces from "&&" or a leading "&" are skipped; split already drops trailing empty
        // strings.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Only the first '=' splits the pair, so "a=b=c" gives name "a" and value "b=c".
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(new BasicNameValuePair(decode(name), decode(value)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. On a malformed escape such as "%zz" it
            // throws, and the raw text is kept.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Web pages, inline data and blank pages; other schemes (market:, intent:, ...) are not loaded. */
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        // The scheme is lower-cased first so that "HTTPS:" passes too; a URL without a scheme was
        // already refused.
        scheme = scheme.toLowerCase(Locale.US);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("data")
                || scheme.equals("about") || scheme.equals("javascript");
    }

    public static boolean canLoadUrl(String url) {
        // An empty string is refused before it is parsed.
        return !TextUtils.isEmpty(url) && isAllowedUrl(url);
    }
}
