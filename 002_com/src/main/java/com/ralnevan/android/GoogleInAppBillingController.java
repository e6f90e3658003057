/*
 * Runs Google in-app billing purchases: a request goes to RalnevanBillingService, and each
 * purchase-state callback is passed to the caller's dialog callback and queued as a receipt
 * (signed data plus signature). A PurchaseTask then posts each queued receipt as JSON to the SDK's
 * purchase API. storeOrphanedData keeps receipts in a private SharedPreferences file keyed by
 * signed data; entries are cleared when the server answers success, already-processed or invalid,
 * and resendOrphanedReceipts offers to resend the rest. The singleton must be created and
 * initialize called first; registration with an activity follows ActivityStateManager's
 * front-activity events, or happens lazily in ensureRegistered. The queue is drained one task at a
 * time, with taskRunning recording whether a task chain is active.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnevan.android.iab.BillingObserverRegistry;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.PurchaseRecords;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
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
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InAppBillingListener methods onBillingSupported and onPurchaseStateChanged are how results
 * reach this controller from the billing side.
 */
public final class GoogleInAppBillingController implements InAppBillingListener {
	
	static String LOG_TAG = "GoogleInAppBillingController";
	
	/** Singleton */
	private static GoogleInAppBillingController instance = null;
	
	/** InApp Billing Controller */
	
	public static GoogleInAppBillingController create() {
		// Each call builds a fresh instance and overwrites the singleton, so getInstance no longer
		// reaches the queue, callbacks or registration of an earlier instance.
		instance = new GoogleInAppBillingController();
		return instance;
	}
	
	public static boolean isCreated() {
		if (instance != null) {
			return true;
		} else {
			return false;
		}
	}

