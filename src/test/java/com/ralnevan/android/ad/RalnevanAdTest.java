/*
 * Drives the ad SDK's popup, offerwall, custom-event reporter and advertising-id tracking under
 * Robolectric, against a local PlatformServer started for each test. Robolectric's WebView fetches
 * nothing, so after loadAd a test plays the browser itself. browse fetches the URL the SDK loaded
 * and calls the view's WebViewClient in WebView order, tap follows a link through
 * shouldOverrideUrlLoading, and confirmNetworkError answers the SDK's alert. Every listener
 * callback appends a word to the shared events list, so each test checks the whole callback order
 * as one string.
 */
package com.ralnevan.android.ad;

import static com.ralnevan.android.jp.SignIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.R;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.ad.RalnevanAd.FrameId;
import com.ralnevan.android.analytics.AdIdTracker;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.standin.PlatformServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.appAdForce.android.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * JUnit makes a new instance for every test method, so events starts empty and setUp replaces
 * server and activity each time.
 */
@RunWith(RobolectricTestRunner.class)
public class RalnevanAdTest {

    private PlatformServer server;
    private Activity activity;
    /**
     * Callback log in arrival order, filled by the listener and by send, for example "[receive,
     * present, leave, dismiss]".
     */
    private final List<String> events = new ArrayList<String>();
    private final RalnevanAdListener listener = new RalnevanAdListener() {
        public void onReceiveAd(RalnevanAd ad) {
            events.add("receive");
        }

        public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
            // The error code is logged by its name, so a failed page logs as "fail NETWORK_ERROR",
            // as the tests expect.
            events.add("fail " + errorCode);
        }

        public void onPresentScreen(RalnevanAd ad) {
            events.add("present");
        }

        public void onDismissScreen(RalnevanAd ad) {
            events.add("dismiss");
        }

