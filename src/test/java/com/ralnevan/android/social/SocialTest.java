/*
 * Exercises the social APIs for alice, whom setUp signs in as 1001, against the data of the SignIn
 * harness's server. Every call reports to the shared Got, which queues each callback's value;
 * next() waits for one value and the test compares it, often after ids() has reduced a list to a
 * string of ids. Several tests also read the server's data through sdk.social() to check what a
 * call wrote. Within a test, each next() takes the oldest value, so one call's result must be
 * taken before the next call's result is checked.
 */
package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.Error;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.jp.bridge.LeaderboardApi;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.social.jp.Textdata.TextdataEntry;
import com.ralnevan.android.utils.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social APIs, called by a signed-in user (alice, 1001) against the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private SignIn sdk;
    /**
     * The id that signIn returned; setUp requires it to be "1001".
     */
    private String me;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty Got.
     */
    private final Got got = new Got();

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        me = sdk.signIn("alice", "alice-pass");
        assertEquals("1001", me);
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * Turns a list into one comparable string. A User gives its id and a LeaderboardResponse its
     * id; anything else is cast to LeaderboardTopScore and gives userId#rank, so three scores give
     * "[1004#1, 1001#2, 1002#3]". An element of any other type throws ClassCastException.
     */
    private static String ids(List<?> list) {
        List<String> ids = new ArrayList<String>();
        for (Object o : list) {
            ids.add(o instanceof User ? ((User) o).getId() : o instanceof LeaderboardResponse
                    ? ((LeaderboardResponse) o).getId() : ((LeaderboardTopScore) o).getUserId() + "#" + ((LeaderboardTopScore) o).getRank());
        }
        return ids.toString();
    }

    @Test
    public void peopleAreTheServersUsersAndFriends() throws Exception {
        People.getCurrentUser(null, got);
        User alice = got.next();
        assertEquals("1001 Alice Alice Arai true 24", alice.getId() + " " + alice.getNickname() + " "
                + alice.getDisplayName() + " " + alice.isHasApp() + " " + alice.getAge());
        // Only NICKNAME is requested for carol, yet isHasApp is still expected to read false.
        People.getUser("1003", new User.Field[] {User.Field.NICKNAME}, got);
        User carol = got.next();
        assertEquals("Carol false", carol.getNickname() + " " + carol.isHasApp());
        // The result keeps the requested order (1004 before 1002) rather than sorting the ids.
        People.getUsers(new ArrayList<String>(Arrays.asList("1004", "1002")), null, got);
        assertEquals("[1004, 1002]", ids(got.<List<?>>next()));
        // Friend lists also deliver a PagingResult, which Got keeps in paging; its total is
        // checked right after next().
        People.getFriends("@me", null, null, got);
        assertEquals("[1002, 1003]", ids(got.<List<?>>next()));
        assertEquals(2, got.paging.total);
        // Only the friends who have the game are listed: of 1002 and 1003, just 1002, with a total
        // of 1.
        People.getFriendsWithGame("1001", null, null, got);
        assertEquals("[1002]", ids(got.<List<?>>next()));
        assertEquals(1, got.paging.total);
    }

    @Test
    public void aPostedScoreIsRankedUntilDeleted() throws Exception {
        Leaderboard.getLeaderboard("101", null, got);
        LeaderboardResponse board = got.next();
        assertEquals("Fastest clear true 600.0", board.getTitle() + " " + board.getReverse() + " " + board.getDefaultScore());
        Leaderboard.getLeaderboards(new ArrayList<String>(Arrays.asList("101")), null, got);
        assertEquals("[101]", ids(got.<List<?>>next()));
        Leaderboard.getAllLeaderboards(null, got);
        // All boards are listed, 100 then 101, although only 101 was fetched by id above.
        assertEquals("[100, 101]", ids(got.<List<?>>next()));

        // Posting 850 on board 100 ranks alice second. The next assertion confirms that the
        // server's scores map holds 850 under 1001.
        Leaderboard.updateCurrentUserScore("100", 850, got);
        LeaderboardTopScore posted = got.next();
        assertEquals("1001 850.0 2", posted.getUserId() + " " + posted.getValue() + " " + posted.getRank());
        assertEquals(850, sdk.social().getJSONObject("scores").getJSONObject("100").getDouble("1001"), 0);
        PagingOption paging = new PagingOption();
        Leaderboard.getTopScoresList("100", null, paging, got);
        // The top scores are 1004, alice, then 1002. The friends' list leaves alice out and ranks
        // 1002 first among them.
        assertEquals("[1004#1, 1001#2, 1002#3]", ids(got.<List<?>>next()));
        Leaderboard.getFriendsScoresList("100", null, paging, got);
        assertEquals("[1002#1]", ids(got.<List<?>>next()));
        Leaderboard.getScore("100", me, null, got);
        LeaderboardTopScore score = got.next();
        // getDisplayValue renders the score as "850", without the ".0" that getValue shows.
        assertEquals("850 2", score.getDisplayValue() + " " + score.getRank());

        // Deleting removes alice's key from the scores map, and 1002 moves up to rank 2.
        Leaderboard.deleteCurrentUserScore("100", got);
        assertEquals("done", got.next());
        assertFalse(sdk.social().getJSONObject("scores").getJSONObject("100").has("1001"));
        Leaderboard.getTopScoresList("100", null, paging, got);
        assertEquals("[1004#1, 1002#2]", ids(got.<List<?>>next()));
    }

    @Test
    public void appdataIsTheUsersOwn() throws Exception {
        Appdata.getEntries(null, got);
        // The HashMap is copied into a TreeMap so that toString has a fixed key order.
        assertEquals("{level=4, weapon=sword}", new TreeMap<String, String>(got.<HashMap<String, String>>next()).toString());
        HashMap<String, String> update = new HashMap<String, String>();
        update.put("level", "5");
        update.put("shield", "oak");
        Appdata.updateEntries(update, got);
        // updateEntries reports the keys it wrote. They are sorted through a TreeSet because the
        // update came from a HashMap, whose order is unspecified.
        assertEquals("[level, shield]", new TreeSet<String>(got.<List<String>>next()).toString());
        Appdata.deleteEntries(new ArrayList<String>(Arrays.asList("weapon")), got);
        assertEquals("[weapon]", got.next().toString());
        // After the update and the delete, the server holds level 5 and shield under keys 12000
        // then 1001, and weapon is gone.
        assertEquals("{\"level\":\"5\",\"shield\":\"oak\"}",
                sdk.social().getJSONObject("appdata").getJSONObject("12000").getJSONObject("1001").toString());
        Appdata.getEntries(new ArrayList<String>(Arrays.asList("shield")), got);
        assertEquals("{shield=oak}", got.next().toString());
    }

    @Test
    public void textdataEntriesAreCreatedUpdatedAndDeletedInAGroup() throws Exception {
        TextdataEntry entry = new TextdataEntry();
        entry.setData("Count me in");
        entry.setStatus(1);
        // The new entry gets id 2 with alice as writer. The group then holds 2 entries, so one
        // existed before.
        Textdata.createEntry("board", entry, got);
        TextdataEntry created = got.next();
        assertEquals("2 1001 board", created.getEntryId() + " " + created.getWriterId() + " " + created.getGroupName());
        Textdata.getEntries("board", null, got);
        assertEquals(2, got.<List<?>>next().size());

        entry.setData("Full already");
        // The same TextdataEntry object, now holding new data, updates entry 2.
        Textdata.updateEntry("board", "2", entry, got);
        assertEquals("done", got.next());
        Textdata.getEntries("board", new ArrayList<String>(Arrays.asList("2")), got);
        assertEquals("Full already", got.<List<TextdataEntry>>next().get(0).getData());

        Textdata.deleteEntry("board", "2", got);
        assertEquals("done", got.next());
        // After the delete, one entry remains in the board group on the server.
        assertEquals(1, sdk.social().getJSONObject("textdata").getJSONObject("12000").getJSONArray("board").length());
    }

    @Test
    public void blacklistProfanityAndTokenAuthorization() throws Exception {
        // The callback gets those of the given ids that are blacklisted: "[1003]" for carol and
        // "[]" for 1002.
        Blacklist.checkBlacklist(me, "1003", null, got);
        assertEquals("[1003]", got.next().toString());
        Blacklist.checkBlacklist(me, "1002", null, got);
        assertEquals("[]", got.next().toString());

        Profanity.checkProfanity("Oh DARN, lost again", got);
        // The boolean callback is autoboxed, so Boolean.TRUE and Boolean.FALSE are compared.
        assertEquals(Boolean.TRUE, got.next());
        Profanity.checkProfanity("good game", got);
        assertEquals(Boolean.FALSE, got.next());

        // Authorizing a request token yields a verifier. The server's record for that token must
        // then hold the same verifier and alice's id.
        Auth.authorizeToken("rt-12000-castle", got);
        String verifier = got.next();
        JSONObject token = sdk.social().getJSONObject("requestTokens").getJSONObject("rt-12000-castle");
        assertEquals(token.getString("verifier") + " 1001", verifier + " " + token.getString("userId"));
    }

    @Test
    public void errorsReachTheCallback() throws Exception {
        // A null id fails with BAD_REQUEST. values.remove(0) does not wait, so the error must
        // already be recorded when the call returns.
        Leaderboard.getLeaderboard(null, null, got);
        assertEquals(ErrorCode.BAD_REQUEST.getCode(), ((Error) got.values.remove(0)).getCode());

        Leaderboard.getLeaderboard("999", null, got);
        // An unknown id gives the server's 404, and the Error's toString is expected as
        // code:message.
        assertEquals("404:no such leaderboard: 999", got.next().toString());

        // The API domain is pointed at port 1 on localhost, where nothing is expected to listen,
        // so the next call fails with NETWORK_UNAVAILABLE.
        ApiConfig.getInstance().setHostConfig(new JSONObject().put("pfApiDomain", "127.0.0.1:1"));
        Appdata.getEntries(null, got);
        assertEquals(ErrorCode.NETWORK_UNAVAILABLE.getCode(), got.<Error>next().getCode());

        // The config is saved and restored around the bridge call. With no server config, that
        // call fails with RALNEVAN_NOT_INITIALIZED, which is read without waiting because it is
        // recorded during the call.
        ApiConfig config = ApiConfig.getInstance();
        ApiConfig.setServerConfig(null);
        LeaderboardApi.getLeaderboard("100", null, got);
        ApiConfig.setServerConfig(config);
        assertEquals(ErrorCode.RALNEVAN_NOT_INITIALIZED.getCode(), ((Error) got.values.remove(0)).getCode());
    }

    /** Records what each callback is given ("done" for a bare onSuccess, the error for onError). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static final class Got implements People.OnGetUserComplete, People.OnGetUsersComplete,
            Leaderboard.OnGetLeaderboardComplete, Leaderboard.OnGetLeaderboardsComplete,
            Leaderboard.OnGetAllLeaderboardsComplete, Leaderboard.OnGetTopScoresListComplete,
            Leaderboard.OnGetFriendsScoresListComplete, Leaderboard.OnGetScoreComplete,
            Leaderboard.OnUpdateCurrentUserScoreComplete, Leaderboard.OnDeleteCurrentUserScoreComplete,
            Appdata.OnGetEntriesComplete, Appdata.OnUpdateEntriesComplete, Appdata.OnDeleteEntriesComplete,
            Textdata.OnGetEntriesComplete, Textdata.OnCreateEntryComplete, Textdata.OnUpdateEntryComplete,
            Blacklist.OnCheckBlacklistComplete, Profanity.OnCheckProfanityComplete, Auth.OnAuthorizeTokenComplete {
        // Outcomes in arrival order. Tests read them through next(), or through values.remove(0)
        // for outcomes delivered during the call itself.
        final List<Object> values = new ArrayList<Object>();
        // Paging of the latest paged list; each such callback overwrites it.
        PagingResult paging;

        /** Waits for the next outcome, running what the SDK posts to the main thread. */
        <T> T next() throws InterruptedException {
            SignIn.await(() -> !values.isEmpty());
            // The cast is unchecked, so a wrong type argument fails only where the caller uses the
            // value, as a ClassCastException.
            return (T) values.remove(0);
        }

        public void onSuccess(User user) { values.add(user); }
        // paging is set before the list is queued, so when next() sees the list, its paging is
        // already in place.
        public void onSuccess(ArrayList list, PagingResult paging) { this.paging = paging; values.add(list); }
        public void onSuccess(LeaderboardResponse leaderboard) { values.add(leaderboard); }
        public void onSuccess(LeaderboardTopScore score) { values.add(score); }
        public void onSuccess() { values.add("done"); }
        public void onSuccess(HashMap entries) { values.add(entries); }
        public void onSuccess(ArrayList list) { values.add(list); }
        public void onSuccess(TextdataEntry entry) { values.add(entry); }
        // Autoboxed to Boolean before it is queued.
        public void onSuccess(boolean containsProfanity) { values.add(containsProfanity); }
        public void onSuccess(String verifier) { values.add(verifier); }
        public void onError(Error error) { values.add(error); }
    }
}
