/*
 * Authorizes a token read from the AIR arguments. On success it dispatches the verifier string
 * under the caller's success id; on failure it dispatches the Error object under the error id.
 * Setup failures go to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Auth;

import org.json.JSONArray;

public class Auth_authorizeToken implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Arguments are read as token, success id, error id, in that order.
			final ArgsParser parser = new ArgsParser(args);
			String token = parser.nextString();
            final String onSuccessId = parser.nextString();
            final String onErrorId = parser.nextString();
            parser.finish();
            Auth.OnAuthorizeTokenComplete callback = new Auth.OnAuthorizeTokenComplete() {
				@Override
				public void onSuccess(String verifier) {
					try {
						// The verifier is wrapped as the only element of a JSON array, such as
						// ["abc"].
						JSONArray args = new JSONArray();
						args.put(verifier);
						Dispatcher.dispatch(context, onSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}
				
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Auth.authorizeToken(token, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}

}
