/*
 * Native function that opens the portal app and, when its dialog is dismissed, dispatches the one
 * callback id read from the arguments, with no payload. Exceptions while parsing or launching go
 * to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Service;

public class Service_launchPortalApp implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);
			final String onDissmissId = parser.nextString();
			parser.finish();
			
			Service.OnDialogComplete cb = new Service.OnDialogComplete() {
				@Override
				public void onDismiss() {
					// No error path exists here, so dismissal is the only outcome reported.
					Dispatcher.dispatch(context, onDissmissId);
				}
			};
			
			Service.launchPortalApp(cb);
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}

		return null;
	}

	
}
