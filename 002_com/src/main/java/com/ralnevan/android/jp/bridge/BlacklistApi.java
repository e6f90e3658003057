/*
 * Asks the server, through "blacklist.get", which users a given user has blacklisted, optionally
 * narrowed to one target, and returns stripped target ids with paging data. getBlacklist checks
 * and defaults its inputs, then builds the request. GetBlacklistHandler receives the same paging
 * option that was sent, so it can fill in paging values when the server answers with a single
 * object instead of a list. Request-building errors map to BAD_REQUEST and an SDKException maps to
 * RALNEVAN_NOT_INITIALIZED.
 */
package com.ralnevan.android.jp.bridge;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Blacklist.OnCheckBlacklistComplete;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlacklistApi {
	public static void getBlacklist(String userId, String targetId, PagingOption pagingParams,
			OnCheckBlacklistComplete callback) {
		// A null or empty userId is rejected with a 400 error before any client is created.
		if (userId == null || userId.length() == 0) {
			Error error = new Error();
			error.setCode(400);
			error.setDescription("userId should not be empty");
			callback.onError(error);
			return;
		}
		// A null targetId becomes empty, and an empty targetId means no "personId" is sent, so the
		// query covers every target.
		if (targetId == null) {
			targetId = "";
		}
		// A default PagingOption supplies the start and count used both in the request and later
		// by the handler.
		if (pagingParams == null) {
			pagingParams = new PagingOption();
		}
		try {
			final JsonRpcClient client = ApiClientFactory.getClient(false);

			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("groupId", "@all");

			if (targetId.length() != 0) {
				// only set this param if targetId is not empty
				params.put("personId", targetId);
			}
			// The option's start field is sent under the name "startIndex".
			params.put("startIndex", pagingParams.start);
			params.put("count", pagingParams.count);

			client.request("blacklist.get", params, new GetBlacklistHandler(callback, pagingParams));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class GetBlacklistHandler extends JsonResponseHandler {
		protected OnCheckBlacklistComplete callback;
		protected PagingOption pagingOption;

		GetBlacklistHandler(OnCheckBlacklistComplete callback_p, PagingOption pagingOption) {
			super(callback_p);
			this.callback = callback_p;
			this.pagingOption = pagingOption;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			MLog.debug("RalnevanJsonHttpResponseHandler", "checkBlacklist response from server:" + response);

			try {
				ArrayList<String> blacklistedIds = new ArrayList<String>();
				PagingResult pagingResult = new PagingResult();
				// Two reply shapes are accepted: an "entry" array of objects, or one object
				// carrying "targetId" directly.
				if (response.has("entry")) {
					JSONArray entries = response.getJSONArray("entry");
					for (int i = 0; i < entries.length(); i++) {
						// Every element must be an object with "targetId". One bad element throws,
						// and the whole call fails with SERVER_UNEXPECTED_RESPONSE rather than
						// returning a partial list.
						String targetId = entries.getJSONObject(i).getString("targetId");
						targetId = User.stripUserId(targetId);
						blacklistedIds.add(targetId);
					}
				} else {
					// Without an "entry" array the response is a single user
					// object.
					String targetId = response.getString("targetId");
					targetId = User.stripUserId(targetId);
					blacklistedIds.add(targetId);

					// For a single object, paging echoes the request with a total of 1. For
					// example, start 5 and count 10 give a result of start 5, count 10, total 1.
					pagingResult.start = pagingOption.start;
					pagingResult.count = pagingOption.count;
					pagingResult.total = 1;
				}

				// This runs after both branches, on top of any values set above.
				pagingResult.setFromResponseJson(response);
				this.callback.onSuccess(blacklistedIds, pagingResult);
			} catch (JSONException e) {
				MLog.warn("JPBlacklist", "checkBlacklist - response from server had invalid data: " + response, e);
				this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			MLog.error("RalnevanJsonHttpResponseHandler",
					"get blacklist request failure due to not connecting to the server: " + e.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			MLog.error("RalnevanJsonHttpResponseHandler", "get blacklist request failure" + error.getCode()
					+ error.getDescription());
			this.callback.onError(error);
		}
	}
}
