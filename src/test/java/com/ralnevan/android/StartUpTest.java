/*
 * Checks what Ralnevan.initialize and UnityProxy.initialize set up for each region and server
 * mode, and how the lifecycle forwards reach the activity state and store controllers. Each test
 * starts a PlatformServer through SignIn and builds a fresh activity; the server is stopped
 * afterwards. A Recorder adds its name to events on onSplashComplete, showing which listeners the
 * splash end reached. StoreGame adds a billing config asset so a test can pick another market.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.kr.KRServerUrls;
import com.ralnevan.standin.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.appAdForce.android.AdManager;
import kr.tstore.payment.TStorePayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private static final String KEY = "example-consumer-key";
    private static final String SECRET = "example-consumer-secret";
    private static final String APP = "12000";

    private PlatformServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = SignIn.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeOnJpSandboxRunsToItsEndAndReportsTheLaunch() throws Exception {
        // Captured so the test can show that initialize replaced both billing controllers with new
        // instances.
        GoogleInAppBillingController oldV2 = GoogleInAppBillingController.getInstance();
        GoogleInAppBillingV3Controller oldV3 = GoogleInAppBillingV3Controller.getInstance();
        Ralnevan.initialize(Region.JP, ServerMode.SANDBOX, KEY, SECRET, APP, activity);

        assertTrue(Ralnevan.isSdkReady());
        assertEquals("2.7.0", Ralnevan.getSdkVersion());
        assertEquals(MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.getMarketCode());
        assertNotSame(oldV2, GoogleInAppBillingController.getInstance());
        assertNotSame(oldV3, GoogleInAppBillingV3Controller.getInstance());
        // On sandbox the API host is that of the server started in setUp.
        assertEquals(server.getHost(), ApiConfig.getInstance().getHost());
        assertFalse(UnityProxy.isKR());

        // The launch report is awaited since it arrives later; its on_launch query value is 1.
        SignIn.await(() -> !server.requests("/_sdk_chk_initialize").isEmpty());
        assertEquals("1", server.requests("/_sdk_chk_initialize").get(0).query.get("on_launch"));
    }

    @Test
    public void initializeOnKrRunsOnKrServerUrls() throws Exception {
        Ralnevan.initialize(Region.KR, ServerMode.SANDBOX, KEY, SECRET, APP, activity);

        assertTrue(Ralnevan.isSdkReady());
        assertTrue(ApiConfig.getInstance() instanceof KRServerUrls);
        assertTrue(UnityProxy.isKR());
    }

    @Test
    public void withoutAnInitializeInJpOrKrTheSdkIsNotReady() throws Exception {
        // After the reset, and before any initialize, the version and market code are null.
        SignIn.resetPlatform();
        assertNull(Ralnevan.getSdkVersion());
        assertNull(Ralnevan.getMarketCode());

        // US is refused: the SDK stays not ready and the last log under this tag gives the reason.
        Ralnevan.initialize(Region.US, ServerMode.SANDBOX, KEY, SECRET, APP, activity);

        assertFalse(Ralnevan.isSdkReady());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ralnevan.Ralnevan");
        assertEquals("Only Region.JP and KR available in this SDK version.", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void productionIgnoresTheDevelopmentConfigAndSendsTheConversion() throws Exception {
        AdManager.conversions.clear();
        Ralnevan.initialize(Region.JP, ServerMode.PRODUCTION, KEY, SECRET, APP, activity);

        // Production uses its fixed host whatever the server setting says. It reports one
        // conversion whose URL carries the app id 12000, paired with the key 12000a.
        assertEquals("sp.portal.example", ApiConfig.getInstance().getHost());
        assertEquals(1, AdManager.conversions.size());
        assertTrue(AdManager.conversions.get(0)[0].startsWith("http://sp.portal.example/_aff_app_launch?app_id=12000&sdk_device_id="));
        assertEquals("12000a", AdManager.conversions.get(0)[1]);
    }

    @Test
    public void initializeShowsTheSplashUntilItsTimeIsUp() throws Exception {
        Ralnevan.initialize(Region.JP, ServerMode.SANDBOX, KEY, SECRET, APP, activity);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.addPlatformListener(activity, new Recorder("main"));
        Ralnevan.addPlatformListener(other, new Recorder("other"));
        View splash = activity.findViewById(R.id.image_view);
        // Initialize shows the splash view on the initializing activity.
        assertTrue(splash.isShown());

        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        // After 2200 ms and an idle the splash time is up, and onSplashComplete has reached
        // listeners on both activities. TreeSet sorts the names because the order of the calls is
        // not checked.
        assertEquals("[main, other]", new TreeSet<String>(events).toString());

        Ralnevan.hideSplashScreen();
        // hideSplashScreen takes the splash view off the screen.
        assertFalse(splash.isShown());
    }

    @Test
    public void unityProxyStartsWithoutTheSplashAndEndsItOnCall() {
        UnityProxy.initialize(Region.JP, ServerMode.SANDBOX, KEY, SECRET, APP, activity);
        Ralnevan.addPlatformListener(activity, new Recorder("main"));

        assertTrue(Ralnevan.isSdkReady());
        // UnityProxy shows no splash view; onSplashComplete reaches listeners when
        // UnityProxy.onSplashComplete is called.
        assertNull(activity.findViewById(R.id.image_view));
        UnityProxy.onSplashComplete();
        assertEquals("[main]", events.toString());
    }

    @Test
    public void lifecycleReachesTheActivityStateAndTheStoreControllers() throws Exception {
        StoreGame game = Robolectric.buildActivity(StoreGame.class).setup().get();
        // The tstore config makes the store controllers use TStorePayment, whose log records each
        // open and close.
        game.useMarket("tstore");
        TStorePayment.log.clear();
        UnityProxy.initialize(Region.JP, ServerMode.SANDBOX, KEY, SECRET, APP, game);
        Recorder gone = new Recorder("gone");
        Ralnevan.addPlatformListener(game, new Recorder("game"));
        Ralnevan.addPlatformListener(game, gone);
        Ralnevan.addPlatformListener(activity, new Recorder("other"));
        Ralnevan.removePlatformListener(game, gone);
        UnityProxy.onSplashComplete();
        // The removed listener gets nothing, while the one on another activity still does.
        assertEquals("[game, other]", new TreeSet<String>(events).toString());

        Ralnevan.onCreate(game);
        Ralnevan.onStart(game);
        Ralnevan.onResume(game);
        assertFalse(Ralnevan.isRootActivityPaused());
        Ralnevan.onPause(game);
        assertTrue(Ralnevan.isRootActivityPaused());
        Ralnevan.onStop(game);
        // By onStop the store was opened once and closed. onRestart and onDestroy then add one
        // more open and no close.
        assertEquals("[open, close]", TStorePayment.log.toString());
        Ralnevan.onRestart(game);
        Ralnevan.onDestroy(game);
        assertEquals("[open, close, open]", TStorePayment.log.toString());
    }

    /** A game whose billing_config.xml names another market. */
    public static class StoreGame extends Activity {
        private Resources resources;

        /**
         * Writes a temporary APK holding only assets/billing_config.xml with the given market
         * code. It appends that APK to the activity's own APK assets and builds Resources over the
         * combined set, so asset lookups through getResources find the file.
         */
        void useMarket(String marketCode) throws IOException {
            File apk = File.createTempFile("market", ".apk");
            apk.deleteOnExit();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
            out.putNextEntry(new ZipEntry("assets/billing_config.xml"));
            out.write(("<billing><marketCode>" + marketCode + "</marketCode></billing>").getBytes("UTF-8"));
            out.close();
            ApkAssets[] apks = getAssets().getApkAssets();
            ApkAssets[] withMarket = Arrays.copyOf(apks, apks.length + 1);
            withMarket[apks.length] = ApkAssets.loadFromPath(apk.getPath());
            AssetManager assets = new AssetManager();
            assets.setApkAssets(withMarket, false);
            resources = new Resources(assets, super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
        }

        @Override
        public Resources getResources() {
            // Until useMarket runs, the activity's usual resources are returned.
            return resources != null ? resources : super.getResources();
        }
    }

    /**
     * Only onSplashComplete records anything; the login callbacks do nothing.
     */
    private final class Recorder implements Ralnevan.PlatformListener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onSplashComplete() {
            events.add(name);
        }

        public void onLoginComplete(String token) {
        }

        public void onLoginError(Error error) {
        }

        public void onLoginCancel() {
        }

        public void onLoginRequired() {
        }
    }
}
