/*
 * Tests the SDK's web dialogs by loading their pages and following their commands through the
 * SignIn helper's browser. Every callback adds an entry to results, and each test checks the
 * entries and their order. The friend picker reports picks, invites and dismissals, and the share
 * view posts or closes in three ways. A failed page load shows an error page and an alert whose
 * button reloads it, and the confirm dialogs run their OK and cancel callbacks.
 */
package com.ralnevan.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's web dialogs and partial views (friend picker, share message, a page error) and its
 * confirm dialogs; the test plays the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {

    private SignIn sdk;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * Each callback adds a tagged entry, so one picker yields its pick or invite and then a
     * dismiss.
     */
    private Service.OnFriendPickerComplete picker() {
        return new Service.OnFriendPickerComplete() {
            public void onPicked(ArrayList<String> ids) {
                results.add("picked:" + ids);
            }

            public void onInviteSent(ArrayList<String> ids) {
                results.add("invited:" + ids);
            }

            public void onDismiss() {
                results.add("dismiss");
            }
        };
    }

    @Test
    public void theFriendPickerReportsThePickedOrInvitedFriendsOrCloses() throws Exception {
        sdk.signIn("alice", "alice-pass");
        // The picker lets alice pick at most 2 friends.
        Service.openFriendPicker(2, picker());
        SignIn.idle();
        WebView view = Browser.webView(ShadowDialog.getLatestDialog());
        assertTrue(sdk.browser.open(view).contains("1003 Carol Chiba"));
        // Form URL of the picker; ids and action are appended to it.
        String picker = sdk.server.getUrl() + "/_friend_picker?max=2&ids=";
        // The server refuses this pick and shows the limit message; no callback runs.
        assertTrue(sdk.browser.load(view, picker + "1002,1004&action=pick").contains("Pick at most 2 of your friends."));
        sdk.browser.load(view, picker + "1002,1003&action=pick");
        SignIn.idle();

        Service.openFriendPicker(1, picker());
        SignIn.idle();
        view = Browser.webView(ShadowDialog.getLatestDialog());
        sdk.browser.open(view);
        // The invite action is reported as invited, followed by dismiss.
        sdk.browser.load(view, picker + "1003&action=invite");
        SignIn.idle();

        Service.openFriendPicker(1, picker());
        SignIn.idle();
        view = Browser.webView(ShadowDialog.getLatestDialog());
        // Closing with dismiss_window reports only dismiss.
        sdk.browser.follow(view, Browser.command(sdk.browser.open(view), "dismiss_window"));
        SignIn.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[picked:[1002, 1003], dismiss, invited:[1003], dismiss, dismiss]", results.toString());
    }

    @Test
    public void theSharePartialViewSharesAndClosesByPageButtonOrBackKey() throws Exception {
        sdk.signIn("alice", "alice-pass");
        // close picks the way the view shuts: 0 posts the share form, 1 clicks the first view in
        // the second child of the view's parent, and 2 sends a back key up.
        for (int close = 0; close < 3; close++) {
            com.ralnevan.android.social.jp.Service.shareMessage("Stage 3 cleared!", "Castle", "http://img.example/s3.png",
                    () -> results.add("dismiss"));
            SignIn.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView view = Browser.webView(dialog);
            String page = sdk.browser.open(view);
            assertTrue(page.contains("Stage 3 cleared!"));
            if (close == 0) {
                // The share form's fields, URL-encoded.
                sdk.browser.load(view, sdk.server.getUrl() + "/_share_message?post=1&message=Stage%203%20cleared!&title=Castle"
                        + "&pictureUrl=http%3A%2F%2Fimg.example%2Fs3.png");
            } else if (close == 1) {
                ((ViewGroup) ((ViewGroup) view.getParent()).getChildAt(1)).getChildAt(0).performClick();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            SignIn.idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[dismiss, dismiss, dismiss]", results.toString());
        // Only the posted share was stored, with alice's id; org.json escapes the slashes as \/.
        assertEquals("[{\"user_id\":\"1001\",\"message\":\"Stage 3 cleared!\",\"title\":\"Castle\",\"pictureUrl\":"
                + "\"http:\\/\\/img.example\\/s3.png\"}]", sdk.server.data.getJSONObject("pages").getJSONArray("shares").toString());
    }

    @Test
    public void aPageErrorShowsTheErrorPageAndAnAlertWhoseButtonReloads() throws Exception {
        sdk.signIn("bob", "bob-pass");
        Ralnevan.showNicknameRegistrationDialog("Bobby", alreadyRegistered -> results.add("registered"));
        WebView view = Browser.dialogView();
        sdk.browser.open(view);
        String submit = sdk.server.getUrl() + "/_sdk_nm_reg?nickname=Bobby";
        // The server stops before the submit, so that load fails.
        sdk.server.stop();
        // The failed load returns null, and the dialog shows error HTML through loadData.
        assertNull(sdk.browser.load(view, submit));
        assertTrue(shadowOf(view).getLastLoadData().data.contains("<h3>"));

        // onPageFinished is called directly for the failed URL, which brings up the alert.
        shadowOf(view).getWebViewClient().onPageFinished(view, submit);
        SignIn.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.idle();
        // The alert's button reloads the submit URL that failed.
        assertEquals(submit, shadowOf(view).getLastLoadedUrl());
        // The registration callback never ran.
        assertEquals("[]", results.toString());
    }

    @Test
    public void confirmDialogsEndInOkOrCancel() throws Exception {
        AlertDialogController dialogs = AlertDialogController.getInstance();
        AlertDialogController.DialogCancelCallback callback = new AlertDialogController.DialogCancelCallback() {
            public void onOk() {
                results.add("ok");
            }

            public void onCancel() {
                results.add("cancel");
            }
        };
        // The OK dialog runs its Runnable when its button is clicked.
        dialogs.showOkDialog("Saved", "Your data was saved.", "OK", () -> results.add("alert ok"));
        SignIn.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogs.showOkCancelDialog("Quit", "Quit the game?", "Yes", "No", callback);
        SignIn.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogs.showOkCancelDialog("Quit", "Quit the game?", "Yes", "No", callback);
        SignIn.idle();
        // Going back on the dialog counts as cancel.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        SignIn.idle();
        assertEquals("[alert ok, ok, cancel]", results.toString());
    }
}
