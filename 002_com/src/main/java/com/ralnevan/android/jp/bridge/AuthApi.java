/*
 * Exchanges a token for a verifier through the "accesstoken.authorizeToken" JSON-RPC call.
 * authorizeToken picks the client flag from the configured server mode and sends the token.
 * AuthorizeTokenHandler then reads "verifier" from the reply and passes it to the callback, or
 * turns failures into Error values.
 */
package com.ralnevan.android.jp.bridge;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApi {
	public static void authorizeToken(String token, OnAuthorizeTokenComplete callback) {
		// A null token is sent as an empty string, leaving any rejection to the server.
		if (token == null) {
			token = "";
		}
		try {
			// PRODUCTION sets the flag to true and SANDBOX sets it from Platform.isJapan(). Any
			// other mode keeps false.
			boolean productionServer = false;
			switch (ApiConfig.getInstance().getServerMode()) {
			case PRODUCTION:
				productionServer = true;
				break;
			case SANDBOX:
				productionServer = Platform.isJapan();
				break;
			}

			final JsonRpcClient client = ApiClientFactory.getClient(productionServer);

			JSONObject params = new JSONObject();
			params.put("token", token);

			client.request("accesstoken.authorizeToken", params, new AuthorizeTokenHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class AuthorizeTokenHandler extends JsonResponseHandler {
		protected OnAuthorizeTokenComplete callback;

		AuthorizeTokenHandler(OnAuthorizeTokenComplete callback_p) {
			super(callback_p);
			this.callback = callback_p;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			MLog.debug("JPAuth", "authorizeToken response from server:" + response);

			try {
				this.callback.onSuccess(response.getString("verifier"));
			} catch (JSONException e) {
				// A reply without a "verifier" is reported as a 401 "missing verifier" error, not
				// as a data error.
				this.callback.onError(new Error(401, "missing verifier"));
			}
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			// Any transport failure becomes NETWORK_UNAVAILABLE; the response body is ignored.
			MLog.error("JPAuth", "authorizeToken request failure due to not connecting to the server: " + e.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("JPAuth", "authorizeToken request failure" + error.getCode() + " - " + error.getDescription());
			this.callback.onError(error);
		}
	}
}
