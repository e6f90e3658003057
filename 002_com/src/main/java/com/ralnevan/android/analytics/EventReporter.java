/*
 * Holds the analytics URL and package name set by initialize and posts each batch synchronously
 * through JsonRpcClient.post. volatile lets values set on one thread be seen by the flush thread.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends batches of analytics events to the analytics URL of the server config, as one JSON POST
 * {"package": ..., "events": [...]}. Call it off the main thread.
 */
public final class EventReporter {

    private static volatile String analyticsUrl = null;
    private static volatile String packageName = null;

    private EventReporter() {
    }

    public static void initialize(Context context, String url) {
        packageName = context.getPackageName();
        analyticsUrl = url;
    }

    static boolean isInitialized() {
        // Only the URL is checked, because the package name is set in the same initialize call.
        return analyticsUrl != null;
    }

    /**
     * @return true when the server accepted the batch (2xx).
     */
    static boolean send(JSONArray events) {
        try {
            JSONObject body = new JSONObject();
            body.put("package", packageName);
            body.put("events", events);
            // post throws an IOException on any non-2xx status, so reaching the next line means
            // the batch was accepted; the reply text is not inspected.
            JsonRpcClient.post(analyticsUrl, body.toString());
            Logger.debug("EventReporter", "sent " + events.length() + " events");
            return true;
        } catch (IOException e) {
            Logger.warn("EventReporter", "Could not send analytics events.", e);
            return false;
        } catch (JSONException e) {
            Logger.error("EventReporter", "Could not build analytics events.", e);
            return false;
        }
    }
}
