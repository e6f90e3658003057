/*
 * Adapts a GamesClient to GamesClientHelper by passing each call straight through. It registers
 * itself as both connection callback and failure listener, so every outcome from the client
 * reaches the one listener given at construction. The UI methods launch the client's intents
 * through the bound activity, whose onActivityResult has to tell the request codes apart. A
 * failure reaches onError only when it has no resolution or the resolution cannot be started.
 * Otherwise nothing is reported here, and the activity's handling of REQUEST_RESOLVE decides what
 * happens next.
 */
package com.obtarel.googleplay.services.game.helper.impl;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.obtarel.googleplay.services.game.helper.GamesClientHelper;

/**
 * GamesClientHelper over a GamesClient bound to the activity. A connection failure with a
 * resolution starts it for request code 10001; the activity reports the result. The achievements
 * UI returns with request code 10004, the leaderboard UIs with 10003.
 */
public class GamesClientHelperImpl implements GamesClientHelper,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	public static final int REQUEST_RESOLVE = 10001;
	public static final int REQUEST_LEADERBOARDS = 10003;
	public static final int REQUEST_ACHIEVEMENTS = 10004;

	private final Activity activity;
	private final GamesClientHelperListener listener;
	private final GamesClient client;

	public GamesClientHelperImpl(Activity activity, GamesClientHelperListener listener) {
		this.activity = activity;
		this.listener = listener;
		// this is passed twice, as ConnectionCallbacks and as OnConnectionFailedListener. The
		// client is built once, so every connect and disconnect reuses it.
		this.client = new GamesClient.Builder(activity, this, this).create();
	}

	@Override
	public void connect() {
		client.connect();
	}

	@Override
	public void disconnect() {
		client.disconnect();
	}

	@Override
	public boolean isConnecting() {
		return client.isConnecting();
	}

	@Override
	public boolean isConnected() {
		return client.isConnected();
	}

	@Override
	public void incrementAchievement(String achievementId, int steps) {
		client.incrementAchievement(achievementId, steps);
	}

	@Override
	public void submitScore(String leaderboardId, long score) {
		client.submitScore(leaderboardId, score);
	}

	@Override
	public void unlockAchievement(String achievementId) {
		client.unlockAchievement(achievementId);
	}

	@Override
	public void openAchievementUI() {
		activity.startActivityForResult(client.getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
	}

	@Override
	public void openAllLeaderboardsUI() {
		activity.startActivityForResult(client.getAllLeaderboardsIntent(), REQUEST_LEADERBOARDS);
	}

	@Override
	public void openLeaderboardUI(String leaderboardId) {
		activity.startActivityForResult(client.getLeaderboardIntent(leaderboardId),
				REQUEST_LEADERBOARDS);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		listener.onConnected(connectionHint);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			listener.onError(result);
			return;
		}
		try {
			// Starts the resolution screen; no listener call is made on this path.
			result.startResolutionForResult(activity, REQUEST_RESOLVE);
		} catch (IntentSender.SendIntentException e) {
			// When the resolution intent cannot be sent, the original result is reported as if it
			// had no resolution.
			listener.onError(result);
		}
	}

}
