/*
 * Makes an Olleh market purchase, then submits the returned receipt to the platform server through
 * KRReceipts with method "kr_olleh". One lazily made instance owns one OllehPayment used for all
 * purchases.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;

import kr.olleh.payment.OllehPayment;

/**
 * The Olleh market backend that KROllehController loads by name. It buys through the Olleh
 * market's payment library and has the platform server take the receipt for the user.
 */
public class KROllehControllerImpl {

  private static KROllehControllerImpl instance = null;

  private final OllehPayment payment = new OllehPayment();

  public static synchronized KROllehControllerImpl getInstance() {
    if (instance == null) {
      instance = new KROllehControllerImpl();
    }
    return instance;
  }

  /**
   * Ends in onSuccess with the server's status once the server has taken the receipt, else in
   * onError: the market's code for a purchase that did not go through, or the server's.
   */
  public void purchaseItem(final String userId, final String appId, String ollehAppId, String digitalItemId,
      final KROllehController.OnPurchaseComplete onComplete) throws SDKException {
    // Read once, before the purchase starts, and captured for the later receipt post.
    final String iabApiUrl = KROllehController.getIabApiUrl();
    payment.purchase(ollehAppId, digitalItemId, new OllehPayment.Listener() {
      // A paid purchase is final for the caller only once the server answers. onComplete is told
      // from KRReceipts on the current activity's UI thread.
      public void onPaid(String receipt, String signature) {
        KRReceipts.send(KROllehController.getCurrentActivity(), iabApiUrl, "kr_olleh", appId, userId, receipt,
            signature, new KRReceipts.Done() {
              public void onSuccess(int status) {
                onComplete.onSuccess(status);
              }

              public void onError(Error error) {
                onComplete.onError(error);
              }
            });
      }

      public void onError(int code, String message) {
        KROllehController.logw("KROllehControllerImpl", "Olleh purchase ended: " + code + " " + message);
        // The market's code and message are passed on as the Error, not mapped to an ErrorCode.
        onComplete.onError(new Error(code, message));
      }
    });
  }
}
