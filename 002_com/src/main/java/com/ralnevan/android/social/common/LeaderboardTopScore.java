/*
 * Holds one leaderboard score entry: a display string, a user id, a rank and a numeric value. It
 * is filled by the constructors, the setters or fromJsonObject, which reads the keys defined in
 * Leaderboard.Field.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * 
 * Represents a leaderboard top score
 * 
 */
public class LeaderboardTopScore {

    /**
     * These defaults stay in place for an object built with the no-argument constructor.
     */
    private String displayValue = "";
    private String userId = "";
    private int rank = 0;
    private double value = 0 ;

    /**
     * Construct an empty LeaderboardTopScore
     */
    public LeaderboardTopScore() {
    }

    /**
     * Construct an LeaderboardTopScore
     * 
     * @param displayValue Score value formatted for display
     * @param userId User identifier
     * @param rank Rank position
     * @param value Score value
     */
    public LeaderboardTopScore(String displayValue, 
                               String userId, 
                               int rank, 
                               double value) {
        this.displayValue = displayValue;
        this.userId = userId;
        this.rank = rank;
        this.value = value;
    }

    /**
     * The field initializers run before this body, and fromJsonObject's opt defaults equal them,
     * so an unreadable key yields the same value as an empty object.
     */
    public LeaderboardTopScore(JSONObject jsonObject){
        fromJsonObject(jsonObject);
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getUserId() {
        return userId;
    }

    public int getRank() {
        return rank;
    }

    public double getValue() {
        return value;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void fromJsonObject(JSONObject jsonObject) {
        displayValue = jsonObject.optString(Leaderboard.Field.DISPLAY_VALUE.getKey());
        userId = jsonObject.optString(Leaderboard.Field.USER_ID.getKey());
        // An absent or non-numeric rank gives 0, and a fractional one is truncated, so 3.9 becomes
        // 3. value keeps its fraction, and a missing value gives 0.
        rank = jsonObject.optInt(Leaderboard.Field.RANK.getKey(), 0);
        value = jsonObject.optDouble(Leaderboard.Field.VALUE.getKey(), 0);
    }

    @Override
    public String toString() {
        // value is a double, so a value of 1500 prints as value[1500.0], while rank prints as a
        // plain integer.
        return "LeaderboardTopScore " + 
               "displayValue[" + displayValue + "] " + 
               "userId[" + userId + "] " + 
               "rank[" + rank + "] " + 
               "value[" + value + "]";
    }
}
