/*
 * Drives one in-app purchase from start to finish. It binds to the Google Play billing service
 * whenever the front activity changes. It then launches a buy intent through
 * GoogleInAppBillingV3Activity, parses the returned receipt, posts it to a server API in an
 * AsyncTask, consumes the purchase and reports one outcome code to a PurchaseListener. A single
 * purchaseInProgress flag with sequenceName guards the phases "Get Purchases", "IAB Purchase" and
 * "Coin Purchase": each phase must be exited before the next one can be entered, and notifyResult
 * releases whatever is still held. checkOrphanedReceipt sends a purchase the device still owns
 * through the same send-and-consume path, and the outcome codes use the numbering that
 * describeResponse labels.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls sequence of IAB(in-app billing) purchase flow.
 */
public class GoogleInAppBillingV3Controller implements InAppBillingListener {
	/**
	 * Not final. The nested classes and anonymous callbacks use it as their log tag too.
	 */
	static String TAG = "GoogleInAppBillingV3Controller";
	/**
	 * Holds the singleton. Only createInstance assigns it, and getInstance never creates it on
	 * demand.
	 */
	private static GoogleInAppBillingV3Controller instance = null;
	/**
	 * Private, so createInstance is the only way to build a controller.
	 */
	private GoogleInAppBillingV3Controller() {}

	public static String getDonePath() {
		return "/_coin_iab_done";
	}

	/**
	 * Both error paths differ only in the ErrProcessedCoin or ErrFailedCoin flag and end with the
	 * current app id; app id 123 gives "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=123".
	 */
	public static String getProcessedErrorPath() {
		return "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=" + Platform.getInstance().getAppId();
	}

	public static String getFailedErrorPath() {
		return "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=" + Platform.getInstance().getAppId();
	}

	/**
	 * Each call replaces the singleton with a fresh object. The previous instance's listener,
	 * sequence flag and binding state are then no longer reachable through getInstance.
	 */
	public static GoogleInAppBillingV3Controller createInstance() {
		instance = new GoogleInAppBillingV3Controller();
		return instance;
	}

