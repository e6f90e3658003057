/*
 * Holds only the callback that reports one inventory item or an error.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;

/**
 * Types of the bank inventory.
 */
public class Inventory {

	public interface OnGetItemComplete {
		void onSuccess(ItemData item);
		void onError(Error error);
	}
}
