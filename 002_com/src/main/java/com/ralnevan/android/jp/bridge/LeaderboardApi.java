/*
 * Sends leaderboard and score requests through a JSON-RPC client and hands the results to
 * callbacks supplied by the caller. Each public method gets a client from ApiClientFactory and
 * builds a params object. It then sends the object under one of four method names
 * ("leaderboards.get", "scores.get", "scores.update", "scores.delete"), together with a new
 * handler that holds the callback. A JSONException or SDKException thrown inside a method's try
 * block goes straight to the callback as BAD_REQUEST or RALNEVAN_NOT_INITIALIZED. After sending,
 * the handler turns a good reply into response objects and a transport failure into
 * NETWORK_UNAVAILABLE, and passes a server-reported Error through unchanged.
 */
package com.ralnevan.android.jp.bridge;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboard API
 *
 */
public final class LeaderboardApi {

    /********************************************************************
     * INTERNAL GENERAL FUNCTIONS
     ********************************************************************/

    /**
     * (Internal) Parse an array of [Leaderboard.Field] into a JSONArray.
     * If the given array is null, the keys of a default field list are added.
     *
     * @param fields [Leaderboard.Field] identifier for specific properties.
     * @return A JSONArray holding the keys of the given fields.
     */
    private static JSONArray toFieldsJson(Leaderboard.Field[] fields) {
        // The array is built fresh on every call, so no two requests share the same fields array.
        JSONArray fieldsJSON = new JSONArray();
        if (fields == null) {
            // Used only when fields is null. An empty non-null array takes the else branch and
            // yields an empty JSONArray, so the defaults are not applied. Example: null gives
            // these twelve keys in this order, while new Field[0] gives [].
            Leaderboard.Field[] defaultFields = new Leaderboard.Field[]{
                    Leaderboard.Field.ID,
                    Leaderboard.Field.APP_ID,
                    Leaderboard.Field.TITLE,
                    Leaderboard.Field.FORMAT,
                    Leaderboard.Field.PRECISION,
                    Leaderboard.Field.ICON_URL,
                    Leaderboard.Field.ALLOW_LOWER_SCORE,
                    Leaderboard.Field.REVERSE,
                    Leaderboard.Field.DEFAULT_SCORE,
                    Leaderboard.Field.ARCHIVED,
                    Leaderboard.Field.PUBLISHED,
                    Leaderboard.Field.UPDATED
            };
            // The string returned by getKey() is what goes into the request, in the order the
            // fields are listed.
            for (Leaderboard.Field field : defaultFields) {
                fieldsJSON.put(field.getKey());
            }
        } else {
            // Caller order is kept and duplicates are not removed, so passing TITLE twice puts its
            // key into the array twice.
            for (Leaderboard.Field field : fields) {
                fieldsJSON.put(field.getKey());
            }
        }
        return fieldsJSON;
    }

    /********************************************************************
     * PUBLIC API FUNCTIONS
     ********************************************************************/

