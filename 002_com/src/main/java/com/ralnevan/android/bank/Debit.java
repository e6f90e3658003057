/*
 * Groups the data and callback types of a debit: a Transaction read leniently from JSON, its
 * BillingItems, and interfaces that report a processed transaction, with or without a dialog that
 * can be canceled.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Types of the bank's debit transactions.
 */
public class Debit {

	/** An item and how many of it. */
	public static class BillingItem {
		private ItemData item;
		private int quantity;

		public ItemData getItem() {
			return item;
		}

		public void setItem(ItemData item) {
			this.item = item;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		@Override
		public String toString() {
			return item + " x" + quantity;
		}
	}

	/** A debit transaction: its id, state ("new", "open", "authorized", "canceled", "closed"), comment and items. */
	public static class Transaction {
		/**
		 * Fields start as empty values, so a Transaction built without JSON never returns null
		 * from its getters.
		 */
		private String id = "";
		private String state = "";
		private String comment = "";
		private List<BillingItem> items = new ArrayList<BillingItem>();

		/** Reads "id", "state", "comment" and "items": [{"item": {...}, "quantity": n}]. */
		public static Transaction createFromJson(JSONObject json) {
			Transaction transaction = new Transaction();
			transaction.id = json.optString("id");
			transaction.state = json.optString("state");
			transaction.comment = json.optString("comment");
			JSONArray items = json.optJSONArray("items");
			// A missing or non-array "items" gives an empty list, and entries that are not objects
			// are skipped. An entry without "item" gets an ItemData built from an empty object,
			// with all fields "" or 0.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject entry = items.optJSONObject(i);
				if (entry != null) {
					BillingItem billingItem = new BillingItem();
					JSONObject item = entry.optJSONObject("item");
					billingItem.setItem(ItemData.createFromJson(item != null ? item : new JSONObject()));
					// A missing quantity reads as 0.
					billingItem.setQuantity(entry.optInt("quantity"));
					transaction.items.add(billingItem);
				}
			}
			return transaction;
		}

		public String getState() {
			return state;
		}

		public List<BillingItem> getItems() {
			// Returns the live list, so changes made by the caller alter this transaction.
			return items;
		}

		@Override
		public String toString() {
			return "Transaction{id=" + id + ", state=" + state + ", comment=" + comment + ", items=" + items + "}";
		}
	}

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);
		void onError(Error error);
	}

	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction transaction);
		void onError(Error error);
		void onCancel();
	}
}
