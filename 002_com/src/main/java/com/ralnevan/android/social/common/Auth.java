package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.AuthApi;

/**
 * 
 * An interface to authenticate user.
 * 
 */
public final class Auth {
    public interface OnAuthorizeTokenComplete {
        void onSuccess(String accessToken);
        void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * Authenticate user
     * 
     * @param accessToken Access token to authenticate user
     * @param onAuthorizeTokenComplete Ralnevan object for onAuthorizeTokenComplete
     */
    public static void authorizeToken(String accessToken,
                                      OnAuthorizeTokenComplete onAuthorizeTokenComplete) {
 
        // Outside Japan and Korea this returns without calling onSuccess or onError, so a caller
        // waiting on the token result gets no answer.
        if (Platform.isJapan()) {
            AuthApi.authorizeToken(accessToken, onAuthorizeTokenComplete);
        } else if (Platform.isKorea()) {
            AuthApi.authorizeToken(accessToken, onAuthorizeTokenComplete);
        }
    }
}
