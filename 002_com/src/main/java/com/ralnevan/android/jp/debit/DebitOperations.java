/*
 * Runs debit purchases against a JSON-RPC bank service, using confirmation dialogs, and also
 * offers single-request transaction state changes. PurchaseFlow chains bankstatus.get, then
 * bankinventory.get, then a balance lookup, a confirm dialog, bankdebit.create and finally
 * bankdebit.get. TransactionFlow chains bankstatus.get, then bankdebit.get, a balance lookup, a
 * confirm dialog and a bankdebit.update to "authorized". Each flow object builds its step handlers
 * once and holds the shared state (billing item, quantity, transaction id); a handler starts the
 * next step through the flow's getters. The static reopen, cancel and close methods each send
 * bankdebit.update with a fixed state and report the parsed transaction through
 * ProcessTransactionCallback.
 */
package com.ralnevan.android.jp.debit;

import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.OnProcessTransactionComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.BalanceFactory.Balance;
import com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * class responsible for operations specific to japan debit operations.
 */
public final class DebitOperations {

	/**
	 * Log tag used by every Logger call in this file.
	 */
	private static final String TAG = "JPDebit";

	/**
	 * Implements the callbacks for the bankstatus.get request.
	 * Is initialized and called from the {@link #purchaseItem(ArrayList, String, OnProcessTransactionWithDialogComplete)} call.
	 * <p>
	 * checks status of bankService. if successful calls to the BankInventory and balance to check
	 * if the user has enough balance to purchase the item, and if all that is fine then a dialog is
	 * shown asking the user to confirm the purchase. if the user confirms the purchase the class proceeds to call
	 * the appropriate callbacks to initialize the transaction from the server and do the actual payment steps.
	 */
	public final static class PurchaseFlow {
		/**
		 * First step of the purchase chain: when the service reports it is enabled, it checks the
		 * flow's billing item and asks bankinventory.get for the server's copy of that item, keyed
		 * by the item's id.
		 */
		public final static class BankStatusCallback extends DebitCallbackBase {
			protected PurchaseFlow flow;
			BankStatusCallback (PurchaseFlow flow) {
				this.flow = flow;
			}
			@Override
			public final void onSuccess(JSONObject result) {
				Logger.debug(TAG, "getBankStatus - response from server:" + result);
				// isEnabled returns false for a null reply, a missing "enabled" key or a value
				// that is not a boolean, so anything other than an explicit true ends the flow
				// with the sales-stopped branch.
				if (isEnabled(result)) {

					BillingItem billingItem = flow.getBillingItem ();
					if (billingItem == null) {
						// This calls the handler's own onError, which logs and forwards to the
						// completion callback, so a missing item is reported the same way as a
						// server error.
						onError (new Error(ErrorCode.COMMON_APIMETHOD_INVALID_ARGUMENT,
								new IllegalArgumentException("BillingItem is null.")),
								null);
						return;
					}
					if (billingItem.getItem() == null) {
						onError(new Error(ErrorCode.COMMON_APIMETHOD_INVALID_ARGUMENT,
								new IllegalArgumentException("BillingItem.ItemData is null.")),
								null);
						return;
					}

					try {
						final JsonRpcClient api =  ApiClientFactory.getClient(false);
						JSONObject params = new JSONObject();
						params.put("itemId", billingItem.getItem().getId());
						// The reply is limited to id, price, imageUrl and name; price and name feed
						// the balance check and the confirm dialog, the id the transaction.
						JSONArray fields = new JSONArray();
						fields.put("id");
						fields.put("price");
						fields.put("imageUrl");
						fields.put("name");
						params.put("fields", fields);
						// The quantity is kept on the flow because ItemFetchCallback replaces the
						// billing item with one built from the server reply, which carries no
						// quantity; a quantity of 3 stored here is copied onto that new item.
						flow.setQuantity(billingItem.getQuantity());

						// The item handler carries the chain on; this handler does nothing further
						// on success.
						api.request("bankinventory.get", params, flow.getItemCallback());
					} catch (JSONException e) {
						onError(new Error(ErrorCode.BAD_REQUEST, e), null);
					} catch (SDKException e) {
						onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e), null);
					}
				}
				else {
					showSalesStoppedWarning();
					// The warning dialog is best effort, since showSalesStoppedWarning only logs
					// if it cannot be shown; the caller always gets the 503 error afterwards.
					flow.getCompleteCallback().onError(new Error(503, "service unavailable"));
				}
			}
			@Override
			public final void onFailure(Throwable error, String description) {
				Logger.error(TAG, "getBankStatus - request failure due to not connecting to the server: " + error.getMessage());
				// Transport failures are mapped to NETWORK_UNAVAILABLE with the original throwable
				// attached.
				flow.getCompleteCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			}
			@Override
			public final void onError(Error error, JSONObject data) {
				Logger.error(TAG, "getBankStatus - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Second purchase step: it replaces the caller's billing item with one built from the
		 * inventory reply, so the price and name used in the balance check and the dialog come
		 * from the server, not from the caller.
		 */
		public final static class ItemFetchCallback extends JsonResponseHandler {
			protected PurchaseFlow flow;
			ItemFetchCallback (PurchaseFlow flow) {
				super(null);
				this.flow = flow;
			}
			@Override
			public final void onSuccess(JSONObject result) {
				Logger.debug(TAG, "getItem - response from server:" + result);

				BillingItem item = new BillingItem();
				item.setItem(ItemData.createFromJson(result));
				item.setQuantity(flow.getQuantity());
				flow.setBillingItem(item);

				// after getting the item, we call the getbalance method..
				BalanceFactory.create(this).getBalance(flow.getBalanceCallback());
			}
			@Override
			public final void onFailure(Throwable error, String description) {
				Logger.error(TAG, "getItem - request failure due to not connecting to the server: " + error.getMessage());
				flow.getCompleteCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			}
			@Override
			public final void onError(Error error, JSONObject data) {
				Logger.error(TAG, "getItem - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Balance step of the purchase chain, with three outcomes: restricted balance (error 409),
		 * not enough coins (bank-UI dialog, then onCancel) or enough coins (confirm dialog).
		 */
		public final static class BalanceCheckCallback implements OnGetBalanceComplete {
			protected PurchaseFlow flow;
			public BalanceCheckCallback (PurchaseFlow flow) {
				this.flow = flow;
			}
			public final void onSuccess(Balance balance) {
				// validate balance
				if (balance.state.equals("enabled") == false) {
					try {
						String title = ResourceStrings.getString("購入制限");
						String message = ResourceStrings.getString("購入制限のため購入する事ができません");
						String closeButton = ResourceStrings.getString("閉じる");
						AlertDialogController.getInstance().showOkDialog(title, message, closeButton, null);
					} catch (SDKException e) {
						Logger.warn(TAG, "could not execute showBalanceStateWarning()", e);
					}
					flow.getCompleteCallback().onError(new Error(409, "User's balance is restricted"));
				}
				else {
					BillingItem billingItem = flow.getBillingItem();
					// The total is unit price times quantity in int arithmetic; for example, a
					// price of 120 and a quantity of 3 gives 360.
					int price = billingItem.getItem().getPrice() * billingItem.getQuantity();

					// A balance equal to the total is enough: with a balance of 360 and a total of
					// 360 the flow goes on to the confirm dialog.
					if (balance.balance < price) {
						try {
							String title = ResourceStrings.getString("購入");
							String coinText = ResourceStrings.getString("モバコイン");
							String message = coinText + ResourceStrings.getString("が足りないため購入する事ができません");
							String bankButton = ResourceStrings.getString("購入ページへ");
							String closeButton = ResourceStrings.getString("閉じる");
							BankUiDialogListener listener = flow.getBankUiListener();
							// dialogCallback is cleared before the dialog is shown, so the
							// listener's onOk passes a null callback to showBankUi.
							listener.resetDialogCallback();
							AlertDialogController.getInstance().showOkCancelDialog(title, message, bankButton, closeButton, listener);
						} catch (SDKException e) {
							Logger.warn(TAG, "could not execute showNotEnoughBalanceWarning()", e);
						}
						// onCancel is reported as soon as the dialog is shown, not when the user
						// answers, which is why BankUiDialogListener.onCancel does nothing.
						flow.getCompleteCallback().onCancel();
					}
					else {
						String title = ResourceStrings.getString("アイテム購入確認");
						String coinText = ResourceStrings.getString("モバコイン");
						// The resource value is used as a format pattern with six positional
						// arguments: the name (string), the quantity and total (ints), the coin
						// label, the balance (int) and the coin label again, so any translation
						// must keep %1$s to %6$s with matching types.
						String dialogBody = String.format (
								ResourceStrings.getString("「%1$s」%2$d個を%3$d %4$sで購入します。\n" +
										"現在の残高：%5$d %6$s"),
								billingItem.getItem().getName(),
								billingItem.getQuantity(),
								price,
								coinText,
								balance.balance,
								coinText);
						String purchaseButton = ResourceStrings.getString("購入");
						String cancelButton = ResourceStrings.getString("キャンセル");

						try {
							// On OK the listener creates the transaction; on cancel it reports
							// onCancel to the caller.
							AlertDialogController.getInstance().showOkCancelDialog(title, dialogBody, purchaseButton, cancelButton, flow.getPurchaseDialogListener());
						} catch (SDKException e) {
							Logger.warn(TAG, "could not show ItemPurchaseConfirmation dialog.", e);
							// If the confirm dialog cannot be shown, the flow treats it as a user
							// cancel, so the caller still receives a result.
							flow.getPurchaseDialogListener().onCancel();
						}
					}
				}
			}

			public final void onError(Error error) {
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Confirm-dialog listener for the purchase chain; OK moves on to bankdebit.create through
		 * createTransaction.
		 */
		public final static class PurchaseDialogListener implements AlertDialogController.DialogCancelCallback {
			protected PurchaseFlow flow;
			public PurchaseDialogListener (PurchaseFlow flow) {
				this.flow = flow;
			}
			public final void onOk() {
				flow.createTransaction();
			}
			public final void onCancel() {
				flow.getCompleteCallback().onCancel();
			}
		}

		/**
		 * Listener for the not-enough-coins dialog; confirm opens the bank UI, and cancel only closes
		 * it, since the flow reported onCancel when it showed the dialog.
		 */
		public final static class BankUiDialogListener implements AlertDialogController.DialogCancelCallback {
			protected PurchaseFlow flow;
			protected Service.OnDialogComplete dialogCallback;
			public BankUiDialogListener (PurchaseFlow flow) {
				this.flow = flow;
			}
			/**
			 * Called by the balance check before each display of the dialog.
			 */
			public final void resetDialogCallback() {
				dialogCallback = null;
			}
			public final void onOk() {
				// Opens the bank UI with the current dialogCallback; this adds no new report to
				// the flow's completion callback.
				Service.showBankUi(dialogCallback);
			}
			public final void onCancel() {
				// onCancel already reached the completion callback when the dialog was shown.
			}
		}

		/**
		 * The only place the flow reports results; every handler reaches it through
		 * getCompleteCallback.
		 */
		protected Debit.OnProcessTransactionWithDialogComplete completeCallback;
		public final Debit.OnProcessTransactionWithDialogComplete getCompleteCallback() {
			return completeCallback;
		}

		/**
		 * The step handlers below are created once in the constructor and reused; each of them
		 * holds a reference back to this flow.
		 */
		protected BankStatusCallback bankStatusCallback;
		public final BankStatusCallback getBankStatusCallback() {
			return bankStatusCallback;
		}

		protected ItemFetchCallback getItemCallback;
		public final ItemFetchCallback getItemCallback() {
			return getItemCallback;
		}

		protected BalanceCheckCallback balanceCallback;
		public final BalanceCheckCallback getBalanceCallback() {
			return balanceCallback;
		}

		protected PurchaseDialogListener purchaseDialogListener;
		public final PurchaseDialogListener getPurchaseDialogListener() {
			return purchaseDialogListener;
		}

		protected BankUiDialogListener bankUiListener;
		public final BankUiDialogListener getBankUiListener() {
			return bankUiListener;
		}

		/**
		 * No getter: only createTransaction uses this handler.
		 */
		protected CreateTransactionCallback createTransactionCallback;
		/**
		 * Holds the caller's item at first and, after the inventory reply, the server-built item
		 * with the copied quantity.
		 */
		protected BillingItem billingItem;
		protected int quantity;
		/**
		 * Sent as the transaction comment; with org.json, putting a null value removes the key, so
		 * a null comment is left out of the request.
		 */
		protected String comment;

		protected TransactionCallback transactionCallback;
		public final TransactionCallback getTransactionCallback() {
			return transactionCallback;
		}

		/**
		 * Reads the new transaction id from the reply's "result" field, then fetches the full
		 * transaction, so the caller receives the fetched data rather than the create reply.
		 */
		public final static class CreateTransactionCallback extends JsonResponseHandler {
			protected PurchaseFlow flow;
			CreateTransactionCallback (PurchaseFlow flow) {
				super(null);
				this.flow = flow;
			}
			@Override
			public final void onSuccess(JSONObject result) {
				Logger.debug(TAG, "executeCreateTransaction - response from server:" + result);
				String transId;
				try {
					// getString throws when "result" is missing or null, and that ends the flow
					// with SERVER_UNEXPECTED_RESPONSE.
					transId = result.getString("result");
				} catch (JSONException e) {
					Logger.error(TAG, "executeCreateTransaction - request failure due to not connecting to the server: " + e.getMessage());
					flow.getCompleteCallback().onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				// TransactionCallback forwards the fetched transaction, or the error, to the
				// completion callback.
				DebitOperations.fetchTransaction(transId, flow.getTransactionCallback());
			}

			@Override
			public final void onFailure(Throwable error, String description) {
				Logger.error(TAG, "executeCreateTransaction - request failure due to not connecting to the server: "
						+ error.getMessage());
				flow.getCompleteCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			}
			@Override
			public final void onError(Error error, JSONObject data) {
				Logger.error(TAG, "executeCreateTransaction - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Last purchase step: it adapts the plain transaction callback to the dialog completion
		 * callback and passes success and errors through unchanged.
		 */
		public final static class TransactionCallback implements OnProcessTransactionComplete {
			protected PurchaseFlow flow;
			TransactionCallback (PurchaseFlow flow) {
				this.flow = flow;
			}
			public final void onSuccess(Transaction transaction) {
				Logger.debug(TAG, "getTransaction - response from server:" + transaction);
				flow.getCompleteCallback().onSuccess(transaction);
			}

			public final void onError(Error error) {
				Logger.error(TAG, "getTransaction - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}

		}

		/**
		 * Every handler is bound to this instance, so a flow carries one purchase; purchaseItem
		 * creates a new flow for each call.
		 */
		PurchaseFlow (Debit.OnProcessTransactionWithDialogComplete callback) {
			completeCallback = callback;
			bankStatusCallback = new BankStatusCallback(this);
			getItemCallback = new ItemFetchCallback(this);
			balanceCallback = new BalanceCheckCallback(this);
			purchaseDialogListener = new PurchaseDialogListener(this);
			bankUiListener = new BankUiDialogListener(this);
			createTransactionCallback = new CreateTransactionCallback(this);
			transactionCallback = new TransactionCallback(this);
		}

		public final BillingItem getBillingItem() {
			return this.billingItem;
		}
		public final void setBillingItem (BillingItem item) {
			this.billingItem = item;
		}
		public final int getQuantity() {
			return this.quantity;
		}
		public final void setQuantity (int quantity) {
			this.quantity = quantity;
		}
		public final void setComment (String comment) {
			this.comment = comment;
		}

		/**
		 * Builds
		 * {"transaction":{"items":[{"item":{"id":...},"quantity":n}],"comment":...,"state":"authorized"}}
		 * from the server-built billing item and sends it as bankdebit.create.
		 */
		protected final void createTransaction() {
			// if success proceed to buy the item
			try {
				JsonRpcClient api =  ApiClientFactory.getClient(false);
				JSONObject transactionItem = new JSONObject();
				{
					JSONObject itemData = new JSONObject();
					itemData.put("id", billingItem.getItem().getId());
					transactionItem.put("item", itemData);
				}
				transactionItem.put("quantity", billingItem.getQuantity());
				JSONArray transactionItems = new JSONArray();
				transactionItems.put(transactionItem);

				JSONObject transaction = new JSONObject();
				transaction.put("items", transactionItems);
				transaction.put("comment", comment);
				// The transaction is created already in the "authorized" state in this one
				// request, while TransactionFlow moves an existing transaction to that state with
				// an update.
				transaction.put("state", "authorized");

				JSONObject transactionData = new JSONObject();
				transactionData.put("transaction", transaction);

				api.request("bankdebit.create", transactionData, createTransactionCallback);
			}
			catch (JSONException e) {
				completeCallback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			} catch (SDKException e) {
				completeCallback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			}
		}
	}


	/**
	 * class responsible for operations specific to japan debit operations.
	 * implements the needed callbacks for transaction continuation and does the needed error handling
	 * <p>
	 * continues an already created transaction. <br/>
	 * testing if the balance is sufficient and if the user has confirmed the purchase.
	 * if all is well then continues and processes the transaction.
	 */
	public final static class TransactionFlow {
		/**
		 * First step of the continue chain: when the service reports it is enabled, it fetches the
		 * transaction stored on the flow; otherwise it shows the sales-stopped warning and reports
		 * 503.
		 */
		public final static class TransactionStatusCallback extends DebitCallbackBase {
			protected TransactionFlow flow;
			TransactionStatusCallback (TransactionFlow flow) {
				this.flow = flow;
			}
			@Override
			public final void onSuccess(JSONObject result) {
				Logger.debug(TAG, "getBankStatus - response from server:" + result);
				if (isEnabled(result)) {
					// This fetches the transaction being continued.
					DebitOperations.fetchTransaction(flow.getTransactionId(), flow.getTransactionCallback());
				}
				else {
					showSalesStoppedWarning();
					flow.getCompleteCallback().onError(new Error(503, "service unavailable"));
				}
			}
			@Override
			public final void onFailure(Throwable error, String description) {
				Logger.error(TAG, "getBankStatus - request failure due to not connecting to the server: " + error.getMessage());
				flow.getCompleteCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			}
			@Override
			public final void onError(Error error, JSONObject data) {
				Logger.error(TAG, "getBankStatus - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Accepts only a transaction in state "new" that holds exactly one item; anything else
		 * ends the flow with an error before the balance is read.
		 */
		public final static class TransactionFetchCallback implements OnProcessTransactionComplete {
			protected TransactionFlow flow;
			TransactionFetchCallback (TransactionFlow flow) {
				this.flow = flow;
			}
			public final void onSuccess(Transaction transaction) {
				Logger.debug(TAG, "getTransaction - response from server:" + transaction);
				if (transaction.getState().equals("new") == false) {
					// For example, a transaction already in "authorized" is rejected with 409, and
					// its state is named in the message.
					flow.getCompleteCallback().onError(new Error(409, "Transaction State should be \"new\" and was " + transaction.getState()));
				}
				else if (transaction.getItems().size() != 1) {
					// right now, only one item can be bought per transaction - so the callbacks here
					// support only a single billing item
					flow.getCompleteCallback().onError(new Error(400, "Invalid Transaction. only one item can be bought per transaction"));
				}
				else {
					// The billing item, with its price and quantity, comes from the fetched
					// transaction itself, not from the caller.
					flow.setBillingItem(transaction.getItems().get(0));
					BalanceFactory.create(this).getBalance(flow.getBalanceCallback());
				}
			}

			public final void onError(Error error) {
				Logger.error(TAG, "getTransaction - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * Same balance rules as BalanceCheckCallback, but confirming here continues the existing
		 * transaction through TransactionDialogListener.
		 */
		public final static class TransactionBalanceCallback implements OnGetBalanceComplete {
			protected TransactionFlow flow;
			public TransactionBalanceCallback (TransactionFlow flow) {
				this.flow = flow;
			}
			public final void onSuccess(Balance balance) {
				// validate balance
				if (balance.state.equals("enabled") == false) {
					try {
						String title = ResourceStrings.getString("購入制限");
						String message = ResourceStrings.getString("購入制限のため購入する事ができません");
						String closeButton = ResourceStrings.getString("閉じる");
						AlertDialogController.getInstance().showOkDialog(title, message, closeButton, null);
					} catch (SDKException e) {
						Logger.warn(TAG, "could not execute showBalanceStateWarning()", e);
					}
					flow.getCompleteCallback().onError(new Error(409, "User's balance is restricted"));
				}
				else {
					BillingItem billingItem = flow.getBillingItem();
					// The total is unit price times quantity; a price of 50 and a quantity of 2
					// needs a balance of at least 100.
					int price = billingItem.getItem().getPrice() * billingItem.getQuantity();

					if (balance.balance < price) {
						try {
							String title = ResourceStrings.getString("購入");
							String coinText = ResourceStrings.getString("モバコイン");
							String message = coinText + ResourceStrings.getString("が足りないため購入する事ができません");
							String bankButton = ResourceStrings.getString("購入ページへ");
							String closeButton = ResourceStrings.getString("閉じる");
							TransactionBankUiListener listener = flow.getBankUiListener();
							listener.resetDialogCallback();
							AlertDialogController.getInstance().showOkCancelDialog(title, message, bankButton, closeButton, listener);
						} catch (SDKException e) {
							Logger.warn(TAG, "could not execute showNotEnoughBalanceWarning()", e);
						}
						// onCancel is reported right after the warning is shown, so
						// TransactionBankUiListener.onCancel must not report again.
						flow.getCompleteCallback().onCancel();
					}
					else {
						String title = ResourceStrings.getString("アイテム購入確認");
						String coinText = ResourceStrings.getString("モバコイン");
						String dialogBody = String.format (
								ResourceStrings.getString("「%1$s」%2$d個を%3$d %4$sで購入します。\n" +
										"現在の残高：%5$d %6$s"),
								billingItem.getItem().getName(),
								billingItem.getQuantity(),
								price,
								coinText,
								balance.balance,
								coinText);
						String purchaseButton = ResourceStrings.getString("購入");
						String cancelButton = ResourceStrings.getString("キャンセル");

						try {
							AlertDialogController.getInstance().showOkCancelDialog(title, dialogBody, purchaseButton, cancelButton, flow.getDialogListener());
						} catch (SDKException e) {
							Logger.warn(TAG, "could not show ItemPurchaseConfirmation dialog.", e);
							// A confirm dialog that fails to show counts as a user cancel.
							flow.getDialogListener().onCancel();
						}
					}
				}
			}

			public final void onError(Error error) {
				flow.getCompleteCallback().onError(error);
			}
		}

		/**
		 * OK sends the bankdebit.update that authorizes the transaction; cancel reports onCancel.
		 */
		public final static class TransactionDialogListener implements AlertDialogController.DialogCancelCallback {
			protected TransactionFlow flow;
			public TransactionDialogListener (TransactionFlow flow) {
				this.flow = flow;
			}
			public final void onOk() {
				flow.continueTransaction();
			}
			public final void onCancel() {
				flow.getCompleteCallback().onCancel();
			}
		}

		/**
		 * Listener for the not-enough-coins dialog in the continue chain; OK opens the bank UI,
		 * and cancel only closes the dialog.
		 */
		public final static class TransactionBankUiListener implements AlertDialogController.DialogCancelCallback {
			protected TransactionFlow flow;
			protected Service.OnDialogComplete dialogCallback;
			public TransactionBankUiListener(TransactionFlow flow) {
				this.flow = flow;
			}
			public final void resetDialogCallback() {
				dialogCallback = null;
			}
			public final void onOk() {
				Service.showBankUi(dialogCallback);
			}
			public final void onCancel() {
				// onCancel already reached the completion callback when the dialog was shown.
			}
		}

		/**
		 * Parses the transaction directly from the update reply, so this chain needs no second
		 * fetch, unlike the purchase chain.
		 */
		public final static class ContinueTransactionCallback extends JsonResponseHandler {
			protected TransactionFlow flow;
			ContinueTransactionCallback (TransactionFlow flow) {
				super(null);
				this.flow = flow;
			}
			@Override
			public final void onSuccess(JSONObject result) {
				Logger.debug(TAG, "executeContinueTransaction - response from server:" + result);
				flow.getCompleteCallback().onSuccess(Transaction.createFromJson(result));
			}

			@Override
			public final void onFailure(Throwable error, String description) {
				Logger.error(TAG, "executeContinueTransaction - request failure due to not connecting to the server: " + error.getMessage());
				flow.getCompleteCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			}

			@Override
			public final void onError(Error error, JSONObject data) {
				Logger.error(TAG, "executeContinueTransaction - request failure: " + error.getCode() + error.getDescription());
				flow.getCompleteCallback().onError(error);
			}
		}

		protected TransactionStatusCallback statusCallback;
		public final TransactionStatusCallback getStatusCallback() {
			return statusCallback;
		}

		protected TransactionFetchCallback transactionCallback;
		public final TransactionFetchCallback getTransactionCallback() {
			return transactionCallback;
		}

		/**
		 * Read by the status handler when it fetches the transaction; it must be set before
		 * bankstatus.get is sent.
		 */
		public final String getTransactionId () {
			return transactionId;
		}
		/**
		 * The transaction id passed to processTransactionWithDialog; it is sent as
		 * "transactionId" both when the transaction is fetched and when it is updated.
		 */
		public final void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}

		/**
		 * Filled from the fetched transaction's single item and read by the balance check.
		 */
		protected BillingItem billingItem;

		protected ContinueTransactionCallback continueCallback;
		protected String transactionId;
		public final BillingItem getBillingItem() {
			return this.billingItem;
		}
		public final void setBillingItem (BillingItem item) {
			this.billingItem = item;
		}


		protected TransactionBalanceCallback balanceCallback;
		public final TransactionBalanceCallback getBalanceCallback() {
			return balanceCallback;
		}

		protected TransactionDialogListener dialogListener;
		public final TransactionDialogListener getDialogListener() {
			return dialogListener;
		}
		protected TransactionBankUiListener bankUiListener;
		public final TransactionBankUiListener getBankUiListener() {
			return bankUiListener;
		}

		protected Debit.OnProcessTransactionWithDialogComplete completeCallback;
		public final Debit.OnProcessTransactionWithDialogComplete getCompleteCallback() {
			return completeCallback;
		}

		/**
		 * Builds every step handler bound to this flow; processTransactionWithDialog creates a new
		 * flow for each call.
		 */
		TransactionFlow (Debit.OnProcessTransactionWithDialogComplete callback) {
			completeCallback = callback;
			statusCallback = new TransactionStatusCallback(this);
			transactionCallback = new TransactionFetchCallback(this);
			balanceCallback = new TransactionBalanceCallback(this);
			dialogListener = new TransactionDialogListener(this);
			bankUiListener = new TransactionBankUiListener(this);
			continueCallback = new ContinueTransactionCallback(this);
		}


		/**
		 * handles the calls after the user has made a confirmation in the dialog
		 */
		protected final void continueTransaction() {
			// Sends only the id and state "authorized"; the items and quantity already belong to
			// the server-side transaction.
			try {
				JsonRpcClient api =  ApiClientFactory.getClient(false);
				JSONObject params = new JSONObject();
				params.put("transactionId", transactionId);

				JSONObject data = new JSONObject();
				data.put("state", "authorized");
				params.put("transaction", data);
				api.request("bankdebit.update", params, continueCallback);
			}
			catch (JSONException e) {
				completeCallback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			} catch (SDKException e) {
				completeCallback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			}
		}
	}

	/**
	 * sets the state of an existing transaction to "open"
	 */
	final static public void reopenTransaction(String transactionId, final OnProcessTransactionComplete callback) {
		// The reply is parsed into a Transaction by ProcessTransactionCallback and handed to the
		// callback; request-building errors go to the same callback at once.
		try {
			final JsonRpcClient api =  ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);

			JSONObject data = new JSONObject();
			data.put("state", "open");
			params.put("transaction", data);
			api.request("bankdebit.update", params, new ProcessTransactionCallback(callback));
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}


	/**
	 * given the id of a transaction this method returns the data of the transaction with that id
	 * if the transaction does exist. the callback success method is called with the fetched transaction
	 * data.
	 *
	 * @param transactionId the id of the transaction to fetch
	 * @param callback the callback to store positive and negative completion for the process message
	 */
	final static public void fetchTransaction(String transactionId, final OnProcessTransactionComplete callback) {
		// The request carries transaction.state "open" next to the id, the same shape as the
		// update calls.
		try {
			final JsonRpcClient api =  ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);

			JSONObject data = new JSONObject();
			data.put("state", "open");
			params.put("transaction", data);
			// GetTransactionCallback parses the reply with Transaction.createFromJson, and
			// TransactionFetchCallback depends on that when it continues a transaction.
			api.request("bankdebit.get", params, new GetTransactionCallback(callback));
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * cancels a transaction by its id
	 * @param transactionId the transaction to cancel.
	 * @param callback the attached callback to receive success or error
	 */
	final static public void cancelTransaction (String transactionId, final OnProcessTransactionComplete callback) {
		// Same request shape as reopenTransaction, with state "canceled".
		try {
			final JsonRpcClient api =  ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);

			JSONObject data = new JSONObject();
			data.put("state", "canceled");
			params.put("transaction", data);

			api.request("bankdebit.update", params, new ProcessTransactionCallback(callback));
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}



	/**
	 * closes the transaction.
	 * @param transactionId the Id of the transaction to close.
	 * @param callback the attached callback to receive success or error
	 */
	final static public void closeTransaction (String transactionId, final OnProcessTransactionComplete callback) {
		// Same request shape as reopenTransaction, with state "closed".
		try {
			final JsonRpcClient api =  ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);

			JSONObject data = new JSONObject();
			data.put("state", "closed");
			params.put("transaction", data);

			api.request("bankdebit.update", params, new ProcessTransactionCallback(callback));
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}


	/**
	 * Continues an existing transaction, confirming the purchase with the user in a dialog.
	 */
	final static public void processTransactionWithDialog(String transactionId, OnProcessTransactionWithDialogComplete callback) {
		// The transaction id is stored before bankstatus.get is sent, because the status handler
		// reads it to fetch the transaction.
		try {
			JsonRpcClient api =  ApiClientFactory.getClient(false);
			JSONObject params = new JSONObject();
			// The literal "@app" is sent as the appId, as in purchaseItem.
			params.put("appId", "@app");
			TransactionFlow tFlow = new TransactionFlow(callback);
			tFlow.setTransactionId(transactionId);
			api.request("bankstatus.get", params, tFlow.getStatusCallback());
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}


	/**
	 * Purchases a single item, confirming the purchase with the user in a dialog.
	 */
	final static public void purchaseItem(ArrayList<BillingItem> items, String comment, OnProcessTransactionWithDialogComplete callback){
		// A null list, an empty list or a list of two or more items fails with 400 before any
		// request or dialog; for example, two items give this error.
		if (items == null || items.size() != 1) {
			callback.onError(new Error(400 /*Bad Request*/, "Invalid Parameter. size of BillingItems must be 1 for now."));
			return;
		}

		try {
			JsonRpcClient api =  ApiClientFactory.getClient(false);

			// Only the single list entry is used; its id and quantity start the flow, and the item
			// itself is later replaced by the server's copy.
			BillingItem item = items.get(0);

			JSONObject params = new JSONObject();
			params.put("appId", "@app");

			// The flow is seeded with the caller's quantity, comment and item before the status
			// request, since BankStatusCallback checks the item first.
			PurchaseFlow flow = new PurchaseFlow(callback);
			flow.setQuantity(item.getQuantity());
			flow.setComment(comment);
			flow.setBillingItem(item);
			api.request("bankstatus.get", params, flow.getBankStatusCallback());
		}
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}


	/**
	 * Handles bankdebit.get replies for fetchTransaction, passing the parsed transaction or the
	 * error to the wrapped callback.
	 */
	protected static final class GetTransactionCallback extends JsonResponseHandler {
		protected OnProcessTransactionComplete callback;
		GetTransactionCallback (Debit.OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}
		@Override
		public final void onSuccess(JSONObject result) {
			Logger.debug(TAG, "getTransaction - response from server:" + result);
			callback.onSuccess(Transaction.createFromJson(result));
		}

		@Override
		public final void onFailure(Throwable error, String description) {
			Logger.error(TAG, "getTransaction - request failure due to not connecting to the server: " + error.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject data) {
			Logger.error(TAG, "getTransaction - request failure: " + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}

	/**
	 * Handles bankdebit.update replies for the state-change methods; it has the same shape as
	 * GetTransactionCallback but its own log label.
	 */
	protected static final class ProcessTransactionCallback extends JsonResponseHandler {
		protected OnProcessTransactionComplete callback;
		ProcessTransactionCallback (Debit.OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}


		@Override
		public final void onSuccess(JSONObject result) {
			Logger.debug(TAG, "processTransaction - response from server:" + result);
			callback.onSuccess(Transaction.createFromJson(result));
		}

		@Override
		public final void onFailure(Throwable error, String description) {
			Logger.error(TAG, "processTransaction - request failure due to not connecting to the server: " + error.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}

		@Override
		public final void onError(Error error, JSONObject data) {
			Logger.error(TAG, "processTransaction - request failure: " + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}

	/**
	 * Shared base for the two bankstatus.get handlers, giving them the enabled check and the
	 * sales-stopped warning.
	 */
	protected static abstract class DebitCallbackBase extends JsonResponseHandler {
		DebitCallbackBase() {
			super(null);
		}

		/**
		 * Returns true only when "enabled" is present and reads as true; org.json getBoolean also
		 * accepts the strings "true" and "false", so {"enabled":"true"} gives true, while
		 * {"enabled":1} throws, is logged, and gives false.
		 */
		protected final static boolean isEnabled(JSONObject result) {
			if (result == null)
				return false;
			if (result.has("enabled") == false)
				return false;
			boolean enabled = false;
			try {
				enabled = result.getBoolean("enabled");
			} catch (JSONException e) {
				Logger.warn(TAG, "cannot fetch \"enabled\" value as boolean value.", e);
			}
			return enabled;
		}
		/**
		 * The warning is best effort: an SDKException is logged and the caller goes on to report
		 * 503.
		 */
		protected final static void showSalesStoppedWarning() {
			String title = ResourceStrings.getString("販売停止");
			String message = ResourceStrings.getString("現在このゲームではアイテム販売を停止しております");
			String button = ResourceStrings.getString("閉じる");
			try {
				AlertDialogController.getInstance().showOkDialog(title, message, button, null);
			} catch (SDKException e) {
				Logger.warn(TAG, "Ralnevan is not initialized.", e);
			}
		}
	}
}
