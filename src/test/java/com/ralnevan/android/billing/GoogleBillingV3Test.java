/*
 * Robolectric tests drive coin purchases through in-app billing from start to finish. setUp binds
 * an InAppBillingStore as the billing service, signs alice in and takes the dialog's web view. buy
 * taps a coin pack on the bank page and builds the SDK's purchase activity from the intent that
 * tap started. It then runs the store's buy screen and hands that screen's result back, and an
 * Answer may alter the result or act first. Each purchase is judged by the next URL the dialog
 * loads (page), the last traced finish code (code) and the purchases the store still holds
 * (owned); page must follow buy because it waits for a URL other than the one buy recorded in
 * shown.
 */
package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStore;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Coin purchases through billing v3, from the bank page's coin packs, for alice (500 coins). */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test {

    /**
     * setPaid on this store decides whether its buy screen reports a paid purchase, and owned()
     * counts what it still holds.
     */
    private InAppBillingStore store;
    private SignIn sdk;
    private WebView view;
    /** The page the dialog showed before the purchase. */
    private String shown;

    @Before
    public void setUp() throws Exception {
        store = new InAppBillingStore(RuntimeEnvironment.getApplication());
        // The store is bound before the SDK starts, so the SDK's billing connection reaches it.
        SignIn.bindStore("InAppBillingService", store);
        sdk = SignIn.start();
        // signIn returns the signed-in user's id, which is 1001 for alice.
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        Ralnevan.onResume(sdk.activity);
        SignIn.idle();
        // Purchase results load into this view, which page() watches.
        view = Browser.dialogView();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /** The OK (or cancel) button of the alert the SDK shows next. */
    private static void press(int button) throws InterruptedException {
        // The current alert is noted first so the wait ends only on a newer one that is showing,
        // and never clicks a stale dialog left by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SignIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click queued before the caller asserts.
        SignIn.idle();
    }

    /** The code the last purchase ended with, as the SDK traced it. */
    private static String code() {
        // Stays null if no purchase has finished yet.
        String code = null;
        // Each matching line overwrites code, so the last purchase in the test wins over earlier
        // ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("09:IABFinished: ")) {
                // 16 is the marker's length, so the substring starts right after it, and only the
                // text before the first comma is kept: "09:IABFinished: -1,x" gives "-1".
                code = item.msg.substring(item.msg.indexOf("09:IABFinished: ") + 16).split(",")[0];
            }
        }
        return code;
    }

    /** The store's answer as it reaches the SDK's purchase activity; the test may change it, or what happens meanwhile. */
    private interface Answer {
        /**
         * Gets the store's result intent and returns the intent to deliver: returning it unchanged
         * passes the store's answer on, a new Intent drops its extras, and work done here happens
         * before the SDK sees the result.
         */
        Intent reaching(Intent answer) throws Exception;
    }

    /**
     * The player opens the bank and taps the product's coin pack; then the store's screen, and its
     * answer back to the SDK.
     */
    private void buy(String product, Answer answer) throws Exception {
        // A null listener opens the bank with no completion callback.
        Service.showBankUi(null);
        String bank = sdk.openDashboard();
        // Recorded before the tap so that page() can wait for the next load.
        shown = shadowOf(view).getLastLoadedUrl();
        // The pattern finds the purchase link whose query names this product; [^\"'] keeps the
        // match within one attribute value.
        sdk.browser.follow(Browser.webView(sdk.dashboard.get()), Browser.command(bank, "iab_purchase[^\"']*product_id=" + product));
        Intent started = shadowOf(sdk.activity).getNextStartedActivity();
        ActivityController<GoogleInAppBillingV3Activity> iab =
                Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started).setup();
        // The saved intent of the BUY_INTENT PendingIntent is the store's buy screen, and building
        // it lets the store decide paid or not.
        Intent screen = shadowOf((PendingIntent) started.getParcelableExtra("BUY_INTENT")).getSavedIntent();
        InAppBillingStore.BuyActivity buy = Robolectric.buildActivity(InAppBillingStore.BuyActivity.class, screen).setup().get();
        // The buy screen's result code and the Answer's intent reach the purchase activity as if
        // the store's screen had just finished.
        shadowOf(iab.get()).receiveResult(screen, shadowOf(buy).getResultCode(), answer.reaching(shadowOf(buy).getResultIntent()));
    }

    /** The page the dialog loads after the purchase. */
    private String page() throws Exception {
        // Waits until the dialog has loaded a URL other than the one buy recorded.
        SignIn.await(() -> shown != shadowOf(view).getLastLoadedUrl());
        return shadowOf(view).getLastLoadedUrl();
    }

    private int owned() throws Exception {
        // Asks with API version 3, the app's package, type inapp and no continuation token; the
        // purchase data list holds purchases not yet consumed.
        return store.getPurchases(3, sdk.activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void unpaidEndsCanceledAndAPaidPurchaseIsCreditedAndConsumed() throws Exception {
        Service.getBalanceButton(120, 30);
        // Every failed purchase in this test ends on this page.
        String failed = sdk.server.getUrl() + "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=12000";
        // An unpaid answer, passed through unchanged, ends on the failed page with code 1.
        buy("coin_100", answer -> answer);
        assertEquals(failed, page());
        assertEquals("1", code());
        buy("coin_100", answer -> new Intent()); // canceled without a billing code
        assertEquals(failed, page());
        assertEquals("1", code());
        // Neither failed purchase ever reached the server's purchase API.
        assertTrue(sdk.server.requests("/_api_currency_purchase").isEmpty());

        store.setPaid("coin_100", true);
        buy("coin_100", answer -> answer);
        assertEquals(sdk.server.getUrl() + "/_coin_iab_done", page());
        assertEquals("-1", code());
        // 500 + 100 coins makes 600, and none owned shows the purchase was consumed after the
        // credit.
        assertEquals(600, sdk.balance("1001"));
        assertEquals(0, owned());
        String done = sdk.browser.open(view);
        assertTrue(done, done.contains("Your coins were added.") && done.contains("Balance: 600 coins"));
        // Following the page's dismiss_window command closes the dialog.
        sdk.browser.follow(view, Browser.command(done, "dismiss_window"));
        assertFalse(view.isAttachedToWindow());
        // The balance manager updates later than the server, so the test waits for it.
        SignIn.await(() -> JpBalanceManager.getInstance().getBalance() == 600); // what the balance button shows
    }

    @Test
    public void serverErrorsEndInTheFailedPageAndAnUnconsumedReceiptIsSentAgain() throws Exception {
        String failed = sdk.server.getUrl() + "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=12000";
        store.setPaid("coin_100", true);
        // A signature that doesn't match the purchase data ends on the failed page with -1010.
        buy("coin_100", answer -> answer.putExtra("INAPP_DATA_SIGNATURE", "forged"));
        assertEquals(failed, page());
        assertEquals("-1010", code());

        store.setPaid("coin_500", true);
        // The product is removed after the store has answered but before the SDK sees the answer.
        buy("coin_500", answer -> {
            synchronized (sdk.server.data) { // meanwhile the platform stops selling it
                sdk.server.data.getJSONObject("currencyPurchase").getJSONObject("products").remove("coin_500");
            }
            return answer;
        });
        assertEquals(failed, page());
        assertEquals("-1009", code());
        assertEquals(500, sdk.balance("1001"));
        // Still 500 coins, and both receipts stay unconsumed in the store.
        assertEquals(2, owned());

        List<String> results = new ArrayList<String>();
        // The SDK asks with an alert before re-sending an unconsumed receipt, and
        // press(BUTTON_POSITIVE) answers it.
        GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipt(new GoogleInAppBillingV3Controller.PurchaseListener() {
            public void onSuccess() {
                results.add("success");
            }

            public void onResultCode(int code) {
                results.add("code:" + code);
            }

            public void onFailure(int code, String message) {
                results.add("failure:" + code);
            }
        });
        press(DialogInterface.BUTTON_POSITIVE);
        SignIn.await(() -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        assertEquals(600, sdk.balance("1001"));
        // 500 + 100 = 600, so the coin_100 receipt was credited and consumed; the coin_500 one
        // stays owned.
        assertEquals(1, owned());

        buy("coin_100", answer -> {
            // The server stops once the store has answered, so sending the receipt fails.
            sdk.server.stop();
            return answer;
        });
        // The negative button of the alert that follows is pressed, and then the OK of the alert
        // that opens after it.
        press(DialogInterface.BUTTON_NEGATIVE);
        SignIn.press(DialogInterface.BUTTON_POSITIVE); // the alert the cancel showed
        assertEquals(failed, page());
        assertEquals("-1008", code());
    }
}
