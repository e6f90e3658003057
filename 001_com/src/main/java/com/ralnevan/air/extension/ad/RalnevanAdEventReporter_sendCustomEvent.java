/*
 * Sends a custom ad event under a key read from the AIR arguments, then dispatches either a
 * success id or an error id. The error id is dispatched together with the library's Error object.
 */
package com.ralnevan.air.extension.ad;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.ad.RalnevanAdEventReporter;

public class RalnevanAdEventReporter_sendCustomEvent implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Reading order is the event key, then the success id, then the error id.
			final ArgsParser parser = new ArgsParser(args);
			String customEventKey = parser.nextString();
			final String OnsendCustomEventSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			RalnevanAdEventReporter.OnSendCustomEventComplete callback = new RalnevanAdEventReporter.OnSendCustomEventComplete() {
				@Override
				public void onSuccess() {
					Dispatcher.dispatch(context, OnsendCustomEventSuccessId);
				}

				@Override
				public void onError(com.ralnevan.android.Error e) {
					// The Error object travels with the id, so the AIR side receives the failure
					// details.
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			RalnevanAdEventReporter.sendCustomEvent(customEventKey, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
