/*
 * Reads, writes and deletes the current user's key/value app data through JSON-RPC calls, and
 * reports each result through the caller's callback. Each static method checks or defaults its
 * input, builds a params object sent to "@app", "@me" and "@self", and passes a handler to
 * client.request. That handler turns the server reply into the callback's success value or an
 * Error. A JSONException while building the request becomes BAD_REQUEST and an SDKException
 * becomes RALNEVAN_NOT_INITIALIZED; both are reported from the catch blocks on the calling thread.
 * No state is shared between calls, because each handler holds only its callback and the input it
 * echoes back.
 */
package com.ralnevan.android.jp.bridge;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Appdata.OnDeleteEntriesComplete;
import com.ralnevan.android.social.common.Appdata.OnGetEntriesComplete;
import com.ralnevan.android.social.common.Appdata.OnUpdateEntriesComplete;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppdataApi {
	/**
	 * The callback must be non-null, because every path, including both catch blocks, calls it.
	 */
	public static void getEntries(ArrayList<String> entryKeys, OnGetEntriesComplete callback) {
		// A null key list is treated as empty, so the request still goes out with an empty "keys"
		// array instead of failing.
		if (entryKeys == null) {
			entryKeys = new ArrayList<String>();
		}

		try {
			JSONArray array = new JSONArray();
			for (String key : entryKeys) {
				array.put(key);
			}

			// The flag is fixed at false here, unlike AuthApi, where it is chosen from the
			// configured server mode.
			final JsonRpcClient client = ApiClientFactory.getClient(false);

			JSONObject params = new JSONObject();
			params.put("keys", array);
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("groupId", "@self");

			client.request("appdata.get", params, new GetEntriesHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	public static void updateEntries(HashMap<String, String> entries, OnUpdateEntriesComplete callback) {
		// A null or empty map is not an error: it logs a warning and calls onSuccess(null) without
		// sending a request, so callers must accept a null key list.
		if (entries == null || entries.isEmpty()) {
			MLog.warn("JPAppdata", "Entries for update is not specified.");
			callback.onSuccess(null);
			return;
		}

		try {
			final JsonRpcClient client = ApiClientFactory.getClient(false);

			JSONObject params = new JSONObject();

			JSONArray keys = new JSONArray();
			JSONObject data = new JSONObject();
			// Each key goes into "fields" and each key/value pair into "data", so both list the
			// same keys in the map's iteration order. For example, {a=1, b=2} gives fields
			// ["a","b"] and data {"a":"1","b":"2"}.
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				keys.put(key);
				data.put(key, value);
			}
			params.put("fields", keys);
			params.put("data", data);
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("groupId", "@self");
			// The handler keeps a reference to the caller's map and reads its keys only when the
			// reply arrives, so changing the map before then changes the reported keys.
			client.request("appdata.update", params, new UpdateEntriesHandler(callback, entries));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	public static void deleteEntries(ArrayList<String> keys, OnDeleteEntriesComplete callback) {
		// Unlike updateEntries, a null or empty list is reported as a BAD_REQUEST error, and no
		// request is sent.
		if (keys == null || keys.isEmpty()) {
			MLog.warn("JPAppdata", "Keys for delete is not specified.");
			callback.onError(new Error(ErrorCode.BAD_REQUEST));
			return;
		} 

		try {
			final JsonRpcClient client = ApiClientFactory.getClient(false);

			JSONObject params = new JSONObject();
			params.put("keys", new JSONArray(keys));
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("groupId", "@self");

			client.request("appdata.delete", params, new DeleteEntriesHandler(callback, keys));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class GetEntriesHandler extends JsonResponseHandler {
		protected OnGetEntriesComplete callback;

		GetEntriesHandler(OnGetEntriesComplete callback_p) {
			super(callback_p);
			this.callback = callback_p;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			try {
				MLog.debug("JPAppdata", "getEntries - response from server:" + response);

				// The reply must hold an "entry" object keyed by user id, each value being an
				// object of key to string. If "entry" is missing or has the wrong shape, a
				// JSONException is thrown and the caller gets INVALID_DATA.
				JSONObject entry = response.getJSONObject("entry");
				HashMap<String, String> entries = new HashMap<String, String>();

				// Values from all user objects are merged into one flat map, so if a key repeats,
				// the user iterated last wins. For example, {"entry":{"u1":{"k":"x"}}} yields
				// {k=x}.
				for (Iterator iter = entry.keys(); iter.hasNext(); ) {
					String userId = (String) iter.next();
					JSONObject userEntry = entry.getJSONObject(userId);

					for (Iterator iter2 = userEntry.keys(); iter2.hasNext(); ) {
						String key = (String) iter2.next();
						entries.put(key, userEntry.getString(key));
					}
				}

				this.callback.onSuccess(entries);
			} catch (JSONException e) {
				MLog.warn("JPAppdata", "getEntries - response from server had invalid data: " + response, e);
				this.callback.onError(new Error(ErrorCode.INVALID_DATA, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			// A transport failure is reported as NETWORK_UNAVAILABLE wrapping the throwable; the
			// response body is not used.
			MLog.error("JPAppdata", "getEntries - request failure due to not connecting to the server: " + e.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("JPAppdata", "getEntries - request failure" + error.getCode() + " - " + error.getDescription());
			// The Error supplied by the response layer is passed on unchanged; errorJson is only
			// available, not used.
			this.callback.onError(error);
		}
	}

	protected static final class UpdateEntriesHandler extends JsonResponseHandler {
		protected OnUpdateEntriesComplete callback;
		protected Map<String, String> entries;

		UpdateEntriesHandler(OnUpdateEntriesComplete callback_p, Map<String, String> entries_p) {
			super(callback_p);
			this.callback = callback_p;
			this.entries = entries_p;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			MLog.debug("JPAppdata", "updateEntries response from server:" + response);
			// The reply body is only logged. Success reports the keys that were requested, copied
			// into a new list, not keys the server confirmed.
			this.callback.onSuccess(new ArrayList<String>(this.entries.keySet()));
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			MLog.error("JPAppdata", "updateEntries request failure due to not connecting to the server: " + e.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("JPAppdata", "updateEntries request failure" + error.getCode() + " - " + error.getDescription());
			this.callback.onError(error);
		}
	}

	protected static final class DeleteEntriesHandler extends JsonResponseHandler {
		protected OnDeleteEntriesComplete callback;
		protected List<String> keys;

		DeleteEntriesHandler(OnDeleteEntriesComplete callback_p, List<String> keys_p) {
			super(callback_p);
			this.callback = callback_p;
			this.keys = keys_p;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			MLog.debug("JPAppdata", "deleteEntries response from server:" + response);
			ArrayList<String> ret = new ArrayList<String>();
			// The requested keys are copied into a new list for the callback, and the reply
			// content is never checked.
			for (String key : this.keys) {
				ret.add(key);
			}
			this.callback.onSuccess(ret);
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			MLog.error("JPAppdata", "deleteEntries request failure due to not connecting to the server: " + e.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("JPAppdata", "deleteEntries request failure" + error.getCode() + " - " + error.getDescription());
			this.callback.onError(error);
		}
	}
}
