/*
 * Produces OAuth 1.0 signed query strings. setRequest stores the method, URL and parameters;
 * toQueryString merges them with the oauth_* fields, builds the signature base string and appends
 * an HMAC-SHA1 signature. A session must be set and setRequest called first, or toQueryString
 * fails on null. The TreeMap keeps all parameters sorted by key, as the base string needs.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the query string of a request signed with OAuth 1.0 (HMAC-SHA1): the session's consumer
 * key and secret, plus its OAuth token and token secret when it has a token.
 */
public final class RequestBuilder {

    private SessionStore session;
    private String method;
    private String url;
    /**
     * Kept as passed; toQueryString works on a copy, so the oauth fields never land in the
     * caller's map.
     */
    private TreeMap<String, String> params;

    public RequestBuilder() {
    }

    public RequestBuilder(SessionStore session) {
        this.session = session;
    }

    public void setSession(SessionStore session) {
        this.session = session;
    }

    public SessionStore getSession() {
        return session;
    }

    /**
     * @param method HTTP method, e.g. "GET"
     * @param url the URL without its query
     * @param params the request's own parameters, not yet encoded
     */
    public void setRequest(String method, String url, TreeMap<String, String> params) {
        this.method = method;
        this.url = url;
        this.params = params;
    }

    /**
     * The request parameters and the oauth_* parameters, percent-encoded and sorted, ending with
     * oauth_signature. A fresh nonce and timestamp are used on each call.
     */
    public String toQueryString() {
        // A caller parameter named like an oauth_* field is overwritten by the value set below.
        TreeMap<String, String> all = new TreeMap<String, String>(params);
        all.put("oauth_consumer_key", session.getAppId());
        // 32 hex characters without dashes; with the timestamp in seconds it makes each signed
        // request distinct.
        all.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        all.put("oauth_signature_method", "HMAC-SHA1");
        all.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        all.put("oauth_version", "1.0");
        String token = session.getOAuthToken();
        // An empty token counts as none: no oauth_token is sent and the token secret is left out
        // of the key.
        if (token != null && token.length() > 0) {
            all.put("oauth_token", token);
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Entries are ordered by their raw keys and encoded only as they are written.
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }

        // The query is encoded a second time here, so "a=b%20c" enters the base string as
        // "a%3Db%2520c".
        String baseString = method.toUpperCase() + "&" + encode(url) + "&" + encode(query.toString());
        // The key is the encoded consumer secret, '&' and the encoded token secret; with no token
        // it ends in a bare '&'.
        String key = encode(session.getApiKey()) + "&" + encode(token != null && token.length() > 0
                ? session.getOAuthTokenSecret() : "");
        // The signature is appended last and is not part of the sorted set it signs.
        return query + "&oauth_signature=" + encode(sign(key, baseString));
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the Base64 on one line; its '+', '/' and '=' are percent-encoded by
            // the caller.
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA1 is not available", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 requires; null is encoded as "". */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding, which writes '+' for spaces, leaves '*' as is and
            // encodes '~'; the three replacements give RFC 3986 output, so "a b*~" becomes
            // "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
