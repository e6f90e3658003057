/*
 * Stand-in for the store app's older (v2) market billing service, which a device provided and which
 * cannot be had here. It has no purchase screen: a purchase request is answered at once, as the
 * buyer would, through the store's broadcasts. It answers unpaid: a purchase ends canceled
 * (RESPONSE_CODE broadcast with 1) unless a test's own call setPaid(productId, true) lets that
 * product be bought; then IN_APP_NOTIFY follows, and GET_PURCHASE_INFORMATION broadcasts the
 * signed order. Orders stay until CONFIRM_NOTIFICATIONS. The signature is
 * InAppBillingStore.sign(signedData), under the stores' key.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStore extends IMarketBillingService.Stub {
	private final Context context;
	private final Set<String> paidProducts = new HashSet<String>();
	/** Unconfirmed orders: notification id to order JSON. */
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private long requests = 0;

	public MarketBillingStore(Context context) {
		this.context = context;
	}

	/** A test's own call: whether purchases of this product are paid. */
	public synchronized void setPaid(String productId, boolean paid) {
		if (paid) {
			paidProducts.add(productId);
		} else {
			paidProducts.remove(productId);
		}
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		final String type = request.getString("BILLING_REQUEST");
		final String packageName = request.getString("PACKAGE_NAME");
		final long requestId = ++requests;
		int code = 0;
		try {
			if ("REQUEST_PURCHASE".equals(type)) {
				// The v2 service answered REQUEST_PURCHASE with a PURCHASE_INTENT that opened its
				// checkout; this reply carries none, and the outcome is broadcast at once.
				purchase(packageName, requestId, request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD"));
			} else if ("GET_PURCHASE_INFORMATION".equals(type)) {
				JSONArray list = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					if (orders.containsKey(id)) {
						list.put(orders.get(id));
					}
				}
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", list).toString();
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", InAppBillingStore.sign(signedData)), packageName);
			} else if ("CONFIRM_NOTIFICATIONS".equals(type)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					orders.remove(id);
				}
			} else if (!"CHECK_BILLING_SUPPORTED".equals(type)) {
				// RESTORE_TRANSACTIONS, which the v2 service handled, also ends here with 5.
				code = 5; // RESULT_DEVELOPER_ERROR
			}
		} catch (JSONException e) {
			code = 6; // RESULT_ERROR
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	private void purchase(String packageName, long requestId, String productId, String payload) throws JSONException {
		if (!paidProducts.contains(productId)) {
			broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId)
				.putExtra("response_code", 1), packageName); // RESULT_USER_CANCELED
			return;
		}
		String notificationId = "notify." + requestId;
		orders.put(notificationId, new JSONObject()
			.put("notificationId", notificationId)
			.put("orderId", "stand-in." + requestId)
			.put("packageName", packageName)
			.put("productId", productId)
			.put("purchaseTime", System.currentTimeMillis())
			.put("purchaseState", 0)
			.put("developerPayload", payload));
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
			.putExtra("notification_id", notificationId), packageName);
	}

	private void broadcast(Intent intent, String packageName) {
		context.sendBroadcast(intent.setPackage(packageName));
	}
}
