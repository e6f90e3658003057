/*
 * Mutable holder of the four values RequestBuilder signs with. Each starts as an empty string, so
 * an unset token counts as no token when signing. setUserId and setOAuthToken write the same
 * field, so whichever runs last wins.
 */
package com.ralnevan.android.utils;

/**
 * The credentials a request is signed with: the app's consumer key and secret, and the user's
 * OAuth token and token secret (which the session sets as user id and login id).
 */
public class SessionStore {

    private String appId = "";
    private String apiKey = "";
    private String oauthToken = "";
    private String oauthTokenSecret = "";

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setUserId(String userId) {
        this.oauthToken = userId;
    }

    public void setLoginInsId(String loginInsId) {
        // This is the only setter that writes the token secret.
        this.oauthTokenSecret = loginInsId;
    }

    public void setOAuthToken(String token) {
        this.oauthToken = token;
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }
}
