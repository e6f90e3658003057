/*
 * Tests coin purchases through TStorePayment and OllehPayment, each from a game activity whose
 * assets carry a billing_config.xml naming its market. start creates a platform server and the
 * game, initializes the SDK with the game's app id and signs alice in. bank opens the bank page
 * and picks the coin pack's link, and purchase taps that link. It then waits for either a new page
 * in the dialog or a new "Cannot complete " log line, and returns null in the second case. The
 * paid flags live as statics on the payment classes, so tearDown clears every flag the tests set.
 */
package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.standin.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.olleh.payment.OllehPayment;
import kr.tstore.payment.TStorePayment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Coin purchases in the KR stores, from the bank page's coin packs, for alice (500 coins) in a T store and an Olleh game. */
@RunWith(RobolectricTestRunner.class)
public class KRStoreTest {

    private SignIn sdk;
    private WebView view;

    /** A game sold on the T store (app 12001 at the server): its billing_config.xml names that market. */
    public static class TStoreGame extends Activity {
        /**
         * Null until onCreate builds it; getResources falls back to the activity's own resources
         * until then.
         */
        private Resources resources;

        /**
         * OllehGame overrides this, and the value is written as the marketCode in the config.
         */
        String market() {
            return "tstore";
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The temporary apk is a zip holding only the config asset, and it is deleted when
                // the JVM exits.
                File apk = File.createTempFile("market", ".apk");
                apk.deleteOnExit();
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
                out.putNextEntry(new ZipEntry("assets/billing_config.xml"));
                out.write(("<billing><marketCode>" + market() + "</marketCode></billing>").getBytes("UTF-8"));
                out.close();
                // The activity's apk assets are kept and the new apk is appended, so the app's own
                // resources still resolve beside the config.
                ApkAssets[] apks = getAssets().getApkAssets();
                ApkAssets[] withMarket = Arrays.copyOf(apks, apks.length + 1);
                withMarket[apks.length] = ApkAssets.loadFromPath(apk.getPath());
                AssetManager assets = new AssetManager();
                assets.setApkAssets(withMarket, false);
                // Uses the activity's display metrics and configuration, so only the assets
                // differ.
                resources = new Resources(assets, super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
            } catch (IOException e) {
                // onCreate cannot throw IOException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Resources getResources() {
            return resources != null ? resources : super.getResources();
        }
    }

    /** A game sold on the Olleh market (app 12002 at the server). */
    public static class OllehGame extends TStoreGame {
        @Override
        String market() {
            return "olleh";
        }
    }

    /** Starts the game and signs alice in. */
    private void start(Class<? extends TStoreGame> gameClass, String appId) throws Exception {
        // Each test creates its own server, because the game activity must exist before initialize
        // is given it.
        PlatformServer server = SignIn.startServer();
        TStoreGame game = Robolectric.buildActivity(gameClass).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, SignIn.KEY, SignIn.SECRET, appId, game);
        // Idling lets initialization finish before the SignIn helper wraps the server and game.
        SignIn.idle();
        sdk = new SignIn(server, game);
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        view = Browser.dialogView();
    }

    @After
    public void tearDown() throws Exception {
        // The flags are static and would carry into the next test.
        TStorePayment.setPaid("coin_100", false);
        TStorePayment.setPaid("coin_500", false);
        OllehPayment.setPaid("coin_500", false);
        sdk.stop();
    }

    private static int errors() {
        // Counts every log line starting with "Cannot complete "; purchase compares the count
        // before and after a tap.
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            errors += item.msg.startsWith("Cannot complete ") ? 1 : 0;
        }
        return errors;
    }

    /** The player opens the bank; the link of the coin pack (its command and then the product). */
    private String bank(String command, String product) throws Exception {
        Service.showBankUi(null);
        // The pattern joins the command and the product with anything but quotes, so both must sit
        // in one link.
        return Browser.command(sdk.openDashboard(), command + "[^\"']*" + product);
    }

    /** The player taps the link; the page the dialog loads after it, or null when it ended in an error. */
    private String purchase(String link) throws Exception {
        String before = shadowOf(view).getLastLoadedUrl();
        int errorsBefore = errors();
        sdk.browser.follow(Browser.webView(sdk.dashboard.get()), link);
        // The wait ends on either a new page or a new error line.
        SignIn.await(() -> before != shadowOf(view).getLastLoadedUrl() || errors() != errorsBefore);
        // If both happened, the new page is returned.
        return before != shadowOf(view).getLastLoadedUrl() ? shadowOf(view).getLastLoadedUrl() : null;
    }

    @Test
    public void tStorePurchaseEndsInTheDonePageOnlyWhenPaidAndTaken() throws Exception {
        start(TStoreGame.class, "12001");
        // Unpaid: the purchase ends in an error and sends nothing to the purchase API.
        assertNull(purchase(bank("kr_tstore_purchase", "coin_100")));
        assertEquals(0, sdk.server.requests("/_api_currency_purchase").size());

        TStorePayment.setPaid("coin_100", true);
        // Paid and taken: the done page loads, and the balance grows from 500 to 600.
        assertEquals(sdk.server.getUrl() + "/_coin_done?type=1&status=0", purchase(bank("kr_tstore_purchase", "coin_100")));
        assertTrue(sdk.browser.open(view).contains("Balance: 600 coins"));

        TStorePayment.setPaid("coin_500", true);
        String link = bank("kr_tstore_purchase", "coin_500");
        // The link was read first, so the page still offers coin_500 while the server no longer
        // sells it; the purchase fails and 600 stays.
        synchronized (sdk.server.data) { // the platform stops selling it meanwhile
            sdk.server.data.getJSONObject("currencyPurchase").getJSONObject("products").remove("coin_500");
        }
        assertNull(purchase(link));
        assertEquals(600, sdk.balance("1001"));
    }

    @Test
    public void ollehPurchaseEndsInTheDonePageOnlyWhenPaidAndTaken() throws Exception {
        start(OllehGame.class, "12002");
        String link = bank("kr_olleh_purchase", "coin_500");
        assertNull(purchase(link));

        OllehPayment.setPaid("coin_500", true);
        assertEquals(sdk.server.getUrl() + "/_coin_done?type=1&status=0", purchase(link));
        // 500 + 500 coins makes 1000.
        assertEquals(1000, sdk.balance("1001"));

        // The same link with the server stopped ends in an error.
        sdk.server.stop();
        assertNull(purchase(link));
    }
}
