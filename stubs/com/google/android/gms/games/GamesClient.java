// Stand-in for Play services' com.google.android.gms.games.GamesClient: a plain games service
// that keeps the achievements and scores it is sent in memory. A connect is answered on the main
// looper with the service's status (SUCCESS unless the host sets a ConnectionResult error code).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GamesClient {
	public static int status = ConnectionResult.SUCCESS;
	public static final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
	public static final Set<String> unlockedAchievements = new HashSet<String>();
	public static final Map<String, Long> bestScores = new HashMap<String, Long>();

	private final Handler handler;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private boolean connecting;
	private boolean connected;

	private GamesClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.handler = new Handler(context.getMainLooper());
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public static class Builder {
		private final GamesClient client;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			client = new GamesClient(context, callbacks, failedListener);
		}

		public GamesClient create() {
			return client;
		}
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				if (status == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(new Bundle());
				} else {
					Intent signIn = status == ConnectionResult.SIGN_IN_REQUIRED
							? new Intent("com.google.android.gms.games.SIGN_IN") : null;
					failedListener.onConnectionFailed(new ConnectionResult(status, signIn));
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void unlockAchievement(String id) {
		checkConnected();
		unlockedAchievements.add(id);
	}

	public void incrementAchievement(String id, int numSteps) {
		checkConnected();
		Integer steps = achievementSteps.get(id);
		// Steps here grow without a cap and never unlock the achievement; the games service
		// unlocks an incremental achievement once its total steps are reached.
		achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
	}

	public void submitScore(String leaderboardId, long score) {
		checkConnected();
		Long best = bestScores.get(leaderboardId);
		// Only a higher score replaces the best here, while a Play Games leaderboard can be set so
		// that lower scores rank better.
		if (best == null || score > best) {
			bestScores.put(leaderboardId, score);
		}
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("GamesClient is not connected");
		}
	}
}