        public void onLeaveApplication(RalnevanAd ad) {
            events.add("leave");
        }
    };

    @Before
    public void setUp() throws Exception {
        // The running server whose recorded requests and data the tests read and change; tearDown
        // stops it.
        server = SignIn.startServer();
        // setup() takes the activity through create, start and resume, so the SDK and its dialogs
        // have a live activity to work with.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Some tests have already stopped the server to force network errors; tearDown calls stop
        // regardless.
        server.stop();
    }

    private void initialize(ServerMode mode) {
        // Game id 12000 comes back in the checks as the SP_SDK_GAME_ID cookie and as the game of a
        // recorded event.
        Ralnevan.initialize(Region.JP, mode, "example-consumer-key", "example-consumer-secret", "12000", activity);
        idle();
    }

    /**
     * Plays the browser for the page the SDK gave the web view: fetches it with the web view's
     * cookies and reports to the view's client as a WebView does, an HTTP error too. Returns the
     * page, or null after a network error.
     */
    private static String browse(WebView view) {
        // The last URL the SDK asked the view to load is the page to fetch.
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebHistoryItem current = view.copyBackForwardList().getCurrentItem();
        // The shadow view keeps no history of its own loads, so the URL is pushed unless it is
        // already the current entry. A reload of the same page therefore adds no second entry,
        // which is what lets back in the offerwall test land on the offerwall page.
        if (current == null || !url.equals(current.getUrl())) {
            shadowOf(view).pushEntryToHistory(url);
        }
        // onPageStarted comes before the fetch, and onPageFinished comes after it on both success
        // and failure, as with a real WebView.
        client.onPageStarted(view, url, null);
        String page = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Sends the cookies the SDK set for this URL, which is how the server sees the game
            // id.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            // A status of 400 or more is reported through onReceivedHttpError, and the body is
            // still read from the error stream. The test therefore gets the server's error page
            // while the SDK sees the failure.
            if (connection.getResponseCode() >= 400) {
                client.onReceivedHttpError(view, request(url), new WebResourceResponse(
                        "text/html", "UTF-8", connection.getResponseCode(), connection.getResponseMessage(), null, null));
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A refused connection, as after server.stop(), is reported as ERROR_CONNECT and
            // leaves page null.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        client.onPageFinished(view, url);
        idle();
        return page;
    }

    /** The request of a page that the view loads itself. */
    private static WebResourceRequest request(String url) {
        // Describes a main-frame GET with no gesture, redirect or headers, matching a top-level
        // page load.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Taps the page's first link that starts with the prefix. */
    private static void tap(WebView view, String page, String prefix) {
        // Quoting keeps the prefix literal, and the group captures the whole href value up to its
        // closing quote.
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        // The client must claim the link by returning true; the view is never asked to load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        idle();
    }

    /** Presses OK on the network error alert; the browser then shows the error page it loads. */
    private static void confirmNetworkError(WebView view) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The SDK shows its error page through loadData rather than a URL, so the HTML is taken
        // from the last loadData call and must contain an h3 heading.
        String html = shadowOf(view).getLastLoadData().data;
        assertTrue(html, html.contains("<h3>"));
        // Records the error page as a data: history entry, so a later back press has that page to
        // step back from.
        shadowOf(view).pushEntryToHistory("data:" + shadowOf(view).getLastLoadData().mimeType + "," + html);
    }

    @Test
    public void popupShowsItsFramePageLeavesTheAppAndClosesOnATapOutside() throws Exception {
        initialize(ServerMode.SANDBOX);
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity);
        popup.setFrameId(FrameId.FRAME_1);
        popup.setAdListener(listener);
        popup.loadAd();
        // loadAd only points the view at a URL; browse serves it, and the popup counts as ready
        // only after its client has seen the page finish.
        String page = browse(popup.webView);

        assertTrue(popup.isReady());
        // The first popup request carries frame 1 as frame_id and the game id cookie set by
        // initialize.
        PlatformServer.Request request = server.requests("/_xpromo_show_popup").get(0);
        assertEquals("1", request.query.get("frame_id"));
        assertEquals("12000", request.cookies.get("SP_SDK_GAME_ID"));
        popup.show();
        idle();
        tap(popup.webView, page, "ngcore:///out");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://store.example/apps/castle-puzzle", out.getDataString());
        ((View) popup.webView.getParent()).performClick();
        idle();

        assertFalse(popup.isShowing());
        // receive comes from the finished page, present from show, leave from the out link and
        // dismiss from the outside click.
        assertEquals("[receive, present, leave, dismiss]", events.toString());
    }

    @Test
    public void popupPageErrorFailsTheAdAndShowsTheErrorPage() throws Exception {
        initialize(ServerMode.SANDBOX);
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity, FrameId.FRAME_1);
        popup.setAdListener(listener);
        popup.loadAd();
        // Stopping the server after loadAd makes the fetch in browse fail to connect.
        server.stop();

        assertNull(browse(popup.webView));
        assertFalse(popup.isReady());
        // The connection error maps to NETWORK_ERROR, and no receive is logged before it.
        assertEquals("[fail NETWORK_ERROR]", events.toString());
        confirmNetworkError(popup.webView);
    }

    @Test
    public void aFrameWithNoOffersFailsTheAdAndNeverReceivesIt() throws Exception {
        initialize(ServerMode.SANDBOX);
        // With frame 1 removed from the server data, the popup request returns an error status.
        // The ad fails with the same NETWORK_ERROR as a lost connection, while the body still
        // names the frame.
        server.data.getJSONObject("ads").getJSONObject("frames").remove("1");
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity, FrameId.FRAME_1);
        popup.setAdListener(listener);
        popup.loadAd();

        assertTrue(browse(popup.webView).contains("No ads for frame 1"));
        assertFalse(popup.isReady());
        assertEquals("[fail NETWORK_ERROR]", events.toString());
        confirmNetworkError(popup.webView);
    }

    @Test
    public void offerwallLoadsInItsLayoutWalksBackPastTheErrorPageAndGoesBackToTheGame() throws Exception {
        initialize(ServerMode.SANDBOX);
        RalnevanAdOfferwall wall = new RalnevanAdOfferwall(activity, FrameId.FRAME_1);
        wall.setAdListener(listener);
        // show comes before loadAd here, so present is logged before receive.
        wall.show();
        idle();
        wall.loadAd();
        String page = browse(wall.webView);
        String wallUrl = wall.webView.getUrl();

        assertTrue(page, page.contains("Castle Puzzle") && page.contains("Farm Days"));
        assertEquals("/_xpromo_show_offerwall", server.requests("/_xpromo_show_offerwall").get(0).path);
        // With one page in history there is nowhere to go back to, and the back button is
        // disabled.
        assertFalse(wall.backButton.isEnabled());
        server.stop();
        wall.findViewById(R.id.ralnevan_footer_reload).performClick();
        // The footer reload calls reload on the view exactly once; browse then fetches the same
        // URL from the stopped server.
        assertEquals(1, shadowOf(wall.webView).getReloadInvocations());
        assertNull(browse(wall.webView));
        confirmNetworkError(wall.webView);
        // The offerwall consumes the back key and steps over the error page entry to the offerwall
        // page.
        assertTrue(wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(wallUrl, wall.webView.getUrl());
        // Back to game closes the offerwall, which fires dismiss.
        wall.findViewById(R.id.ralnevan_footer_back_to_game).performClick();
        idle();

        assertFalse(wall.isShowing());
        assertEquals("[present, receive, dismiss]", events.toString());
    }

    @Test
    public void customEventsAreRecordedByTheAdServiceAndUnknownOnesFail() throws Exception {
        initialize(ServerMode.SANDBOX);
        send("tutorial_complete");
        send("no_such_event");

        // The known key succeeds and the unknown one gets error code 1003, in the order they were
        // sent.
        assertEquals("[success, error 1003]", events.toString());
        // Only the known event is stored, first in ads.events and tagged with game 12000.
        JSONObject recorded = server.data.getJSONObject("ads").getJSONArray("events").getJSONObject(0);
        assertEquals("tutorial_complete", recorded.getString("event_key"));
        assertEquals("12000", recorded.getString("game"));
    }

    /**
     * The result comes back asynchronously, so send waits until its callback has added an entry;
     * before makes the wait count only that new entry.
     */
    private void send(String key) throws InterruptedException {
        int before = events.size();
        RalnevanAdEventReporter.sendCustomEvent(key, new RalnevanAdEventReporter.OnSendCustomEventComplete() {
            public void onSuccess() {
                events.add("success");
            }

            public void onError(Error error) {
                events.add("error " + error.getCode());
            }
        });
        SignIn.await(() -> events.size() != before);
    }

    @Test
    public void advertisingIdIsReadAtStartAndOnLoginCheckAndTheUserIdGoesToTheAdManager() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // The advertising id is written to Settings.Secure before initialize, which reads it at
        // start.
        Settings.Secure.putString(resolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        AdManager.userIds.clear();
        // Unlike SANDBOX in the next test, this mode lets the user id reach AdManager.
        initialize(ServerMode.RESERVED0);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AdIdTracker.getAdvertisingId());

        // With limit_ad_tracking on, the next login check clears the tracked id to an empty
        // string.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        Ralnevan.checkLoginStatus();
        idle();
        assertEquals("", AdIdTracker.getAdvertisingId());
        SessionManager.getInstance().setSessionKey("session-key-1");
        Platform.getInstance().sendUserId();
        // sendUserId passes the session key to AdManager as the user id.
        assertEquals("[session-key-1]", AdManager.userIds.toString());
    }

    @Test
    public void outsideProductionNothingGoesToTheAdManager() throws Exception {
        AdManager.conversions.clear();
        AdManager.userIds.clear();
        initialize(ServerMode.SANDBOX);
        SessionManager.getInstance().setSessionKey("session-key-1");
        Platform.getInstance().sendUserId();

        // In SANDBOX neither a conversion nor the user id reaches AdManager.
        assertTrue(AdManager.conversions.isEmpty());
        assertTrue(AdManager.userIds.isEmpty());
    }
}
