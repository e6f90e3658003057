/*
 * Builds the JsonRpcClient for the platform API from the current ApiConfig and the
 * SessionManager's store, and can point it at the region's production server instead. When
 * production is asked for outside PRODUCTION mode, a fresh ServerConfig is made (KRServerUrls for
 * region KR) in the current mode and its API domain is compared with the live config's. Only when
 * they match does the client use the production URL; otherwise the live config is used.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.jp.ServerConfig;
import com.ralnevan.android.kr.KRServerUrls;
import com.ralnevan.android.lang.SDKException;

/**
 * Gives the JSON-RPC client of the platform API, signed with the current session.
 */
public final class ApiClientFactory {

    private ApiClientFactory() {
    }

    /**
     * @param production true to call the production server of the region whatever the mode the SDK
     *        runs in (unless a development host config has moved the region's servers); false for
     *        the server of the current configuration
     * @throws SDKException when the SDK is not initialized
     */
    public static JsonRpcClient getClient(boolean production) throws SDKException {
        ApiConfig config = ApiConfig.getInstance();
        SessionManager sessionManager = SessionManager.getInstance();
        // The session's store is handed to the client, so no client can be made before
        // SessionManager exists.
        if (sessionManager == null) {
            throw new SDKException("SessionManager is not initialized yet.");
        }
        if (production && config.getServerMode() != Ralnevan.ServerMode.PRODUCTION) {
            ServerConfig productionConfig = config.getRegion() == Ralnevan.Region.KR ? new KRServerUrls() : new ServerConfig();
            // The fresh config starts in the current mode so that its domain can be compared with
            // the live config's on equal terms.
            productionConfig.setServerMode(config.getServerMode());
            // A development host config (read outside PRODUCTION) moves all the region's servers,
            // the production one too: the production hosts are taken only when it moved none.
            if (productionConfig.getPfApiDomain().equals(config.getPfApiDomain())) {
                productionConfig.setServerMode(Ralnevan.ServerMode.PRODUCTION);
                config = productionConfig;
            }
        }
        // With production false, a config already in PRODUCTION, or domains that differ, this is
        // still the live config's URL.
        return new JsonRpcClient(config.getPfApiUrl(), sessionManager.getStore());
    }
}
