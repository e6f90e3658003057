package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.social.PeopleBridge;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

/**
 * Provides people related functionality such as getting a single user or a list of users.
 *
 */
public class People {

	/**
	 * Fetch fields of currently logged in user.
	 *
	 * @param fields the desired fields
	 * @param callback the callback to manage post fetch action
	 */
	public static void getCurrentUser(User.Field[] fields , OnGetUserComplete callback) {
		// Both branches make the same bridge call. On any platform other than Japan or Korea
		// nothing is requested and the callback is never invoked, so callers should not wait on it
		// there.
		if (Platform.isJapan()) {
			PeopleBridge.getCurrentUser(fields, callback);
		}
		else if (Platform.isKorea()) {
			PeopleBridge.getCurrentUser(fields, callback);
		}
	}
	/**
	 * Fetch fields of specified user.
	 *
	 * @param userId the ID of the user to fetch
	 * @param fields the desired fields
	 * @param callback the callback to manage post fetch action
	 */
	public static void getUser(String userId, User.Field[] fields , OnGetUserComplete callback) {
		// Same platform gate as getCurrentUser: outside Japan and Korea the request is dropped
		// without calling onError.
		if (Platform.isJapan()) {
			PeopleBridge.getUser(userId, fields, callback);
		}
		else if (Platform.isKorea()) {
			PeopleBridge.getUser(userId, fields, callback);
		}
	}

	/**
	 * Fetch fields of specified list of users.
	 *
	 * @param userIds the list of user ids to fetch
	 * @param fields the desired fields
	 * @param callback the callback to manage post fetch action
	 */
	public static void getUsers(ArrayList<String> userIds, User.Field[] fields , OnGetUsersComplete callback) {
		// The list goes to the bridge as given; on other platforms neither onSuccess nor onError
		// is ever called.
		if (Platform.isJapan()) {
			PeopleBridge.getUsers(userIds, fields, callback);
		}
		else if (Platform.isKorea()) {
			PeopleBridge.getUsers(userIds, fields, callback);
		}
	}

	/**
	 * Fetch fields of friends for specified user.
	 *
	 * @param userId the user id to fetch
	 * @param fields the desired fields
	 * @param pagingOption the paging option
	 * @param callback the callback to manage post fetch action
	 */
	public static void getFriends(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete callback) {
		// pagingOption passes through unchanged; outside Japan and Korea no request is made and
		// the callback stays silent.
		if (Platform.isJapan()) {
			PeopleBridge.getFriends(userId, fields, pagingOption, callback);
		}
		else if (Platform.isKorea()) {
			PeopleBridge.getFriends(userId, fields, pagingOption, callback);
		}
	}

	/**
	 * Fetch fields of friends with game for specified user.
	 *
	 * @param userId the user id to fetch
	 * @param fields the desired fields
	 * @param pagingOption the paging option
	 * @param callback the callback to manage post fetch action
	 */
	public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete callback) {
		// Same gate as getFriends; keep the two in step if a platform is added.
		if (Platform.isJapan()) {
			PeopleBridge.getFriendsWithGame(userId, fields, pagingOption, callback);
		}
		else if (Platform.isKorea()) {
			PeopleBridge.getFriendsWithGame(userId, fields, pagingOption, callback);
		}
	}

	/**
	 * Called on success or error of retrieving a single user
	 */
	public interface OnGetUserComplete {
	    /**
	     * Return the fetched user
	     *
	     * @param user the requested user
	     */
	    void onSuccess(User user);
	    /**
	     * A problem occurred preventing completion of the requested operation
	     *
	     * @param error  error
	     */
	    void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Called on success or error of retrieving a list of users
	 */
	public interface OnGetUsersComplete {
	    /**
	     * The requested users have been fetched
	     *
	     * @param users the requested users
	     * @param pagingResult the paging result
	     */
	    void onSuccess(ArrayList<User> users, PagingResult pagingResult);
	    /**
	     * A problem occurred preventing completion of the requested operation
	     *
	     * @param error  error
	     */
	    void onError(com.ralnevan.android.Error error);
	}
}
