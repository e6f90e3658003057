/*
 * Forwards a blacklist check to BlacklistApi.getBlacklist when Platform reports Japan or Korea. On
 * any other platform neither branch runs, so the callback is never invoked.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.BlacklistApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * 
 * An interface to check users on the blacklist.
 * 
 */
public final class Blacklist {
    /**
     * onSuccess receives the user ids found together with their PagingResult; onError receives the
     * error instead.
     */
    public interface OnCheckBlacklistComplete {
        void onSuccess(ArrayList<String> userIDsArray, PagingResult paging);
        void onError(com.ralnevan.android.Error error);
    }

    /**
     *  Checks blacklist whether a user or users are on the blacklist.
     */
    public static void checkBlacklist(String userId,
                                      String targetUserId,
                                      PagingOption pagingOption,
                                      OnCheckBlacklistComplete onGetCheckBlacklistComplete) {
        // Japan is tested first, and both branches make the identical call.
        if (Platform.isJapan()) {
            BlacklistApi.getBlacklist(userId, targetUserId, pagingOption,
                                      onGetCheckBlacklistComplete);
        }
        else if (Platform.isKorea()) {
            BlacklistApi.getBlacklist(userId, targetUserId, pagingOption,
                                      onGetCheckBlacklistComplete);
        }
    }
}
