/*
 * Fetches one bank inventory item by id through "bankinventory.get" and gives it to the callback
 * as ItemData. getItem checks the id and asks for a fixed list of fields. GetItemHandler turns the
 * reply into ItemData or passes errors on.
 */
package com.ralnevan.android.jp.debit;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Inventory.OnGetItemComplete;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryApi {

	public static void getItem(String itemId, OnGetItemComplete callback) {
		// A null or empty id gets a 400 error at once, and no request is sent.
		if (itemId == null || itemId.length() == 0) {
			callback.onError(new Error(400, "Invalid Params : itemId is empty"));
			return;
		}
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("itemId", itemId);
			JSONArray fields = new JSONArray();
			// put returns the same array, so the chain appends the five field names in this order.
			fields.put("id").put("price").put("imageUrl").put("name").put("description");
			params.put("fields", fields);

			client.request("bankinventory.get", params, new GetItemHandler(callback));

		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class GetItemHandler extends JsonResponseHandler {
		protected OnGetItemComplete callback;

		GetItemHandler(OnGetItemComplete callback_p) {
			super(callback_p);
			this.callback = callback_p;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			MLog.debug("JPInventory", "getItem - response from server:" + response);
			// The whole reply goes to ItemData.createFromJson. No JSONException is caught here, so
			// this handler has no INVALID_DATA path like the other handlers.
			callback.onSuccess(ItemData.createFromJson(response));
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			// A transport failure becomes NETWORK_UNAVAILABLE wrapping the throwable.
			MLog.error("JPInventory", "getItem - request failure due to not connecting to the server: " + e.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		/**
		 * The Error from the response layer is passed to the callback unchanged.
		 */
		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("JPInventory", "getItem - request failure" 
					+ error.getCode() + error.getDescription());
			callback.onError(error);
		}

	};
}
