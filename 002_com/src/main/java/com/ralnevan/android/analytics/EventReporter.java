package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        return analyticsUrl != null;
    }

    /**
     * @return true when the server accepted the batch (2xx).
     */
    static boolean send(JSONArray events) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("package", packageName);
            body.put("events", events);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(analyticsUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            Logger.debug("EventReporter", "sent " + events.length() + " events: " + status);
            return status / 100 == 2;
        } catch (IOException e) {
            Logger.warn("EventReporter", "Could not send analytics events.", e);
            return false;
        } catch (JSONException e) {
            Logger.error("EventReporter", "Could not build analytics events.", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
