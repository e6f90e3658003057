/*
 * Performs a single GET with its own DefaultHttpClient and HttpContext. The caller sets the URL
 * and an optional user agent, then calls execute. execute runs the request on a new thread,
 * converts the response with the ResponseParser on that thread, and posts one of onSuccess or
 * onFailure to the main looper.
 */
package com.ralnevan.android.http;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP GET of a URL with its own client (and cookie store) and context. execute runs it on
 * its own thread and reports on the main thread.
 */
public class HttpRequest {

    private static final String TAG = "HttpRequest";

    private final DefaultHttpClient client = new DefaultHttpClient();
    private final HttpContext context = new BasicHttpContext();
    /**
     * Read by the worker thread, so set it before calling execute.
     */
    private String url;
    private String userAgent;

    public AbstractHttpClient getClient() {
        return client;
    }

    /** Attributes set here (e.g. ClientContext.COOKIE_STORE) apply to the request. */
    public HttpContext getContext() {
        return context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void execute(final ResponseParser parser, final ResponseCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet get = new HttpGet(url);
                    if (userAgent != null) {
                        get.setHeader("User-Agent", userAgent);
                    }
                    HttpResponse response = client.execute(get, context);
                    // Parsing runs off the main thread, and an exception from the parser reaches
                    // onFailure the same way a network error does.
                    final String text = parser.parse(response);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(text);
                        }
                    });
                } catch (final Exception e) {
                    Logger.warn(TAG, "GET failed: " + url, e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }, TAG).start();
    }
}
