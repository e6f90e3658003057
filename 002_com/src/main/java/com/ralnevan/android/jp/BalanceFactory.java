/*
 * Issues one "bankbalance.get" request for the current user of the current app and turns every
 * outcome into exactly one call on OnGetBalanceComplete. A reply is read for an int "balance" and
 * a string "state". A missing or mistyped field becomes SERVER_UNEXPECTED_RESPONSE, a transport
 * failure becomes NETWORK_UNAVAILABLE, and a server error passes through as given. Errors raised
 * while building or sending the request come back through the same callback, on the caller's
 * thread, instead of being thrown.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the current user's coin balance ("bankbalance.get").
 */
public final class BalanceFactory {
    private static final String TAG = "JPBalance";

    /**
     * The balance in coins and the state of the user's account; only "enabled" allows purchases.
     */
    public static final class Balance {
        public String state;
        public int balance;
    }

    public interface OnGetBalanceComplete {
        void onSuccess(Balance balance);
        void onError(Error error);
    }

    /**
     * Handed to the JsonResponseHandler of each request as its owner.
     */
    private final Object owner;

    private BalanceFactory(Object owner) {
        this.owner = owner;
    }

    /**
     * @param owner the object the balance is fetched for; it is held until the reply arrives
     */
    public static BalanceFactory create(Object owner) {
        return new BalanceFactory(owner);
    }

    public void getBalance(final OnGetBalanceComplete callback) {
        try {
            JSONObject params = new JSONObject();
            // Selectors rather than ids, like the "@me" that PeopleBridge sends.
            params.put("appId", "@app");
            params.put("userId", "@me");
            // Getting the client or sending may throw SDKException, which is reported below as
            // RALNEVAN_NOT_INITIALIZED.
            ApiClientFactory.getClient(false).request("bankbalance.get", params, new JsonResponseHandler(owner) {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.debug(TAG, "getBalance - response from server:" + result);
                    try {
                        Balance balance = new Balance();
                        // getInt also accepts a numeric string, and it throws when the field is
                        // missing or not a number.
                        balance.balance = result.getInt("balance");
                        balance.state = result.getString("state");
                        callback.onSuccess(balance);
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Logger.error(TAG, "getBalance - request failure due to not connecting to the server: " + error.getMessage());
                    callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    Logger.error(TAG, "getBalance - request failure: " + error.getCode() + error.getDescription());
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
}
