/*
 * Gets the coin balance from the object BalanceFactory builds for the callback. Passes on only the
 * balance's int field, or the error, to the caller.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.BalanceFactory;

/**
 * The current user's bank account.
 */
public class Account {

	public interface OnGetBalanceComplete {
		void onSuccess(int balance);
		void onError(Error error);
	}

	/** Fetches the user's coin balance. */
	public static void getBalance(final OnGetBalanceComplete callback) {
		BalanceFactory.create(callback).getBalance(new BalanceFactory.OnGetBalanceComplete() {
			@Override
			public void onSuccess(BalanceFactory.Balance balance) {
				callback.onSuccess(balance.balance);
			}

			@Override
			public void onError(Error error) {
				callback.onError(error);
			}
		});
	}
}
