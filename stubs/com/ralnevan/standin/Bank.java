/*
 * The bank part of the stand-in platform server (the platform's coin bank, which cannot be had
 * here). Seed data keys: "bankStatus" (app id -> whether it sells items), "balances" (user id ->
 * {balance, state}; only state "enabled" may spend), "items" (app id -> item id -> {id, name, price,
 * imageUrl, description}), "transactions" (id -> {id, appId, userId, state, comment, items:
 * [{item, quantity}]}). Coins move only when a transaction becomes "authorized" and the balance
 * covers it. "@me" is the user whose OAuth token signs the call, "@app" the app of its consumer key.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Request;
import com.ralnevan.standin.PlatformServer.RpcError;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Bank {

    private Bank() {
    }

    static void install(PlatformServer server) {
        server.methods.put("bankstatus.get", (p, r) -> status(server, r));
        server.methods.put("bankbalance.get", (p, r) -> balance(server, p, r));
        server.methods.put("bankinventory.get", (p, r) -> item(server, p, r));
        server.methods.put("bankdebit.create", (p, r) -> create(server, p, r));
        server.methods.put("bankdebit.get", (p, r) -> transaction(server, p, r));
        server.methods.put("bankdebit.update", (p, r) -> update(server, p, r));
    }

    /** The signed-in user of the call. */
    private static String me(PlatformServer server, Request request) throws Exception {
        String user = Login.userOf(server, request);
        if (user == null) {
            throw new RpcError(401, "not signed in");
        }
        return user;
    }

    /** The app of the call's consumer key. */
    private static String app(PlatformServer server, Request request) throws JSONException {
        JSONObject app = server.data.getJSONObject("login").getJSONObject("apps")
                .optJSONObject(String.valueOf(request.query.get("oauth_consumer_key")));
        return app == null ? "" : app.getString("app_id");
    }

    /** bankstatus.get {appId}: {enabled}. */
    private static Object status(PlatformServer server, Request request) throws Exception {
        me(server, request);
        synchronized (server.data) {
            return new JSONObject().put("enabled", server.data.getJSONObject("bankStatus").optBoolean(app(server, request)));
        }
    }

    /** The user's account; a user the bank has not seen has 0 coins. */
    private static JSONObject account(PlatformServer server, String user) throws JSONException {
        JSONObject balances = server.data.getJSONObject("balances");
        if (!balances.has(user)) {
            balances.put(user, new JSONObject().put("balance", 0).put("state", "enabled"));
        }
        return balances.getJSONObject(user);
    }

    /** bankbalance.get {appId, userId: "@me"}: {balance, state}; only one's own. */
    private static Object balance(PlatformServer server, JSONObject params, Request request) throws Exception {
        String me = me(server, request);
        String user = params.optString("userId", "@me");
        if (!"@me".equals(user) && !me.equals(user.substring(user.indexOf(':') + 1))) {
            throw new RpcError(403, "not your balance: " + user);
        }
        synchronized (server.data) {
            return new JSONObject(account(server, me).toString());
        }
    }

    private static JSONObject forSale(PlatformServer server, Request request, String itemId) throws Exception {
        JSONObject items = server.data.getJSONObject("items").optJSONObject(app(server, request));
        JSONObject item = items == null ? null : items.optJSONObject(itemId);
        if (item == null) {
            throw new RpcError(404, "no such item: " + itemId);
        }
        return item;
    }

    /** bankinventory.get {itemId, fields}: the item with the fields asked for (all for none). */
    private static Object item(PlatformServer server, JSONObject params, Request request) throws Exception {
        me(server, request);
        synchronized (server.data) {
            JSONObject item = forSale(server, request, params.optString("itemId"));
            JSONArray fields = params.optJSONArray("fields");
            if (fields == null || fields.length() == 0) {
                return new JSONObject(item.toString());
            }
            JSONObject reply = new JSONObject();
            for (int i = 0; i < fields.length(); i++) {
                reply.putOpt(fields.getString(i), item.opt(fields.getString(i)));
            }
            return reply;
        }
    }

    /** The user's transaction, 404 for any other. */
    private static JSONObject owned(PlatformServer server, String me, String id) throws Exception {
        JSONObject transaction = server.data.getJSONObject("transactions").optJSONObject(id);
        if (transaction == null || !me.equals(transaction.getString("userId"))) {
            throw new RpcError(404, "no such transaction: " + id);
        }
        return transaction;
    }

    /** Moves the transaction to the state; "authorized" takes its price from the user's balance. */
    private static void move(PlatformServer server, JSONObject transaction, String state) throws Exception {
        List<String> from;
        switch (state) {
        case "open":
            from = Arrays.asList("new", "canceled");
            break;
        case "authorized":
        case "canceled":
            from = Arrays.asList("new", "open");
            break;
        case "closed":
            from = Arrays.asList("authorized");
            break;
        default:
            throw new RpcError(400, "unknown state: " + state);
        }
        if (!from.contains(transaction.getString("state"))) {
            throw new RpcError(409, "a " + transaction.getString("state") + " transaction cannot become " + state);
        }
        if (state.equals("authorized")) {
            JSONObject account = account(server, transaction.getString("userId"));
            int price = 0;
            JSONArray items = transaction.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                price += items.getJSONObject(i).getJSONObject("item").getInt("price") * items.getJSONObject(i).getInt("quantity");
            }
            if (!"enabled".equals(account.getString("state"))) {
                throw new RpcError(409, "the balance is " + account.getString("state"));
            }
            if (account.getInt("balance") < price) {
                throw new RpcError(402, "the balance " + account.getInt("balance") + " does not cover " + price);
            }
            account.put("balance", account.getInt("balance") - price);
        }
        transaction.put("state", state);
    }

    /**
     * bankdebit.create {transaction: {items: [{item: {id}, quantity}], comment, state}}: the new
     * transaction's id; the items are the app's, at their prices.
     */
    private static Object create(PlatformServer server, JSONObject params, Request request) throws Exception {
        String me = me(server, request);
        JSONObject wanted = params.getJSONObject("transaction");
        synchronized (server.data) {
            JSONArray items = new JSONArray();
            JSONArray asked = wanted.getJSONArray("items");
            for (int i = 0; i < asked.length(); i++) {
                JSONObject entry = asked.getJSONObject(i);
                if (entry.optInt("quantity") < 1) {
                    throw new RpcError(400, "quantity must be at least 1");
                }
                JSONObject item = forSale(server, request, entry.getJSONObject("item").optString("id"));
                items.put(new JSONObject().put("item", new JSONObject(item.toString())).put("quantity", entry.getInt("quantity")));
            }
            if (items.length() == 0) {
                throw new RpcError(400, "no items");
            }
            JSONObject transactions = server.data.getJSONObject("transactions");
            String id = "tx-" + (transactions.length() + 1);
            JSONObject transaction = new JSONObject().put("id", id).put("appId", app(server, request)).put("userId", me)
                    .put("state", "new").put("comment", wanted.optString("comment")).put("items", items);
            String state = wanted.optString("state", "new");
            if (!state.equals("new")) {
                move(server, transaction, state);
            }
            transactions.put(id, transaction);
            return id;
        }
    }

    /** bankdebit.get {transactionId}: the transaction. */
    private static Object transaction(PlatformServer server, JSONObject params, Request request) throws Exception {
        String me = me(server, request);
        synchronized (server.data) {
            return new JSONObject(owned(server, me, params.optString("transactionId")).toString());
        }
    }

    /** bankdebit.update {transactionId, transaction: {state}}: the transaction in its new state. */
    private static Object update(PlatformServer server, JSONObject params, Request request) throws Exception {
        String me = me(server, request);
        synchronized (server.data) {
            JSONObject transaction = owned(server, me, params.optString("transactionId"));
            move(server, transaction, params.getJSONObject("transaction").getString("state"));
            return new JSONObject(transaction.toString());
        }
    }
}
