/*
 * Fetches a page of top scores for a leaderboard, restricted to the requested fields and the
 * paging option. On success it dispatches the converted score list together with the paging
 * result. On failure it dispatches the error id with the Error object.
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
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;

import java.util.ArrayList;

import org.json.JSONArray;

public class Leaderboard_getTopScoresList implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Reads happen in a fixed order: leaderboard id, fields, paging option, success id,
			// error id.
			final ArgsParser parser = new ArgsParser(args);
			String leaderboardId = parser.nextString();
			Leaderboard.Field[] fields = parser.nextLeaderFields();
			PagingOption pagingOption = parser.nextPagingOption();
			final String onGetTopScoresSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Leaderboard.OnGetTopScoresListComplete callback = new Leaderboard.OnGetTopScoresListComplete() {
				@Override
				public void onSuccess(ArrayList<LeaderboardTopScore> topScore, PagingResult pagingResult) {
					try {
						// The dispatched array holds the score list at index 0 and the paging
						// result at index 1, built the same way as in the other paged calls.
						JSONArray args = new JSONArray();
						args.put(Convert.leaderTopListToJSON(topScore));
						args.put(Convert.pagingResultToJSON(pagingResult));
						Dispatcher.dispatch(context, onGetTopScoresSuccessId, args);
					} catch (Exception e) {
						Dispatcher.exception(context, e);
					}
				}
				
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}
			};
			Leaderboard.getTopScoresList(leaderboardId, fields, pagingOption, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}
