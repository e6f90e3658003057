/*
 * Native function that looks up several users from a list of ids and dispatches the list together
 * with paging data. Arguments come as the id list, the field list, the success id and the error
 * id. The success payload is a two-element array: the converted user list first, then the
 * converted paging result. The receiver must read them by position.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;

import java.util.ArrayList;

import org.json.JSONArray;

public class People_getUsers implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);

			ArrayList<String> userIds = parser.nextStringArrayList();
			User.Field[] requestedFields = parser.nextUserFields();
			final String onGetUserSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();

			parser.finish();

			People.OnGetUsersComplete cb = new People.OnGetUsersComplete() {
				@Override
				public void onSuccess(ArrayList<User> userList,
						PagingResult pagingResult) {
					try {

						JSONArray args = new JSONArray();
						args.put(Convert.userListToJSON(userList));
						// Paging data always follows the user list in the array. Swapping the two
						// puts statements would change what the receiver finds at each index.
						args.put(Convert.pagingResultToJSON(pagingResult));

						Dispatcher
								.dispatch(context, onGetUserSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}

				@Override
				public void onError(com.ralnevan.android.Error error) {
					Dispatcher.dispatch(context, onErrorId, error);
				}
			};

			People.getUsers(userIds, requestedFields, cb);
		} catch (Exception e) {
			Dispatcher.exception(context, e);

		}

		return null;
	}

}
