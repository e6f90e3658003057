package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStore;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Coin purchases through billing v3, from the page's iab_purchase command, for alice (500 coins). */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test {

    private InAppBillingStore store;
    private SignIn sdk;
    private WebView view;
    private int orders = 0;

    @Before
    public void setUp() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        store = new InAppBillingStore(device);
        shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        sdk = SignIn.start();
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        Ralnevan.onResume(sdk.activity);
        SignIn.idle();
        view = Browser.dialogView();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /** The page's purchase command, the store's screen, and the page the dialog loads at the end. */
    private String buy(String product) throws Exception {
        String before = shadowOf(view).getLastLoadedUrl();
        sdk.browser.follow(view, "ngcore:///iab_purchase?order_id=o" + (++orders) + "&product_id=" + product
                + "&type=1&unit_price=100");
        Intent started = shadowOf(sdk.activity).getNextStartedActivity();
        ActivityController<GoogleInAppBillingV3Activity> iab =
                Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started).setup();
        PendingIntent buyIntent = started.getParcelableExtra("BUY_INTENT");
        Intent screen = shadowOf(buyIntent).getSavedIntent();
        InAppBillingStore.BuyActivity buy = Robolectric.buildActivity(InAppBillingStore.BuyActivity.class, screen).setup().get();
        shadowOf(iab.get()).receiveResult(screen, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        for (int i = 0; i < 400 && before == shadowOf(view).getLastLoadedUrl(); i++) {
            SignIn.idle();
            Thread.sleep(10);
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    private int balance() throws Exception {
        synchronized (sdk.server.data) {
            return sdk.server.data.getJSONObject("balances").getJSONObject("1001").getInt("balance");
        }
    }

    @Test
    public void purchase() throws Exception {
        String done = buy("coin_100");
        System.out.println("PAGE " + done + " balance " + balance());
        store.setPaid("coin_100", true);
        done = buy("coin_100");
        System.out.println("PAGE " + done + " balance " + balance());
    }
}
