/*
 * Native function that fetches the current user with the requested fields and reports the result
 * by callback id. Before dispatch, the user JSON is tagged with a ".class" key. Exceptions from
 * parsing or from starting the lookup go to Dispatcher.exception, while errors that the lookup
 * reports go to the error id.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;

import org.json.JSONArray;
import org.json.JSONObject;

public class People_getCurrentUser implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);

			User.Field[] requestedFields = parser.nextUserFields();
			final String onGetUserSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();

			parser.finish();

			People.OnGetUserComplete cb = new People.OnGetUserComplete() {
				@Override
				public void onSuccess(User user) {
					try {
						JSONObject userObject = user.toJson();
						// The ".class" key carries a fixed class name string next to the user
						// fields. It is put after toJson, so it replaces any ".class" entry that
						// toJson produced.
						userObject.put(".class","com.ralnevan.air.social.User");
						
						JSONArray args = new JSONArray();
						args.put(userObject);
						
						Dispatcher.dispatch(context, onGetUserSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}

				@Override
				public void onError(com.ralnevan.android.Error error) {
					Dispatcher.dispatch(context, onErrorId, error);
				}
			};

			People.getCurrentUser(requestedFields, cb);
		} catch (Exception e) {
			Dispatcher.exception(context, e);

		}

		return null;
	}

}
