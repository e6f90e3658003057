/*
 * Moves each billing answer from the thread that delivered it onto the handler's thread, by
 * posting a Runnable that calls the controller singleton. The answer is only queued here, and the
 * controller runs it later in post order.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.GoogleInAppBillingController;

/**
 * Takes RalnevanBillingService's answers, through BillingObserverRegistry, to
 * GoogleInAppBillingController on the handler's (main) thread, where its tasks and dialogs run.
 * The activity is the one the controller registered it for; the answers do not depend on it.
 */
public class PurchaseObserver {
	/**
	 * Its looper decides which thread the controller callbacks run on.
	 */
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	void postBillingSupported(final boolean supported) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				GoogleInAppBillingController.getInstance().onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChanged(final String signedData, final String signature) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				GoogleInAppBillingController.getInstance().onPurchaseStateChanged(signedData, signature);
			}
		});
	}
}
