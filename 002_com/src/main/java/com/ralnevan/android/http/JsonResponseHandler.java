/*
 * Base class a caller extends to receive one JsonRpcClient outcome.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.Error;

import org.json.JSONObject;

/**
 * Receives the outcome of one JsonRpcClient request on the main thread: exactly one of onSuccess
 * (the "result" member), onFailure (no usable reply) or onError (the server's "error" member).
 */
public abstract class JsonResponseHandler {

    /** The caller's callback (may be null); held with the request until it completes. */
    protected final Object owner;

    /**
     * The owner is not read here; it is stored as given, null included, for subclasses to use.
     */
    public JsonResponseHandler(Object owner) {
        this.owner = owner;
    }

    /**
     * @param result the "result" member; a result that is not an object comes wrapped as
     *        {"result": value}
     */
    public abstract void onSuccess(JSONObject result);

    /**
     * @param error why no reply could be read (connection, HTTP status, unparsable body)
     * @param content the response body, or null when none was read
     */
    public abstract void onFailure(Throwable error, String content);

    /**
     * @param error code and message of the server's "error" member
     * @param response the whole reply
     */
    public abstract void onError(Error error, JSONObject response);
}
