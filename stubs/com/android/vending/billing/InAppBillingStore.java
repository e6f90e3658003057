/*
 * Stand-in for the Play Store app: its in-app billing v3 service and its purchase screen, which a
 * device provides and which cannot be had here. Purchases are kept in memory. It answers unpaid: a
 * purchase ends canceled and nothing is owned, unless a test's own call setPaid(sku, true) lets
 * that product be bought. The signature is an HMAC-SHA256 of the purchase data under a key that
 * only the store stand-ins and the platform server stand-in hold, standing in for the store's RSA
 * signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStore extends IInAppBillingService.Stub {
	/** The stores' signing key, which the platform server stand-in holds too. */
	private static final String KEY = "stand-in store signing key 5f1c";

	static InAppBillingStore current;

	private final Context context;
	private final Set<String> paidSkus = new HashSet<String>();
	/** Owned (bought, not consumed) purchases: purchase token to purchase data JSON. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int requests = 0;
	private int orders = 0;

	public InAppBillingStore(Context context) {
		this.context = context;
		current = this;
	}

	/** A test's own call: whether purchases of this product are paid. */
	public synchronized void setPaid(String sku, boolean paid) {
		if (paid) {
			paidSkus.add(sku);
		} else {
			paidSkus.remove(sku);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Type "subs" is answered 3 here, though the Play billing service supports subscriptions
		// in version 3.
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		int code = isBillingSupported(apiVersion, packageName, type);
		if (code == 0 && ownedItems(packageName).contains(sku)) {
			code = 7; // ITEM_ALREADY_OWNED
		}
		bundle.putInt("RESPONSE_CODE", code);
		if (code == 0) {
			Intent screen = new Intent(context, BuyActivity.class)
				.putExtra("packageName", packageName)
				.putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++requests, screen,
					PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			if (packageName.equals(purchase.optString("packageName"))) {
				data.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
		}
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ownedItems(packageName));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		JSONObject purchase = owned.get(purchaseToken);
		if (purchase == null || !packageName.equals(purchase.optString("packageName"))) {
			return 8; // ITEM_NOT_OWNED
		}
		owned.remove(purchaseToken);
		return 0;
	}

	private ArrayList<String> ownedItems(String packageName) {
		ArrayList<String> skus = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			if (packageName.equals(purchase.optString("packageName"))) {
				skus.add(purchase.optString("productId"));
			}
		}
		return skus;
	}

	/** What the purchase screen returns: paid products are bought and owned, others canceled. */
	synchronized Intent buy(String packageName, String sku, String developerPayload) throws JSONException {
		Intent result = new Intent();
		if (!paidSkus.contains(sku)) {
			return result.putExtra("RESPONSE_CODE", 1); // USER_CANCELED
		}
		JSONObject purchase = new JSONObject()
			.put("orderId", "stand-in." + (++orders))
			.put("packageName", packageName)
			.put("productId", sku)
			.put("purchaseTime", System.currentTimeMillis())
			.put("purchaseState", 0)
			.put("developerPayload", developerPayload)
			.put("purchaseToken", UUID.randomUUID().toString());
		owned.put(purchase.getString("purchaseToken"), purchase);
		return result.putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
			.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
	}

	static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The store's purchase screen: it answers at once as the buyer would, then closes. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent request = getIntent();
			try {
				Intent result = current.buy(request.getStringExtra("packageName"),
						request.getStringExtra("productId"), request.getStringExtra("developerPayload"));
				setResult(result.getIntExtra("RESPONSE_CODE", 6) == 0 ? RESULT_OK : RESULT_CANCELED, result);
			} catch (JSONException e) {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
			}
			finish();
		}
	}
}
