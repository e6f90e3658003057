/*
 * Static helpers that turn SDK result objects into org.json values before they are dispatched.
 * Each list converter builds a new JSONArray and appends one converted element per item, in list
 * order, so an empty list yields "[]". Paging results and remote payloads use the SDK objects' own
 * toJsonObject, while leaderboards and top scores are copied field by field.
 */
package com.ralnevan.air.extension;

import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns SDK results into the JSON the ActionScript handlers receive. Leaderboard objects carry
 * the keys of Leaderboard.Field.
 */
public class Convert {

	public static JSONArray stringListToJSON(ArrayList<String> list) {
		// The collection constructor copies the strings in list order.
		return new JSONArray(list);
	}

	public static JSONObject pagingResultToJSON(PagingResult pagingResult) {
		return pagingResult.toJsonObject();
	}

	public static JSONArray leaderListToJSON(ArrayList<LeaderboardResponse> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (LeaderboardResponse leaderboard : list) {
			array.put(leaderToJSON(leaderboard));
		}
		return array;
	}

	public static JSONArray leaderTopListToJSON(ArrayList<LeaderboardTopScore> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (LeaderboardTopScore score : list) {
			array.put(leaderTopToJSON(score));
		}
		return array;
	}

	public static JSONObject leaderToJSON(LeaderboardResponse leaderboard) throws JSONException {
		JSONObject json = new JSONObject();
		// A getter that returns null leaves its key out of the object, because put with a null
		// value removes the mapping instead of storing null.
		json.put("id", leaderboard.getId());
		json.put("appId", leaderboard.getAppId());
		json.put("title", leaderboard.getTitle());
		json.put("scoreFormat", leaderboard.getScoreFormat());
		json.put("scorePrecision", leaderboard.getScorePrecision());
		json.put("iconUrl", leaderboard.getIconUrl());
		json.put("allowLowerScore", leaderboard.getAllowLowerScore());
		json.put("reverse", leaderboard.getReverse());
		json.put("defaultScore", leaderboard.getDefaultScore());
		json.put("archived", leaderboard.getArchived());
		json.put("published", leaderboard.getPublished());
		json.put("updated", leaderboard.getUpdated());
		return json;
	}

	public static JSONObject leaderTopToJSON(LeaderboardTopScore score) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userId", score.getUserId());
		json.put("value", score.getValue());
		json.put("displayValue", score.getDisplayValue());
		json.put("rank", score.getRank());
		return json;
	}

	/** Each user is tagged with the ActionScript class to build, as the one-user functions do. */
	public static JSONArray userListToJSON(ArrayList<User> users) throws JSONException {
		JSONArray array = new JSONArray();
		for (User user : users) {
			// put returns the object it changed, so the tagged user object is the one appended.
			array.put(user.toJson().put(".class", "com.ralnevan.air.social.User"));
		}
		return array;
	}

	/**
	 * The payload's JSON (empty when the SDK found none) with "state": "Launch" for the intent
	 * that started the app, "Active" for one that arrived while it ran.
	 */
	public static JSONObject customRemotePayloadToJSON(RemoteNotificationPayload payload, String state) throws JSONException {
		// Example: a null payload with state "Active" gives {"state":"Active"}. If a payload's
		// JSON already has a "state" key, it is overwritten.
		JSONObject json = payload == null ? new JSONObject() : payload.toJsonObject();
		json.put("state", state);
		return json;
	}

}
