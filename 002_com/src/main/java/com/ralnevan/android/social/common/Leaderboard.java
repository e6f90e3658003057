package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.LeaderboardApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 *
 * An interface to leaderboards and their scores.
 *
 */
public class Leaderboard {

    public interface OnGetLeaderboardComplete {
        void onSuccess(LeaderboardResponse leaderboard);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetLeaderboardsComplete {
        void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult paging);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetAllLeaderboardsComplete {
        void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult paging);

        void onError(com.ralnevan.android.Error error);
    }

    /**
     * List calls return LeaderboardTopScore entries plus paging, while single score calls return
     * one entry without paging.
     */
    public interface OnGetTopScoresListComplete {
        void onSuccess(ArrayList<LeaderboardTopScore> TopScores, PagingResult paging);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetFriendsScoresListComplete {
        void onSuccess(ArrayList<LeaderboardTopScore> FriendsScores, PagingResult paging);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetScoreComplete {
        void onSuccess(LeaderboardTopScore TopScore);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateCurrentUserScoreComplete {
        void onSuccess(LeaderboardTopScore TopScore);

        void onError(com.ralnevan.android.Error error);
    }

    /**
     * A successful delete carries no payload.
     */
    public interface OnDeleteCurrentUserScoreComplete {
        void onSuccess();

        void onError(com.ralnevan.android.Error error);
    }

    /**
     * One key set serves two shapes. The entries up to UPDATED are leaderboard properties read by
     * LeaderboardResponse, and USER_ID through RANK are score properties read by
     * LeaderboardTopScore.
     */
    public enum Field {
        ID("id"),
        APP_ID("appId"),
        TITLE("title"),
        /**
         * These constants map to keys that differ from their names: "scoreFormat" and
         * "scorePrecision".
         */
        FORMAT("scoreFormat"),
        PRECISION("scorePrecision"),
        ICON_URL("iconUrl"),
        ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE("reverse"),
        DEFAULT_SCORE("defaultScore"),
        ARCHIVED("archived"),
        PUBLISHED("published"),
        UPDATED("updated"),

        /**
         * Score keys start here. Changing a key string changes what LeaderboardTopScore parses.
         */
        USER_ID("userId"),
        VALUE("value"),
        DISPLAY_VALUE("displayValue"),
        RANK("rank");

        private String key;

        private Field(String value) {
            this.key = value;
        }

        public final String getKey() {
            return key;
        }

    }

    /**
     * The method receives a LeaderboardResponse object in response to a getLeaderboard API call.
     *
     * @param leaderboardId Object identifier
     * @param onGetLeaderboardComplete Ralnevan object for getLeaderboardComplete
     */
    public static void getLeaderboard(String leaderboardId,
                                      Field[] fields,
                                      OnGetLeaderboardComplete onGetLeaderboardComplete) {
        // Every method in this class forwards its arguments unchanged to LeaderboardApi for both
        // Japan and Korea. On any other platform it returns without a request and its callback is
        // never invoked.
        if (Platform.isJapan()) {
            // fields lists which Field keys to ask for. Because it is passed through as is,
            // LeaderboardApi alone decides how null or empty is treated.
            LeaderboardApi.getLeaderboard(leaderboardId, fields, onGetLeaderboardComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getLeaderboard(leaderboardId, fields, onGetLeaderboardComplete);
        }
    }

    /**
     * The method receives a list of LeaderboardResponse objects in response to a getLeaderboards API call.
     *
     * @param leaderboardIds List of Object identifier
     * @param onGetLeaderboardsComplete Ralnevan object for getLeaderboardsComplete
     */
    public static void getLeaderboards(ArrayList<String> leaderboardIds,
                                       Field[] fields,
                                       OnGetLeaderboardsComplete onGetLeaderboardsComplete) {
        if (Platform.isJapan()) {
            LeaderboardApi.getLeaderboards(leaderboardIds, fields, onGetLeaderboardsComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getLeaderboards(leaderboardIds, fields, onGetLeaderboardsComplete);
        }
    }

    /**
     * The method receives a list of LeaderboardResponse objects in response to a getAllLeaderboards API call.
     *
     * @param onGetAllLeaderboardsComplete Ralnevan object for getAllLeaderboardsComplete
     */
    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete onGetAllLeaderboardsComplete){
        // Takes no paging option, yet its callback still receives a PagingResult.
        if (Platform.isJapan()) {
            LeaderboardApi.getAllLeaderboards(fields, onGetAllLeaderboardsComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getAllLeaderboards(fields, onGetAllLeaderboardsComplete);
        }
    }

    /**
     * The method receives a list of LeaderboardTopScore objects in response to a get Top Scores List API call.
     *
     * @param leaderboardId Leaderboard identifier
     * @param pagingOption Paging information
     * @param onGetTopScoresListComplete Ralnevan object for getTopScoresListComplete
     */
    public static void getTopScoresList(String leaderboardId,
                                        Field[] fields,
                                        PagingOption pagingOption,
                                        OnGetTopScoresListComplete onGetTopScoresListComplete) {
        if (Platform.isJapan()) {
            // pagingOption is passed through untouched, including null.
            LeaderboardApi.getTopScoresList(leaderboardId, fields, pagingOption, onGetTopScoresListComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getTopScoresList(leaderboardId, fields, pagingOption, onGetTopScoresListComplete);
        }
    }

    /**
     * The method receives a list of LeaderboardTopScore objects in response to a getFriendsScoresList API call.
     *
     * @param leaderboardId Leaderboard identifier
     * @param pagingOption Paging information
     * @param onGetFriendsScoresListComplete Ralnevan object for getFriendsScoresListComplete
     */
    public static void getFriendsScoresList(String leaderboardId,
                                            Field[] fields,
                                            PagingOption pagingOption,
                                            OnGetFriendsScoresListComplete onGetFriendsScoresListComplete) {
        if (Platform.isJapan()) {
            LeaderboardApi.getFriendsScoresList(leaderboardId, fields, pagingOption, onGetFriendsScoresListComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getFriendsScoresList(leaderboardId, fields, pagingOption, onGetFriendsScoresListComplete);
        }
    }

    /**
     * The method receives a LeaderboardTopScore object in response to a getScore API call.
     *
     * @param leaderboardId Leaderboard identifier
     * @param userId User identifier
     * @param onGetScoreComplete Ralnevan object for getScoreComplete
     */
    public static void getScore(String leaderboardId,
                                String userId,
                                Field[] fields,
                                OnGetScoreComplete onGetScoreComplete) {
        if (Platform.isJapan()) {
            LeaderboardApi.getScore(leaderboardId, userId, fields, onGetScoreComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.getScore(leaderboardId, userId, fields, onGetScoreComplete);
        }
    }

    /**
     * The method receives a LeaderboardTopScore object in response to a successful updateCurrentUserScore API call.
     *
     * @param leaderboardId  Leaderboard identifier
     * @param value Score to be set
     * @param onUpdateCurrentUserScoreComplete Ralnevan object for updateCurrentUserScoreComplete
     */
    public static void updateCurrentUserScore(String leaderboardId,
                                              double value,
                                              OnUpdateCurrentUserScoreComplete onUpdateCurrentUserScoreComplete) {
        // The score is sent as a double. scorePrecision on LeaderboardResponse gives the number of
        // decimal places in score values.
        if (Platform.isJapan()) {
            LeaderboardApi.updateCurrentUserScore(leaderboardId, value, onUpdateCurrentUserScoreComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.updateCurrentUserScore(leaderboardId, value, onUpdateCurrentUserScoreComplete);
        }
    }

    /**
     * Deletes the current user's score in the given leaderboard.
     *
     * @param leaderboardId Leaderboard identifier
     * @param onDeleteCurrentUserScoreComplete Ralnevan object for deleteCurrentUserScoreComplete
     */
    public static void deleteCurrentUserScore(String leaderboardId,
                                              OnDeleteCurrentUserScoreComplete onDeleteCurrentUserScoreComplete) {
        if (Platform.isJapan()) {
            LeaderboardApi.deleteCurrentUserScore(leaderboardId, onDeleteCurrentUserScoreComplete);
        }
        else if (Platform.isKorea()) {
            LeaderboardApi.deleteCurrentUserScore(leaderboardId, onDeleteCurrentUserScoreComplete);
        }
    }


}