	public static GoogleInAppBillingController getInstance() {
		if (instance == null) {
			// The exception is only logged for its stack trace and is not thrown, so callers get
			// null and should check isCreated first.
			Logger.info(LOG_TAG, "GoogleInAppBillingController's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}
	
	/**
	 * Receives activity lifecycle events from ActivityStateManager and supplies the main activity
	 * used for preferences, notifications and service intents.
	 */
	private ActivityLifecycleHandler activityListener;

	private com.ralnevan.android.iab.PurchaseObserver purchaseObserver;
	private RalnevanBillingService billingService;
	private Handler handler;
	/**
	 * Set to true when processNextPurchase starts a task and set to false only when finishPurchase
	 * stops the chain; enqueuePurchase reads it to decide whether to start a task.
	 */
	private boolean taskRunning;
	/**
	 * Both billing flags are cleared by startBillingCheck and set by onBillingSupported;
	 * requestPurchase picks its branch from the pair.
	 */
	private boolean billingSupported;
	private boolean billingChecked;
	/**
	 * The activity that the observer and service were last registered with; register compares
	 * against it to skip repeats.
	 */
	private Activity activity;
	/**
	 * Set by the first register; nothing in this class sets it back to false, so after that
	 * ensureRegistered returns at once.
	 */
	private boolean registered;
	/**
	 * FIFO of receipts waiting for the server; the head is the one being sent, and it leaves the
	 * queue only through finishPurchase.
	 */
	private Queue<PurchaseData> purchaseQueue;
	
	/**
	 * The Handler is created in initialize rather than here, so initialize has to run before any
	 * registration hands the handler to a PurchaseObserver.
	 */
	private GoogleInAppBillingController() {
		this.purchaseQueue = new LinkedList<PurchaseData>();
		this.activityListener = new ActivityLifecycleHandler();
	}
	
	/**
	 * True only for the Google market and DAUM codes; any NullPointerException raised while
	 * reading the market code counts as not Google.
	 */
	public static boolean isGoogleMarket() {
		try {
			final Ralnevan.MarketCode code =
				Platform.getInstance().getMarketCode();
			if (code != Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
			 && code != Ralnevan.MarketCode.DAUM) {
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}
	
	public void initialize(Activity context) {
		Logger.debug(LOG_TAG, "GoogleInAppBillingController.initialize()");
		
		// A Handler binds to the looper of the calling thread, so PurchaseObserver callbacks are
		// posted to whichever thread calls initialize.
		this.handler = new Handler();
		this.taskRunning = false;
		// After this, every front-activity change reaches register through
		// ActivityLifecycleHandler.
		ActivityStateManager.getInstance().addListener(this.activityListener);
	}
	
	private void register(Activity context) {
		Logger.debug(LOG_TAG, "GoogleInAppBillingController.register()");
		// Skipping the same activity avoids rebinding the service and restarting the support
		// check, which would clear both billing flags.
		if (this.activity == context) {
			Logger.warn(LOG_TAG, "[Skip]Already registered:" + context);
			return;
		}
		this.purchaseObserver = new com.ralnevan.android.iab.PurchaseObserver(context, this.handler);
		BillingObserverRegistry.register(this.purchaseObserver);
		
		if (this.billingService != null) {
			// The previous service is unbound before it is replaced, so only the newest service
			// stays bound.
			this.billingService.unbind();
		}
		this.billingService = new RalnevanBillingService();
		this.billingService.setContext(context);
		// The check runs before activity and registered are set, so until onBillingSupported
		// answers, requestPurchase takes its still-checking branch.
		this.startBillingCheck();
		
		this.activity = context;
		this.registered = true;
	}
	
	/**
	 * Fallback for when no front-activity event has registered the controller yet: it uses
	 * ActivityStateManager's main activity. It returns quietly and leaves the controller
	 * unregistered when the SDK is not ready or no activity exists.
	 */
	private void ensureRegistered() {
		if (this.registered) {
			return;
		}
		if (!Ralnevan.isSdkReady()) {
			Logger.info(LOG_TAG, "Ralnevan system is not ready.");
			return;
		}

		Logger.warn(LOG_TAG, "Some neccessary resources was not registered yet.  Did you call Ralnevan.onResume()?");
		final ActivityStateManager asm = ActivityStateManager.getInstance();
		if (asm == null) {
			Logger.error(LOG_TAG, "Ralnevan system is not ready.");
			return;
		}

		final Activity activity = asm.getMainActivity();
		if (activity == null) {
			Logger.error(LOG_TAG, "No activity is registered in Ralnevan system.");
			return;
		}

		this.register(activity);
	}
	
	private void startBillingCheck() {
		// For a non-Google market, or when checkBillingSupported returns false, no answer will
		// arrive, so both flags stay false and every requestPurchase shows the try-again dialog.
		this.billingChecked = false;
		this.billingSupported = false;
		
		// Ensure in-app-billing is supported or not.
		if (isGoogleMarket()
		  && !this.billingService.checkBillingSupported()) {
			Logger.error(LOG_TAG, "Cannot start checkBillingSupported.");
		}

	}
	
	/**
	 * billingChecked becomes true only here, whatever the answer.
	 */
	public void onBillingSupported(boolean supported) {
		this.billingSupported = supported;
		if (this.billingSupported) {
			Logger.info(LOG_TAG, "Google in-app billing is supported.");
		} else {
			Logger.warn(LOG_TAG, "Google in-app billing is not supported in this terminal.");
		}
		this.billingChecked = true;
	}
	
	/**
	 * Each entry in this preferences file maps a receipt's signed data (the key) to its signature
	 * (the value).
	 */
	private static String prefsName = "RalnevanNativeSdkOrphanedData";

	/** this field holds callbacks. ([key]-[OnPurchaseCompleteListener]) */
	private Map<String, Service.OnDialogComplete> purchaseCallbacks = new HashMap<String, Service.OnDialogComplete>();

	/**
	 * Chooses from the billing flags. If billing is supported, it stores the callback and sends
	 * productId with a JSON payload. If the check finished as unsupported, it shows an OK dialog.
	 * If the check has not finished, it shows a try-again dialog. In both dialog cases onDismiss
	 * runs after OK, or at once if the dialog cannot be shown.
	 */
	public void requestPurchase(final String key, 
								final String productId,
								final String unitPrice,
							    final Service.OnDialogComplete onDialogComplete) {
		final GoogleInAppBillingController self = this;
		// If this call registers lazily, register restarts the support check and clears both
		// flags, so the first request after that always falls into the checking branch.
		self.ensureRegistered();
		
		if (self.billingChecked && self.billingSupported) {
			// send purchase request
			final String purchaseJson = GoogleInAppBillingController.buildPurchaseRequest(key, unitPrice);
			// register onPurchaseCompleteListener callback for later
			Logger.debug(LOG_TAG, "OnPurchaseComplete callback registering:" + key);
			// The same key goes into the request JSON and comes back as PurchaseRecord.key, where
			// notifyPurchaseCompletion removes and runs this callback; a second request with the
			// same key replaces the earlier callback.
			self.purchaseCallbacks.put(key, onDialogComplete);
			
			Logger.debug(LOG_TAG, "requestPurchase:" + purchaseJson);
			self.billingService.requestPurchase(productId, purchaseJson);
		} else if (self.billingChecked) {
			// BillingService is not supported
			final Service.OnDialogComplete _onDialogComplete = onDialogComplete;
			final String message = ResourceStrings.getString("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
			final String title = "";
			final String ok = ResourceStrings.getString("OK");
			try {
				AlertDialogController.getInstance().showOkDialog(title, message, ok, new AlertDialogController.AlertListener() {
					@Override
					public void onOk() {
						Logger.info(LOG_TAG, "confirmed:" + message);
						if (_onDialogComplete != null) {
							Logger.warn(LOG_TAG, "BillingService is not supported in this console.");
							_onDialogComplete.onDismiss();
						}
					}
				});
			} catch (SDKException e) {
				Logger.warn(LOG_TAG, "showing confirm dialog error:", e);
				if (_onDialogComplete != null) {
					_onDialogComplete.onDismiss();
				}
			}
		} else {
			// Billing service is in checking phase
			final Service.OnDialogComplete _onDialogComplete = onDialogComplete;
			// startBillingCheck resets both flags, so every request made during this phase lands
			// here until onBillingSupported answers. Before any activity registered the controller
			// there is no service to check with yet.
			if (self.billingService != null) {
				self.startBillingCheck();
			}
			final String message = ResourceStrings.getString("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
			final String title = "";
			final String ok = ResourceStrings.getString("OK");
			try {
				AlertDialogController.getInstance().showOkDialog(title, message, ok, new AlertDialogController.AlertListener() {
					@Override
					public void onOk() {
						Logger.info(LOG_TAG, "confirmed:" + message);
						if (_onDialogComplete != null) {
							Logger.warn(LOG_TAG, "checkBillingSupported is running.");
							_onDialogComplete.onDismiss();
						}
					}
				});
			} catch (SDKException e) {
				Logger.warn(LOG_TAG, "showing confirm dialog error:", e);
				if (_onDialogComplete != null) {
					_onDialogComplete.onDismiss();
				}
			}
		}
	}
	
	/**
	 * Builds the payload sent with the purchase request; for example key "k1" and unitPrice "100"
	 * give {"key":"k1","unitPrice":"100"}. A JSONException is logged, and whatever was already put
	 * is returned.
	 */
	private static String buildPurchaseRequest(String key, String unitPrice) {
		final JSONObject json = new JSONObject();
		try {
			json.put("key",       key);
			json.put("unitPrice", unitPrice);
		} catch (JSONException e) {
			Logger.warn(LOG_TAG, "json serialize error:", e);
		}
		return json.toString();
	}

	/**
	 * Returns at once outside Google markets. Otherwise it reads every entry of the orphaned-data
	 * file as a signed-data/signature pair and, if any pair is valid, asks the user whether to
	 * resend them all.
	 */
	public void resendOrphanedReceipts() {
		if (!isGoogleMarket()) {
			return;
		}
		
		ensureRegistered();
		Logger.debug(LOG_TAG, "checking orphaned receipt.");
		
		final Activity activity = this.activityListener.getActivity();
		SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		final ArrayList<PurchaseData> orphanedReceipts = new ArrayList<PurchaseData>();
		Map<String, ?> data = prefs.getAll();
		for (String key: data.keySet()) {
			PurchaseData d = new PurchaseData();
			d.signedData = key;
			d.signature = prefs.getString(d.signedData, null);
			// A pair counts only when both strings are non-empty; for example an entry with an
			// empty signature is logged as broken and is left in the file.
			if (d.isValid()) {
				orphanedReceipts.add(d);
			} else {
				if (d.signedData == null && d.signature == null) {
					Logger.info(LOG_TAG, "Stored orphanedData is blank");
				} else {
					//broken save data has found.
					Logger.error(LOG_TAG, "Stored orphanedData is broken:" + d);
				}
			}
		}

		// there is some purchase need to resend
		if (orphanedReceipts.isEmpty() == false) {
			final String title = ResourceStrings.getString("送信確認");
			final String message = ResourceStrings.getString("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
			final String ok = ResourceStrings.getString("送信");
			final String cancel = ResourceStrings.getString("キャンセル");
			final GoogleInAppBillingController self = this;
			// onOk only enqueues the receipts; their preference entries stay until onPostExecute
			// clears them after a matching server status.
			final AlertDialogController.DialogCancelCallback callback = new AlertDialogController.DialogCancelCallback() {
				@Override
				public void onOk() {
					Logger.info(LOG_TAG, "Resend orphaned receipt.");
					if (orphanedReceipts == null) {
						Logger.warn(LOG_TAG, "orphaned receipt list is empty.");
					}
					for(PurchaseData d: orphanedReceipts) {
						if (d != null && d.isValid()) {
							Logger.debug(LOG_TAG, "orphaned:" + d.signedData + ":" + d.signature);
							self.enqueuePurchase(d.signedData, d.signature);
						} else {
							Logger.debug(LOG_TAG, "skip null/invalid orphaned data.");
						}
					}
				}
				@Override
				public void onCancel() {
					Logger.info(LOG_TAG, "Resending orphaned receipt is canceled.");
				}
			};
			try {
				// If the dialog cannot be shown, the receipts stay stored and are offered again on
				// the next call.
				AlertDialogController.getInstance().showOkCancelDialog(title, message, ok, cancel, callback);
			} catch (SDKException e) {
				Logger.warn(LOG_TAG, "show resending dialog failed.", e);
			}
		}
	}

	/**
	 * Static so that any Context can store a receipt. The same key with the same value is skipped;
	 * the same key with a different value is overwritten with the new signature after a warning.
	 * commit writes synchronously, and a failure is only logged.
	 */
	public static void storeOrphanedData(String signedData, String signature, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String v = prefs.getString(signedData, null);
		if (v != null) {
			if (v.equals(signature)) {
				Logger.debug(LOG_TAG, "Same key-value is already stored:" + signedData);
				return;
			} else {
				Logger.warn(LOG_TAG, "Same key is found but value is unmatched:" + signedData + " : " + signature);
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		Logger.debug(LOG_TAG, "Writing orphanedData:" + signedData + ":" + signature);
		editor.putString(signedData, signature);
		if (editor.commit() == false) {
			Logger.error(LOG_TAG, "Writing orphanedData failed:" + signedData + ":" + signature);
		}
	}

	/** InAppBillingListener */
	
	public void onPurchaseStateChanged(final String signedData, final String signature) {
		// The caller's callback is notified first and the receipt is queued second. When the SDK
		// is not ready, neither happens.
		Logger.debug(LOG_TAG, "purchaseStateChanged called back with data: " + signedData);
		
		if (!Ralnevan.isSdkReady()) {
			Logger.info(LOG_TAG, "Ralnevan system is not ready.");
			return;
		}
		
		this.ensureRegistered();

		Logger.debug(LOG_TAG, "send onPurchaseComplete callback to listener.");
		this.notifyPurchaseCompletion(signedData);

		this.enqueuePurchase(signedData, signature);
	}
	
	/**
	 * Parses the signed data into records and, for each record with an orderId, removes the
	 * callback stored under its key and runs onDismiss. Because of the removal, each callback runs
	 * at most once. Records without an orderId and keys with no stored callback are skipped.
	 */
	private void notifyPurchaseCompletion(final String signedData) {
		Logger.debug(LOG_TAG, "notifyPurchaseCompletionToCallbackListener");
		ArrayList<PurchaseRecords.PurchaseRecord> records = null;
		if ((records = PurchaseRecords.parse(signedData)) == null) {
			Logger.warn(LOG_TAG, "There is no purchase data.");
			return;
		}
		final GoogleInAppBillingController self = this;
		for(PurchaseRecords.PurchaseRecord record: records) {
			if (record.orderId != null) {
				Logger.debug(LOG_TAG, "complete:" + record.orderId);
			} else {
				Logger.error(LOG_TAG, "There is no orderId:" + record.toString());
				continue;
			}
			final String key = record.key;
			if (self.purchaseCallbacks == null) {
				Logger.warn(LOG_TAG, "OnPurchaseComplete map is not initialized:" + key);
				continue;
			}
			
			final Service.OnDialogComplete callback = self.purchaseCallbacks.remove(key);
			if (callback == null) {
				Logger.info(LOG_TAG, "OnPurchaseComplete callback is not registered:" + key);
				continue;
			}
			
			Logger.debug(LOG_TAG, "Call OnPurchaseComplete callback:" + key);
			callback.onDismiss();
		}
	} /* notifyPurchaseCompletion */


	/**
	 * An inner class, so each instance holds a reference to the controller; its fields are filled
	 * after construction.
	 */
	public final class PurchaseData {
		public String signedData;
		public String signature;

		public PurchaseData() {
			signedData = null;
			signature = null;
		}
		
		/**
		 * For example ("x", "") is invalid, while ("x", "y") is valid.
		 */
		public boolean isValid() {
			if (this.signedData != null
			 && this.signature != null
			 && this.signedData.length() > 0
			 && this.signature.length() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Synchronized so that checking, adding and starting happen together for each caller.
	 */
	private synchronized void enqueuePurchase(String signedData, String signature) {
		final PurchaseData purchaseData = new PurchaseData();
		purchaseData.signedData = signedData;
		purchaseData.signature = signature;
		
		// Measured before the add. After a chain has drained the queue, taskRunning is still true,
		// so this check is what restarts processing for the next receipt.
		final boolean firstRequest = this.purchaseQueue.isEmpty();
		
		this.purchaseQueue.add(purchaseData);
		
		// If a network error left an old receipt at the head with taskRunning false, the new task
		// peeks that old receipt, so it is resent before the new one.
		if (firstRequest || !this.taskRunning) {
			this.processNextPurchase();
		}
	}
	
	/**
	 * Peeks instead of polling, so the head stays queued while its task runs and finishPurchase
	 * decides whether to drop it. On an empty queue it starts nothing and leaves taskRunning
	 * unchanged.
	 */
	private void processNextPurchase() {
		final PurchaseData purcaseData = this.purchaseQueue.peek();
		if (purcaseData != null) {
			final PurchaseTask purchaseTask = new PurchaseTask();
			purchaseTask.execute(purcaseData);
			this.taskRunning = true;
		}
	}
	
	/**
	 * An AsyncTask runs only once, so processNextPurchase builds a new task for each receipt.
	 * doInBackground posts the receipt on a worker thread, and onPostExecute reads the reply on
	 * the UI thread and decides through finishPurchase whether the chain goes on.
	 */
	public final class PurchaseTask extends AsyncTask<PurchaseData, Integer, String> {
		private ProgressDialog progressDialog;
		private PurchaseData purchaseData = null;;

		/**
		 * Dismisses and forgets the progress dialog if one is held, so a second call does nothing.
		 */
		private void dismissProgress() {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {
			final Activity activity = GoogleInAppBillingController.this.activityListener.getActivity();
			
			Logger.info(LOG_TAG, "sending purchase data...");
			if (activity == null) {
				return;
			}
			this.dismissProgress();
		}
		
		/**
		 * Only params[0] is used. It returns the response body for HTTP 200 and null for every
		 * failure: a protocol or IO exception, no response (for example when the API URL cannot be
		 * read), another status, or an unreadable body. onPostExecute treats null as a network
		 * error.
		 */
		@Override
		protected String doInBackground(PurchaseData... params) {
			this.purchaseData = params[0];
			Logger.debug(LOG_TAG, "purchase data:" + this.purchaseData.signedData);
			String requestBody = this.buildRequestBody(this.purchaseData);
			Logger.debug(LOG_TAG, "Http request body is " + requestBody);
			
			HttpResponse response;
			try {
				response = this.postToServer(requestBody);
			} catch (ClientProtocolException e) {
				Logger.warn(LOG_TAG, "doSendRequest error", e);
				return null;
			} catch (IOException e) {
				Logger.warn(LOG_TAG, "doSendRequest error", e);
				return null;
			}
			
			if (response == null) {
				Logger.error(LOG_TAG, "sendPurchseRequest network error: no response");
				return null;
			}
			// On a non-200 status, every response header is appended to the log, one per line.
			if (response.getStatusLine().getStatusCode() != 200) {
				StringBuffer headerlog = new StringBuffer();
				for(Header h: response.getAllHeaders()) {
					headerlog.append(h.getName() + ":" + h.getValue() + "\n");
				}
				Logger.error(LOG_TAG, "sendPurchseRequest network error:\n"
								+ response.getStatusLine() + "\n"
								+ headerlog);
				return null;
			} else {
				Logger.debug(LOG_TAG, "sendPurchseRequest networking is ok.");
			}
			
			HttpEntity resEntity = response.getEntity();
			String result = "";
			try {
				result = EntityUtils.toString(resEntity, "UTF-8");
			} catch (Exception e) {
				Logger.warn(LOG_TAG, "internal error", e);
				return null;
			}
			Logger.debug(LOG_TAG, "Http response is " + result);
			
			return result;
		}
		
		/**
		 * Produces a JSON body with method "google_checkout", app_id, user_id taken from the
		 * current session id, and the receipt's signed_data and signature.
		 */
		private String buildRequestBody(PurchaseData purchaseData) {
			final String appId     = Platform.getInstance().getAppId();
			final String sessionId = SessionManager.getInstance().getSessionId();
			final String method    = "google_checkout";
			
			final JSONObject json = new JSONObject();
			try {
				json.put("method", method);
				json.put("app_id", appId);
				json.put("user_id", sessionId);
				json.put("signed_data", purchaseData.signedData);
				json.put("signature", purchaseData.signature);
			} catch (JSONException e) {
				Logger.warn(LOG_TAG, "json serialize error:", e);
			}
			return json.toString();
		}

		/**
		 * Builds a new HTTP client for each call, with plain HTTP on port 80 and HTTPS on port
		 * 443. The request line carries only the fixed path, and the host, port and scheme come
		 * from the configured IAB API URL, so any path in that URL is not used.
		 */
		private HttpResponse postToServer(String requestBody) throws ClientProtocolException, IOException {
			// Setup scheme registry for HTTP/HTTPS
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(
				new Scheme("http",
						   PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslsf = SSLSocketFactory.getSocketFactory();
			supportedSchemes.register(new Scheme("https",
												 sslsf, 443));

			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

			// Create the HttpClient with the ThreadSafeConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			ClientConnectionManager cm =
				new ThreadSafeClientConnManager(httpParams, supportedSchemes);
			DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

			// Create Http request
			Uri.Builder relativeUriBuilder = new Uri.Builder();
			relativeUriBuilder.path("/_api_currency_purchase");
			String relativeUri = relativeUriBuilder.build().toString();
			HttpPost request = new HttpPost(relativeUri);
			request.setHeader("Content-Type", "application/json");

			// Determine where to send http request.
			String uri;
			try {
				// Returns null instead of throwing when the URL is unavailable; doInBackground
				// then logs "no response".
				uri = ApiConfig.getInstance().getIabApiUrl();
			} catch (SDKException e) {
				Logger.warn(LOG_TAG, "SDK is not initialize yet", e);
				return null;
			}
			Logger.debug(LOG_TAG, "IAB API URL is " + uri);

			Uri parsedUri = Uri.parse(uri);
			// Uri.getPort gives -1 when the URL names no port, and HttpHost then falls back to the
			// scheme's default port.
			HttpHost targetHost = new HttpHost(
				parsedUri.getHost(), parsedUri.getPort(), parsedUri.getScheme());

			// Apply Basic Auth if it is needed for Dev servers.
			applyBasicAuth(targetHost, httpClient);

			request.setEntity(new StringEntity(requestBody, "UTF-8"));
			Logger.debug(LOG_TAG, "HTTP Post is " + request);

			return httpClient.execute(targetHost, request);
		}

		/**
		 * Reads the "basicAuth" array of the development config; each entry needs host, realm, id
		 * and password. The first entry whose host equals the target host sets credentials scoped
		 * to that host, port and realm. A missing field throws before the host comparison, which
		 * ends the whole scan, so an earlier entry without "realm" stops later entries from being
		 * checked.
		 */
		private void applyBasicAuth(final HttpHost targetHost, final DefaultHttpClient httpClient) {
			JSONObject developmentConfigJson = Ralnevan.loadDevelopmentConfig();
			if (developmentConfigJson == null) {
				return;
			}
			try {
				JSONArray basicAuths =
						developmentConfigJson.getJSONArray("basicAuth");
				for(int i = 0; i < basicAuths.length(); ++i) {
					JSONObject candidate = basicAuths.getJSONObject(i);
					Logger.verbose(LOG_TAG, "Auth Candidate:" + candidate.optString("host"));
					final String host  = candidate.getString("host");
					final String realm = candidate.getString("realm");
					final String name  = candidate.getString("id");
					final String pass  = candidate.getString("password");
					if (host.equals(targetHost.getHostName())) {
						httpClient.getCredentialsProvider().setCredentials(
								new AuthScope(targetHost.getHostName(), targetHost.getPort(),
										realm),
								new UsernamePasswordCredentials(name, pass));
						break;
					}
				}
			} catch (JSONException ex) {
				// ignore
			}
		}

		// post process
		
		private void finishPurchase(final boolean removeCurrent, final boolean continueTask) {
			// With removeCurrent set, the head receipt is dropped. With continueTask set, the next
			// task is started, and it resends the same head if nothing was dropped. Otherwise
			// taskRunning is cleared so the next enqueuePurchase restarts the chain. Callers use
			// (true, true) after a reply and (false, false) after a network error.
			if (removeCurrent) {
				GoogleInAppBillingController.this.purchaseQueue.poll();
				Logger.info(LOG_TAG,
						"purchase task queue size is " + GoogleInAppBillingController.this.purchaseQueue.size());
				Logger.info(LOG_TAG, "remove completed task from queue.");
			} else {
				Logger.info(LOG_TAG, "remain uncompleted task to queue.");
			}
			if (continueTask) {
				GoogleInAppBillingController.this.processNextPurchase();
				Logger.info(LOG_TAG, "kick next purchase task.");
			} else {
				GoogleInAppBillingController.this.taskRunning = false;
				Logger.info(LOG_TAG, "don't kick next purchase task.");
			}
		}
		
		/**
		 * success is true for status 0 and false for status 200. Only on success are PURCHASED
		 * records checked, and if any is found a balance refresh is scheduled and a notification
		 * is posted. In every case the notification ids are then confirmed through
		 * RalnevanBillingService, and the queue moves on.
		 */
		private void handlePurchaseResult(boolean success) {
			Logger.info(LOG_TAG, "Purchase finished successfully.");
			
			final String signedData = this.purchaseData.signedData;
			ArrayList<PurchaseRecords.PurchaseRecord> records = null;
			
			if (success) {
				if ((records = PurchaseRecords.parse(signedData)) == null
				 || records.isEmpty()) {
					Logger.warn(LOG_TAG, "But no purchase in the data.");
				} else {
					boolean isPurchased = false;
					for(PurchaseRecords.PurchaseRecord record: records) {
						switch (record.purchaseState) {
						case PURCHASED: // Ralnevan coins are granted.
							Logger.debug(LOG_TAG, "The purchase is processed successfully.");
							isPurchased = true;
							break;
						case CANCELED:
							Logger.debug(LOG_TAG, "The purchase is canceled.");
							break;
						case REFUNDED:
							Logger.debug(LOG_TAG, "The purchase is refunded.");
							break;
						default:
							break;
						}
					}
					
					if (isPurchased) {
						{
							// refresh the balance 5 seconds later
							GoogleInAppBillingController.this.mainHandler = new Handler();

							// mainHandler was just created in onPostExecute, on the UI thread, so
							// the Runnable posted from the timer thread runs refreshBalance there.
							// Timer(false) uses a non-daemon thread.
							final Timer timer = new Timer(false);
							GoogleInAppBillingController.this.timer = timer;
							GoogleInAppBillingController.this.timer.schedule(new TimerTask() {
								@Override
								public void run() {
									GoogleInAppBillingController.this.mainHandler.post(new Runnable() {

										@Override
										public void run() {
											JpBalanceManager.getInstance().refreshBalance();
										}
										
									});
									// The timer's only task has run; its thread ends here.
									timer.cancel();
								}
								
							}, 5000);
						}
						{
							final Activity activity = GoogleInAppBillingController.this.activityListener.getActivity();
							
							// Looks up a drawable named "icon" in the app's own package; 0 means
							// there is none, so a system button drawable is used instead.
							int icon = activity.getResources().getIdentifier("icon", "drawable",
									              activity.getPackageName());;
							if (icon == 0) {
								icon = android.R.drawable.btn_default;
							}
							
							final NotificationManager notificationManager = 
									(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	
							final Notification notification = new Notification(icon,
									ResourceStrings.getString("モバコインの購入が完了しました。"),
									System.currentTimeMillis());
							
							CharSequence contentTitle = null;
							try {
								final PackageManager pm = activity.getPackageManager();
								contentTitle = pm.getApplicationLabel(
										pm.getApplicationInfo(activity.getPackageName(), 0));
							} catch (PackageManager.NameNotFoundException e) {
								Logger.info(LOG_TAG, "cannot fetch application label", e);
							}
							// Used only when the application label cannot be read; outside Japan
							// and Korea the title stays null.
							if (contentTitle == null) {
								if (Platform.isJapan()) {
									contentTitle = "Ralnevan";
								} else if (Platform.isKorea()) {
									contentTitle = "DaumRalnevan";
								}
							}
							final Intent  notificationIntent = activity.getPackageManager()
									.getLaunchIntentForPackage(activity.getPackageName());
	
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
							final PendingIntent contentIntent = PendingIntent.getActivity(
									activity, 0, notificationIntent, 0);
	
							notification.setLatestEventInfo(activity.getApplicationContext(),
									contentTitle,
									ResourceStrings.getString("モバコインの購入が完了しました。\nモバコイン残高はモバゲー通帳で確認できます。"),
									contentIntent);
	
							// With a fixed id, a later completion notification replaces an earlier
							// one that is still shown.
							notificationManager.notify(19820320, notification);
						}
					}
				}
			} /* if (success) */
			
			// send PurchaseComplete to Google.
			Logger.debug(LOG_TAG, "send PurchaseComplete to Google");
			
			final PurchaseData purchaseData = this.purchaseData;
			
			Logger.debug(LOG_TAG, "sendConfirmNotifications:");
			// Parsed again whatever the value of success, because status 200 also has to confirm
			// its notifications.
			if ((records = PurchaseRecords.parse(signedData)) == null
			 || records.isEmpty()) {
				Logger.warn(LOG_TAG, "But no purchase in the data.");
			} else {
				final ArrayList<String> confirmedPurchase = new ArrayList<String>();
				// Only records with a notificationId are confirmed to Google. The ids go to
				// RalnevanBillingService as one string array.
				for(PurchaseRecords.PurchaseRecord record: records) {
					if (record == null 
					 || record.notificationId == null) {
						continue;
					}
					confirmedPurchase.add(record.notificationId);
					Logger.debug(LOG_TAG, "verified purchase:" + record.notificationId);
				}
				// All collected ids go in a single explicit intent to RalnevanBillingService, with
				// the action string and a "notification_id" String array extra.
				if (!confirmedPurchase.isEmpty()) {
					final String[] confirmNotificationIds = confirmedPurchase.toArray(new String[confirmedPurchase.size()]);
					final Activity activity = GoogleInAppBillingController.this.activityListener.getActivity();
					final Context context = activity.getApplicationContext();
					final Intent intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
					intent.setClass(context, RalnevanBillingService.class);
					intent.putExtra("notification_id", confirmNotificationIds);
					context.startService(intent);
				} else {
					Logger.warn(LOG_TAG, "no valid purchase in signedData:" + purchaseData.signedData);
				}
			}
			
			// continue execute next purchase.
			this.finishPurchase(true, true);
		}

		/**
		 * Keeps the receipt at the head and stops the chain; it is resent the next time
		 * enqueuePurchase starts a task.
		 */
		private void onNetworkError() {
			Logger.error(LOG_TAG, "network error:" + this.purchaseData.signedData);
			// put back to queue and shutdown task
			this.finishPurchase(false, false);
		}

		/**
		 * Drops the receipt and goes on with the next one. For status 100 and unknown statuses,
		 * the stored orphaned entry is not cleared, so resendOrphanedReceipts can offer it again.
		 */
		private void onPurchaseError(final int status) {
			Logger.error(LOG_TAG, "purchase error:" + status + ":" + this.purchaseData.signedData);
			// clean up server error        (forget this purchase),
			// try again for network error. (remain this purchase)
			this.finishPurchase(true, true);
		}

		@Override
		protected void onCancelled() {
			Logger.verbose(LOG_TAG, "PurchaseTask cancelled.");
			this.dismissProgress();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Logger.verbose(LOG_TAG, "PurchaseTask progress:" + progress[0]);
		}

		/**
		 * A null body or a body that is not JSON goes to the network-error path. A missing
		 * "status" defaults to 500 and so reaches the default branch; for example {"ok":true}
		 * drops the receipt from the queue but keeps its stored entry.
		 */
		@Override
		protected void onPostExecute(String responseMessage) {
			// post Purchase Api Execution
			this.dismissProgress();

			// probably network error...
			if (responseMessage == null) {
				this.onNetworkError();
				return;
			}
			final JSONObject message;
			try {
				message = new JSONObject(responseMessage);
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "Http response is not right json:" + responseMessage);
				this.onNetworkError();
				return;
			}

			final int responseStatus = message.optInt("status", 500);
			switch (responseStatus) {
			case 0: // processed successfuly
				Logger.info(LOG_TAG, "This purchase data was processed successfully.");
				this.handlePurchaseResult(true);
				// handlePurchaseResult has already started the next task, but this.purchaseData
				// still holds this task's receipt, so the correct entry is cleared.
				clearOrphanedReceipt(this.purchaseData.signedData);
				break;
				
			case 100: // server error
				Logger.error(LOG_TAG, "This purchase request was failed:" + this.purchaseData.signedData);
				this.onPurchaseError(responseStatus);
				break;
			
			case 103: // validation error
				Logger.error(LOG_TAG, "This purchase signature was invalid:" + this.purchaseData.signedData);
				this.onPurchaseError(responseStatus);
				clearOrphanedReceipt(this.purchaseData.signedData);
				Logger.error(LOG_TAG, "Illegal data was removed.");
				break;
				
			case 200: // already processed
				Logger.info(LOG_TAG, "This purchase data was already processed.");
				this.handlePurchaseResult(false);
				clearOrphanedReceipt(this.purchaseData.signedData);
				break;
				
			default:
				Logger.error(LOG_TAG, "Unknown purchase api response:" + message.toString());
				this.onPurchaseError(responseStatus);
				break;
			}
			
			return;
		}
		
	}
	
	/**
	 * Removes the preference entry keyed by the signed data, using the main activity's
	 * preferences; removing a key that is absent changes nothing.
	 */
	private void clearOrphanedReceipt(final String signedData) {
		final Activity activity = GoogleInAppBillingController.this.activityListener.getActivity();
		SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Logger.debug(LOG_TAG, "Clearing orphanedData:" + signedData);
		editor.remove(signedData);
		if (editor.commit() == false) {
			Logger.error(LOG_TAG, "Clearing orphanedData failed:" + signedData);
		}
	}

	/** timer task */
	// refreshes the balance 5 seconds after a purchase.
	Handler mainHandler = null;
	/**
	 * Holds the most recent balance-refresh Timer; each PURCHASED result replaces both it and
	 * mainHandler.
	 */
	private Timer timer = null;

	/**
	 * Passes ActivityStateManager events on to the controller: a front change registers the new
	 * activity, and destruction unregisters the observer and unbinds the service.
	 */
	public final class ActivityLifecycleHandler implements ActivityStateManager.ActivityListener {

		Activity currentActivity = null;
		
		/**
		 * Always returns ActivityStateManager's main activity, not currentActivity; a mismatch
		 * between the two is only logged.
		 */
		public Activity getActivity() {
			final ActivityStateManager asm = ActivityStateManager.getInstance();
			final Activity ca = asm.getMainActivity();
			if (ca != this.currentActivity) {
				Logger.warn(LOG_TAG, "The current activity is ambiguous...");
			}
			return ca;
		}
		
		public void onResumed(Activity activity) {
			return;
		}
		
		public void onPaused(Activity activity) {
			return;
		}

		/**
		 * register skips an activity that is already registered, but currentActivity is updated
		 * either way.
		 */
		@Override
		public void onFrontActivityChanged(Activity activity) {
			Logger.info(LOG_TAG, "Re-registering Google IAB services. " + this + " : " + GoogleInAppBillingController.this);
			GoogleInAppBillingController.this.register(activity);
			this.currentActivity = activity;
		}
		
		@Override
		public void onAllDestroyed() {
			// trigger unregister.
			Logger.info(LOG_TAG, "Unregistering Google IAB services.");
			BillingObserverRegistry.unregister(GoogleInAppBillingController.this.purchaseObserver);
			GoogleInAppBillingController.this.billingService.unbind();
		}
		
		/**
		 * Acts only when the destroyed activity is the one last recorded here by a front-activity
		 * change.
		 */
		@Override
		public void onDestroyed(Activity activity) {
			if (this.currentActivity == activity) {
				// trigger unregister.
				Logger.info(LOG_TAG, "Unregistering Google IAB services.");
				BillingObserverRegistry.unregister(GoogleInAppBillingController.this.purchaseObserver);
				GoogleInAppBillingController.this.billingService.unbind();
			}
		}
	} /* ActivityLifecycleHandler */
}
