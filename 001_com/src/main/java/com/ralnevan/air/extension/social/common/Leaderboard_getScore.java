/*
 * Fetches one user's score on a leaderboard, restricted to the requested fields. The result is
 * dispatched under the caller's success id, or the Error object under the error id. Parsing
 * failures go to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;

import org.json.JSONArray;

public class Leaderboard_getScore implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// The order of reads is leaderboard id, user id, fields, success id, error id;
			// changing the order would shift every value.
			final ArgsParser parser = new ArgsParser(args);
			String leaderboardId = parser.nextString();
			String userId = parser.nextString();
			Leaderboard.Field[] fields = parser.nextLeaderFields();
			final String onGetScoreSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Leaderboard.OnGetScoreComplete callback = new Leaderboard.OnGetScoreComplete() {
				@Override
				public void onSuccess(LeaderboardTopScore leaderTopScore) {
					try {
						// The score is converted by Convert.leaderTopToJSON and sent as the only
						// element of the array.
						JSONArray args = new JSONArray();
						args.put(Convert.leaderTopToJSON(leaderTopScore));
						Dispatcher.dispatch(context, onGetScoreSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}
				
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Leaderboard.getScore(leaderboardId, userId, fields, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
