/*
 * Sends one custom event by GET on a background thread and reports the outcome once, through a
 * main-thread callback. The URL and cookies are built on the caller's thread before the worker
 * starts, so a missing configuration is reported without any network access. The worker only opens
 * the connection, reads the status and hands a possible Error to complete.
 */
package com.ralnevan.android.ad;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports an app's custom event to the ad server:
 * GET &lt;ApiConfig base URL&gt;/_xpromo_custom_event?event_key=&lt;key&gt;, with the SDK's cookies
 * for that URL (the game and device the ad pages also send); any 2xx answer is a success. The
 * callback runs on the main thread.
 */
public final class RalnevanAdEventReporter {
    private static final String TAG = "RalnevanAdEventReporter";

    public interface OnSendCustomEventComplete {
        void onSuccess();

        void onError(Error error);
    }

    private RalnevanAdEventReporter() {
    }

    /**
     * Each handled path ends in one complete call: an empty key gives BAD_REQUEST, an SDKException
     * gives RALNEVAN_NOT_INITIALIZED, an IOException gives NETWORK_UNAVAILABLE, a non-2xx status
     * gives SERVER_UNEXPECTED_RESPONSE, and a 2xx status gives success.
     */
    public static void sendCustomEvent(String customEventKey, final OnSendCustomEventComplete callback) {
        if (customEventKey == null || customEventKey.length() == 0) {
            complete(callback, new Error(ErrorCode.BAD_REQUEST));
            return;
        }
        final String url;
        final String cookies;
        try {
            // Any path in the base URL is replaced, while the key is appended as an encoded query
            // parameter.
            url = Uri.parse(ApiConfig.getInstance().getBaseUrl()).buildUpon()
                    .path("/_xpromo_custom_event")
                    .appendQueryParameter("event_key", customEventKey)
                    .build().toString();
            // Read on the caller's thread and captured by the worker; when CookieManager has no
            // cookies for the URL this is null and no Cookie header is sent.
            cookies = CookieManager.getInstance().getCookie(url);
        } catch (SDKException e) {
            Logger.error(TAG, "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            complete(callback, new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Error error = null;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    final int status = connection.getResponseCode();
                    connection.disconnect();
                    // Integer division keeps the hundreds digit: 204 / 100 is 2 and counts as
                    // success, while 302 / 100 is 3 and is an error.
                    if (status / 100 != 2) {
                        Logger.warn(TAG, "custom event answered " + status + ": " + url);
                        error = new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE);
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "custom event not sent: " + url, e);
                    error = new Error(ErrorCode.NETWORK_UNAVAILABLE);
                }
                complete(callback, error);
            }
        }).start();
    }

    /** Calls back on the main thread: onSuccess when error is null, otherwise onError. */
    private static void complete(final OnSendCustomEventComplete callback, final Error error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
