/*
 * Runs one full SDK session under Robolectric. It starts a PlatformServer and writes the
 * development setting to external storage. It binds a billing store and builds GameActivity, whose
 * onCreate initializes the SDK for JP sandbox. It then prints the SDK's version, market code and
 * readiness, waits for the launch report to reach the server, and signs in through SignIn. If a
 * calls file is given it replays it through AirRuntime, then takes the activity to destroy. The
 * server is stopped in a finally block whatever happens.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.android.vending.billing.InAppBillingStore;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host, run under Robolectric: it starts the stand-in platform server, writes the SDK's
 * development setting, and starts a game's activity, which initializes the SDK and forwards its
 * lifecycle. Run it with: mvn -B test -Dtest=ExampleHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The game's activity, doing what a game does with the SDK. */
    public static class GameActivity extends Activity {
        /**
         * super.onCreate runs first so the activity exists when initialize receives it. Initialize
         * must come before Ralnevan.onCreate so that the lifecycle forward reaches an initialized
         * SDK.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX,
                    "example-consumer-key", "example-consumer-secret", "12000", this);
            Ralnevan.onCreate(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            Ralnevan.onStart(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            Ralnevan.onResume(this);
        }

        /**
         * The teardown forwards tell the SDK before calling super, mirroring the startup ones that
         * call super first. The SDK therefore sees each transition while the activity is still in
         * its earlier state.
         */
        @Override
        protected void onPause() {
            Ralnevan.onPause(this);
            super.onPause();
        }

        @Override
        protected void onStop() {
            Ralnevan.onStop(this);
            super.onStop();
        }

        @Override
        protected void onRestart() {
            super.onRestart();
            Ralnevan.onRestart(this);
        }

        @Override
        protected void onDestroy() {
            Ralnevan.onDestroy(this);
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            // Written before the activity is built, because setup() below runs onCreate and so
            // initialize, which must find the setting already in place.
            server.writeDevelopmentConfig(Environment.getExternalStorageDirectory());
            // the device's store app, which the billing controllers bind to
            SignIn.bindStore("InAppBillingService", new InAppBillingStore(RuntimeEnvironment.getApplication()));
            // setup() drives create, start and resume, so initialize and the three startup
            // forwards have all run when it returns.
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            System.out.println("SDK version: " + Ralnevan.getSdkVersion());
            System.out.println("market code: " + Ralnevan.getMarketCode());
            System.out.println("SDK ready: " + Ralnevan.isSdkReady());
            // Polls at most 100 times at 50 ms, about five seconds, since the launch report
            // arrives at the server later. The loop ends as soon as one request is recorded.
            for (int i = 0; i < 100 && server.requests("/_sdk_chk_initialize").isEmpty(); i++) {
                Thread.sleep(50);
            }
            System.out.println("launch reports at the stand-in (" + server.getUrl() + "): "
                    + server.requests("/_sdk_chk_initialize").size());
            // the player signs in on the SDK's login dialog, whose browser the host plays here
            System.out.println("signed in, onLoginComplete gave user id: "
                    + new SignIn(server, game.get()).signIn("alice", "alice-pass"));
            // The replay is optional: it runs only when the calls property names an existing file;
            // otherwise it is skipped.
            String calls = System.getProperty("calls");
            if (calls != null && new java.io.File(calls).isFile()) {
                new AirRuntime(game.get(), new com.obtarel.googleplay.services.air.DenaFREExtension(),
                        new com.ralnevan.air.extension.RalnevanFREExtension()).run(calls);
            }
            // Walks the activity through pause, stop and destroy so the SDK's teardown forwards
            // run while the server is still up.
            game.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
