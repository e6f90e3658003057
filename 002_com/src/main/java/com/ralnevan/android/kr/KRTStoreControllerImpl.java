/*
 * Makes a T store payment and submits the receipt to the platform server via KRReceipts with
 * method "kr_tstore". One lazily made instance owns a TStorePayment whose connection follows the
 * lifecycle: initialize and onRestart open it, and onStop closes it. A purchase made between
 * onStop and the next onRestart finds it closed.
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.Error;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.lang.SDKException;

import kr.tstore.payment.TStorePayment;

/**
 * The T store backend that KRTStoreController loads by name. It pays through the T store's payment
 * library, connected while the game runs (open on initialize and restart, closed on stop), and has
 * the platform server take the receipt.
 */
public class KRTStoreControllerImpl {

  private static KRTStoreControllerImpl instance = null;

  private final TStorePayment payment = new TStorePayment();

  public static synchronized KRTStoreControllerImpl getInstance() {
    if (instance == null) {
      instance = new KRTStoreControllerImpl();
    }
    return instance;
  }

  /**
   * Opens the payment connection. onRestart opens it again after onStop has closed it.
   */
  public void initialize(Activity activity) {
    payment.open();
  }

  public void onRestart() {
    payment.open();
  }

  public void onStop() {
    payment.close();
  }

  /**
   * Ends in onSuccess with the server's status once the server has taken the receipt, else in
   * onError: the store's code for a payment that did not go through, or the server's.
   */
  public void purchaseItem(final String appId, String productId, String transactionId, String price, String bpIp,
      int bpPort, final KRTStoreController.OnPurchaseComplete onComplete) throws SDKException {
    // Read once, before payment starts, and captured for the receipt post.
    final String iabApiUrl = KRTStoreController.getIabApiUrl();
    payment.pay(appId, productId, transactionId, price, bpIp, bpPort, new TStorePayment.Listener() {
      // After the store pays, the receipt and signature go to the server. onComplete hears the
      // server's status or error on the UI thread.
      public void onPaid(String receipt, String signature) {
        KRReceipts.send(KRTStoreController.getCurrentActivity(), iabApiUrl, "kr_tstore", appId,
            SessionManager.getInstance().getSessionId(), receipt, signature, new KRReceipts.Done() {
              public void onSuccess(int status) {
                onComplete.onSuccess(status);
              }

              public void onError(Error error) {
                onComplete.onError(error);
              }
            });
      }

      public void onError(int code, String message) {
        KRTStoreController.logw("KRTStoreControllerImpl", "T store payment ended: " + code + " " + message);
        // The store's own code and message become the Error unchanged.
        onComplete.onError(new Error(code, message));
      }
    });
  }
}
