/*
 * Wraps the v2 market billing binder. Requests are Bundles built by newRequest and sent through
 * send, which queues them until onServiceConnected drains the queue; run then interprets each
 * response by its BILLING_REQUEST type. Store broadcasts arrive on the receiver that setContext
 * registers. IN_APP_NOTIFY leads to a GET_PURCHASE_INFORMATION request, whose answer arrives as
 * PURCHASE_STATE_CHANGED and goes to the observers. setContext must come before any request, since
 * newRequest reads the context, and unbind undoes both the receiver and the binding.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.utils.Logger;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * The v2 market billing path. GoogleInAppBillingController creates one per front activity and gives
 * it that activity (setContext): it binds the market billing service, sends the requests, starts
 * the purchase screen and hands the store's broadcasts to the registered PurchaseObservers. The
 * system starts one for CONFIRM_NOTIFICATION, which confirms the given notification ids.
 */
public class RalnevanBillingService extends Service implements ServiceConnection {
	static final String LOG_TAG = "RalnevanBillingService";

	/**
	 * Shared by all instances; it supplies the NONCE of each purchase information request.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Either the activity from setContext, or this service itself when it is started for
	 * confirmation. run uses context == this to tell the two apart.
	 */
	private Context context;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or unbind. send uses it
	 * to choose between running a request now and queueing it.
	 */
	private IMarketBillingService market;
	/**
	 * True once bindService has accepted, so further sends only queue instead of binding again.
	 */
	private boolean bound;
	/** Requests waiting for the connection to the market service. */
	private final LinkedList<Bundle> pending = new LinkedList<Bundle>();
	private BroadcastReceiver receiver;

	public void setContext(Context context) {
		this.context = context;
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				onStoreBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter("com.android.vending.billing.RESPONSE_CODE");
		filter.addAction("com.android.vending.billing.IN_APP_NOTIFY");
		filter.addAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		// The broadcasts come from the store app, so the receiver must take other apps' broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(this.receiver, filter);
		}
	}

	/** The answer reaches the observers' onBillingSupported. False when the check cannot start. */
	public boolean checkBillingSupported() {
		return send(newRequest("CHECK_BILLING_SUPPORTED"));
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		final Bundle request = newRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", developerPayload);
		return send(request);
	}

	public void unbind() {
		if (this.receiver != null) {
			this.context.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		if (this.bound) {
			this.context.unbindService(this);
			this.bound = false;
		}
		// Dropping the queue means requests still waiting for the connection are never sent.
		this.market = null;
		this.pending.clear();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ralnevan.android.iab.CONFIRM_NOTIFICATION".equals(intent.getAction())) {
			// No setContext call reaches the started service, so it becomes its own context; this
			// also tells run to stop the service after the confirmation.
			this.context = this;
			final Bundle request = newRequest("CONFIRM_NOTIFICATIONS");
			// The intent's string array of ids is passed through as it is.
			request.putStringArray("NOTIFY_IDS", intent.getStringArrayExtra("notification_id"));
			// On success the service stays alive until run handles the CONFIRM_NOTIFICATIONS
			// answer and stops it. If binding failed, it stops below.
			if (send(request)) {
				return START_NOT_STICKY;
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** Only started, never bound. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.debug(LOG_TAG, "Market billing service connected.");
		this.market = IMarketBillingService.Stub.asInterface(service);
		// Drains in order. The null check ends the loop once run has called unbind, as after a
		// confirmation, which also clears the queue.
		while (this.market != null && !this.pending.isEmpty()) {
			run(this.pending.poll());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.debug(LOG_TAG, "Market billing service disconnected.");
		this.market = null;
	}

	private Bundle newRequest(String type) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", type);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", this.context.getPackageName());
		return request;
	}

	/** Runs the request now, or once the market service is bound. False when it cannot be bound. */
	private boolean send(Bundle request) {
		if (this.market != null) {
			run(request);
			return true;
		}
		// The request is queued before binding so that onServiceConnected finds it. If binding
		// fails, the whole queue, including earlier waiting requests, is cleared and false is
		// returned.
		this.pending.add(request);
		if (!this.bound) {
			final Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// Limiting the intent to the store's package means only that app's service can answer
			// the bind.
			intent.setPackage("com.android.vending");
			this.bound = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!this.bound) {
				Logger.error(LOG_TAG, "Cannot bind the market billing service.");
				this.pending.clear();
				return false;
			}
		}
		return true;
	}

	private void run(Bundle request) {
		final String type = request.getString("BILLING_REQUEST");
		Bundle response = null;
		try {
			response = this.market.sendBillingRequest(request);
		} catch (RemoteException e) {
			Logger.warn(LOG_TAG, "Remote error on " + type, e);
		}
		// A missing response or a RemoteException gives -1, so billing support is reported as
		// false; only code 0 counts as supported.
		final int code = (response == null) ? -1 : response.getInt("RESPONSE_CODE", -1);
		Logger.debug(LOG_TAG, type + " response: " + code);
		if ("CHECK_BILLING_SUPPORTED".equals(type)) {
			BillingObserverRegistry.billingSupported(code == 0);
		} else if ("REQUEST_PURCHASE".equals(type) && response != null) {
			final PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
			if (purchaseIntent != null) {
				try {
					// The empty Intent adds no fill-in, and flag values of 0 change nothing.
					this.context.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Logger.error(LOG_TAG, "Cannot start the purchase screen.", e);
				}
			}
		} else if ("CONFIRM_NOTIFICATIONS".equals(type) && this.context == this) {
			// Only the started instance unbinds and stops itself here; an instance given an
			// activity keeps its connection.
			unbind();
			stopSelf();
		}
	}

	private void onStoreBroadcast(Intent intent) {
		final String action = intent.getAction();
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			final Bundle request = newRequest("GET_PURCHASE_INFORMATION");
			// Each information request gets a fresh random nonce.
			request.putLong("NONCE", random.nextLong());
			// Each notify broadcast carries one id, so every broadcast leads to its own request.
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			send(request);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			final String signedData = intent.getStringExtra("inapp_signed_data");
			final String signature = intent.getStringExtra("inapp_signature");
			// Kept until the platform server has taken the receipt.
			GoogleInAppBillingController.storeOrphanedData(signedData, signature, this.context);
			// The data is stored before the observers are told, so it survives even when no
			// observer is registered and this call reaches nobody.
			BillingObserverRegistry.purchaseStateChanged(signedData, signature);
		} else {
			// RESPONSE_CODE broadcasts end here and are only logged; -1 marks a missing extra.
			Logger.info(LOG_TAG, "request " + intent.getLongExtra("request_id", -1) + " ended with "
					+ intent.getIntExtra("response_code", -1));
		}
	}
}
