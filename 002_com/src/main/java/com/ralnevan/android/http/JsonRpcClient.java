/*
 * Builds a JSON-RPC 2.0 envelope with a process-wide increasing id, signs the endpoint through
 * RequestBuilder with the session, and posts the envelope on a new thread. The worker picks one
 * outcome: a server "error" member goes to onError, otherwise "result" goes to onSuccess, and any
 * exception goes to onFailure. The chosen Runnable is posted to the main looper once, at the end.
 * post is also called directly for synchronous POSTs, as EventReporter does.
 */
package com.ralnevan.android.http;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestBuilder;
import com.ralnevan.android.utils.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON-RPC 2.0 call per request as an HTTP POST to the platform API endpoint, signed
 * with the session (OAuth 1.0 parameters in the query). The request runs on its own thread; the
 * handler is called on the main thread.
 */
public final class JsonRpcClient {

    private static final String TAG = "JsonRpcClient";
    /**
     * Shared by all clients; getAndIncrement gives each call a distinct id (1, 2, 3 and so on),
     * even when requests start on different threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final String endpoint;
    private final SessionStore session;

    /**
     * @param endpoint URL the calls are posted to
     * @param session credentials the calls are signed with
     */
    public JsonRpcClient(String endpoint, SessionStore session) {
        this.endpoint = endpoint;
        this.session = session;
    }

    public void request(String method, JSONObject params, final JsonResponseHandler handler) throws JSONException {
        final JSONObject call = new JSONObject();
        call.put("jsonrpc", "2.0");
        call.put("id", nextId.getAndIncrement());
        call.put("method", method);
        call.put("params", params);

        RequestBuilder builder = new RequestBuilder(session);
        // The builder gets the method, the endpoint and an empty parameter map; the JSON body is
        // not passed to it.
        builder.setRequest("POST", endpoint, new TreeMap<String, String>());
        final String url = endpoint + "?" + builder.toQueryString();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Logger.debug(TAG, "request: " + call);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so onFailure still receives the body when it was read
                // but did not parse as JSON.
                String body = null;
                Runnable outcome;
                try {
                    body = post(url, call.toString());
                    final JSONObject reply = new JSONObject(body);
                    final JSONObject error = reply.optJSONObject("error");
                    if (error != null) {
                        // A missing code reads as 0, and a missing message as an empty string.
                        final Error err = new Error(error.optInt("code"), error.optString("message"));
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(err, reply);
                            }
                        };
                    } else {
                        // get throws JSONException when neither "error" nor "result" is present,
                        // which ends in onFailure.
                        Object value = reply.get("result");
                        // A non-object result is wrapped: a reply {"result": 5} reaches onSuccess
                        // as {"result": 5}, and an array result as {"result": [...]}.
                        final JSONObject result = value instanceof JSONObject
                                ? (JSONObject) value : new JSONObject().put("result", value);
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(result);
                            }
                        };
                    }
                } catch (final Exception e) {
                    Logger.warn(TAG, "request failed: " + call.optString("method"), e);
                    // For a non-2xx status the error body kept in the exception is passed;
                    // otherwise the body read so far is passed, which is null when the POST itself
                    // failed.
                    final String content = e instanceof HttpStatusException ? ((HttpStatusException) e).body : body;
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e, content);
                        }
                    };
                }
                // One Runnable is posted at the end, so each request produces a single handler
                // call.
                mainHandler.post(outcome);
            }
        }, TAG).start();
    }

    /** Posts the body and returns the reply; a status other than 2xx throws with the reply kept. */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // A non-2xx reply is read from the error stream, which can be null, so the kept body
            // can be null too.
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? null : read(in);
            if (status / 100 != 2) {
                throw new HttpStatusException(status, reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Bytes are collected first and decoded once, so a UTF-8 character split across two
        // 4096-byte reads stays intact.
        return bytes.toString("UTF-8");
    }

    /** A reply whose HTTP status is not 2xx; its body is handed to onFailure. */
    private static final class HttpStatusException extends IOException {
        final String body;

        HttpStatusException(int status, String body) {
            super("HTTP status " + status);
            this.body = body;
        }
    }
}
