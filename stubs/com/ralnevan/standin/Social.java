/*
 * The social part of the stand-in platform server (the platform's people, leaderboard, app data,
 * text data, blacklist, profanity and token-authorization services, which cannot be had here).
 * Seed data key "social": "profiles" (user id -> profile fields), "friends" (user id -> friend ids),
 * "appUsers" (app id -> ids of the users who have the app), "leaderboards" (app id -> leaderboards),
 * "scores" (leaderboard id -> user id -> value), "appdata" (app id -> user id -> key -> value),
 * "textdata" (app id -> group -> entries), "lastTextdataId", "blacklists" (user id -> blocked ids),
 * "profanity" (the word list), "requestTokens" (token -> {appId}, gets userId and verifier once
 * authorized). "@me" is the user whose OAuth token signs the call, "@app" the app of its consumer key.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Request;
import com.ralnevan.standin.PlatformServer.RpcError;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Social {

    private final PlatformServer server;

    private Social(PlatformServer server) {
        this.server = server;
    }

    /** A method of this part, called with the "social" state while the server's data is locked. */
    private interface Method {
        Object call(JSONObject social, JSONObject params, Request request) throws Exception;
    }

    static void install(PlatformServer server) {
        Social social = new Social(server);
        put(server, "people.get", social::people);
        put(server, "leaderboards.get", social::leaderboards);
        put(server, "scores.get", social::scores);
        put(server, "scores.update", social::updateScore);
        put(server, "scores.delete", social::deleteScore);
        put(server, "appdata.get", (s, p, r) -> social.appdata(s, p, r, "get"));
        put(server, "appdata.update", (s, p, r) -> social.appdata(s, p, r, "update"));
        put(server, "appdata.delete", (s, p, r) -> social.appdata(s, p, r, "delete"));
        put(server, "textdata.get", (s, p, r) -> social.textdata(s, p, r, "get"));
        put(server, "textdata.create", (s, p, r) -> social.textdata(s, p, r, "create"));
        put(server, "textdata.update", (s, p, r) -> social.textdata(s, p, r, "update"));
        put(server, "textdata.delete", (s, p, r) -> social.textdata(s, p, r, "delete"));
        put(server, "blacklist.get", social::blacklist);
        put(server, "profanity.check", social::profanity);
        put(server, "accesstoken.authorizeToken", social::authorizeToken);
    }

    private static void put(PlatformServer server, String name, Method method) {
        server.methods.put(name, (params, request) -> {
            synchronized (server.data) {
                return method.call(server.data.getJSONObject("social"), params, request);
            }
        });
    }

    /** The signed-in user of the call. */
    private String me(Request request) throws Exception {
        String user = Login.userOf(server, request);
        if (user == null) {
            throw new RpcError(401, "not signed in");
        }
        return user;
    }

    /** "@me" or an id, with or without a "prefix:" part. */
    private String user(String id, Request request) throws Exception {
        return "@me".equals(id) ? me(request) : id.substring(id.indexOf(':') + 1);
    }

    /** The app of the consumer key the call is signed with. */
    private String app(Request request) throws Exception {
        JSONObject app = server.data.getJSONObject("login").getJSONObject("apps").optJSONObject(request.query.get("oauth_consumer_key"));
        if (app == null) {
            throw new RpcError(401, "unknown consumer key");
        }
        return app.getString("app_id");
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (!parent.has(key)) {
            parent.put(key, new JSONObject());
        }
        return parent.getJSONObject(key);
    }

    /** One page of a list: "entry" plus startIndex (from 1), itemsPerPage and totalResults. */
    private static JSONObject page(List<JSONObject> all, JSONObject params) throws JSONException {
        int start = Math.max(1, params.optInt("startIndex", 1));
        int count = params.optInt("count", all.size());
        JSONArray entry = new JSONArray();
        for (int i = start - 1; i < all.size() && entry.length() < count; i++) {
            entry.put(all.get(i));
        }
        return new JSONObject().put("entry", entry).put("startIndex", start)
                .put("itemsPerPage", entry.length()).put("totalResults", all.size());
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    // ---- people.get: {userId: id | [ids], groupId: @self | @friends, [filterBy, filterOp, filterValue], [startIndex, count]}

    /** The profile of a user, with the nickname the sign-in part holds for its users; null if none. */
    private JSONObject person(JSONObject s, String id, String app) throws JSONException {
        JSONObject profile = s.getJSONObject("profiles").optJSONObject(id);
        JSONObject account = server.data.getJSONObject("login").getJSONObject("users").optJSONObject(id);
        if (profile == null && account == null) {
            return null;
        }
        JSONObject person = new JSONObject(profile == null ? "{}" : profile.toString());
        if (account != null) {
            person.put("nickname", account.getString("nickname"));
        }
        return person.put("id", id).put("hasApp", strings(s.getJSONObject("appUsers").optJSONArray(app)).contains(id));
    }

    private Object people(JSONObject s, JSONObject params, Request request) throws Exception {
        String app = app(request);
        JSONArray ids = params.optJSONArray("userId");
        if (ids == null && "@self".equals(params.optString("groupId"))) {
            JSONObject person = person(s, user(params.optString("userId"), request), app);
            if (person == null) {
                throw new RpcError(404, "no such user: " + params.optString("userId"));
            }
            return person;
        }
        List<String> wanted = new ArrayList<String>();
        if (ids != null) {
            for (String id : strings(ids)) {
                wanted.add(user(id, request));
            }
        } else if ("@friends".equals(params.optString("groupId"))) {
            wanted = strings(s.getJSONObject("friends").optJSONArray(user(params.optString("userId"), request)));
        } else {
            throw new RpcError(400, "unknown groupId: " + params.optString("groupId"));
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String id : wanted) {
            JSONObject person = person(s, id, app);
            if (person != null && (!params.has("filterBy") || ("equals".equals(params.optString("filterOp"))
                    && params.optString("filterValue").equals(String.valueOf(person.opt(params.optString("filterBy"))))))) {
                found.add(person);
            }
        }
        return page(found, params);
    }

    // ---- leaderboards.get: {appId, [leaderboardId: id | [ids]], fields}

    /** The properties that the call's "fields" names; all of them when it has no "fields". */
    private static JSONObject selected(JSONObject item, JSONObject params) throws JSONException {
        JSONArray fields = params.optJSONArray("fields");
        return fields == null ? item : new JSONObject(item, strings(fields).toArray(new String[0]));
    }

    private static JSONObject leaderboard(JSONObject s, String app, String id) throws JSONException {
        JSONArray boards = s.getJSONObject("leaderboards").optJSONArray(app);
        for (int i = 0; boards != null && i < boards.length(); i++) {
            if (boards.getJSONObject(i).getString("id").equals(id)) {
                return boards.getJSONObject(i);
            }
        }
        return null;
    }

    private Object leaderboards(JSONObject s, JSONObject params, Request request) throws Exception {
        String app = app(request);
        Object ids = params.opt("leaderboardId");
        if (ids instanceof String) {
            JSONObject board = leaderboard(s, app, (String) ids);
            if (board == null) {
                throw new RpcError(404, "no such leaderboard: " + ids);
            }
            return selected(board, params);
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray boards = s.getJSONObject("leaderboards").optJSONArray(app);
        for (int i = 0; boards != null && i < boards.length(); i++) {
            JSONObject board = boards.getJSONObject(i);
            if (ids == null || strings((JSONArray) ids).contains(board.getString("id"))) {
                found.add(selected(board, params));
            }
        }
        return page(found, params);
    }

    // ---- scores.get / update / delete: {appId, leaderboardId, userId, groupId: @all | @friends | @self, ...}

    private JSONObject board(JSONObject s, JSONObject params, Request request) throws Exception {
        JSONObject board = leaderboard(s, app(request), params.optString("leaderboardId"));
        if (board == null) {
            throw new RpcError(404, "no such leaderboard: " + params.optString("leaderboardId"));
        }
        return board;
    }

    /** The scores of the given users (all when null), best first, ranked (equal values share a rank). */
    private static List<JSONObject> ranked(JSONObject s, JSONObject board, List<String> users) throws JSONException {
        JSONObject values = child(s.getJSONObject("scores"), board.getString("id"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String user = it.next();
            if (users == null || users.contains(user)) {
                double value = values.getDouble(user);
                list.add(new JSONObject().put("userId", user).put("value", value).put("displayValue",
                        String.format(Locale.US, "%." + board.optInt("scorePrecision") + "f", value)));
            }
        }
        final int sign = board.optBoolean("reverse") ? 1 : -1;
        list.sort((a, b) -> sign * Double.compare(a.optDouble("value"), b.optDouble("value")));
        for (int i = 0; i < list.size(); i++) {
            boolean tie = i > 0 && list.get(i).optDouble("value") == list.get(i - 1).optDouble("value");
            list.get(i).put("rank", tie ? list.get(i - 1).getInt("rank") : i + 1);
        }
        return list;
    }

    private static JSONObject scoreOf(JSONObject s, JSONObject board, String user) throws Exception {
        for (JSONObject score : ranked(s, board, null)) {
            if (score.getString("userId").equals(user)) {
                return score;
            }
        }
        throw new RpcError(404, "no score of " + user + " on " + board.getString("id"));
    }

    private Object scores(JSONObject s, JSONObject params, Request request) throws Exception {
        JSONObject board = board(s, params, request);
        String user = user(params.optString("userId"), request);
        switch (params.optString("groupId")) {
        case "@self":
            return scoreOf(s, board, user);
        case "@friends":
            return page(ranked(s, board, strings(s.getJSONObject("friends").optJSONArray(user))), params);
        case "@all":
            return page(ranked(s, board, null), params);
        default:
            throw new RpcError(400, "unknown groupId: " + params.optString("groupId"));
        }
    }

    /** Keeps the new value unless the board keeps only better scores and it is not better. */
    private Object updateScore(JSONObject s, JSONObject params, Request request) throws Exception {
        JSONObject board = board(s, params, request);
        String user = me(request);
        double value = params.getJSONObject("score").getDouble("value");
        JSONObject values = child(s.getJSONObject("scores"), board.getString("id"));
        boolean better = !values.has(user) || (board.optBoolean("reverse")
                ? value < values.getDouble(user) : value > values.getDouble(user));
        if (better || board.optBoolean("allowLowerScore")) {
            values.put(user, value);
        }
        return scoreOf(s, board, user);
    }

    private Object deleteScore(JSONObject s, JSONObject params, Request request) throws Exception {
        JSONObject board = board(s, params, request);
        JSONObject score = scoreOf(s, board, me(request));
        s.getJSONObject("scores").getJSONObject(board.getString("id")).remove(me(request));
        return score;
    }

    // ---- appdata.get / update / delete: {appId, userId: @me, groupId: @self, keys | fields + data}

    private Object appdata(JSONObject s, JSONObject params, Request request, String op) throws Exception {
        String user = user(params.optString("userId"), request);
        JSONObject entries = child(child(s.getJSONObject("appdata"), app(request)), user);
        List<String> keys = strings(params.optJSONArray("keys"));
        switch (op) {
        case "update":
            JSONObject data = params.getJSONObject("data");
            for (String key : strings(params.optJSONArray("fields"))) {
                entries.put(key, data.opt(key));
            }
            return new JSONObject().put("entry", new JSONObject().put(user, entries));
        case "delete":
            for (String key : keys) {
                entries.remove(key);
            }
            return new JSONObject();
        default:
            JSONObject found = new JSONObject();
            for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
                String key = it.next();
                if (keys.isEmpty() || keys.contains(key)) {
                    found.put(key, entries.get(key));
                }
            }
            return new JSONObject().put("entry", new JSONObject().put(user, found));
        }
    }

    // ---- textdata.get / create / update / delete: {appId, textdataGroupName, [textdataId], [textdata]}

    private Object textdata(JSONObject s, JSONObject params, Request request, String op) throws Exception {
        String group = params.getString("textdataGroupName");
        JSONObject groups = child(s.getJSONObject("textdata"), app(request));
        if (!groups.has(group)) {
            groups.put(group, new JSONArray());
        }
        JSONArray entries = groups.getJSONArray(group);
        String now = Instant.now().toString();
        if (op.equals("get")) {
            List<String> ids = strings(params.optJSONArray("textdataId"));
            JSONArray found = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (ids.isEmpty() || ids.contains(entries.getJSONObject(i).getString("id"))) {
                    found.put(entries.getJSONObject(i));
                }
            }
            return new JSONObject().put("entry", found);
        }
        JSONObject sent = params.optJSONObject("textdata");
        if (op.equals("create")) {
            int id = s.optInt("lastTextdataId") + 1;
            s.put("lastTextdataId", id);
            String writer = me(request);
            JSONObject entry = new JSONObject().put("id", String.valueOf(id)).put("groupName", group)
                    .put("parentId", sent.optString("parentId")).put("writerId", writer)
                    .put("ownerId", sent.optString("ownerId", writer)).put("data", sent.optString("data"))
                    .put("status", sent.optInt("status")).put("publish", now).put("updated", now);
            entries.put(entry);
            return entry;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getString("id").equals(params.optString("textdataId"))) {
                if (!entry.getString("writerId").equals(me(request))) {
                    throw new RpcError(403, "entry " + entry.getString("id") + " is not yours");
                }
                if (op.equals("delete")) {
                    entries.remove(i);
                } else {
                    entry.put("data", sent.optString("data")).put("status", sent.optInt("status")).put("updated", now);
                }
                return entry;
            }
        }
        throw new RpcError(404, "no entry " + params.optString("textdataId") + " in group " + group);
    }

    // ---- blacklist.get: {userId, groupId: @all, [personId], startIndex, count}

    private Object blacklist(JSONObject s, JSONObject params, Request request) throws Exception {
        String user = user(params.optString("userId"), request);
        String person = params.has("personId") ? user(params.getString("personId"), request) : null;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String target : strings(s.getJSONObject("blacklists").optJSONArray(user))) {
            if (person == null || person.equals(target)) {
                found.add(new JSONObject().put("targetId", target));
            }
        }
        return page(found, params);
    }

    // ---- profanity.check: {text} -> {containsProfanity}

    private Object profanity(JSONObject s, JSONObject params, Request request) throws Exception {
        String text = params.optString("text").toLowerCase(Locale.ROOT);
        boolean found = false;
        for (String word : strings(s.getJSONArray("profanity"))) {
            found |= text.contains(word.toLowerCase(Locale.ROOT));
        }
        return new JSONObject().put("containsProfanity", found);
    }

    // ---- accesstoken.authorizeToken: {token} -> {verifier}; the token is authorized for @me

    private Object authorizeToken(JSONObject s, JSONObject params, Request request) throws Exception {
        JSONObject token = s.getJSONObject("requestTokens").optJSONObject(params.optString("token"));
        if (token == null) {
            throw new RpcError(404, "unknown token: " + params.optString("token"));
        }
        String verifier = UUID.randomUUID().toString().replace("-", "");
        token.put("userId", me(request)).put("verifier", verifier);
        return new JSONObject().put("verifier", verifier);
    }
}
