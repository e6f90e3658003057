package com.ralnevan.android;

import com.ralnevan.android.utils.SessionStore;

/**
 * Holds the values of the current session.
 */
public final class SessionManager {

    private static SessionManager instance;

    /**
     * Creates a new singleton instance of this class and stores it.
     * @return the new singleton instance
     */
    public static SessionManager createInstance() {
        // This replaces any existing instance. Unlike ActivityStateManager, getInstance returns
        // null silently before this is called.
        instance = new SessionManager();
        return instance;
    }

    /**
     * Returns singleton instance of this class.
     * @return singleton instance
     */
    public static SessionManager getInstance() {
        return instance;
    }

    private SessionStore store;
    private String userId;
    private String sessionKey;
    private boolean loggedIn = false;

    protected SessionManager() {
        store = new SessionStore();
    }

    /**
     * This writes only to the store; the userId field read by getUserId is set separately through
     * setUserId.
     */
    public final void setUserInfo(String oauthToken, String oauthTokenSecret) {
        store.setUserId(oauthToken);
        store.setLoginInsId(oauthTokenSecret);
    }

    public final void setAppInfo(String consumerKey, String consumerSecret) {
        store.setAppId(consumerKey);
        store.setApiKey(consumerSecret);
    }

    public final SessionStore getStore() {
        return store;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getSessionId() {
        // The session id is the user id; there is no separate value.
        return userId; // same value as getUserId
    }

    public final String getSessionKey() {
        return sessionKey;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Resets the store and the in-memory session values.
     * @exclude
     */
    public final void reset() {
        // The store gets empty strings while the in-memory userId becomes null. App id and API key
        // in the store are left unchanged.
        setUserInfo("", "");
        userId = null;
        sessionKey = null;
        loggedIn = false;
    }
}
