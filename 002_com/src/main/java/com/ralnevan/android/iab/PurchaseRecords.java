/*
 * Parses the store's signed purchase data into PurchaseRecord objects, one per order. It maps the
 * numeric purchase state onto PurchaseState by ordinal and pulls the controller's key out of the
 * JSON developer payload. Any malformed part makes the whole parse return null rather than a
 * partial list.
 */
package com.ralnevan.android.iab;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orders in the store's v2 signed data:
 * {"nonce":..,"orders":[{notificationId, orderId, productId, purchaseState 0|1|2, developerPayload, ..}]}.
 */
public final class PurchaseRecords {
	static final String LOG_TAG = "PurchaseRecords";

	public enum PurchaseState {
		/**
		 * Order matters: parse maps states 0, 1 and 2 to these constants by position, so
		 * reordering them changes their meaning.
		 */
		PURCHASED, CANCELED, REFUNDED
	}

	public static final class PurchaseRecord {
		public PurchaseState purchaseState;
		public String notificationId;
		public String orderId;
		/** The "key" that GoogleInAppBillingController put in the developer payload. */
		public String key;

		@Override
		public String toString() {
			return "orderId:" + orderId + " notificationId:" + notificationId + " state:" + purchaseState
				+ " key:" + key;
		}
	}

	private PurchaseRecords() {
	}

	/** Null when the data is not such JSON or a purchase state is unknown. */
	public static ArrayList<PurchaseRecord> parse(String signedData) {
		final ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
		try {
			// When there is no "orders" array, the result is an empty list, not null.
			final JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); ++i) {
				final JSONObject order = orders.getJSONObject(i);
				final PurchaseRecord record = new PurchaseRecord();
				final int state = order.getInt("purchaseState");
				// With three states, a value of 3 or -1 fails here and the whole list is dropped.
				if (state < 0 || state >= PurchaseState.values().length) {
					Logger.warn(LOG_TAG, "Unknown purchase state:" + order);
					return null;
				}
				record.purchaseState = PurchaseState.values()[state];
				record.notificationId = order.optString("notificationId", null);
				record.orderId = order.optString("orderId", null);
				final String payload = order.optString("developerPayload", null);
				if (payload != null) {
					// A payload that is not a JSON object throws JSONException and so also makes
					// the result null. A payload without "key" leaves key null.
					record.key = new JSONObject(payload).optString("key", null);
				}
				records.add(record);
			}
		} catch (JSONException e) {
			Logger.warn(LOG_TAG, "Invalid signed data:" + signedData, e);
			return null;
		}
		return records;
	}
}
