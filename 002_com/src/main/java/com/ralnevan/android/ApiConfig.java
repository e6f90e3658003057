/*
 * Holds the process's single configuration in a static slot that setServerConfig writes and
 * getInstance reads; getInstance throws SDKException while the slot is unset. Subclasses supply
 * the raw hosts and URLs for their region. The concrete methods here are aliases that map the
 * names other SDK code uses onto those few values, so several getters return the same string.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

/**
 * The server configuration of the region and mode the SDK was initialized with; one per process.
 */
public abstract class ApiConfig {

    private static ApiConfig instance;

    public static void setServerConfig(ApiConfig config) {
        instance = config;
    }

    public static ApiConfig getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("ApiConfig is not initialized yet.");
        }
        return instance;
    }

    public abstract Ralnevan.ServerMode getServerMode();

    public abstract String getWebDomain();

    public abstract String getWebBaseUrl();

    public abstract String getWebSslUrl();

    public abstract String getIapApiUrl();

    public abstract String getPfApiDomain();

    public abstract String getAnalyticsUrl();

    public abstract Ralnevan.Region getRegion();

    public abstract void loadConfigFromJson(JSONObject json);

    /** Overrides hosts from a development host config ("spWebDomain", "spWebSSLUrl", ...). */
    public void setHostConfig(JSONObject hostConfig) {
        // Goes through the same path as loadConfigFromJson, so the subclass decides which keys are
        // applied.
        loadConfigFromJson(hostConfig);
    }

    /** The web host, as cookie domain and in page URLs. */
    public String getHost() {
        return getWebDomain();
    }

    public String getBaseHost() {
        return getWebDomain();
    }

    public String getBaseUrl() {
        return getWebBaseUrl();
    }

    /** Base of the login and authorization pages. */
    public String getServerUrl() {
        return getWebSslUrl();
    }

    public String getWebUrl() {
        return getWebBaseUrl();
    }

    public String getRegistrationUrl() {
        return getWebSslUrl();
    }

    /** The JSON-RPC endpoint of the platform API, on the scheme of the secure web URL. */
    public String getPfApiUrl() {
        String ssl = getWebSslUrl();
        String scheme = ssl != null && ssl.startsWith("https:") ? "https" : "http";
        return scheme + "://" + getPfApiDomain() + "/api/jsonrpc";
    }

    public String getIabApiUrl() {
        return getIapApiUrl();
    }
}
