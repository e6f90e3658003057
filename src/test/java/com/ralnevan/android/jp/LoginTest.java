/*
 * Tests the SDK's login status check and login dialog against the server's seed users, sessions
 * and OAuth tokens. Each test starts a SignIn and takes the dialog's two views. A step is an SDK
 * call, then SignIn.idle, then Browser fetching or submitting pages, and the asserts read the
 * listener events, the server's logged requests and data, and the SessionStore. Submitting the
 * sign-in form is played by loading /_lg with the login id and password as query parameters in the
 * content view. The token fetch then shows up as a pending /_sdk_auth URL in the unseen view.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Login status check and the login dialog, against the stand-in server's users and sessions. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SignIn sdk;
    private WebView[] views;

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        views = Browser.loginViews();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * The check's response may put a URL in either view, so both views are settled after the main
     * thread runs.
     */
    private void checkLoginStatus() throws Exception {
        Ralnevan.checkLoginStatus();
        SignIn.idle();
        sdk.browser.settle(views);
    }

    /** The OAuth token the server issued for the app in the user's session. */
    private String issuedToken() throws Exception {
        // Reads while holding the data object's monitor, and demands exactly one issued token, so
        // keys().next() is the token in use.
        synchronized (sdk.server.data) {
            JSONObject tokens = sdk.server.data.getJSONObject("login").getJSONObject("oauth_tokens");
            assertEquals(1, tokens.length());
            return tokens.keys().next();
        }
    }

    @Test
    public void checkLoginStatusWithoutASessionAsksForLogin() throws Exception {
        checkLoginStatus();
        // With no session there is a single required event and no completion.
        assertEquals("[required]", sdk.events.toString());
    }

    @Test
    public void checkLoginStatusWithASessionCompletesWithItsToken() throws Exception {
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        String token = issuedToken();

        checkLoginStatus();
        // Two completions, one from signIn and one from the check; only one auth request is
        // logged, so the check fetched no second token.
        assertEquals("[complete:1001, complete:1001]", sdk.events.toString());
        assertEquals(1, sdk.server.requests("/_sdk_auth").size());
        SessionStore store = SessionManager.getInstance().getStore();
        // Both the stored token and its secret must match the server's record for that single
        // token.
        assertEquals(token, store.getOAuthToken());
        assertEquals(sdk.server.data.getJSONObject("login").getJSONObject("oauth_tokens").getJSONObject(token)
                .getString("secret"), store.getOAuthTokenSecret());
    }

    @Test
    public void checkLoginStatusFetchesTheTokenForASessionWithoutOne() throws Exception {
        Ralnevan.showLoginDialog();
        sdk.browser.open(views[0]);
        // signed in on the page, but the app stopped before it fetched its token
        sdk.browser.load(views[0], sdk.server.getUrl() + "/_lg?login_id=alice&password=alice-pass");
        // The unseen view now has a token fetch pending; the test leaves it unfetched, as if the
        // app stopped at this point.
        assertTrue(sdk.browser.pending(views[1]).contains("/_sdk_auth?"));

        // The check's settle also runs the fetch left pending in views[1]; together they give
        // exactly one completion, carrying the token the server issued.
        checkLoginStatus();
        assertEquals("[complete:1001]", sdk.events.toString());
        assertEquals(issuedToken(), SessionManager.getInstance().getStore().getOAuthToken());
    }

    @Test
    public void signingInOnTheLoginDialogCompletes() throws Exception {
        Ralnevan.showLoginDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first page is the sign-in form, recognized by its login_id field.
        assertTrue(sdk.browser.open(views[0]).contains("name=\"login_id\""));

        sdk.browser.load(views[0], sdk.server.getUrl() + "/_lg?login_id=alice&password=alice-pass");
        sdk.browser.settle(views);
        assertEquals("[complete:1001]", sdk.events.toString());
        // A completed sign-in also dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(issuedToken(), SessionManager.getInstance().getStore().getOAuthToken());
    }

    @Test
    public void anUnknownUserIsRefusedAndCancelEndsTheLogin() throws Exception {
        Ralnevan.showLoginDialog(true);
        sdk.browser.open(views[0]);
        String page = sdk.browser.load(views[0], sdk.server.getUrl() + "/_lg?login_id=mallory&password=x");
        assertTrue(page.contains("Unknown user or wrong password."));
        // The refusal is only a page: no listener event is recorded for it.
        assertEquals("[]", sdk.events.toString());

        // The cancel command is an ngcore URL, which the client takes, so follow fetches nothing;
        // the cancel event appears once idle runs what the client posted.
        sdk.browser.follow(views[0], "ngcore:///login_cancel");
        SignIn.idle();
        assertEquals("[cancel]", sdk.events.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPageErrorEndsTheLoginWithAnError() throws Exception {
        Ralnevan.showLoginDialog();
        // Stopping the server before the first fetch makes getResponseCode throw, so Browser
        // reports ERROR_CONNECT and the login ends with that code.
        sdk.server.stop();
        sdk.browser.open(views[0]);
        assertEquals("[error:" + android.webkit.WebViewClient.ERROR_CONNECT + "]", sdk.events.toString());
    }

    @Test
    public void signingInForAnOutsidePageOpensItInTheBrowser() throws Exception {
        Ralnevan.showLoginDialog();
        sdk.browser.open(views[0]);
        // The sdk_out parameter carries /_help, URL-encoded. The test expects no login event at
        // all, and the SDK to start the proxy activity instead.
        sdk.browser.load(views[0], sdk.server.getUrl() + "/_lg?login_id=alice&password=alice-pass&sdk_out=%2F_help");
        sdk.browser.settle(views);
        assertEquals("[]", sdk.events.toString());

        Intent proxy = shadowOf(sdk.activity).getNextStartedActivity();
        // Building the proxy activity from the started intent makes it start an ACTION_VIEW intent
        // for the full page URL on the server.
        Activity proxyActivity = Robolectric.buildActivity(RalnevanProxyActivity.class, proxy).setup().get();
        Intent browser = shadowOf(proxyActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(sdk.server.getUrl() + "/_help", browser.getDataString());
    }

    /** The session check finds an info view waiting; the login dialog shows it, and closing it completes the sign-in. */
    private void showAndCloseTheInfoView(String text) throws Exception {
        checkLoginStatus();
        Ralnevan.showLoginDialog();
        SignIn.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The info view is a dialog of its own and is now the latest one; its webView field holds
        // the page view.
        WebView view = Browser.webView(info);
        String page = sdk.browser.open(view);
        assertTrue(page.contains(text));
        // The screen is over 400dp both ways: the panel docks right, under a close bar as tall as its 40dp button.
        ViewGroup panel = (ViewGroup) view.getParent();
        assertEquals(400, view.getLayoutParams().width);
        assertEquals(40, panel.getChildAt(1).getMinimumHeight());
        // The page's dismiss_window command is followed like a link; once idle runs, settling the
        // two login views lets the sign-in finish.
        sdk.browser.follow(view, Browser.command(page, "dismiss_window"));
        SignIn.idle();
        sdk.browser.settle(views);
        assertFalse(info.isShowing());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void anInfoViewWaitingAtEachSignInShowsAndTheSignInCompletes() throws Exception {
        sdk.signIn("bob", "bob-pass");
        showAndCloseTheInfoView("Double coins until April 30.");
        Ralnevan.showLogoutDialog(null);
        // Confirms the logout alert; settling afterwards lets the pages the logout loads finish.
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        sdk.browser.settle(views);

        // Adds a second info view addressed to user 1002 with an empty seen_by list, so the next
        // sign-in has exactly one unseen view to show.
        sdk.server.data.getJSONObject("pages").getJSONArray("info_views").put(new JSONObject().put("id", "summer-event")
                .put("title", "Summer event").put("body", "Rare items in August.").put("to", new JSONArray().put("1002"))
                .put("seen_by", new JSONArray()));
        sdk.signIn("bob", "bob-pass");
        showAndCloseTheInfoView("Rare items in August.");
        checkLoginStatus(); // both seen: none shows
        // Each round adds complete from signIn, then required, then complete when the info view
        // closes. The logout between the rounds adds required, and the final check, with nothing
        // waiting, adds a plain complete: eight events in all.
        assertEquals("[complete:1002, required, complete:1002, required, complete:1002, required, complete:1002, complete:1002]",
                sdk.events.toString());
    }

    @Test
    public void unityProxyDismissesAndRebuildsTheLoginDialog() throws Exception {
        Ralnevan.showLoginDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // dismissLoginDialog closes the shown dialog; setupLoginDialog then builds a new one, so
        // the next show uses a different Dialog instance.
        UnityProxy.dismissLoginDialog();
        assertFalse(dialog.isShowing());

        UnityProxy.setupLoginDialog();
        Ralnevan.showLoginDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(dialog == ShadowDialog.getLatestDialog());
    }
}
