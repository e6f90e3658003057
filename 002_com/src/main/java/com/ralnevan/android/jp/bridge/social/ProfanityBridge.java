/*
 * Sends a text to the JSON-RPC method "profanity.check" and reports the server's boolean verdict
 * to an OnCheckProfanityComplete. checkProfanity builds the request and reports setup failures at
 * once. CheckProfanityHandler then turns the reply, a transport failure or a server error into a
 * call on the same callback.
 */
package com.ralnevan.android.jp.bridge.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Profanity.OnCheckProfanityComplete;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server ("profanity.check") whether a text contains words of its word list.
 */
public final class ProfanityBridge {
	private static final String TAG = "JPProfanity";

	/**
	 * Errors found before the request leaves are reported synchronously on the caller's thread. A
	 * JSONException while building params becomes BAD_REQUEST, and an SDKException becomes
	 * RALNEVAN_NOT_INITIALIZED.
	 */
	public static void checkProfanity(String text, OnCheckProfanityComplete callback) {
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("text", text);
			client.request("profanity.check", params, new CheckProfanityHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class CheckProfanityHandler extends JsonResponseHandler {
		protected OnCheckProfanityComplete callback;

		/**
		 * The callback is handed to the base class too, and is kept here for the typed onSuccess
		 * and onError calls below.
		 */
		CheckProfanityHandler(OnCheckProfanityComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug(TAG, "checkProfanity - response from server:" + response);
			try {
				// The reply must hold a boolean "containsProfanity". A missing or non-boolean
				// value throws JSONException and is reported as SERVER_UNEXPECTED_RESPONSE.
				callback.onSuccess(response.getBoolean("containsProfanity"));
			} catch (JSONException e) {
				Logger.error(TAG, "checkProfanity - response from server had invalid data: " + response);
				callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable error, String content) {
			// No server answer arrived, so this becomes NETWORK_UNAVAILABLE. A server-side error
			// in onError is instead passed on as given.
			Logger.error(TAG, "checkProfanity - request failure due to not connecting to the server: " + error.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject response) {
			Logger.error(TAG, "checkProfanity - request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}
}
