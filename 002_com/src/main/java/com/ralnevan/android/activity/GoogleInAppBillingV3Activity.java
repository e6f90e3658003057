/*
 * A short-lived activity that exists only to run the purchase screen. onCreate launches the
 * IntentSender from its BUY_INTENT extra under request code 1001. onActivityResult passes the
 * result code and data to the controller singleton, then finishes. If the launch fails, the
 * controller receives -1004 with a message and the activity finishes at once.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.Logger;

/**
 * Runs the store's purchase screen (the BUY_INTENT that GoogleInAppBillingV3Controller got from the
 * billing service) and hands its result back to the controller.
 */
public class GoogleInAppBillingV3Activity extends Activity {
	static final String TAG = "GoogleInAppBillingV3Activity";
	private static final int PURCHASE_REQUEST = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
		try {
			startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Logger.error(TAG, "Cannot start the purchase screen.", e);
			GoogleInAppBillingV3Controller.getInstance().notifyResult(-1004, "Send intent failed.");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored, and the activity stays open.
		if (requestCode == PURCHASE_REQUEST) {
			GoogleInAppBillingV3Controller.getInstance().onPurchaseActivityResult(resultCode, data);
			finish();
		}
	}
}
