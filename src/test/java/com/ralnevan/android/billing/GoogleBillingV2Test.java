package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.android.vending.billing.MarketBillingStore;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.jp.SignIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), store);
        shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStore(device));
        sdk = SignIn.start();
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        Ralnevan.onResume(sdk.activity);
        SignIn.idle();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            SignIn.idle();
            Thread.sleep(10);
        }
    }

    private void requestPurchase(String key, String product) throws Exception {
        GoogleInAppBillingController.getInstance().requestPurchase(key, product, "100", () -> events.add("dismiss:" + key));
        SignIn.idle();
    }

    private int balance() throws Exception {
        synchronized (sdk.server.data) {
            return sdk.server.data.getJSONObject("balances").getJSONObject("1001").getInt("balance");
        }
    }

    private int orphans() {
        return sdk.activity.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().size();
    }

    private int receipts() {
        return sdk.server.requests("/_api_currency_purchase").size();
    }

    @Test
    public void anUnpaidRequestEndsWithNothingAndAPaidOneIsCreditedAndConfirmed() throws Exception {
        requestPurchase("o1", "coin_100");
        assertEquals(0, receipts());
        assertTrue(events.isEmpty());

        store.setPaid("coin_100", true);
        requestPurchase("o2", "coin_100");
        await(() -> receipts() == 1 && orphans() == 0);
        assertEquals(0, orphans());
        assertEquals("[dismiss:o2]", events.toString());
        assertEquals(600, balance());
        assertEquals(1, shadowOf((NotificationManager) sdk.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        Intent started;
        do {
            started = shadowOf(sdk.activity.getApplication()).getNextStartedService();
        } while (!"com.ralnevan.android.iab.CONFIRM_NOTIFICATION".equals(started.getAction()));
        RalnevanBillingService confirming = Robolectric.buildService(RalnevanBillingService.class, started).create()
                .startCommand(0, 1).get();
        SignIn.idle();
        assertTrue(shadowOf(confirming).isStoppedBySelf());
    }

    @Test
    public void serverErrorsKeepOrDropTheStoredReceiptWhichIsSentAgainOnRequest() throws Exception {
        store.setPaid("coin_900", true);
        requestPurchase("o1", "coin_900");
        await(() -> receipts() == 1);
        SignIn.idle();
        assertEquals(500, balance());
        assertEquals(1, orphans());

        String forged = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n9\",\"orderId\":\"x9\",\"productId\":\"coin_500\","
                + "\"purchaseState\":0,\"developerPayload\":\"{}\"}]}";
        sdk.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", forged).putExtra("inapp_signature", "forged"));
        await(() -> receipts() == 2 && orphans() == 1);
        assertEquals(1, orphans());
        assertEquals(500, balance());

        synchronized (sdk.server.data) {
            sdk.server.data.getJSONObject("currencyPurchase").getJSONObject("products").put("coin_900", 900);
        }
        GoogleInAppBillingController.getInstance().resendOrphanedReceipts();
        SignIn.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> orphans() == 0);
        assertEquals(0, orphans());
        assertEquals(1400, balance());
    }
}
