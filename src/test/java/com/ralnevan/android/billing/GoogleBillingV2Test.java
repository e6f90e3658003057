/*
 * Runs coin purchases through the v2 market billing path. MarketBillingStore and InAppBillingStore
 * are bound as the two billing services, then the SDK starts, user 1001 signs in with 500 coins,
 * and onResume attaches the activity. receipts counts receipts posted to /_api_currency_purchase.
 * orphans counts receipts kept in the RalnevanNativeSdkOrphanedData preferences until the server
 * settles them. Tests mark products as paid in the store, wait on those two counts, then check
 * balances and follow-up work.
 */
package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.android.vending.billing.MarketBillingStore;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.jp.SignIn;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coin purchases through the older (v2) market billing, for alice (500 coins). */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV2Test {

    private MarketBillingStore store;
    private SignIn sdk;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        store = new MarketBillingStore(device);
        SignIn.bindStore("MarketBillingService", store);
        SignIn.bindStore("InAppBillingService", new InAppBillingStore(device));
        sdk = SignIn.start();
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        Ralnevan.onResume(sdk.activity);
        SignIn.idle();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    private void requestPurchase(String key, String product) throws Exception {
        // Each request logs dismiss with its key when its flow closes, so the tests see which
        // request completed.
        GoogleInAppBillingController.getInstance().requestPurchase(key, product, "100", () -> events.add("dismiss:" + key));
        SignIn.idle();
    }

    private int orphans() {
        // Each preferences entry is one receipt not yet settled by the server; zero means nothing
        // is pending.
        return sdk.activity.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().size();
    }

    private int receipts() {
        return sdk.server.requests("/_api_currency_purchase").size();
    }

    @Test
    public void anUnpaidRequestEndsWithNothingAndAPaidOneIsCreditedAndConfirmed() throws Exception {
        requestPurchase("o1", "coin_100");
        // An unpaid product sends no receipt and never calls dismiss.
        assertEquals(0, receipts());
        assertTrue(events.isEmpty());

        store.setPaid("coin_100", true);
        requestPurchase("o2", "coin_100");
        // At least one receipt posted and no orphan left means the server accepted the purchase.
        SignIn.await(() -> receipts() >= 1 && orphans() == 0);
        assertEquals("[dismiss:o2]", events.toString());
        // coin_100 credits 100 coins: 500 becomes 600.
        assertEquals(600, sdk.balance("1001"));
        assertEquals(1, shadowOf((NotificationManager) sdk.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        Intent started;
        // Started service intents are taken in order, and any started before the
        // confirm-notification intent are passed over.
        do {
            started = shadowOf(sdk.activity.getApplication()).getNextStartedService();
        } while (!"com.ralnevan.android.iab.CONFIRM_NOTIFICATION".equals(started.getAction()));
        // Running that intent through a real service instance confirms the purchase, after which
        // the service stops itself.
        RalnevanBillingService confirming = Robolectric.buildService(RalnevanBillingService.class, started).create()
                .startCommand(0, 1).get();
        SignIn.idle();
        assertTrue(shadowOf(confirming).isStoppedBySelf());
    }

    @Test
    public void serverErrorsKeepOrDropTheStoredReceiptWhichIsSentAgainOnRequest() throws Exception {
        store.setPaid("coin_900", true);
        requestPurchase("o1", "coin_900");
        // At first the server's product table gives no coins for coin_900, so the receipt is
        // posted but the balance stays 500 and the receipt is kept as an orphan.
        SignIn.await(() -> receipts() >= 1);
        SignIn.idle();
        assertEquals(500, sdk.balance("1001"));
        assertEquals(1, orphans());

        synchronized (sdk.server.data) {
            // Once coin_900 is worth 900, the resend asks first; OK sends the kept receipt and
            // credits 500 + 900 = 1400, emptying the store.
            sdk.server.data.getJSONObject("currencyPurchase").getJSONObject("products").put("coin_900", 900);
        }
        GoogleInAppBillingController.getInstance().resendOrphanedReceipts();
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        SignIn.await(() -> orphans() == 0);
        assertEquals(1400, sdk.balance("1001"));
    }

    @Test
    public void aMadeUpPurchaseSignedWithAKeylessDigestIsRefusedByTheReceiptCheck() throws Exception {
        String madeUp = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n9\",\"orderId\":\"x9\",\"productId\":\"coin_500\","
                + "\"purchaseState\":0,\"developerPayload\":\"{}\"}]}";
        // The signature is a bare SHA-256 digest of the data with no key.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(madeUp.getBytes("UTF-8")));
        sdk.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", madeUp).putExtra("inapp_signature", digest));
        // The receipt is posted once, refused, not kept as an orphan, and credits nothing.
        SignIn.await(() -> receipts() == 1 && orphans() == 0);
        assertEquals(500, sdk.balance("1001"));
    }

    @Test
    public void aPurchaseAfterScreenChangesSendsOneReceipt() throws Exception {
        // Resuming another activity and then the original switches the SDK's activity twice before
        // any purchase.
        Ralnevan.onResume(Robolectric.buildActivity(Activity.class).setup().get());
        Ralnevan.onResume(sdk.activity);
        SignIn.idle();
        store.setPaid("coin_100", true);
        requestPurchase("o1", "coin_100");
        requestPurchase("o2", "coin_100");
        // Two paid coin_100 requests add 100 each (500 to 700) and post exactly two receipts, one
        // per purchase, despite the activity switches.
        SignIn.await(() -> sdk.server.data.optJSONObject("balances").optJSONObject("1001").optInt("balance") == 700);
        assertEquals(2, receipts());
    }
}
