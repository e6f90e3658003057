/*
 * Wraps three JSON-RPC calls on the remote notification service: send to a recipient, and read or
 * set the current user's enabled flag. Each method builds params, gets a client and passes an
 * anonymous Handler subclass that only decides how success is decoded and which typed callback
 * gets errors. Failures before the request is sent go straight to the callback, while transport
 * and server failures are funnelled through Handler.reportError. The app and current user are sent
 * as the literal markers "@app" and "@me", not as ids.
 */
package com.ralnevan.android.jp.bridge.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification.OnGetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSendComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote notification API: sends a notification to a user of this app, and reads or sets whether
 * the current user receives them.
 */
public final class RemoteNotificationBridge {
	private static final String TAG = "JPRemoteNotification";

	public static void send(String recipientId, RemoteNotificationPayload payload, final OnSendComplete callback) {
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", recipientId);
			params.put("payload", payload.toJsonObject());
			client.request("remotenotification.send", params, new Handler(callback, "send") {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.debug(TAG, "send - response from server:" + response);
					callback.onSuccess(new RemoteNotificationResponse(response));
				}

				@Override
				void reportError(Error error) {
					callback.onError(error);
				}
			});
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete callback) {
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", "@me");
			client.request("remotenotification.getEnabled", params, new Handler(callback, "getRemoteNotificationsEnabled") {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.debug(TAG, "getRemoteNotificationsEnabled - response from server:" + response);
					try {
						// A reply without a boolean "enabled" is reported as
						// SERVER_UNEXPECTED_RESPONSE instead of a value.
						callback.onSuccess(response.getBoolean("enabled"));
					} catch (JSONException e) {
						callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
					}
				}

				@Override
				void reportError(Error error) {
					callback.onError(error);
				}
			});
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * The reply body is never read, so any successful answer counts as the flag having been set.
	 */
	public static void setRemoteNotificationsEnabled(boolean enabled, final OnSetRemoteNotificationsEnabledComplete callback) {
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("enabled", enabled);
			client.request("remotenotification.setEnabled", params, new Handler(callback, "setRemoteNotificationsEnabled") {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.debug(TAG, "setRemoteNotificationsEnabled - response from server:" + response);
					callback.onSuccess();
				}

				@Override
				void reportError(Error error) {
					callback.onError(error);
				}
			});
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Maps a transport failure to NETWORK_UNAVAILABLE and passes a server error on unchanged.
	 */
	abstract static class Handler extends JsonResponseHandler {
		/**
		 * Used only as the prefix of log messages, e.g. "send - request failure...".
		 */
		private final String name;

		/**
		 * callback is typed Object so one handler class serves all three callback interfaces;
		 * subclasses keep their own typed reference.
		 */
		Handler(Object callback, String name) {
			super(callback);
			this.name = name;
		}

		/**
		 * Subclasses route the error to their own typed callback. Both failure paths below end
		 * here, and being final they cannot be overridden.
		 */
		abstract void reportError(Error error);

		@Override
		public final void onFailure(Throwable error, String content) {
			Logger.error(TAG, name + " - request failure due to not connecting to the server: " + error.getMessage());
			reportError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject response) {
			Logger.error(TAG, name + " - request failure" + error.getCode() + error.getDescription());
			reportError(error);
		}
	}
}
