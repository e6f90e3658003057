/*
 * Fetches one leaderboard by id, restricted to the requested fields. On success it dispatches the
 * converted leaderboard under the success id, and on failure it dispatches the Error object under
 * the error id.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;

import org.json.JSONArray;

public class Leaderboard_getLeaderboard implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Arguments are read in this order: leaderboard id, field list, success id, error id.
			// The AIR caller must send them the same way.
			final ArgsParser parser = new ArgsParser(args);
			String leaderboardId = parser.nextString();
			Leaderboard.Field[] fields = parser.nextLeaderFields();
			final String onGetLeaderboardSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Leaderboard.OnGetLeaderboardComplete callback = new Leaderboard.OnGetLeaderboardComplete() {
				@Override
				public void onSuccess(LeaderboardResponse leaderResponse) {
					try {
						// A single converted leaderboard object is placed at index 0 of the
						// dispatched array.
						JSONArray args = new JSONArray();
						args.put(Convert.leaderToJSON(leaderResponse));
						Dispatcher.dispatch(context, onGetLeaderboardSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}
				
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Leaderboard.getLeaderboard(leaderboardId, fields, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
