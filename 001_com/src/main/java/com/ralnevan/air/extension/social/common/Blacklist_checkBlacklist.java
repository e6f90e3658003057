/*
 * Checks a blacklist for a user and a target user with a paging option, all read from the AIR
 * arguments. On success it dispatches the blacklisted ids together with the paging result; on
 * failure it dispatches the Error object under the error id.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Blacklist;

import java.util.ArrayList;

import org.json.JSONArray;

public class Blacklist_checkBlacklist implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// The order of reads is fixed: user id, target user id, paging option, success id,
			// error id.
			final ArgsParser parser = new ArgsParser(args);
			String userId = parser.nextString();
			String targetUserId = parser.nextString();
			PagingOption pagingOption = parser.nextPagingOption();
			final String onSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Blacklist.OnCheckBlacklistComplete callback = new Blacklist.OnCheckBlacklistComplete() {
				@Override
				public void onSuccess(ArrayList<String> blacklistedIds, PagingResult pagingResult) {
					try {
						// The success payload is a two-element array: index 0 holds the id list
						// converted by Convert, and index 1 holds the paging result. AIR handlers
						// must rely on this order.
						JSONArray args = new JSONArray();
						args.put(Convert.stringListToJSON(blacklistedIds));
						args.put(Convert.pagingResultToJSON(pagingResult));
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
			Blacklist.checkBlacklist(userId, targetUserId, pagingOption, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
