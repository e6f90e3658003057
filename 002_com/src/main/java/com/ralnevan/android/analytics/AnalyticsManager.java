/*
 * Collects analytics events in memory and sends them in batches. start creates the singleton and
 * queues a start event. flush moves the whole queue into a batch under the lock and sends it on a
 * daemon thread. On failure the batch is put back at the head of the queue, and the sending flag
 * makes an overlapping flush return at once.
 */
package com.ralnevan.android.analytics;

import android.app.Activity;

import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events and sends them through EventReporter on flush. Events that could not be
 * sent stay queued for the next flush. getInstance() is null until start() has run.
 */
public final class AnalyticsManager {

    private static AnalyticsManager instance = null;

    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private boolean sending = false;

    private AnalyticsManager() {
    }

    /**
     * Starts an analytics session: queues a "start" event for the activity.
     */
    public static synchronized void start(Activity activity) {
        // Repeated start calls keep the same instance and queue, and each call adds one more start
        // event.
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event", "start");
            event.put("time", System.currentTimeMillis());
            event.put("activity", activity.getClass().getName());
            event.put("app_id", Platform.getInstance().getAppId());
            event.put("device_id", AnalyticsIds.getDeviceId());
            event.put("advertising_id", AdIdTracker.getAdvertisingId());
            instance.add(event);
        } catch (JSONException e) {
            Logger.error("AnalyticsManager", "Could not build the start event.", e);
        }
    }

    public static synchronized AnalyticsManager getInstance() {
        return instance;
    }

    private synchronized void add(JSONObject event) {
        queue.add(event);
    }

    /**
     * Sends the queued events on a background thread; one send runs at a time.
     */
    public void flush() {
        final List<JSONObject> batch;
        synchronized (this) {
            // Returns without sending while a send is running, when nothing is queued, or before
            // EventReporter.initialize has set the URL; queued events stay in place in every case.
            if (sending || queue.isEmpty() || !EventReporter.isInitialized()) {
                return;
            }
            batch = new ArrayList<JSONObject>(queue);
            queue.clear();
            sending = true;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean sent = EventReporter.send(new JSONArray(batch));
                synchronized (AnalyticsManager.this) {
                    if (!sent) {
                        // A failed batch goes back in front of events queued during the send: with
                        // batch [a, b] and a new event c, the queue becomes [a, b, c].
                        queue.addAll(0, batch);
                    }
                    sending = false;
                }
            }
        }, "AnalyticsManager.flush");
        thread.setDaemon(true);
        thread.start();
    }
}
