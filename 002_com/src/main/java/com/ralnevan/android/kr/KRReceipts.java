/*
 * Posts a store receipt to the platform server on a new thread and reports the result on an
 * activity's UI thread. Both the Olleh and T store backends call send after their payment library
 * reports a paid purchase.
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.utils.ErrorCode;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a KR store's receipt to the platform server's coin purchase API, as the Google billing
 * controllers do: POST {method, app_id, user_id, signed_data, signature} to
 * /_api_currency_purchase on the host of the IAB API URL.
 */
final class KRReceipts {

  interface Done {
    /** The server took the receipt: 0, or 200 when it had taken it before. */
    void onSuccess(int status);

    void onError(Error error);
  }

  private KRReceipts() {
  }

  /** Posts off the UI thread; done is told on the activity's UI thread. */
  static void send(final Activity activity, final String iabApiUrl, final String method, final String appId,
      final String userId, final String receipt, final String signature, final Done done) {
    new Thread(new Runnable() {
      public void run() {
        Error error = null;
        // Stays 500 when posting throws; post also returns 500 when the reply has no "status".
        int status = 500;
        try {
          status = post(iabApiUrl, new JSONObject().put("method", method).put("app_id", appId).put("user_id", userId)
              .put("signed_data", receipt).put("signature", signature));
          // Only 0 and 200 count as taken. Any other status, including the default 500, becomes an
          // Error carrying that status as its code.
          if (status != 0 && status != 200) {
            error = new Error(status, "The platform server did not take the receipt.");
          }
        }
        catch (IOException e) {
          error = new Error(ErrorCode.NETWORK_UNAVAILABLE, e);
        }
        catch (JSONException e) {
          error = new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e);
        }
        // Copied into finals so the UI-thread runnable can capture them.
        final Error result = error;
        final int taken = status;
        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (result == null) {
              done.onSuccess(taken);
            } else {
              done.onError(result);
            }
          }
        });
      }
    }).start();
  }

  /** The status the server answered. */
  private static int post(String iabApiUrl, JSONObject body) throws IOException, JSONException {
    String url = new URL(new URL(iabApiUrl), "/_api_currency_purchase").toString();
    // A reply that is not JSON throws JSONException, which send reports as
    // SERVER_UNEXPECTED_RESPONSE.
    return new JSONObject(JsonRpcClient.post(url, body.toString())).optInt("status", 500);
  }
}
