/*
 * Builds "people.get" requests and reports each outcome once, on the given callback. getUser and
 * getCurrentUser ask for one user with the "@self" group and read the reply through
 * GetUserHandler. getUsers, getFriends and getFriendsWithGame share sendListRequest and
 * GetUsersHandler, which yield a list plus paging. Failures while building a request, or an
 * uninitialized client, come back on the callback as BAD_REQUEST or RALNEVAN_NOT_INITIALIZED
 * instead of being thrown.
 */
package com.ralnevan.android.jp.bridge.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People.OnGetUserComplete;
import com.ralnevan.android.social.common.People.OnGetUsersComplete;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * People API: "people.get" with the user and group selectors. Null fields ask for every
 * User.Field; null paging uses the default PagingOption.
 */
public final class PeopleBridge {
	private static final String TAG = "JPPeople";

	public static void getCurrentUser(User.Field[] fields, OnGetUserComplete callback) {
		// The same request as getUser, with the "@me" selector in place of an id.
		getUser("@me", fields, callback);
	}

	public static void getUser(String userId, User.Field[] fields, OnGetUserComplete callback) {
		try {
			JsonRpcClient client = ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("groupId", "@self");
			params.put("fields", toFieldsJson(fields));
			client.request("people.get", params, new GetUserHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	public static void getUsers(ArrayList<String> userIds, User.Field[] fields, OnGetUsersComplete callback) {
		try {
			JSONObject params = new JSONObject();
			// Several ids go as a JSON array in the same userId field that getUser fills with one
			// string.
			params.put("userId", new JSONArray(userIds));
			params.put("groupId", "@self");
			params.put("fields", toFieldsJson(fields));
			// SDKException is caught inside sendListRequest, so only JSONException is left to
			// catch here.
			sendListRequest(params, callback);
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	public static void getFriends(String userId, User.Field[] fields, PagingOption paging, OnGetUsersComplete callback) {
		try {
			sendListRequest(friendsParams(userId, fields, paging), callback);
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	/**
	 * Friends who have this app; the server filters, so the paging counts only them.
	 */
	public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption paging, OnGetUsersComplete callback) {
		try {
			JSONObject params = friendsParams(userId, fields, paging);
			// The filter compares the HAS_APP field's key with the string "true".
			params.put("filterBy", User.Field.HAS_APP.getKey());
			params.put("filterOp", "equals");
			params.put("filterValue", "true");
			sendListRequest(params, callback);
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	private static JSONObject friendsParams(String userId, User.Field[] fields, PagingOption paging) throws JSONException {
		// A new PagingOption supplies the defaults; only the local variable is reassigned, so the
		// caller's object is not changed.
		if (paging == null) {
			paging = new PagingOption();
		}
		JSONObject params = new JSONObject();
		params.put("userId", userId);
		params.put("groupId", "@friends");
		// start and count go straight into startIndex and count; no range is checked here.
		params.put("startIndex", paging.start);
		params.put("count", paging.count);
		params.put("fields", toFieldsJson(fields));
		return params;
	}

	private static JSONArray toFieldsJson(User.Field[] fields) {
		return User.fieldsToJsonArray(fields == null ? User.Field.values() : fields);
	}

	/**
	 * The SDKException the request may raise is turned into a callback error here, so callers only
	 * handle JSONException.
	 */
	private static void sendListRequest(JSONObject params, OnGetUsersComplete callback) throws JSONException {
		try {
			ApiClientFactory.getClient(false).request("people.get", params, new GetUsersHandler(callback));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	protected static final class GetUserHandler extends JsonResponseHandler {
		protected OnGetUserComplete callback;

		GetUserHandler(OnGetUserComplete callback) {
			// The callback is given to the base class as owner, the same way BalanceFactory passes
			// its owner.
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug(TAG, "getUser - response from server:" + response);
			callback.onSuccess(User.createFromJson(response));
		}

		@Override
		public final void onFailure(Throwable error, String content) {
			Logger.error(TAG, "getUser - request failure due to not connecting to the server: " + error.getMessage());
			// Every transport failure is reported as NETWORK_UNAVAILABLE; the content argument is
			// not used.
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject response) {
			Logger.error(TAG, "getUser - request failure" + error.getCode() + error.getDescription());
			// Server errors pass through unchanged, so the caller sees the server's own code.
			callback.onError(error);
		}
	}

	/**
	 * Reads an "entry" array of people, or one person at top level (kept when it has an id),
	 * plus the paging of the reply.
	 */
	protected static final class GetUsersHandler extends JsonResponseHandler {
		protected OnGetUsersComplete callback;

		GetUsersHandler(OnGetUsersComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug(TAG, "getUsers - response from server:" + response);
			try {
				ArrayList<User> users = new ArrayList<User>();
				// optJSONArray gives null for a missing "entry", which selects the single-person
				// branch.
				JSONArray entries = response.optJSONArray("entry");
				if (entries != null) {
					for (int i = 0; i < entries.length(); i++) {
						users.add(User.createFromJson(entries.getJSONObject(i)));
					}
				} else {
					User user = User.createFromJson(response);
					// Only a user with a non-empty id is kept; otherwise the list stays empty but
					// paging is still reported.
					if (user.getId().length() > 0) {
						users.add(user);
					}
				}
				PagingResult paging = new PagingResult();
				// Paging is read from the same top-level reply in both branches.
				paging.setFromResponseJson(response);
				callback.onSuccess(users, paging);
			} catch (JSONException e) {
				// One bad entry fails the whole list; no partial result is passed on.
				Logger.error(TAG, "getUsers - response from server had invalid data: " + response);
				callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable error, String content) {
			Logger.error(TAG, "getUsers - request failure due to not connecting to the server: " + error.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject response) {
			Logger.error(TAG, "getUsers - request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}
}
