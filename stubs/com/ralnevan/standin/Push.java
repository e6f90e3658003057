/*
 * The push part of the stand-in platform server (the platform's remote notification service, which
 * cannot be had here). Seed data key "push": user id -> {"token" (the device's push registration
 * id), "enabled" (whether the user takes notifications; true until set), "notifications" (those
 * sent to the user: senderId, published, payload)}. "@me" is the user whose OAuth token signs the call.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Request;
import com.ralnevan.standin.PlatformServer.RpcError;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class Push {

    private final PlatformServer server;

    private Push(PlatformServer server) {
        this.server = server;
    }

    static void install(PlatformServer server) {
        Push push = new Push(server);
        server.methods.put("remotenotification.updateToken", push::updateToken);
        server.methods.put("remotenotification.getEnabled", push::getEnabled);
        server.methods.put("remotenotification.setEnabled", push::setEnabled);
        server.methods.put("remotenotification.send", push::send);
    }

    /**
     * Whether a new session of the user should ask the SDK for the device's push registration id
     * (feedback remote_notification_token_update): while the platform holds none. Call with the
     * data locked.
     */
    static boolean wantsToken(PlatformServer server, String userId) throws Exception {
        JSONObject entry = server.data.getJSONObject("push").optJSONObject(userId);
        return entry == null || !entry.has("token");
    }

    /** Keeps the signed-in user's push registration id. */
    private Object updateToken(JSONObject params, Request request) throws Exception {
        synchronized (server.data) {
            entry(user(params.getString("userId"), request)).put("token", params.getString("token"));
            return new JSONObject();
        }
    }

    private Object getEnabled(JSONObject params, Request request) throws Exception {
        synchronized (server.data) {
            return new JSONObject().put("enabled", entry(user(params.getString("userId"), request)).getBoolean("enabled"));
        }
    }

    private Object setEnabled(JSONObject params, Request request) throws Exception {
        synchronized (server.data) {
            entry(user(params.getString("userId"), request)).put("enabled", params.getBoolean("enabled"));
            return new JSONObject();
        }
    }

    /** Stores a notification from the signed-in user for the recipient, who must take notifications. */
    private Object send(JSONObject params, Request request) throws Exception {
        synchronized (server.data) {
            String sender = user("@me", request);
            String recipient = user(params.getString("userId"), request);
            if (!server.data.getJSONObject("login").getJSONObject("users").has(recipient)) {
                throw new RpcError(404, "no such user: " + recipient);
            }
            JSONObject entry = entry(recipient);
            if (!entry.getBoolean("enabled")) {
                throw new RpcError(403, "the user does not take remote notifications");
            }
            JSONObject notification = new JSONObject().put("senderId", sender)
                    .put("published", Instant.now().toString()).put("payload", params.getJSONObject("payload"));
            entry.getJSONArray("notifications").put(notification);
            return notification;
        }
    }

    /** "@me" (the signed-in user) or a user id. */
    private String user(String id, Request request) throws Exception {
        if (!"@me".equals(id)) {
            return id;
        }
        String user = Login.userOf(server, request);
        if (user == null) {
            throw new RpcError(401, "not signed in");
        }
        return user;
    }

    /** The user's push state, made on first need. */
    private JSONObject entry(String userId) throws Exception {
        JSONObject users = server.data.getJSONObject("push");
        if (!users.has(userId)) {
            users.put(userId, new JSONObject().put("enabled", true).put("notifications", new JSONArray()));
        }
        return users.getJSONObject(userId);
    }
}
