/*
 * Native function that opens a profile screen for the given user id and dispatches the dismiss
 * callback id, without payload, once that screen is closed. Arguments are read as user id, then
 * dismiss id. Exceptions go to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Service;

public class Service_openUserProfile implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);
			String userId = parser.nextString();
			final String onDissmissId = parser.nextString();
			parser.finish();
			
			Service.OnDialogComplete cb = new Service.OnDialogComplete() {
				@Override
				public void onDismiss() {
					Dispatcher.dispatch(context, onDissmissId);
				}
			};
			
			Service.openUserProfile(userId, cb);
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}

		return null;
	}

	
}
