/*
 * Shows the logout dialog and maps its two outcomes to two id strings supplied by the AIR caller,
 * dispatching one or the other. Any exception during parsing or launch is passed to
 * Dispatcher.exception.
 */
package com.ralnevan.air.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.android.Ralnevan;

public class Ralnevan_showLogoutDialog implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// The success id must come before the cancel id in the arguments, because they are
			// read in that order.
			final ArgsParser parser = new ArgsParser(args);
			final String onLogoutSuccessId = parser.nextString();
			final String onLogoutCancelId = parser.nextString();
			parser.finish();
			Ralnevan.OnLogoutComplete callback = new Ralnevan.OnLogoutComplete() {
				@Override
				public void onSuccess() {
					Dispatcher.dispatch(context, onLogoutSuccessId);
				}

				@Override
				public void onCancel() {
					Dispatcher.dispatch(context, onLogoutCancelId);
				}
			};
			Ralnevan.showLogoutDialog(callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
