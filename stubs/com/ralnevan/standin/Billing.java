/*
 * The billing part of the stand-in platform server (the platform's coin purchase API, which cannot
 * be had here): POST /_api_currency_purchase takes a store's receipt, {method, app_id, user_id,
 * signed_data, signature}. Seed data key "currencyPurchase": "products" (store product id -> the
 * coins it buys) and "receipts" (orders taken: method:orderId -> {userId, productId, coins});
 * "orders" and "markets" are the bank page's (see Pages).
 * The store stand-ins sign a receipt with the Base64 HMAC-SHA256 of its signed data under a key
 * that only they and this server hold; any other signature is refused (status 103). A receipt of a user who is not signed in, or of a product the
 * platform does not sell, fails (100). A receipt with orders not taken before credits their coins
 * to the user's balance in the bank's "balances" (0); one whose orders were all taken is answered
 * as such (200). signed_data is one order (google_checkout_v3, kr_tstore, kr_olleh) or, for
 * google_checkout, {"orders": [...]}; only orders in purchaseState 0 (or without one) buy coins.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Reply;
import com.ralnevan.standin.PlatformServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Billing {

    /** The stores' signing key, which the store stand-ins hold too. */
    private static final String KEY = "stand-in store signing key 5f1c";

    private Billing() {
    }

    static void install(PlatformServer server) {
        server.paths.put("/_api_currency_purchase", request -> purchase(server, request));
    }

    private static Reply purchase(PlatformServer server, Request request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        String signedData = body.optString("signed_data");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(body.optString("signature"))) {
            return status(103);
        }
        JSONObject data = new JSONObject(signedData);
        String method = body.optString("method");
        JSONArray orders = "google_checkout".equals(method) ? data.getJSONArray("orders") : new JSONArray().put(data);
        String user = body.optString("user_id");
        synchronized (server.data) {
            JSONObject state = server.data.getJSONObject("currencyPurchase");
            JSONObject receipts = state.getJSONObject("receipts");
            if (!signedIn(server, user)) {
                return status(100);
            }
            JSONArray fresh = new JSONArray();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (!receipts.has(method + ":" + order.getString("orderId"))) {
                    if (order.optInt("purchaseState") == 0 && !state.getJSONObject("products").has(order.optString("productId"))) {
                        return status(100);
                    }
                    fresh.put(order);
                }
            }
            for (int i = 0; i < fresh.length(); i++) {
                JSONObject order = fresh.getJSONObject(i);
                int coins = order.optInt("purchaseState") == 0 ? state.getJSONObject("products").getInt(order.getString("productId")) : 0;
                JSONObject balances = server.data.getJSONObject("balances");
                if (!balances.has(user)) {
                    balances.put(user, new JSONObject().put("balance", 0).put("state", "enabled"));
                }
                balances.getJSONObject(user).put("balance", balances.getJSONObject(user).getInt("balance") + coins);
                receipts.put(method + ":" + order.getString("orderId"), new JSONObject().put("userId", user)
                        .put("productId", order.optString("productId")).put("coins", coins));
            }
            return status(fresh.length() > 0 ? 0 : 200);
        }
    }

    /** Whether the user holds a live OAuth token of the platform. */
    private static boolean signedIn(PlatformServer server, String user) throws JSONException {
        JSONObject tokens = server.data.getJSONObject("login").getJSONObject("oauth_tokens");
        for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
            if (user.equals(tokens.getJSONObject(keys.next()).getString("user_id"))) {
                return true;
            }
        }
        return false;
    }

    private static Reply status(int status) throws JSONException {
        return Reply.json(200, new JSONObject().put("status", status));
    }
}
