/*
 * Receives either the response text or the error of one request.
 */
package com.ralnevan.android.http;

/**
 * Outcome of HttpRequest.execute, delivered on the main thread.
 */
public interface ResponseCallback {
    void onSuccess(String responseText);

    void onFailure(Throwable error);
}
