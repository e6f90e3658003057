package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * 
 * Represents a leaderboard
 * 
 */
public class LeaderboardResponse {

    
    /**
     * Defaults are empty strings, zero and false. published and updated are kept as the strings
     * received and are not parsed as dates.
     */
    private String id = "";
    private String appId = "";
    private String title = "";
    private String scoreFormat = "";
    private int scorePrecision = 0;
    private String iconUrl = "";
    private boolean allowLowerScore = false;
    private boolean reverse = false;
    private boolean archived = false;
    private double defaultScore = 0;
    private String published = "";
    private String updated = "";

    /**
     * Constructs an empty leaderboard response
     */
    public LeaderboardResponse() {
    
    }

    /**
     * Constructs an LeaderboardResponse
     *
     * @param id               Leaderboard identifier
     * @param appId            Application identifier
     * @param title            Leaderboard title
     * @param scoreFormat      Score format
     * @param scorePrecision   Number of decimal places in score values
     * @param iconUrl          Leaderboard icon URL path
     * @param allowLowerScore  Allow Lower Score policy
     * @param reverse          sorted policy
     * @param archived         true for the archived state of the leaderboard
     * @param defaultScore     The default score of this leaderboard
     * @param published        Published date of the leaderboard
     * @param updated          Last updated date of the leaderboard
     */
    public LeaderboardResponse(String id, String appId, String title,
            String scoreFormat, int scorePrecision, String iconUrl,
            boolean allowLowerScore, boolean reverse, boolean archived,
            double defaultScore, String published, String updated) {
    
        // Arguments are stored as given, so null strings are accepted and replace the "" defaults.
        this.id = id;
        this.appId = appId;
        this.title = title;
        this.scoreFormat = scoreFormat;
        this.scorePrecision = scorePrecision;
        this.iconUrl = iconUrl;
        this.allowLowerScore = allowLowerScore;
        this.reverse = reverse;
        this.archived = archived;
        this.defaultScore = defaultScore;
        this.published = published;
        this.updated = updated;
    
    }

    /**
     * Same as the empty constructor followed by fromJsonObject.
     */
    public LeaderboardResponse(JSONObject jsonObject) {
        fromJsonObject(jsonObject);
    }

    /**
     * Overwrites every field. A missing string key becomes "", a missing int 0 and a missing
     * boolean false.
     */
    public void fromJsonObject(JSONObject jsonObject) {
        id = jsonObject.optString(Leaderboard.Field.ID.getKey());
        appId = jsonObject.optString(Leaderboard.Field.APP_ID.getKey());
        title = jsonObject.optString(Leaderboard.Field.TITLE.getKey());
        // Keys come from Leaderboard.Field, so renaming a key there changes what this parser
        // reads.
        scoreFormat = jsonObject.optString(Leaderboard.Field.FORMAT.getKey());
        scorePrecision = jsonObject.optInt(Leaderboard.Field.PRECISION.getKey());
        iconUrl = jsonObject.optString(Leaderboard.Field.ICON_URL.getKey());
        allowLowerScore = jsonObject.optBoolean(Leaderboard.Field.ALLOW_LOWER_SCORE.getKey());
        reverse = jsonObject.optBoolean(Leaderboard.Field.REVERSE.getKey());
        archived = jsonObject.optBoolean(Leaderboard.Field.ARCHIVED.getKey());
        // An absent or non-numeric "defaultScore" gives 0, the field's starting value, as
        // LeaderboardTopScore does.
        defaultScore = jsonObject.optDouble(Leaderboard.Field.DEFAULT_SCORE.getKey(), 0);
        published = jsonObject.optString(Leaderboard.Field.PUBLISHED.getKey());
        updated = jsonObject.optString(Leaderboard.Field.UPDATED.getKey());
    }

    /**
     * @return Leaderboard identifier
     */
    public String getId() {
        return id;
    }

    /**
     * @return Application identifier
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return Leaderboard title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Score representation in leaderboard
     */
    public String getScoreFormat() {
        return scoreFormat;
    }

    /**
     * @return Number of decimal places in score values
     */
    public int getScorePrecision() {
        return scorePrecision;
    }

    /**
     * @return Leaderboard icon URL path
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return Allow Lower Score policy
     */
    public boolean getAllowLowerScore() {
        return allowLowerScore;
    }

    /**
     * @return sorted policy
     */
    public boolean getReverse() {
        return reverse;
    }

    /**
     * @return archived state of the leaderboard
     */
    public boolean getArchived() {
        return archived;
    }

    /**
     * @return Default score of the leaderboard
     */
    public double getDefaultScore() {
        return defaultScore;
    }

    /**
     * @return Leaderboard's publishing date
     */
    public String getPublished() {
        return published;
    }

    /**
     * @return Leaderboard's last updating date
     */
    public String getUpdated() {
        return updated;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScoreFormat(String scoreFormat) {
        this.scoreFormat = scoreFormat;
    }

    public void setScorePrecision(int scorePrecision) {
        this.scorePrecision = scorePrecision;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setAllowLowerScore(boolean allowLowerScore) {
        this.allowLowerScore = allowLowerScore;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setDefaultScore(double defaultScore) {
        this.defaultScore = defaultScore;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Concatenation shows a null field as "null".
        return "LeaderboardResponse" +
                " id[" + id + "]" +
                " appId[" + appId + "]" +
                " title[" + title + "]" +
                " scoreFormat[" + scoreFormat + "]" +
                " scorePrecision[" + scorePrecision + "]" +
                " iconUrl[" + iconUrl + "]" +
                " allowLowerScore[" + allowLowerScore + "]" +
                " reverse[" + reverse + "]" +
                " archived[" + archived + "]" +
                " defaultScore[" + defaultScore + "]" +
                " published[" + published + "]" +
                " updated[" + updated + "]";
    }
   
}
