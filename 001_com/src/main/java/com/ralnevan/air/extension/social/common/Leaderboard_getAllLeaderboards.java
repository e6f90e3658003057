/*
 * Fetches all leaderboards, limited to the fields requested in the AIR arguments. On success it
 * dispatches the converted list and the paging result together under the caller's success id. On
 * failure the Error object goes out under the error id.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public class Leaderboard_getAllLeaderboards implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// The field list is read before the two ids; nextLeaderFields supplies it as a
			// Leaderboard.Field array.
			final ArgsParser parser = new ArgsParser(args);
			Leaderboard.Field[] fields = parser.nextLeaderFields();
			final String onGetAllLeaderboardsSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Leaderboard.OnGetAllLeaderboardsComplete callback = new Leaderboard.OnGetAllLeaderboardsComplete() {

				@Override
				public void onSuccess(ArrayList<LeaderboardResponse> leaderResponse, PagingResult pagingResult) {
					try {
						// The payload is [leaderboard list, paging result], each built by Convert.
						// Handlers on the AIR side read them by position.
						JSONArray args = new JSONArray();
						args.put(Convert.leaderListToJSON(leaderResponse));
						args.put(Convert.pagingResultToJSON(pagingResult));
						Dispatcher.dispatch(context, onGetAllLeaderboardsSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}
				
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Leaderboard.getAllLeaderboards(fields, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