	public static boolean isInstanceCreated() {
		if (instance != null) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null when createInstance has not run. The IllegalStateException is only handed to
	 * the logger to record a stack trace; it is never thrown.
	 */
	public static GoogleInAppBillingV3Controller getInstance() {
		if (instance == null) {
			Logger.info(TAG,
					 "GoogleInAppBillingV3Controller's instance is not created yet.",
					 new IllegalStateException());
		}
		return instance;
	}

	/**
	 * Checks isInstanceCreated first, so callers can ask without triggering getInstance's "not
	 * created" log.
	 */
	public static boolean isEnabled() {
		if (isInstanceCreated()) {
			return getInstance().enabled;
		} else {
			return false;
		}
	}

	/* Specifies MarketCode support for Google in-app billing V3 */
	public static boolean isGoogleMarket() {
		try {
			// A NullPointerException anywhere in this lookup makes the market count as unsupported
			// instead of propagating. Only two market codes return true.
			final Ralnevan.MarketCode code = Platform.getInstance().getMarketCode();
			return (code == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET ||
					code == Ralnevan.MarketCode.DAUM);
		} catch (final NullPointerException e) {
			return false;
		}
	}  //isGoogleMarket()

	/**
	 * Together with sequenceName, this is the one lock over all flows. enterSequence sets it,
	 * exitSequence clears it, and canStartPurchase refuses to start while it is set.
	 */
	private boolean purchaseInProgress = false;
	private String sequenceName = "";
	// The connection to the billing service
  private ServiceConnection serviceConnection;
	// The interface to the billing service, when connected
	IInAppBillingService billingService;
	// Google IAB API supports for the device
	boolean billingSupported;
	// Order id of the current purchase; empty for an orphaned receipt
	String orderId = null;
	/**
	 * Starts true, and isEnabled reports it.
	 */
	private boolean enabled = true;
	
	/**
	 * Holds one purchase. The fields are parsed from the signed JSON, and signedData and signature
	 * are kept verbatim because those two strings are what SendReceiptTask posts to the server.
	 */
	public static final class Receipt {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;
		public String signedData = null;
		public String signature = null;

		/**
		 * Returns null when either argument is null or when any of the seven keys is missing or
		 * has the wrong type, because getString, getLong and getInt throw JSONException in those
		 * cases.
		 */
		public static Receipt parse(String signedData, String signature) {
			if (signedData == null || signature == null) {
				Logger.warn(TAG, "Invalid receipt data found.");
				return null;
			}
			
			Receipt receipt = new Receipt();
			receipt.signedData = signedData;
			receipt.signature = signature;
			try {
				JSONObject receiptJson = new JSONObject(receipt.signedData);
				receipt.orderId = receiptJson.getString("orderId");
				receipt.packageName = receiptJson.getString("packageName");
				receipt.productId = receiptJson.getString("productId");
				receipt.purchaseTime = receiptJson.getLong("purchaseTime");
				receipt.purchaseState = receiptJson.getInt("purchaseState");
				receipt.developerPayload = receiptJson.getString("developerPayload");
				receipt.purchaseToken = receiptJson.getString("purchaseToken");
			} catch (JSONException e) {
				Logger.warn(TAG, "Invalid receipt data found.", e);
        Logger.error(TAG, "SignedData :" + (signedData == null ? "null" : signedData));
        Logger.error(TAG, "Signature  :" + (signature == null ? "null" : signature));
				// Returning null here lets callers treat malformed JSON the same way as missing
				// data.
				return null;
			} catch (final Throwable e) {
				// For any other failure the receipt is still returned, with only the fields that
				// were set before the failure.
				Logger.warn(TAG, "Unknown error.", e);
			}
			return receipt;
		} //parse()
	} //class Receipt

	/**
	 * onSuccess covers codes 0 and -1, and onResultCode covers -2, -3 and -4. onFailure gets every
	 * other code, including 1 (user canceled).
	 */
	public interface PurchaseListener {
		public void onSuccess();
		public void onResultCode(int code);
		public void onFailure(int code, String msg);
	}  //interface PurchaseListener

	/**
	 * Set when a flow starts and cleared by notifyResult after it delivers one callback, so each
	 * flow reports exactly once to its own caller.
	 */
	private PurchaseListener purchaseListener;

	/**
	 * The code follows describeResponse's numbering, for example -1001 for a remote failure or
	 * -1011 for a busy sequence. The text is kept in its own field and is not passed to Exception,
	 * so callers read e.message.
	 */
	public final class IabException extends Exception {
		public int code;
		public String message;

		public IabException(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Only registers activityListener. Binding to the billing service happens later, when
	 * ActivityStateManager reports a front-activity change.
	 */
	public void initialize(Activity activity) {
		Logger.debug(TAG, "GoogleInAppBillingV3Controller.initialize()");
		ActivityStateManager.getInstance().addListener(activityListener);
	}

	/**
	 * Looks for a purchase still owned on the device and resends its receipt. If none exists it
	 * reports -4 through onResultCode. The listener is stored before the support check, and the
	 * query runs under the "Get Purchases" sequence.
	 */
	public final void checkOrphanedReceipt(PurchaseListener listener) {
		purchaseListener = listener;
		orderId = ""; //use empty string for orphaned unconsumed receipt.
		Tracker.track(orderId, "08:checkIABOrphanedReceipt");
		// When billing is unsupported or another sequence is held, the flow ends through
		// showUnsupportedDialog with -1012.
		if (canStartPurchase()) {
			Logger.debug(TAG, "launching Consume unconsumed item flow");
			try {
				enterSequence("Get Purchases");
				// getPurchases is a blocking binder call, so the query runs on its own thread
				// rather than the caller's.
				new Thread(new Runnable() {
						public void run() {
							/* Get any unconsumed transaction */
							List<Receipt> unconsumedPurchaseDatas = null;
							try {
								unconsumedPurchaseDatas = queryUnconsumedPurchases();
							} catch (IabException e) {
								Logger.warn(TAG, e.message + "\nDesc: " + describeResponse(e.code), e);
								// notifyResult also releases the "Get Purchases" sequence, so a
								// failed query does not block later purchases.
								notifyResult(e.code, e.message);
								return;
							}

							// Must run before launchCoinPurchase, which enters "Coin Purchase".
							// While "Get Purchases" is still held, that entry would fail with
							// -1011.
							exitSequence("Get Purchases");

							if (unconsumedPurchaseDatas != null && !unconsumedPurchaseDatas.isEmpty()) {
								// Only the first receipt is resent. Any others stay owned and are
								// found again by a later call.
								if (unconsumedPurchaseDatas.size() > 1) {
									Logger.warn(TAG, "There are more than 1 unconsumed items...Processing the first one.");
								}
								//Send the receipt
								final Receipt receipt = unconsumedPurchaseDatas.get(0);
								String title = localize("注文データ再送");
								String message = localize("処理が完了していない注文データがあるため、\n注文データを再送します");
								String button = localize("送信");

								AlertDialogController.AlertListener confirmation = new AlertDialogController.AlertListener() {
										public void onOk() {
											Logger.info(TAG, "Resend orphaned receipt.");
											// The receipt is resent only after the user confirms
											// the dialog. Until then, no sequence is held.
											launchCoinPurchase(receipt);
										}
									};

								try {
									AlertDialogController.getInstance().showOkDialog(title, message, button, confirmation);
								} catch (SDKException e) {
									Logger.warn(TAG, "show resending dialog failed.", e);
									// If the dialog cannot be shown, the receipt is resent without
									// asking.
									launchCoinPurchase(receipt);
								}

							} else {
								// -4 goes to onResultCode. The sequence was already exited above.
								notifyResult(-4, "No unconsumed item found.");
							}
						} //run()
					}).start();
			} catch (IabException e) {
				Logger.warn(TAG, e.message + "\nDesc: " + describeResponse(e.code), e);
				notifyResult(e.code, e.message);
				return;
			}
		} else {
			showUnsupportedDialog(listener);
		}
	} //checkOrphanedReceipt()

	/* start purchase flow.
	 * if result is not nesessary, simply give null as listener
	 */
	public final void startPurchase(String orderId, String productId,
									String unitPrice, PurchaseListener listener) {
		// Get DeviceInfo
		Platform platform = Platform.getInstance();
		// Six device values are joined with colons and URL-encoded. The result goes only to the
		// tracker.
		String deviceInfo = Platform.getDeviceModel() + ":" + platform.getUuid() + ":"
			+ Platform.getCpuAbi() + ":" + Platform.getOsVersion()
			+ ":" + platform.getVersionCode() + ":" + Platform.getSdkVersion();
		try {
			deviceInfo = URLEncoder.encode(deviceInfo, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// The value falls back to an empty string so that tracking still happens.
			deviceInfo = "";
		}
		// orderId is stored before the support check, so tracking and any unsupported-device
		// result are tagged with this order.
		this.orderId = orderId;
		Tracker.track(this.orderId, "01:ngCommandReceived", deviceInfo);

		if (canStartPurchase()) {
			// The listener is stored only when the flow starts. The unsupported path passes it
			// straight to showUnsupportedDialog.
			this.purchaseListener = listener;
			// Becomes the developer payload, a JSON object with "key" set to orderId and
			// "unitPrice"; order "A1" at "100" gives key "A1" and unitPrice "100".
			String payload = buildRequestJson(orderId, unitPrice);
			String sku = productId;
			Logger.debug(TAG, "launching IAB purchase flow: " + sku + " : " + payload);
			try {
				// Held until onPurchaseActivityResult exits it, or until notifyResult releases it
				// on failure.
				enterSequence("IAB Purchase");
				Intent intent = createBuyIntent(sku, payload);
				Tracker.track(this.orderId, "02:launchingIABActivity");
				// The wrapper activity is started from the main activity. Its outcome is handled
				// by onPurchaseActivityResult.
				activityListener.getActivity().startActivity(intent);
			} catch (IabException e) {
				Logger.warn(TAG, e.message + "\nDesc: " + describeResponse(e.code), e);
				// A failure after enterSequence has succeeded is released here, because
				// notifyResult exits every sequence.
				notifyResult(e.code, e.message);
				return;
			}
		} else {
			showUnsupportedDialog(listener);
		}
	}  //startPurchase()

	/**
	 * Collects every owned "inapp" purchase, page by page, until the service stops returning a
	 * continuation token. Any non-zero response or a missing key aborts the whole query, and pages
	 * already read are discarded.
	 */
	final List<Receipt> queryUnconsumedPurchases()
		throws IabException {
		List<Receipt> list = new ArrayList<Receipt>();
		String continuationToken = null;
		do {
			Logger.debug(TAG, "Calling getPurchases with continuation token: " + continuationToken);
			Bundle items;
			Activity activity = activityListener.getActivity();
			try {
				// Uses billing API version 3. A null continuation token asks for the first page.
				items = billingService.getPurchases(3, activity.getPackageName(), "inapp", continuationToken);
			} catch (RemoteException e) {
				Logger.warn(TAG, "Remote error on getPurchases().", e);
				// A remote failure is reported as -1001.
				throw new IabException(-1001, "Remote exception while consuming.");
			}

			int response = getResponseCode(items);
			Logger.debug(TAG, "Owned items response: " + String.valueOf(response));
			if (response != 0) {
				Logger.warn(TAG, "getPurchases() failed: " + describeResponse(response));
				throw new IabException(response, "getPurchases() failed.");
			}

			// All three keys must be present, even though the item list is never read.
			if (!items.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
				!items.containsKey("INAPP_PURCHASE_DATA_LIST") ||
				!items.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				Logger.error(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				throw new IabException(-1002,
									   "Corrupted response received on getPurchases().");
			}

			ArrayList<String> ownedSkus = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// Purchase data and signatures are paired by index. A receipt that fails to parse is
			// added as a null entry.
			for (int i = 0; i < ownedSkus.size(); ++i) {
				String purchaseData = ownedSkus.get(i);
				Receipt purchase = Receipt.parse(purchaseData, signatureList.get(i));
				list.add(purchase);
				Logger.debug(TAG, "Added unconsumed receipt: " + purchaseData);
			}

			// A missing token reads as null, and TextUtils.isEmpty(null) is true, so the loop
			// ends. A non-empty token fetches the next page.
			continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
			Logger.debug(TAG, "Continuation token: " + continuationToken);
		} while (!TextUtils.isEmpty(continuationToken));

		return list;
	} //queryUnconsumedPurchases()

	/**
	 * Turns the wrapper activity's result into either a receipt send or an outcome code, and
	 * always returns true. RESULT_OK with response 0 sends the receipt. RESULT_OK with any other
	 * response reports that response, a cancel reports its response or 1, and any other result
	 * code reports -1006.
	 */
	public final boolean onPurchaseActivityResult(int resultCode, Intent data) {
		Tracker.track(orderId, "04:invokeIABGotReceipt");
		// Exited first so that the success path can enter "Coin Purchase". Every other path ends
		// in notifyResult.
		exitSequence("IAB Purchase");
		if (data == null) {
			Logger.error(TAG, "Null data in IAB activity result.");
			Tracker.track(orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
			// -1002 is not among the special codes, so the listener's onFailure receives it.
			notifyResult(-1002, "Null data in IAB result", null);
			return true;
		}

		// Missing extras or a missing key both count as response 0.
		Object responseObj = (data.getExtras() == null) ? null : data.getExtras().get("RESPONSE_CODE");

		int responseCode;
		if (responseObj == null) {
			Logger.error(TAG, "Intent with no response code, assuming OK (known issue)");
			responseCode = 0;
		} else if (responseObj instanceof Integer) {
			responseCode = ((Integer) responseObj).intValue();
		} else if (responseObj instanceof Long) {
			// A Long response is narrowed to int.
			responseCode = (int) ((Long) responseObj).longValue();
		} else {
			Logger.error(TAG, "Unexpected type for intent response code.");
			Logger.error(TAG, responseObj.getClass().getName());
			// Any other type throws an unchecked exception out of this method, with the sequence
			// already exited above.
			throw new RuntimeException("Unexpected type for intent response code: " + responseObj.getClass().getName());
		}

		Receipt receipt = null;
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			receipt = Receipt.parse(purchaseData, dataSignature);
			// Null means an extra was missing or the JSON did not parse. Both cases are reported
			// as -1014.
			if (receipt == null) {
				Logger.error(TAG, "BUG: either signedData or signature is null.");
				Logger.debug(TAG, "Extras: " + data.getExtras().toString());
				Tracker.track(orderId, "04-2:invokeIABGotReceiptFailed",
							  "IAB returned null purchaseData or dataSignature");
				notifyResult(-1014,
							 "IAB returned null purchaseData or dataSignature", null);
				return true;
			}

			Logger.debug(TAG, "Successful receiving resultCode from purchase activity.");
			Logger.debug(TAG, "Signed data: " + receipt.signedData);
			Logger.debug(TAG, "Signature: " + receipt.signature);
			Logger.debug(TAG, "Extras: " + data.getExtras());
			Tracker.track(orderId, "04-3:invokeIABGotReceiptSuccess");
			//Send the receipt
			launchCoinPurchase(receipt);
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			String tag = "Result code was OK but in-app billing response was not OK: " + describeResponse(responseCode);
			Logger.warn(TAG, tag);
			Tracker.track(orderId, "04-4:invokeIABFailed", tag);
			// For example, response 7 reaches onFailure(7, ...) through notifyResult's default
			// branch.
			notifyResult(responseCode, "Problem purchashing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			String tag = "Purchase canceled - Response: " + describeResponse(responseCode);
			Logger.debug(TAG, tag);
			Tracker.track(orderId, "04-5:invokeIABCanceled", tag);
			// A canceled purchase is never a success: without a billing code it is the user's cancel.
			notifyResult((responseCode == 0) ? 1 : responseCode, "Purchase canceled.");
		} else {
			String tag = "Purchase failed. Result code: " + Integer.toString(resultCode)
				+ ". Response: " + describeResponse(responseCode);
			Logger.error(TAG, tag);
			Tracker.track(orderId, "04-6:invokeIABFailed", tag);
			// Covers any result code other than RESULT_OK or RESULT_CANCELED.
			notifyResult(-1006, "Unknown purchase response.");
		}
		return true;
	} //onPurchaseActivityResult()

	/**
	 * Enters "Coin Purchase" and starts a new SendReceiptTask for the receipt. If another sequence
	 * is still held, entry fails and -1011 is reported instead.
	 */
	private void launchCoinPurchase(Receipt receipt) {
		Logger.debug(TAG, "launching MobaCoin purchase flow: "
				+ receipt.signedData + " : " + receipt.signature);
		Tracker.track(orderId, "05:invokeIABSendReceipt");
		try {
			enterSequence("Coin Purchase");
			new SendReceiptTask().execute(receipt);
		} catch (IabException e) {
			Logger.warn(TAG, e.message + "\nDesc: " + describeResponse(e.code), e);
			notifyResult(e.code, e.message, null);
			return;
		}
	} //launchCoinPurchase()

	/**
	 * Carries the outcome code and message from doInBackground to onPostExecute.
	 */
	public static final class PurchaseResult {
		public int code;
		public String message;

		public static PurchaseResult of(int code, String message) {
			PurchaseResult result = new PurchaseResult();
			result.code = code;
			result.message = message;
			return result;
		}
	}

	/**
	 * Holds the timer for the most recent delayed balance refresh. Each successful send replaces
	 * it.
	 */
	private Timer timer = null;

	/**
	 * Sends one receipt to the server in the background, consumes the purchase, and turns the
	 * server status into an outcome code. A progress spinner is shown on the current activity for
	 * the duration. The "Coin Purchase" sequence entered by launchCoinPurchase is exited in
	 * onPostExecute.
	 */
	public final class SendReceiptTask extends AsyncTask<Receipt, Integer, PurchaseResult> {

		/**
		 * The activity field records which activity the spinner is on, so onProgressUpdate can
		 * tell when the front activity has changed.
		 */
		private ProgressDialog progressDialog;
		Receipt receipt;
		private Activity activity;

		/**
		 * Dismisses any earlier spinner, then shows a non-cancelable one only if a current
		 * activity exists. With no activity, no dialog is shown.
		 */
		private void showProgressDialog() {
			dismissProgressDialog();

			Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
			if (activity != null) {
				this.activity = activity;
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(localize("購入データを\n送信中です..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Clears activity only when a dialog existed. That way the next onProgressUpdate compares
		 * against the right owner.
		 */
		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				activity = null;
			}
		}

		/**
		 * Runs on the main thread before doInBackground, which is why the spinner is created here.
		 */
		protected void onPreExecute() {
			Logger.debug(TAG, "sending purchase data...");
			Tracker.track(orderId, "06:sendIABReceipt");
			showProgressDialog();
		}

		/**
		 * Zero means the loop below runs once, with i = 0 only.
		 */
		private static final int RETRY_COUNT = 0;

		/**
		 * Returns true as soon as the service answers 0. Every failure, whether a non-zero
		 * response or a remote error, becomes an IabException that is logged, and false is
		 * returned after the last attempt.
		 */
		private boolean consumePurchase(Receipt receipt) {
			for (int i = 0; i <= RETRY_COUNT; i++) {
				try {
					String itemName = receipt.productId + "(" + receipt.purchaseToken + ")";
					try {
						Logger.debug(TAG, "Consuming " + itemName);
						Tracker.track(orderId, "07:invokeIABConsuming", receipt.purchaseToken);
						String token = receipt.purchaseToken;
						Activity activity = activityListener.getActivity();
						final String activityName = activity.getPackageName();
						// Consumption uses the purchase token from the receipt. This is what lets
						// the same product be bought again.
						int response = billingService.consumePurchase(3, activityName, token);
						if (response != 0) {
							Logger.error(TAG, "Error consuming " + itemName + ". "
									 + describeResponse(response));
							Tracker.track(orderId, "07-2:invokeIABConsumingFailed");
							throw new IabException(response, "Error consuming " + itemName);
						}

						Logger.debug(TAG, "Successfully consumed " + itemName);
						Tracker.track(orderId, "07-1:invokeIABConsumingSuccess");
						return true;
					} catch (RemoteException e) {
						Logger.warn(TAG, "Remote error on consuming " + itemName, e);
						Tracker.track(orderId, "07-3:invokeIABConsumingFailed",
									  e.getMessage());
						throw new IabException(-1001,
											   "Remote exception while consuming.");
					}
				} catch (IabException e) {
					// Logs the attempt number and moves on to the next attempt, if there is one.
					Logger.warn(TAG, i + ": " + e.message, e);
				}
			}

			return false;
		} //consumePurchase()


		private static final String API_METHOD = "google_checkout_v3";

		/**
		 * Builds the POST body with method, app_id, user_id (the current session id), signed_data
		 * and signature. If a put fails, the partly filled object is still serialized.
		 */
		private String buildReceiptBody(Receipt receipt) {
			String appId = Platform.getInstance().getAppId();
			String userId = SessionManager.getInstance().getSessionId();
			String method = API_METHOD;
			JSONObject payload = new JSONObject();
			try {
				payload.put("method", method);
				payload.put("app_id", appId);
				payload.put("user_id", userId);
				payload.put("signed_data", receipt.signedData);
				payload.put("signature", receipt.signature);
			} catch (JSONException e1) {
				Logger.warn(TAG, "json serialize error:", e1);
			}
			return payload.toString();
		}  //buildReceiptBody()

		/**
		 * Sends the body as UTF-8 JSON and returns the raw response. The host, port and scheme
		 * come from ApiConfig's IAB URL, while the request path is always
		 * "/_api_currency_purchase". Returns null when ApiConfig is not ready.
		 */
		private HttpResponse executePost(String body)
			throws ClientProtocolException, IOException {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", factory, 443));

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

			/* URI path */
			Uri.Builder builder = new Uri.Builder();
			// This relative path is joined with targetHost in client.execute, so any path inside
			// the configured URL is not used.
			builder.path("/_api_currency_purchase");

			/* Content type */
			String contentType = "application/json";

			DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
			HttpPost request = new HttpPost(builder.build().toString());
			request.setHeader("Content-Type", contentType);

			/* Calling API server */
			String url;
			try {
				// A null return makes doInBackground report -1008, which offers the user a retry.
				url = ApiConfig.getInstance().getIabApiUrl();
			} catch (SDKException e) {
				Logger.warn(TAG, "SDK is not initialize yet", e);
				return null;
			}
			Logger.debug(TAG, "IAB API URL is " + url);
			Uri uri = Uri.parse(url);

			// convert to HOST object as required ssl basic auth.
			HttpHost targetHost =
				new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			// Credentials must be in place before execute, so that a basic-auth challenge can be
			// answered.
			addAuthCredentials(targetHost, client);

			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			request.setEntity(entity);
			Logger.debug(TAG, "HTTP Post is " + request);
			return client.execute(targetHost, request);
		} //executePost()

		/**
		 * Reads the "basicAuth" array from the development config and registers the first entry
		 * whose host matches the target. Credentials are scoped to that host, its port and the
		 * entry's realm. With no config, no match, or any entry missing a key, nothing is
		 * registered and the request goes out without credentials.
		 */
		private void addAuthCredentials(HttpHost targetHost, DefaultHttpClient client) {
			// get Credential by DevelopmentConfig file
			final JSONObject config = Ralnevan.loadDevelopmentConfig();
			if (config == null) return;

			try {
				final JSONArray array = config.getJSONArray("basicAuth");
				final int count = array.length();
				for (int i = 0; i < count; i++) {
					final JSONObject auth = array.getJSONObject(i);
					Logger.verbose(TAG, "Auth Candidate:" + auth.optString("host"));
					final String host = auth.getString("host");
					final String realm = auth.getString("realm");
					final String id = auth.getString("id");
					final String password = auth.getString("password");
					// The first matching entry wins, and later entries are not read.
					if (host.equals(targetHost.getHostName())) {
						client.getCredentialsProvider().setCredentials(
							new AuthScope(targetHost.getHostName(), targetHost.getPort(), realm),
							new UsernamePasswordCredentials(id, password));
						return;
					}
				}
			} catch (final JSONException e) {
				//Do nothing
			}
			return;
		} //addAuthCredentials()

		/**
		 * Runs off the main thread. Any network, HTTP status or body problem becomes -1008.
		 * Otherwise the JSON "status" picks the code: 100 gives -1009, 103 gives -1010, 200 gives
		 * -3 or -2 depending on consumption, 0 gives -1 or 0, and anything else gives -1013.
		 */
		protected PurchaseResult doInBackground(Receipt... data) {
			receipt = data[0];
			// The progress values are only logged. Each update also lets onProgressUpdate move the
			// spinner to a new front activity.
			publishProgress(0);
			String body = buildReceiptBody(receipt);
			Logger.debug(TAG, "Http request body is " + body);
			publishProgress(10);
			HttpResponse response = null;
			try {
				Tracker.track(orderId, "06-1:sendIABReceipt", receipt.signedData);
				response = executePost(body);
				Tracker.track(orderId, "06-2:sendIABReceiptDone");
				publishProgress(50);
			} catch (ClientProtocolException e1) {
				Logger.warn(TAG, "doSendRequest error", e1);
				Tracker.track(orderId, "06-3:sendIABReceiptFailed");
				// Protocol and I/O failures both map to -1008.
				return PurchaseResult.of(-1008,
										 "Network error on doSendRequest()");
			} catch (IOException e) {
				Logger.warn(TAG, "doSendRequest error", e);
				Tracker.track(orderId, "06-4:sendIABReceiptFailed");
				return PurchaseResult.of(-1008,
										 "Network error on doSendRequest()");
			}
			// A missing response and any status other than 200 are both -1008. Headers are logged
			// only in the non-200 case.
			if (response == null || response.getStatusLine().getStatusCode() != 200) {
				if (response == null) {
					Logger.error(TAG, "sendPurchseRequest network error: no response");
					return PurchaseResult.of(-1008,
											 "Bad response on sendPurchaseRequest()");
				}
				StringBuffer headerText = new StringBuffer();
				for (Header header : response.getAllHeaders()) {
					headerText.append(header.getName() + ":" + header.getValue() + "\n");
				}
				Logger.error(TAG, "sendPurchseRequest network error:\n" + response.getStatusLine() + "\n" + headerText);
				Tracker.track(orderId, "06-5:sendIABReceiptFailed",
							  response.getStatusLine().getReasonPhrase());
				return PurchaseResult.of(-1008,
										 "Bad response on sendPurchaseRequest()");
			} else {
				Logger.debug(TAG, "sendPurchseRequest networking is ok.");
				HttpEntity entity = response.getEntity();
				String text = null;
				try {
					// A body that cannot be read is also treated as a network-class failure,
					// -1008.
					text = EntityUtils.toString(entity, HTTP.UTF_8);
				} catch (Exception e) {
					Logger.warn(TAG, "internal error", e);
					Tracker.track(orderId, "06-6:sendIABReceiptFailed");
					return PurchaseResult.of(-1008,
											 "Unexpected response was found.");
				}
				Logger.debug(TAG, "Http response is " + text);
				publishProgress(60);
				//parse response json
				JSONObject json;
				try {
					// A body that is not a JSON object is -1008, so the user is offered a retry.
					json = new JSONObject(text);
				} catch (JSONException e1) {
					Logger.error(TAG, "Http response is not right json:" + text);
					Tracker.track(orderId, "06-7:sendIABReceiptFailed");
					return PurchaseResult.of(-1008,
											 "Response json error");
				}
				// A missing or non-numeric status becomes 500, which falls to the default branch
				// and -1013.
				int status = json.optInt("status", 500);

				switch (status) {
				case 100: //Internal server error.
					Logger.error(TAG, "This purchase request was failed(" + status
							 + "):" +receipt.signedData);
					Tracker.track(orderId, "06-11:sendIABReceiptFailed", String.valueOf(status));
					return PurchaseResult.of(-1009,
											 "Internal server error");

				case 103: //Signature error.
					Logger.error(TAG, "This purchase signature was invalid(" + status + "):" +
							 receipt.signedData);
					Tracker.track(orderId, "06-12:sendIABReceiptFailed", String.valueOf(status));
					return PurchaseResult.of(-1010,
											 "Signature error");

				case 200: //Already processed.
					Logger.info(TAG, "This purchase data was already processed.");
					Tracker.track(orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status));
					// The server has already credited this receipt, so only the on-device purchase
					// is consumed.
					publishProgress(70);
					//try consume first.
					if (consumePurchase(receipt)) {
						Tracker.track(orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status));
						return PurchaseResult.of(-3,
												 "Complete success(Already processed).");
					} else {
						Tracker.track(orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status));
						return PurchaseResult.of(-2,
												 "Success(Already processed).");
					}

				case 0:   //Normal properties.
					Logger.info(TAG, "This purchase data was processed successfully.");
					Tracker.track(orderId, "06-8:sendIABReceiptSuccess");

					/* Delayed update of Ralnevan balance. */
					timer = new Timer(false);
					timer.schedule(new TimerTask() {
							@Override
								public void run() {
								// Runs on the timer thread, so the refresh is posted to the UI
								// thread of whichever activity is current when the timer fires.
								Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
								final Runnable purchaseUpdate = new Runnable() {
										@Override
											public void run() {
											JpBalanceManager.getInstance().refreshBalance();
										}
									};
								activity.runOnUiThread(purchaseUpdate);
							}
						}, 5 * 1000 /* mSeconds */);
					publishProgress(70);
					//consume receipt.
					if (consumePurchase(receipt)) {
						Tracker.track(orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status));
						return PurchaseResult.of(-1, "Complete success.");
					} else {
						Tracker.track(orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status));

						return PurchaseResult.of(0, "Success.");
					}

				// Also reached by a missing status, through the 500 default above.
				default: //will not be happen.
					Logger.error(TAG, "Unknown purchase api response(" + status + "):" + json.toString());
					Tracker.track(orderId, "06-16:sendIABReceiptFailed", String.valueOf(status));
					return PurchaseResult.of(-1013, "Signature error");
				}// switch
			} // if (response == null)

		} //doInBackground()

		/**
		 * Runs on the main thread. If the front activity has changed since the spinner was shown,
		 * showProgressDialog moves it to the new one.
		 */
		protected void onProgressUpdate(Integer... progress) {
			Logger.verbose(TAG, "PurchaseTask progress:" + progress[0]);
			Activity current = ActivityStateManager.getInstance().getCurrentActivity();
			if (current != activity) {
				showProgressDialog();
			}
		} //onProgressUpdate()

		/**
		 * Runs on the main thread. It exits "Coin Purchase" before any dialog, so a retry can
		 * enter the sequence again through launchCoinPurchase.
		 */
		protected void onPostExecute(final PurchaseResult result) {
			dismissProgressDialog();
			exitSequence("Coin Purchase");
			// -1008 is the only code that offers a retry. Every other code is reported straight
			// away.
			if (result.code == -1008) {
				Tracker.track(orderId, "08:invokeIABSendReceiptRetry");
				AlertDialogController.DialogCancelCallback callback =
					new AlertDialogController.DialogCancelCallback() {
						public void onOk() {
							Logger.debug(TAG, "re-launching coin purchase flow.");
							Tracker.track(orderId, "08-1:invokeIABSendReceiptRetryGo");
							// Resends the same receipt with a new task. An AsyncTask instance can
							// run only once.
							launchCoinPurchase(receipt);
						}
						public void onCancel() {
							Tracker.track(orderId, "08-2:invokeIABSendReceiptRetryUserCanceled");
							String title = localize("ネットワークエラー");
							String message = localize("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
							String button = localize("OK");
							AlertDialogController.AlertListener listener =
								new AlertDialogController.AlertListener() {
									@Override
									public void onOk() {
										// The failure reaches the listener only after the user
										// acknowledges the second dialog.
										notifyResult(result.code, result.message);
									}
								};
							try {
								AlertDialogController.getInstance().showOkDialog(title, message, button, listener);
							} catch (SDKException e) {
								Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
								notifyResult(result.code, result.message);
							}
						}
					};
				String title = localize("ネットワークエラー");
				String message = localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
				String retry = localize("再試行");
				String cancel = localize("キャンセル");
				try {
					// If either dialog cannot be shown, the result is reported at once instead.
					AlertDialogController.getInstance().showOkCancelDialog(title, message, retry, cancel, callback);
				} catch (SDKException e) {
					Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
					notifyResult(result.code, result.message);
				}
			} else {
				notifyResult(result.code, result.message);
			}
		} //onPostExecute()
	} //class SendReceiptTask

	/**
	 * Passes a null listener, so the listener stored by the current flow receives the result.
	 */
	public final void notifyResult(int code, String message) {
		notifyResult(code, message, null);
	}

	/**
	 * Uses the passed listener if there is one, otherwise the stored one. It delivers exactly one
	 * callback chosen by the code, then clears the stored listener and exits any held sequence. If
	 * neither listener exists, the result is only logged and tracked.
	 */
	private void notifyResult(int code, String message, PurchaseListener listener) {
		if (listener == null) {
			listener = purchaseListener;
		}
		Logger.debug(TAG, "onPurchaseFinished: " + code + ", " + message);
		Tracker.track(orderId, "09:IABFinished", code + ", " + message);
		if (listener == null) {
			Logger.warn(TAG, "onPurchaseFinished callback listener is null.");
			return;
		}

		// The outcome code picks the callback. 0 and -1 report success, -2, -3 and -4 go to
		// onResultCode. Every other code, including the positive billing codes (1 is the user's
		// cancel) and the -10xx codes, goes to onFailure.
		switch (code) {
		case 0:
		case -1:
			listener.onSuccess();
			break;

		case -2:
		case -3:
		case -4:
			listener.onResultCode(code);
			break;

		default:
			listener.onFailure(code, message);
			break;
		}
		// The steps below run for every code. The listener is dropped and any held
		// sequence is released, so one result never reaches a later caller.
		purchaseListener = null;
		// A sequence can still be held at this point, for example when a flow fails right after
		// enterSequence.
		if (purchaseInProgress) {
			Logger.warn(TAG, "Force exit from " + sequenceName + " sequence.");
		}
		exitSequence(null);
	} //notifyResult()

	/**
	 * True only when the billing service reported support and no sequence is held. Each blocking
	 * condition is logged separately.
	 */
	private boolean canStartPurchase() {
		if (!billingSupported) {
			Logger.warn(TAG, "cannot purchase in the device.");
		}
		if (purchaseInProgress) {
			Logger.warn(TAG, "Can't start purchase sequence because " + sequenceName + " is in progress.");
		}
		if (billingSupported && !purchaseInProgress) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the developer payload from the order key and unit price. If a put fails, the partly
	 * filled object is still serialized.
	 */
	private static String buildRequestJson(String key, String unitPrice) {

		JSONObject payload = new JSONObject();
		try {
			payload.put("key", key);
			payload.put("unitPrice", unitPrice);
		} catch (JSONException e1) {
			Logger.warn(TAG, "json serialize error:", e1);
		}
		return payload.toString();
	}  //buildRequestJson()


	// The response code may come as an Integer or a Long
  private static int getResponseCode(Bundle bundle) {
    // Absent gives 0, an Integer is returned as is, and a Long is narrowed. Any other type throws
    // an unchecked exception to the billing call sites.
    Object responseCode = bundle.get("RESPONSE_CODE");
    if (responseCode == null) {
      Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
      return 0;
    } else if (responseCode instanceof Integer) {
      return ((Integer) responseCode).intValue();
    } else if (responseCode instanceof Long) {
      return (int) ((Long) responseCode).longValue();
    } else {
      Logger.error(TAG, "Unexpected type for bundle response code.");
      Logger.error(TAG, responseCode.getClass().getName());
      throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
    }
  } //getResponseCode()

	/**
	 * Maps a code to a label for logs only. Codes at or below -1000 index the helper table as
	 * -1000 - code, so -1008 gives index 8, "-1008:Bad response received from Ralnevan server".
	 * Other codes index the API table at code + 4, so 7 gives index 11, "7:Item Already Owned".
	 */
	private static String describeResponse(int code) {
		String API_RESPONSE[] = {
			"-4:OK, Item not owend",
			"-3:OK, Purchase already processed",
			"-2:OK, Purchase already processed and consumed successfully",
			"-1:Complete Success",
			"0:OK", "1:Unknown", "2:User Canceled", "3:Billing Unavailable",
			"4:Item unavailable", "5:Developer Error", "6:Error",
			"7:Item Already Owned", "8:Item not owned"};

		String IABHELPER_RESPONSE[] = {
			"0:OK",
			"-1001:Remote exception during initialization",
			"-1002:Bad response received",
			"-1003:Purchase signature verification failed",
			"-1004:Send intent failed",
			"-1005:User cancelled",
			"-1006:Unknown purchase response",
			"-1007:Missing token",
			"-1008:Bad response received from Ralnevan server",
			"-1009:Some server error in Ralnevan server",
			"-1010:Failed signature validation in Ralnevan server",
			"-1011:Cannot start sequence because another sequence is running",
			"-1012:Google in-app billing V3 is not supported in this device",
			"-1013:Unknown error in Ralnevan server",
			"-1014:Unknown error"};

		// Out-of-range codes fall back to a generic label: -1015 gives index 15, which is past the
		// 15 entries, so the result is "-1015:Unknown IAB Helper Error".
		if (code <= -1000) {
			int index = -1000 - code;
			if (0 <= index && index < IABHELPER_RESPONSE.length) {
				return IABHELPER_RESPONSE[index];
			} else {
				return String.valueOf(code) + ":Unknown IAB Helper Error";
			}
		} else {
			// -999 gives index -995 and 9 gives index 13, past the 13 entries. Both produce
			// "<code>:Unknown".
			if (0 <= code + 4 && code + 4 < API_RESPONSE.length) {
				return API_RESPONSE[code + 4];
			} else {
				return String.valueOf(code) + ":Unknown";
			}
		}
	} //describeResponse()

	/**
	 * Asks the billing service for an "inapp" buy intent with the payload. It wraps the returned
	 * pending intent in an Intent for GoogleInAppBillingV3Activity and passes the current orderId
	 * along. A remote failure throws -1001, and a non-zero response throws that response.
	 */
	private Intent createBuyIntent(String sku, String payload)
		throws IabException {
		Bundle buyIntentBundle;
		try {
			Activity activity = activityListener.getActivity();
			buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
													   sku, "inapp", payload);
		} catch (RemoteException e) {
			Logger.warn(TAG, "RemoteException while launching purchase flow", e);
			throw new IabException(-1001,
								   "Remote exception while starting purchase flow");
		}

		int response = getResponseCode(buyIntentBundle);
		if (response != 0) {
			Logger.error(TAG, "Unable to buy item, Error response: " + describeResponse(response));
			throw new IabException(response, "Unable to buy item");
		}

		Activity activity = activityListener.getActivity();
		Intent purchaseIntent = new Intent(activity.getApplicationContext(), GoogleInAppBillingV3Activity.class);
		// The activity receives the service's pending intent under "BUY_INTENT" and the current
		// order under "mbgaOrderId".
		purchaseIntent.putExtra("BUY_INTENT", (Parcelable) buyIntentBundle.getParcelable("BUY_INTENT"));
		purchaseIntent.putExtra("mbgaOrderId", orderId);

		Logger.debug(TAG, "Launching buy activity for " + sku + ".");

		return purchaseIntent;
	} //createBuyIntent()


	/**
	 * Fails with -1011 if any sequence is already held. There is no nesting: a flow must exit one
	 * phase before entering the next.
	 */
	private void enterSequence(String name)
		throws IabException {
		if (purchaseInProgress) {
			Logger.error(TAG, "Can't start " + name + " sequence because " + sequenceName + " is in progress.");
			throw new IabException(-1011, "Cannot enter into " + name + " sequence.");
		}
		sequenceName = name;
		purchaseInProgress = true;
		Logger.debug(TAG, "Starting " + name + " sequence.");
	}

	/**
	 * Always releases the lock. A name mismatch is only logged, and null means "release whatever
	 * is held".
	 */
	final void exitSequence(String name) {
		if (name == null) {
			Logger.debug(TAG, "Exit from any sequence.");
		} else {
			Logger.debug(TAG, "Exit from " + name + ".");
			if (!name.equals(sequenceName)) {
				Logger.warn(TAG, "In unexpected operation.  Expected:" + name + ", Now:" + sequenceName);
			}
		}
		// Sets the literal text "null", which later log lines print as the sequence name.
		sequenceName = "null";
		purchaseInProgress = false;
	} //exitSequence()

	////////////////////////
	// Alert Dialog
	////////////////////////
	private void showUnsupportedDialog(final PurchaseListener listener) {
		// Shows an OK dialog with an empty title and reports -1012 to the given listener after the
		// user confirms, or straight away if the dialog cannot be shown.
		final String message = localize("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
		String title = "";
		String button = localize("OK");
		try {
			AlertDialogController.getInstance().showOkDialog(title, message, button, new AlertDialogController.AlertListener() {
					@Override
						public void onOk() {
						Logger.info(TAG, "confirmed:" + message);
						String tag = "BillingService is not supported in this console.";
						Logger.warn(TAG, tag);
						notifyResult(-1012,
									   tag, listener);
					}
				});
		} catch (SDKException e) {
			Logger.warn(TAG, "showing confirm dialog error:", e);
			String tag = "BillingService is not supported in this console.";
			notifyResult(-1012, tag, listener);
		}
	}

	/* Get localized resource strings.
	 * Returns the source as it is when it cannot be localized.
	 */
	static String localize(String source) {
		// Falls back to the source text when ResourceStrings throws IllegalStateException.
		try {
			return ResourceStrings.getString(source);
		} catch (IllegalStateException e) {
			return source;
		}
	}


	////////////////////////
	// Activity compat
	////////////////////////

	private void unbindBillingService(Context context) {
		// Clearing serviceConnection makes a second call a no-op. billingService is cleared only
		// by onServiceDisconnected.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	} //unbindBillingService()

	/**
	 * Moves the billing binding along with the front activity and supplies the activity used for
	 * billing calls and intents.
	 */
	public final class ActivityListener
		extends ActivityStateManager.ActivityListenerAdapter {

		Activity registeredActivity = null;

		/**
		 * Always returns the main activity from ActivityStateManager. A mismatch with the activity
		 * that owns the binding is only logged.
		 */
		public final Activity getActivity() {
			Activity activity = ActivityStateManager.getInstance().getMainActivity();
			if (activity != registeredActivity) {
				Logger.warn(TAG, "The current activity is ambiguous...");
			}
			return activity;
		}

		@Override
		public void onFrontActivityChanged(Activity activity) {
			Logger.info(TAG, "Re-registering Google IAB services. " + this
					 + " : " + GoogleInAppBillingV3Controller.this);
			// On the first change registeredActivity is null, but serviceConnection is also null,
			// so unbind returns without touching the context.
			unbindBillingService(registeredActivity);
			bindBillingService(activity);
			registeredActivity = activity;
		}

		@Override
		public void onAllDestroyed() {
			Logger.info(TAG, "Unregistering Google IAB services.");
		}

		@Override
		public void onDestroyed(Activity activity) {
			// Only the activity holding the binding unbinds. registeredActivity is kept, and the
			// next front change rebinds.
			if (registeredActivity == activity) {
				Logger.info(TAG, "Unregistering Google IAB services.");
				unbindBillingService(activity);
			}
		}

	}
	/**
	 * Created with the controller. initialize registers this same object with
	 * ActivityStateManager.
	 */
	private ActivityListener activityListener = new ActivityListener();

	/**
	 * Binds to the Play billing service from the given context with BIND_AUTO_CREATE. A new
	 * connection replaces the field, and a connection still present is only logged.
	 */
	private void bindBillingService(final Context context) {
		Logger.debug(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
		if (serviceConnection != null) {
			Logger.error(TAG, "Billing serviceConnection instance is still alive!");
		}
		serviceConnection = new ServiceConnection() {
				@Override
					public void onServiceConnected(ComponentName name,
												   IBinder service) {
					Logger.debug(TAG, "Billing service connected.");
					billingService =
						IInAppBillingService.Stub.asInterface(service);
					String packageName = context.getPackageName();
					try {
						// The result decides billingSupported, which canStartPurchase requires
						// before any flow can start.
						int response = billingService.isBillingSupported(3, packageName, "inapp");
						if (response == 0) {
							billingSupported = true;
							Logger.info(TAG, "Google in-app billing(v3) is supported.");
						} else {
							billingSupported = false;
							Logger.warn(TAG, "Google in-app billing(v3) is not supported in this terminal.");
						}
					} catch (RemoteException e) {
						// On a remote error, billingSupported keeps its previous value.
						Logger.error(TAG, "Cannot start checkBillingSupported.");
					}
				}

				@Override
					public void onServiceDisconnected(ComponentName name) {
					Logger.debug(TAG, "Billing service disconnected.");
					// billingService is cleared, but billingSupported keeps its last value.
					billingService = null;
				}
			};

		Intent serviceIntent =
			new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package makes the intent explicit, which Android 5.0 and later require for
		// bindService.
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection,
											 Context.BIND_AUTO_CREATE);
	} //bindBillingService()

} //class GoogleInAppBillingV3Controller
