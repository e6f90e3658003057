/*
 * Tests open platform pages through the SDK's calls and play the browser: openDashboard returns
 * the page the dashboard loaded, and closeDashboard closes it through that page. Callbacks and
 * observers add names to results, and each test checks the names and their order. setUp signs
 * alice in, and tearDown stops the SignIn helper.
 */
package com.ralnevan.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.BadgeManager;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.jp.widget.NotificationBadgeView;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pages of the platform in the dashboard activity, opened by the SDK's calls; the test plays the browser. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private SignIn sdk;
    /**
     * Collects callback names in the order they ran; tests compare its toString.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        sdk.signIn("alice", "alice-pass");
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * The returned callback adds name to results when its dialog is dismissed.
     */
    private Service.OnDialogComplete dismissed(final String name) {
        return new Service.OnDialogComplete() {
            public void onDismiss() {
                results.add(name);
            }
        };
    }

    @Test
    public void upgradeDialogShowsTheGradesPageAndEndsWhenItCloses() throws Exception {
        // With a null grade the callback runs at once and no activity starts.
        Ralnevan.openUpgradeDialog(null, () -> results.add("no grade"));
        assertEquals("[no grade]", results.toString());
        assertNull(shadowOf(sdk.activity).getNextStartedActivity());

        Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, () -> results.add("upgrade"));
        String page = sdk.openDashboard();
        assertTrue(page, page.contains("Upgrade to grade 2") && page.contains("Your grade is 3."));
        // Closing the dashboard runs the upgrade callback, after the earlier "no grade".
        sdk.closeDashboard(page);
        assertEquals("[no grade, upgrade]", results.toString());
    }

    @Test
    public void serviceDialogsShowTheirPagesAndEndWhenTheyClose() throws Exception {
        // shown[i] is the text expected on the page of calls[i]; the portal and the community show
        // the same gift text.
        Runnable[] calls = {
            () -> Service.openUserProfile("1002", dismissed("profile")),
            () -> Service.showBankUi(dismissed("bank")),
            () -> Service.launchPortalApp(dismissed("portal")),
            () -> Service.showCommunityUI(dismissed("community")),
        };
        String[] shown = {"Bob Baba", "Balance: 500 coins", "Bob sent you a gift.", "Bob sent you a gift."};
        // Each page is opened and closed before the next call, so results follows the order of the
        // calls.
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            String page = sdk.openDashboard();
            assertTrue(page, page.contains(shown[i]));
            sdk.closeDashboard(page);
        }
        assertEquals("[profile, bank, portal, community]", results.toString());
    }

    @Test
    public void theDashboardTellsTheObserverOfOpeningAndClosing() throws Exception {
        NotificationCenter.addObserver(new RalnevanDashboardObserver() {
            public void onDashboardOpen() {
                results.add("open");
            }

            public void onDashboardDismiss() {
                results.add("dismiss");
            }
        });
        Platform.getInstance().showDialog(dismissed("closed"));
        String page = sdk.openDashboard();
        // Idling is needed before the observer's open is recorded.
        SignIn.idle();
        assertEquals("[open]", results.toString());
        sdk.closeDashboard(page);
        // The dialog's own callback runs before the observer hears of the dismissal.
        assertEquals("[open, closed, dismiss]", results.toString());
    }

    @Test
    public void theUnreadCountThePageReportsShowsOnTheBadge() throws Exception {
        // The badge is registered before the page reports, so the update reaches it.
        NotificationBadgeView badge = new NotificationBadgeView(sdk.activity);
        BadgeManager.getInstance().addBadgeView(badge);
        Platform.getInstance().showDialog(null);
        String page = sdk.openDashboard();
        // Commands without their fragment, or with a count that is not a number, change nothing.
        for (String command : new String[] {"notification_num_update", "notification_num_update#num=many", "webview_api", "open_with_new_view"}) {
            sdk.browser.follow(Browser.webView(sdk.dashboard.get()), "ngcore:///" + command);
        }
        // The page's own link carries the count, and only this command changes the badge.
        sdk.browser.follow(Browser.webView(sdk.dashboard.get()), Browser.command(page, "notification_num_update"));
        SignIn.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge's second child is the button that shows the count.
        assertEquals("2", ((Button) badge.getChildAt(1)).getText().toString());
    }

    @Test
    public void documentsOpenInTheDashboardOrAPopupAndEndWhenClosed() throws Exception {
        // Runs every document type in declaration order, and results lists their names in that
        // order.
        for (final DocumentType type : DocumentType.values()) {
            com.ralnevan.android.social.jp.Service.openDocument(type, () -> results.add(type.name()));
            SignIn.idle();
            String page;
            // The two lite types open a popup dialog instead of the dashboard, and the page's
            // dismiss_window command closes it.
            if (type == DocumentType.TOS_LITE || type == DocumentType.AGREEMENT_LITE) {
                Dialog popup = ShadowDialog.getLatestDialog();
                assertTrue(popup.isShowing());
                page = sdk.browser.open(Browser.webView(popup));
                sdk.browser.follow(Browser.webView(popup), Browser.command(page, "dismiss_window"));
                SignIn.idle();
                assertFalse(popup.isShowing());
            } else {
                page = sdk.openDashboard();
                sdk.closeDashboard(page);
            }
            // Every document page, popup or dashboard, has a heading.
            assertTrue(page, page.contains("<h1>"));
        }
        assertEquals("[LEGAL, AGREEMENT, CONTACT, TOS_LITE, AGREEMENT_LITE, SMS_VERIFICATION]", results.toString());
    }

    @Test
    public void theCommunityButtonOpensTheCommunityUntilHidden() throws Exception {
        com.ralnevan.android.social.jp.Service.showCommunityButton(sdk.activity,
                com.ralnevan.android.social.jp.Service.Gravity.BOTTOM_RIGHT, "dark");
        SignIn.idle();
        ViewGroup content = sdk.activity.findViewById(android.R.id.content);
        // The button is the view added last to the activity's content.
        View button = content.getChildAt(content.getChildCount() - 1);
        // BOTTOM_RIGHT places the button with bottom and right gravity.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity);

        button.performClick();
        assertTrue(sdk.openDashboard().contains("Bob sent you a gift."));
        com.ralnevan.android.social.jp.Service.hideCommunityButton();
        SignIn.idle();
        // Hiding removes the button from its parent.
        assertNull(button.getParent());
    }
}
