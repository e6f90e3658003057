/*
 * Requests the account balance and dispatches the caller's success id with the balance, or the
 * error id with the Error object. The function itself returns null, so results reach AIR only
 * through these dispatches.
 */
package com.ralnevan.air.extension.bank;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.bank.Account;

import org.json.JSONArray;

public class Account_getBalance implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			final ArgsParser parser = new ArgsParser(args);
			final String OnGetBalanceCompleteSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Account.OnGetBalanceComplete callback = new Account.OnGetBalanceComplete() {

				@Override
				public void onSuccess(int balance) {
					try {
						// The balance becomes a one-element JSON array; a balance of 250 is
						// dispatched as [250].
						JSONArray args = new JSONArray();
						args.put(balance);
						Dispatcher.dispatch(context, OnGetBalanceCompleteSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}

				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Account.getBalance(callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
