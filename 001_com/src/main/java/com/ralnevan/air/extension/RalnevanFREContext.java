/*
 * Builds the name-to-function table once in the constructor, and getFunctions hands that same map
 * to the runtime. It also subscribes an anonymous listener to the SDK's ActivityStateManager,
 * which acts only on callbacks for this context's activity, and dispose unsubscribes it. If no
 * state manager exists when the context is created, the listener is never added. Pause tracking
 * then stays off for this context's whole lifetime, even if the SDK is initialized later.
 */
package com.ralnevan.air.extension;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.ralnevan.air.extension.ad.RalnevanAdEventReporter_sendCustomEvent;
import com.ralnevan.air.extension.bank.Account_getBalance;
import com.ralnevan.air.extension.social.common.Auth_authorizeToken;
import com.ralnevan.air.extension.social.common.Blacklist_checkBlacklist;
import com.ralnevan.air.extension.social.common.Leaderboard_deleteCurrentUserScore;
import com.ralnevan.air.extension.social.common.Leaderboard_getAllLeaderboards;
import com.ralnevan.air.extension.social.common.Leaderboard_getLeaderboard;
import com.ralnevan.air.extension.social.common.Leaderboard_getScore;
import com.ralnevan.air.extension.social.common.Leaderboard_getTopScoresList;
import com.ralnevan.air.extension.social.common.Leaderboard_updateCurrentUserScore;
import com.ralnevan.air.extension.social.common.People_getCurrentUser;
import com.ralnevan.air.extension.social.common.People_getUser;
import com.ralnevan.air.extension.social.common.People_getUsers;
import com.ralnevan.air.extension.social.common.Profanity_checkProfanity;
import com.ralnevan.air.extension.social.common.RemoteNotification_setListener;
import com.ralnevan.air.extension.social.common.Service_launchPortalApp;
import com.ralnevan.air.extension.social.common.Service_openUserProfile;
import com.ralnevan.air.extension.social.jp.Service_openDocument;
import com.ralnevan.air.extension.social.jp.Service_shareMessage;
import com.ralnevan.air.extension.social.jp.Textdata_updateEntry;
import com.ralnevan.android.ActivityStateManager;

import java.util.HashMap;
import java.util.Map;

/**
 * AIR context that exposes the SDK functions, each under its class name without the package.
 * While it lives, the host activity's pause and resume, which the host forwards to the SDK
 * (Ralnevan.onPause/onResume), set SharedInstance.isPaused.
 */
public class RalnevanFREContext extends FREContext {
	/**
	 * Keys are simple class names. Two functions with the same simple name in different packages
	 * would share a key, and the later registration would replace the earlier one.
	 */
	private Map<String, FREFunction> map = new HashMap<String, FREFunction>();

	private final ActivityStateManager.ActivityListener hostListener = new ActivityStateManager.ActivityListenerAdapter() {
		@Override
		public void onPaused(Activity activity) {
			// Callbacks for any other activity are ignored; the check compares identity with the
			// activity the runtime attached to this context.
			if (activity == getActivity()) {
				SharedInstance.getInstance().isPaused = true;
			}
		}

		@Override
		public void onResumed(Activity activity) {
			if (activity == getActivity()) {
				SharedInstance.getInstance().isPaused = false;
			}
		}
	};

	public RalnevanFREContext() {
		// The Ralnevan_ classes have no import, so they resolve to this package. Every registered
		// class needs a public no-argument constructor.
		register(Ralnevan_addDashboardObserver.class);
		register(Ralnevan_openUpgradeDialog.class);
		register(Ralnevan_showLogoutDialog.class);
		register(RalnevanAdEventReporter_sendCustomEvent.class);
		register(Account_getBalance.class);
		register(Auth_authorizeToken.class);
		register(Blacklist_checkBlacklist.class);
		register(Leaderboard_deleteCurrentUserScore.class);
		register(Leaderboard_getAllLeaderboards.class);
		register(Leaderboard_getLeaderboard.class);
		register(Leaderboard_getScore.class);
		register(Leaderboard_getTopScoresList.class);
		register(Leaderboard_updateCurrentUserScore.class);
		register(People_getCurrentUser.class);
		register(People_getUser.class);
		register(People_getUsers.class);
		register(Profanity_checkProfanity.class);
		register(RemoteNotification_setListener.class);
		register(Service_launchPortalApp.class);
		register(Service_openUserProfile.class);
		register(Service_openDocument.class);
		register(Service_shareMessage.class);
		register(Textdata_updateEntry.class);
		// Registration has already run by this point, so the functions are available even when the
		// SDK is not initialized.
		if (ActivityStateManager.hasInstance()) {
			ActivityStateManager.getInstance().addListener(hostListener);
		} else {
			Log.w(RalnevanFREExtension.TAG, "SDK not initialized: pause and resume are not followed");
		}
	}

	@Override
	public void dispose() {
		Log.i(RalnevanFREExtension.TAG, "RalnevanFREContext#dispose()");
		// Guarded the same way as in the constructor, so dispose does nothing when no manager
		// exists.
		if (ActivityStateManager.hasInstance()) {
			ActivityStateManager.getInstance().removeListener(hostListener);
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		return map;
	}

	/**
	 * Creates klass through its no-argument constructor and stores it under its simple class
	 * name. If creation fails, the error goes to Dispatcher and no entry is added.
	 */
	private void register(Class<? extends FREFunction> klass) {
		String name = klass.getSimpleName();
		try {
			// newInstance needs an accessible no-argument constructor. Any failure, including one
			// thrown by the constructor itself, is caught, so the remaining functions still
			// register.
			map.put(name, klass.newInstance());
		} catch (Exception e) {
			Dispatcher.exception(this, e);
		}
		// This line is logged even when creation failed, so a "register" line does not prove the
		// function is in the map.
		Log.i(RalnevanFREExtension.TAG, "register: " + name);
	}

}