    /**
     * Get leaderboard data.
     *
     * @param leaderboardId  ID of the leaderboard.
     * @param fields         Identifiers for specific properties.
     * @param getLeaderboardComplete Callback for a successful or failed request.
     */
    public static void getLeaderboard(String leaderboardId,
                                      Leaderboard.Field[] fields,
                                      final Leaderboard.OnGetLeaderboardComplete getLeaderboardComplete) {
        // A null id is answered with BAD_REQUEST before the client factory is consulted. The
        // callback therefore fires during this call and no params object is built.
        if (leaderboardId == null) {
            getLeaderboardComplete.onError(new Error(ErrorCode.BAD_REQUEST));
            return;
        }

        try {
            // The client is fetched before any parameter is built, so an SDKException here skips
            // the rest of the try block.
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            // The literal "@app" is sent as appId rather than a concrete id, and every request in
            // this class uses the same placeholder.
            params.put("appId", "@app");
            params.put("leaderboardId", leaderboardId);
            // Passing null for fields asks for the default field list from toFieldsJson.
            params.put("fields", toFieldsJson(fields));
            // The result comes back through GetLeaderboardHandler, which wraps the reply in a
            // single LeaderboardResponse, and not through a return value.
            client.request("leaderboards.get", params, new GetLeaderboardHandler(getLeaderboardComplete));
        } catch (JSONException ex) {
            // Any JSONException thrown while building or sending the params is turned into
            // BAD_REQUEST and given the exception as its cause.
            getLeaderboardComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            // getClient reports an uninitialized SDK through SDKException. That is passed on as
            // RALNEVAN_NOT_INITIALIZED before any request exists.
            getLeaderboardComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Get all leaderboard data for the given list of leaderboard Ids.
     *
     * @param leaderboardIds list of leaderboards to retrieve data for.
     * @param fields         Identifiers for specific properties.
     * @param getLeaderboardsComplete Callback for a successful or failed request.
     */
    public static void getLeaderboards(ArrayList<String> leaderboardIds,
                                       Leaderboard.Field[] fields,
                                       final Leaderboard.OnGetLeaderboardsComplete getLeaderboardsComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            // This uses the same RPC method and key as getLeaderboard, but the ids are sent as a
            // JSON array. Example: a list of "a" and "b" sends "leaderboardId":["a","b"]. That is
            // why the reply is parsed as a list by GetLeaderboardsHandler.
            params.put("leaderboardId", new JSONArray(leaderboardIds));
            params.put("fields", toFieldsJson(fields));
            // GetLeaderboardsHandler accepts either an "entry" array or a single leaderboard
            // object in the reply.
            client.request("leaderboards.get", params, new GetLeaderboardsHandler(getLeaderboardsComplete));
        } catch (JSONException ex) {
            getLeaderboardsComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            // The SDKException mapping is the same as in getLeaderboard: an uninitialized SDK is
            // reported before any request is made.
            getLeaderboardsComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Get all leaderboard data.
     *
     * @param fields   Identifiers for specific properties.
     * @param getAllLeaderboardsComplete Callback for a successful or failed request.
     */
    public static void getAllLeaderboards(Leaderboard.Field[] fields,
                                          final Leaderboard.OnGetAllLeaderboardsComplete getAllLeaderboardsComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            // No leaderboardId is sent at all, which is the only parameter difference from the
            // other two leaderboards.get calls. Key order inside a JSONObject carries no meaning,
            // so putting fields before appId has no effect.
            params.put("fields", toFieldsJson(fields));
            params.put("appId", "@app");
            // The reply is parsed by GetAllLeaderboardsHandler, whose logic matches
            // GetLeaderboardsHandler's.
            client.request("leaderboards.get", params, new GetAllLeaderboardsHandler(getAllLeaderboardsComplete));
        } catch (JSONException ex) {
            getAllLeaderboardsComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            getAllLeaderboardsComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Get top scores for a given leaderboard.
     *
     * @param leaderboardId The leaderboard Id.
     * @param fields  Identifiers for specific properties.
     * @param paging Start index and count for the request.
     * @param getTopScoresListComplete Callback for a successful or failed request.
     */
    public static void getTopScoresList(String leaderboardId,
                                        Leaderboard.Field[] fields,
                                        PagingOption paging,
                                        final Leaderboard.OnGetTopScoresListComplete getTopScoresListComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("leaderboardId", leaderboardId);
            // userId "@me" with groupId "@all" marks this as the top-scores query. The friends
            // query uses the same RPC method with "@friends", and the single-score queries use
            // "@self".
            params.put("userId", "@me");
            params.put("groupId", "@all");
            // paging.start and paging.count are copied straight into startIndex and count without
            // any range check. Example: start 0 and count 20 send "startIndex":0,"count":20.
            params.put("startIndex", paging.start);
            params.put("count", paging.count);
            params.put("fields", toFieldsJson(fields));
            // Replies are parsed into LeaderboardTopScore items by GetTopScoresHandler.
            client.request("scores.get", params, new GetTopScoresHandler(getTopScoresListComplete));
        } catch (JSONException ex) {
            getTopScoresListComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            getTopScoresListComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Get friend scores for a given leaderboard.
     *
     * @param leaderboardId The leaderboard Id.
     * @param fields  Identifiers for specific properties.
     * @param paging Start index and count for the request.
     * @param getFriendsScoresListComplete Callback for a successful or failed request.
     */
    public static void getFriendsScoresList(String leaderboardId,
                                            Leaderboard.Field[] fields,
                                            PagingOption paging,
                                            final Leaderboard.OnGetFriendsScoresListComplete getFriendsScoresListComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("leaderboardId", leaderboardId);
            params.put("userId", "@me");
            // Only groupId differs from getTopScoresList, and everything else, paging included, is
            // built the same way.
            params.put("groupId", "@friends");
            params.put("startIndex", paging.start);
            params.put("count", paging.count);
            params.put("fields", toFieldsJson(fields));
            // GetFriendsScoresHandler parses exactly as GetTopScoresHandler does.
            client.request("scores.get", params, new GetFriendsScoresHandler(getFriendsScoresListComplete));
        } catch (JSONException ex) {
            getFriendsScoresListComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            getFriendsScoresListComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Get score information for a given leaderboard and user.
     *
     * @param leaderboardId The leaderboard Id.
     * @param userId The user Id.
     * @param fields   Identifiers for specific properties.
     * @param getScoreComplete Callback for a successful or failed request.
     */
    public static void getScore(String leaderboardId,
                                String userId,
                                Leaderboard.Field[] fields,
                                final Leaderboard.OnGetScoreComplete getScoreComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("leaderboardId", leaderboardId);
            // Unlike the other score calls, userId comes from the caller rather than "@me". With
            // groupId "@self" and no paging, the reply is parsed by GetScoreHandler as one
            // LeaderboardTopScore.
            params.put("userId", userId);
            params.put("groupId", "@self");
            params.put("fields", toFieldsJson(fields));
            client.request("scores.get", params, new GetScoreHandler(getScoreComplete));
        } catch (JSONException ex) {
            getScoreComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            getScoreComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Update current user's score information for a given leaderboard.
     *
     * @param leaderboardId The leaderboard Id.
     * @param score The score to submit to the leaderboard service.
     * @param updateCurrentUserScoreComplete Callback for a successful or failed request.
     */
    public static void updateCurrentUserScore(String leaderboardId,
                                              double score,
                                              final Leaderboard.OnUpdateCurrentUserScoreComplete updateCurrentUserScoreComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            // The target is fixed by leaderboardId together with "@me" and "@self", so only the
            // current user's own score can be written here.
            params.put("leaderboardId", leaderboardId);
            params.put("userId", "@me");
            params.put("groupId", "@self");
            // The score is sent nested as {"value": score}. JSONObject.put(String, double) throws
            // JSONException for NaN or infinite values, so passing Double.NaN reaches the callback
            // as BAD_REQUEST before client.request is called.
            params.put("score", new JSONObject().put("value", score));
            // The field list is fixed to ["value"] and does not go through toFieldsJson, because
            // this method takes no fields parameter.
            params.put("fields", new JSONArray().put("value"));
            // UpdateScoreHandler parses the reply the same way as a fetched score.
            client.request("scores.update", params, new UpdateScoreHandler(updateCurrentUserScoreComplete));
        } catch (JSONException ex) {
            updateCurrentUserScoreComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            updateCurrentUserScoreComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Delete the current user's score information for a given leaderboard.
     *
     * @param leaderboardId The leaderboard Id.
     * @param deleteCurrentUserScoreComplete Callback for a successful or failed request.
     */
    public static void deleteCurrentUserScore(String leaderboardId,
                                              final Leaderboard.OnDeleteCurrentUserScoreComplete deleteCurrentUserScoreComplete) {
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);

            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("leaderboardId", leaderboardId);
            params.put("userId", "@me");
            params.put("groupId", "@self");
            // Neither fields nor a score is sent; leaderboardId, "@me" and "@self" alone pick the
            // entry. DeleteScoreHandler reports success without a payload.
            client.request("scores.delete", params, new DeleteScoreHandler(deleteCurrentUserScoreComplete));
        } catch (JSONException ex) {
            deleteCurrentUserScoreComplete.onError(new Error(ErrorCode.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            deleteCurrentUserScoreComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Handles the leaderboards.get reply for one id. The typed callback field lets onSuccess call
     * OnGetLeaderboardComplete with a LeaderboardResponse, and the same callback is also given to
     * the JsonResponseHandler constructor.
     */
    protected static final class GetLeaderboardHandler extends JsonResponseHandler {
        /**
         * Set once in the constructor and read by all three callback methods.
         */
        protected Leaderboard.OnGetLeaderboardComplete complete;

        GetLeaderboardHandler(Leaderboard.OnGetLeaderboardComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            // Debug output here uses a different log tag from the error output below, so a log
            // filter for this call needs both tags.
            Logger.debug("RalnevanJsonHttpResponseHandler", "getLeaderboard - response from server:" + response);
            // The whole response object is wrapped, with no "entry" unwrapping and no id check,
            // unlike the list handlers.
            complete.onSuccess(new LeaderboardResponse(response));
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getLeaderboard - request failure due to not connecting to the server: " + error.getMessage());
            // A transport-level failure is always mapped to NETWORK_UNAVAILABLE, and the original
            // throwable's message is added to the description. The content argument is not used.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            // A server-reported Error keeps its own code and is not remapped, unlike transport
            // failures in onFailure.
            Logger.error("JPLeaderboard", "getLeaderboard - request failure" + err.getCode() + " - " + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Handles the reply to the multi-id leaderboards.get request and delivers a list plus paging
     * data.
     */
    protected static final class GetLeaderboardsHandler extends JsonResponseHandler {
        protected Leaderboard.OnGetLeaderboardsComplete complete;

        GetLeaderboardsHandler(Leaderboard.OnGetLeaderboardsComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            // This debug line shares the tag used by GetLeaderboardHandler, not the tag of its own
            // error lines.
            Logger.debug("RalnevanJsonHttpResponseHandler", "getLeaderboards - response from server:" + response);
            // A raw ArrayList is handed to onSuccess, and its elements are LeaderboardResponse
            // objects.
            ArrayList leaderboards = new ArrayList();
            try {
                // optJSONArray returns null when "entry" is missing or is not an array, so a
                // non-array "entry" falls through to the single-object branch. Example:
                // {"entry":[{...},{...}]} gives two items.
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    JSONArray entries = response.getJSONArray("entry");
                    for (int i = 0; i < entries.length(); i++) {
                        // getJSONObject(i) throws JSONException when an element is not an object.
                        // That ends in SERVER_UNEXPECTED_RESPONSE, and the partly filled list is
                        // dropped.
                        leaderboards.add(new LeaderboardResponse(entries.getJSONObject(i)));
                    }
                } else {
                    // With no entry array, the reply itself is treated as one leaderboard and is
                    // kept only when getId() is non-empty. A reply whose id is empty therefore
                    // gives an empty list rather than a blank item.
                    LeaderboardResponse leaderboard = new LeaderboardResponse(response);
                    if (leaderboard.getId().length() > 0) {
                        leaderboards.add(leaderboard);
                    }
                }
                // Paging is read from the same top-level response in both branches, so the list
                // and its paging always describe one reply.
                PagingResult paging = new PagingResult();
                paging.setFromResponseJson(response);
                complete.onSuccess(leaderboards, paging);
            } catch (JSONException e) {
                // A parse failure is reported as SERVER_UNEXPECTED_RESPONSE, apart from
                // NETWORK_UNAVAILABLE in onFailure and the server errors in onError. The
                // callback's onSuccess is not called in that case.
                complete.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getLeaderboards - request failure due to not connecting to the server: " + error.getMessage());
            // The content argument is ignored and the throwable is kept as the cause of the
            // NETWORK_UNAVAILABLE error.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "getLeaderboards - request failure" + err.getCode() + err.getDescription());
            // The server's Error is passed to the callback unchanged.
            complete.onError(err);
        }

    }

    /**
     * Parses the reply to the leaderboards.get request sent without a leaderboardId, using the
     * same rules as GetLeaderboardsHandler.
     */
    protected static final class GetAllLeaderboardsHandler extends JsonResponseHandler {
        protected Leaderboard.OnGetAllLeaderboardsComplete complete;

        GetAllLeaderboardsHandler(Leaderboard.OnGetAllLeaderboardsComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "getAllLeaderboards - response from server:" + response);
            ArrayList leaderboards = new ArrayList();
            try {
                // The same "entry" test applies here: only an actual JSON array is iterated.
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    JSONArray entries = response.getJSONArray("entry");
                    for (int i = 0; i < entries.length(); i++) {
                        leaderboards.add(new LeaderboardResponse(entries.getJSONObject(i)));
                    }
                } else {
                    LeaderboardResponse leaderboard = new LeaderboardResponse(response);
                    // A single-object reply is kept only if its id is non-empty, so an empty reply
                    // yields an empty list with paging.
                    if (leaderboard.getId().length() > 0) {
                        leaderboards.add(leaderboard);
                    }
                }
                PagingResult paging = new PagingResult();
                paging.setFromResponseJson(response);
                complete.onSuccess(leaderboards, paging);
            } catch (JSONException e) {
                // Malformed entries produce SERVER_UNEXPECTED_RESPONSE rather than a partial list.
                complete.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getAllLeaderboards request failure due to not connecting to the server: " + error.getMessage());
            // A transport failure becomes NETWORK_UNAVAILABLE, as in the other handlers.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "getAllLeaderboards request failure" + err.getCode() + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Parses scores.get replies for the top-scores query into LeaderboardTopScore items, plus
     * paging data.
     */
    protected static final class GetTopScoresHandler extends JsonResponseHandler {
        protected Leaderboard.OnGetTopScoresListComplete complete;

        GetTopScoresHandler(Leaderboard.OnGetTopScoresListComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "getTopScoresList - response from server:" + response);
            ArrayList leaderboardScores = new ArrayList();
            try {
                // The branching matches the leaderboard handlers, but each element becomes a
                // LeaderboardTopScore.
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    JSONArray entries = response.getJSONArray("entry");
                    for (int i = 0; i < entries.length(); i++) {
                        leaderboardScores.add(new LeaderboardTopScore(entries.getJSONObject(i)));
                    }
                } else {
                    LeaderboardTopScore leaderboardScore = new LeaderboardTopScore(response);
                    // The emptiness check here uses getUserId() rather than getId(), so a
                    // single-object reply without a user id gives an empty list.
                    if (leaderboardScore.getUserId().length() > 0) {
                        leaderboardScores.add(leaderboardScore);
                    }
                }
                PagingResult paging = new PagingResult();
                // Paging comes from the top-level response, which lets callers request the next
                // page with a new start value.
                paging.setFromResponseJson(response);
                complete.onSuccess(leaderboardScores, paging);
            } catch (JSONException e) {
                // Any JSONException in the try block, such as a non-object entry, ends here, and
                // the list built so far is discarded.
                complete.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getTopScoresList request failure due to not connecting to the server: " + error.getMessage());
            // The content argument is ignored and the throwable is kept as the cause.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "getTopScoresList request failure" + err.getCode() + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Identical to GetTopScoresHandler except for the log text and callback type, so a change to
     * one parser usually needs the same change in the other.
     */
    protected static final class GetFriendsScoresHandler extends JsonResponseHandler {
        protected Leaderboard.OnGetFriendsScoresListComplete complete;

        GetFriendsScoresHandler(Leaderboard.OnGetFriendsScoresListComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "getFriendsScoresList - response from server:" + response);
            ArrayList leaderboardScores = new ArrayList();
            try {
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    JSONArray entries = response.getJSONArray("entry");
                    for (int i = 0; i < entries.length(); i++) {
                        leaderboardScores.add(new LeaderboardTopScore(entries.getJSONObject(i)));
                    }
                } else {
                    LeaderboardTopScore leaderboardScore = new LeaderboardTopScore(response);
                    // As in GetTopScoresHandler, a single object counts only when getUserId() is
                    // non-empty.
                    if (leaderboardScore.getUserId().length() > 0) {
                        leaderboardScores.add(leaderboardScore);
                    }
                }
                PagingResult paging = new PagingResult();
                paging.setFromResponseJson(response);
                complete.onSuccess(leaderboardScores, paging);
            } catch (JSONException e) {
                // Parse errors are reported as SERVER_UNEXPECTED_RESPONSE and never as an empty
                // success.
                complete.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getFriendsScoresList request failure due to not connecting to the server: " + error.getMessage());
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "getFriendsScoresList request failure" + err.getCode() + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Parses the single-score reply to getScore into one LeaderboardTopScore.
     */
    protected static final class GetScoreHandler extends JsonResponseHandler {
        protected Leaderboard.OnGetScoreComplete complete;

        GetScoreHandler(Leaderboard.OnGetScoreComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "getScore - response from server:" + response);
            // There is no "entry" handling and no emptiness check, so any reply that reaches here
            // is passed on as a LeaderboardTopScore, even one with no user id.
            complete.onSuccess(new LeaderboardTopScore(response));
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "getScore request failure due to not connecting to the server: " + error.getMessage());
            // A transport failure becomes NETWORK_UNAVAILABLE.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "getScore request failure" + err.getCode() + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Parses the scores.update reply into one LeaderboardTopScore, the same way GetScoreHandler
     * parses a fetched score.
     */
    protected static final class UpdateScoreHandler extends JsonResponseHandler {
        protected Leaderboard.OnUpdateCurrentUserScoreComplete complete;

        UpdateScoreHandler(Leaderboard.OnUpdateCurrentUserScoreComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "updateCurrentUserScore - response from server:" + response);
            // The reply is wrapped as is, so whatever the server returns for the requested "value"
            // field is what the caller sees.
            complete.onSuccess(new LeaderboardTopScore(response));
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "updateCurrentUserScore request failure due to not connecting to the server: " + error.getMessage());
            // A transport failure gives no sign of whether the score was stored; the caller only
            // receives NETWORK_UNAVAILABLE.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "updateCurrentUserScore request failure" + err.getCode() + err.getDescription());
            complete.onError(err);
        }
    }

    /**
     * Handles the scores.delete reply; its callback carries no data on success.
     */
    protected static final class DeleteScoreHandler extends JsonResponseHandler {
        protected Leaderboard.OnDeleteCurrentUserScoreComplete complete;

        DeleteScoreHandler(Leaderboard.OnDeleteCurrentUserScoreComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPLeaderboard", "deleteCurrentUserScore - response from server:" + response);
            // Any reply that reaches onSuccess counts as success, whatever its content.
            complete.onSuccess();
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("JPLeaderboard", "deleteCurrentUserScore request failure due to not connecting to the server: " + error.getMessage());
            // Transport failures map to NETWORK_UNAVAILABLE, as in every other handler here.
            complete.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(Error err, JSONObject fullResponse) {
            Logger.error("JPLeaderboard", "deleteCurrentUserScore request failure" + err.getCode() + err.getDescription());
            // Server-reported delete errors reach the callback with their original code.
            complete.onError(err);
        }
    }
}
