package com.ralnevan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Coin purchases in the KR stores, from the page's commands, for alice (500 coins) in a T store game. */
@RunWith(RobolectricTestRunner.class)
public class KRStoreTest {

    private SignIn sdk;
    private WebView view;

    /** A game sold on the T store: its billing_config.xml names that market. */
    public static class TStoreGame extends Activity {
        private Resources resources;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                File apk = File.createTempFile("market", ".apk");
                apk.deleteOnExit();
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
                out.putNextEntry(new ZipEntry("assets/billing_config.xml"));
                out.write("<billing><marketCode>tstore</marketCode></billing>".getBytes("UTF-8"));
                out.close();
                ApkAssets[] apks = getAssets().getApkAssets();
                ApkAssets[] withMarket = Arrays.copyOf(apks, apks.length + 1);
                withMarket[apks.length] = ApkAssets.loadFromPath(apk.getPath());
                AssetManager assets = new AssetManager();
                assets.setApkAssets(withMarket, false);
                resources = new Resources(assets, super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Resources getResources() {
            return resources != null ? resources : super.getResources();
        }
    }

    @Before
    public void setUp() throws Exception {
        PlatformServer server = SignIn.startServer();
        TStoreGame game = Robolectric.buildActivity(TStoreGame.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, SignIn.KEY, SignIn.SECRET, SignIn.APP, game);
        SignIn.idle();
        sdk = new SignIn(server, game);
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
        view = Browser.dialogView();
    }

    @After
    public void tearDown() throws Exception {
        TStorePayment.setPaid("coin_100", false);
        TStorePayment.setPaid("coin_900", false);
        OllehPayment.setPaid("coin_500", false);
        sdk.stop();
    }

    private static int errors() {
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            errors += item.msg.startsWith("Cannot complete ") ? 1 : 0;
        }
        return errors;
    }

    /** The page's command; the page the dialog loads after it, or null when it ended in an error. */
    private String purchase(String command) throws Exception {
        String before = shadowOf(view).getLastLoadedUrl();
        int errorsBefore = errors();
        sdk.browser.follow(view, command);
        SignIn.await(() -> before != shadowOf(view).getLastLoadedUrl() || errors() != errorsBefore);
        return before != shadowOf(view).getLastLoadedUrl() ? shadowOf(view).getLastLoadedUrl() : null;
    }

    private String tStore(String product) throws Exception {
        return purchase("ngcore:///kr_tstore_purchase?app_id=12000&product_id=" + product + "&t_id=t1&price=1100"
                + "&bp_ip=127.0.0.1&bp_port=8080");
    }

    @Test
    public void tStorePurchaseEndsInTheDonePageOnlyWhenPaidAndTaken() throws Exception {
        assertNull(tStore("coin_100"));
        assertEquals(0, sdk.server.requests("/_api_currency_purchase").size());

        TStorePayment.setPaid("coin_100", true);
        assertEquals(sdk.server.getUrl() + "/_coin_done?type=1&status=0", tStore("coin_100"));
        assertEquals(600, sdk.balance("1001"));

        TStorePayment.setPaid("coin_900", true);
        assertNull(tStore("coin_900"));
        assertEquals(600, sdk.balance("1001"));
    }

    @Test
    public void ollehPurchaseEndsInTheDonePageOnlyWhenPaidAndTaken() throws Exception {
        String command = "ngcore:///kr_olleh_purchase?user_id=1001&app_id=12000&olleh_app_id=OA1&di_id=coin_500";
        assertNull(purchase(command));

        OllehPayment.setPaid("coin_500", true);
        assertEquals(sdk.server.getUrl() + "/_coin_done?type=1&status=0", purchase(command));
        assertEquals(1000, sdk.balance("1001"));

        sdk.server.stop();
        assertNull(purchase(command));
    }
}
