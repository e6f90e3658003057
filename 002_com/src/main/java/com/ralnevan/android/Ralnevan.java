/*
 * Static entry point that wires a host app into the SDK: initializeSdk creates the shared
 * Platform, ActivityStateManager and CallbackRegistry singletons in a fixed order, and every other
 * method checks that those singletons exist before forwarding to them. Activity lifecycle
 * callbacks go first to ActivityStateManager and then to Platform, so both see the same current
 * activity. Login, logout, upgrade and nickname flows delegate to controller singletons and turn
 * their SDKException failures into log lines plus a cancel or failure callback. Optional files in
 * external storage switch on debug logging, a bucket id and per-region host overrides.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.ad.advertising.AdvertisingIdFetcher;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.utils.BuildEnvironment;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.StartupInitializer;
import com.ralnevan.android.view.PageViewController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class provides static functions that set up the Ralnevan SDK and integrate Ralnevan into an app.
 * </p>
 */
public class Ralnevan {
    
    /**
     * Ordinals follow declaration order (US=0, JP=1, CN=2, KR=3), and fromInt depends on them, so
     * reordering the constants changes which integer maps to which region.
     */
    public enum Region {
        US, JP, CN, KR;
        /**
         * Linear scan over the ordinals; for example fromInt(3) returns KR, while fromInt(7)
         * matches nothing and falls through to the JP default.
         */
        public static Region fromInt(int i) {
            for (Region r : values()) {
                if (i == r.ordinal()) {
                    return r;
                }
            }
            // An unknown value is logged and replaced by JP rather than rejected, so callers never
            // get null back.
            Logger.error("Ralnevan", "unknown region:" + i);
            return JP;
        }
        
        /**
         * Matches only the exact upper-case names produced by toString, so "jp" or " JP" fall
         * through to the JP default after an error is logged.
         */
        public static Region fromString(String s) {
            for (Region r : values()) {
                if (s.equals(r.toString())) {
                    return r;
                }
            }
            Logger.error("Ralnevan", "unknown region:" + s);
            return JP;
        }
        
        /**
         * Spelled out per constant so the wire strings stay fixed even if the constants are
         * renamed; fromString relies on these exact values.
         */
        @Override
        public final String toString() {
            switch (this) {
                case JP: return "JP";
                case US: return "US";
                case CN: return "CN";
                case KR: return "KR";
                default:
                    Logger.error("Ralnevan", "unknown region:" + this);
                    return "JP";
            }
        }
    }
    
    /**
     * The integer codes from toInt/fromInt do not equal the ordinals past PRODUCTION, because
     * UNKNOWN sits at ordinal 2 and shifts every RESERVED constant up by one.
     */
    public enum ServerMode {
        SANDBOX,    //Don't add any entry before SANDBOX.
        PRODUCTION,
        UNKNOWN,    //This is used to represent invalid value.
        /**
         * RESERVED0 has ordinal 3 but integer code 2, and each later RESERVED constant is likewise
         * one lower in code than in ordinal.
         */
        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3,
        RESERVED4,
        RESERVED5,
        RESERVED6;
        
        /**
         * SANDBOX and PRODUCTION map straight from their ordinals 0 and 1; every RESERVED constant
         * is matched against its ordinal minus one so UNKNOWN is skipped.
         */
        public static ServerMode fromInt(int i){
            if (i == SANDBOX.ordinal()) {
                return SANDBOX;
            }
            else if (i == PRODUCTION.ordinal()) {
                return PRODUCTION;
            }
            else if (i == (RESERVED0.ordinal() - 1)) {
                return RESERVED0;
            }
            else if (i == (RESERVED1.ordinal() - 1)) {
                return RESERVED1;
            }
            else if (i == (RESERVED2.ordinal() - 1)) {
                return RESERVED2;
            }
            else if (i == (RESERVED3.ordinal() - 1)) {
                return RESERVED3;
            }
            else if (i == (RESERVED4.ordinal() - 1)) {
                return RESERVED4;
            }
            else if (i == (RESERVED5.ordinal() - 1)) {
                return RESERVED5;
            }
            else if (i == (RESERVED6.ordinal() - 1)) {
                return RESERVED6;
            }
            // Anything outside 0..8, such as -1 or 9, ends here; UNKNOWN is only ever reached
            // through this fallback.
            Logger.warn("Ralnevan", "unknown server mode:" + Integer.toString(i));
            return UNKNOWN;
        }
        
        /**
         * Inverse of fromInt for every constant except UNKNOWN, which has no case and reaches the
         * -1 return.
         */
        public final int toInt(){
            switch (this){
                case SANDBOX:   return 0;
                case PRODUCTION:    return 1;
                case RESERVED0: return 2;
                case RESERVED1: return 3;
                case RESERVED2: return 4;
                case RESERVED3: return 5;
                case RESERVED4: return 6;
                case RESERVED5: return 7;
                case RESERVED6: return 8;
            }
            // Only UNKNOWN gets here, so a fromInt/toInt round trip of an invalid value gives -1
            // instead of the original input.
            return -1;
        }
    }
    
    public enum MarketCode {
        RALNEVAN,
        GOOGLE_ANDROID_MARKET,
        DAUM,
        DAUM_DENA,
        SK_TSTORE,
        SAMSUNG,
        OLLEH,
        NAVER;
        
        /**
         * Parses the short market codes written by toString; null, empty or whitespace-only input
         * returns RALNEVAN silently, without the warning given for unrecognised codes.
         */
        public static MarketCode fromString(String value) {
            if (value == null || value.trim().length() == 0) {
                return RALNEVAN;
            }
            // Trimming and lower-casing with Locale.US make matching case-insensitive and
            // independent of the device locale, so " AMKT " becomes "amkt" and maps to
            // GOOGLE_ANDROID_MARKET.
            String code = value.trim().toLowerCase(Locale.US);
            if (code.equals("amkt")) {
                return GOOGLE_ANDROID_MARKET;
            }
            else if (code.equals("mbga")) {
                return RALNEVAN;
            }
            else if (code.equals("daum")) {
                return DAUM;
            }
            else if (code.equals("daum_dena")) {
                return DAUM_DENA;
            }
            else if (code.equals("tstore")) {
                return SK_TSTORE;
            }
            else if (code.equals("samsung")) {
                return SAMSUNG;
            }
            else if (code.equals("olleh")) {
                return OLLEH;
            }
            else if (code.equals("naver")) {
                return NAVER;
            }
            
            // Unrecognised codes are logged and fall back to RALNEVAN, the same value as "mbga",
            // so a typo in configuration is never fatal.
            Logger.warn("Ralnevan", "unknown market code:" + value);
            return RALNEVAN;
        }
        
        /**
         * Produces exactly the strings fromString accepts, so fromString(m.toString()) returns m
         * for every constant.
         */
        @Override
        public final String toString() {
            String marketCode = null;
            switch (this) {
                case GOOGLE_ANDROID_MARKET:
                    marketCode = "amkt";
                    break;
                case RALNEVAN:
                    marketCode = "mbga";
                    break;
                case DAUM:
                    marketCode = "daum";
                    break;
                case DAUM_DENA:
                    marketCode = "daum_dena";
                    break;
                case SK_TSTORE:
                    marketCode = "tstore";
                    break;
                case SAMSUNG:
                    marketCode = "samsung";
                    break;
                case OLLEH:
                    marketCode = "olleh";
                    break;
                case NAVER:
                    marketCode = "naver";
                    break;
                default:
                    marketCode = "mbga";
                    break;
            }
            return marketCode;
        }
        
        /**
         * Second, shorter code set in which RALNEVAN, DAUM and DAUM_DENA share one value, so
         * unlike toString it cannot be parsed back into a unique constant.
         */
        public final String toShortString() {
            switch (this) {
                case GOOGLE_ANDROID_MARKET:
                    // The Google market code is the only one that depends on runtime state:
                    // Platform.isKorea() chooses between the two variants, so the result can
                    // differ between regions for the same constant.
                    if (Platform.isKorea()){
                        return "am_db";
                    }
                    else {
                        return "am";
                    }
                case RALNEVAN: return "dena";
                case DAUM: return "dena";
                case DAUM_DENA: return "dena";
                case SK_TSTORE: return "sk";
                case SAMSUNG: return "sa";
                case OLLEH: return "kt";
                case NAVER: return "nv";
            }
            return "dena";
        }
    }
    
    /**
     * <p>Returns the market this app is configured for.</p>
     * @return The market this app is configured for, or null if the SDK is not initialized.
     */
    public static MarketCode getMarketCode() {
        // Returns null instead of throwing when initializeSdk has not yet created the Platform
        // singleton, so callers must handle null.
        if (!Platform.isInstanceCreated()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return Platform.getInstance().getMarketCode();
    }
    
    /**
     * <p>Returns the Ralnevan Android SDK version.</p>
     * @return The SDK version as a string, or null if the SDK is not initialized.
     */
    public static String getSdkVersion() {
        if (!Platform.isInstanceCreated()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return Platform.getInstance().getSdkVersion();
    }
    
    /**
     * Stores the activity as ActivityStateManager's main activity; initializeSdk calls this right
     * after creating that manager, so the root activity is registered first.
     */
    public static void pushActivity(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        }
        ActivityStateManager.getInstance().setMainActivity(activity);
    }
    
    public static void popActivity(Activity activity) {
        // DO NOTHING
    }
    
    /**
     * <p>Returns the activity the SDK currently works with.</p>
     * @return The current activity, or null if the SDK is not initialized.
     */
    public static Context getCurrentActivity() {
        // Gives back whatever activity was last set through pushActivity, setCurrentActivity or
        // onResume, typed as a plain Context.
        if (!ActivityStateManager.hasInstance()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return ActivityStateManager.getInstance().getMainActivity();
    }
    
    /**
     * <p>Registers the given activity as the current activity of the SDK.</p>
     * @param activity The activity to register.
     */
    public static void setCurrentActivity(Activity activity) {
        // Unlike pushActivity, this returns early when the manager is missing, so it does nothing
        // before initialization.
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().setMainActivity(activity);
    }
    
    /**
     * This function does nothing but log a deprecation message.
     * @param resIdIcon You can put any value in this parameter because that value will be ignored.
     * @param resIdFriendsTabTitle You can put any value in this parameter because that value will be ignored.
     * @param resIdAchievementsTabTitle You can put any value in this parameter because that value will be ignored.
     * @param resIdDashboardTabTitle You can put any value in this parameter because that value will be ignored.
     */
    public static void registerResources(int resIdIcon, int resIdFriendsTabTitle, int resIdAchievementsTabTitle, int resIdDashboardTabTitle) {
        String msg = "Ralnevan.registerResoures() was deprecated sinse SDK version 1.4.2.  This function is no longer necessary.";
        Logger.warn("Ralnevan",  msg);
    }

    /**
     * Initializes the SDK. Only Region.JP and Region.KR are supported.
     * @param region JP or KR.
     * @param serverMode SANDBOX or PRODUCTION.
     * @param consumerKey The consumer key of the app.
     * @param consumerSecret The consumer secret of the app.
     * @param appId The ID of the app.
     * @param rootActivity The root Activity object of the app.
     */
    public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String appId, Activity rootActivity) {
        // Public entry point that always runs in SDK mode by passing isSdkMode = true.
        initializeSdk(region, serverMode, consumerKey, consumerSecret, appId, rootActivity, true);
    }
    
    /**
     * Call order matters here: the Platform singleton must exist before the bucket id is stored,
     * ActivityStateManager before pushActivity, and Platform.initialize before analytics, startup
     * tasks, host overrides and the conversion call.
     */
    public static void initializeSdk(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String appId, Activity rootActivity, boolean isSdkMode){
        if (Platform.isInstanceCreated () && Platform.getInstance ().isInitialized ()) {
            Logger.warn("Ralnevan", "You cannot call Ralnevan.initialize() twice.");
        }
        // Created before the development config is read because setBucketId below writes into this
        // instance.
        Platform.createInstance();
        // Returns null when the file is missing or unparsable, which selects the flag-file path
        // for debug logging below.
        JSONObject developmentConfig = loadDevelopmentConfig();
        // In a debug build the JSON flags, when present, take precedence and both default to
        // false. Without JSON, or in any other build, only the presence of the debug flag file
        // turns logging on, and only debug logging.
        if(BuildEnvironment.isDebugBuild()){
            if(developmentConfig == null) {
                if(hasDebugFlagFile()){
                    Logger.setDebugEnabled(true);
                }
            }
            else {
                Logger.setDebugEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
                Logger.setVerboseEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
            }
        }
        else {
            if(hasDebugFlagFile()){
                Logger.setDebugEnabled(true);
            }
        }
        
        // Any config without an integer "BucketID" throws JSONException, which is swallowed here,
        // so the bucket id is simply left unset.
        if(developmentConfig != null) {
            try {
                int bucketId = developmentConfig.getInt("BucketID");
                Platform.getInstance().setBucketId(bucketId);
            } catch (JSONException e) {
            }
        }
        
        Logger.debug("Ralnevan", "developmentConfig:" + developmentConfig);
        
        // For CN or US the method stops here, after the Platform singleton exists but before
        // ActivityStateManager does, so later lifecycle calls log "not initialized" and return.
        if (!(region == Region.JP || region == Region.KR)){
            Logger.error("Ralnevan", "Only Region.JP and KR available in this SDK version.");
            return;
        }

        // Must come before pushActivity, which calls ActivityStateManager.getInstance() to store
        // the root activity.
        ActivityStateManager.createInstance();
        pushActivity(rootActivity);

        // Uses the application context, not the activity, so the cookie sync manager is not tied
        // to the lifetime of the root activity.
        CookieSyncManager.createInstance(rootActivity.getApplication().getApplicationContext());
        CallbackRegistry.createInstance();
        BuildEnvironment.initialize();
        
        // Passes every initialization argument through to Platform; the later steps in this method
        // call into Platform and assume this has run.
        Platform.getInstance().initialize(rootActivity, appId, region, serverMode, consumerKey, consumerSecret, isSdkMode);
        Platform.getInstance().startAnalytics(rootActivity);
        
        // The development host override is applied after Platform and StartupInitializer are set
        // up; it never applies in PRODUCTION and only applies when a development config was
        // loaded.
        StartupInitializer.initialize();
        
        // load the host config from the development config, if one is defined.
        loadHostConfigForDevelopment(serverMode, region, developmentConfig);
        
        NotificationCenter.initialize();

        // Runs last, once analytics, host configuration and notifications are in place.
        Platform.getInstance().sendConversion();
    }
    
    /**
     * This function does nothing.
     */
    public static void tick() {
    }
    
    public static void registerTick() {
        String msg = "As of version 1.4.4, Ralnevan.registerTick() was deprecated.  This function is no longer supported.";
        Logger.warn("Ralnevan", msg);
    }
    
    /**
     * Both listener methods need only the Platform singleton, so they work even when
     * initialization stopped at the region check.
     */
    public static void addPlatformListener(Activity currentActivity, final PlatformListener platformListener) {
        if (!Platform.isInstanceCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        Platform.getInstance().addPlatformListener(currentActivity, platformListener);
    }

    public static void removePlatformListener(Activity currentActivity, final PlatformListener platformListener) {
        if (!Platform.isInstanceCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        Platform.getInstance().removePlatformListener(currentActivity, platformListener);
    }
    
    /**
     * Fetches the advertising id asynchronously before authenticating; authentication runs inside
     * the fetch callback, so it always happens after the id has been stored.
     */
    public static void checkLoginStatus() {
        final Activity activity = ActivityStateManager.getInstance().getMainActivity();
        if (activity == null) {
            Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.");
            return;
        }
        AdvertisingIdFetcher.fetch(activity, new AdvertisingIdFetcher.Callback() {
            public void onAdvertisingId(String advertisingId) {
                Logger.debug("Ralnevan", "getAdvertisingInfo for checkLoginStatus" );
                // A null id is stored as an empty string, so AdIdTracker always receives a
                // non-null value.
                if(advertisingId == null){
                    com.ralnevan.android.analytics.AdIdTracker.setAdvertisingId("");
                }
                else {
                    com.ralnevan.android.analytics.AdIdTracker.setAdvertisingId(advertisingId);
                }
                // The fetch callback may arrive off the main thread, so authentication is posted
                // back onto the main activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            final LoginController loginController = LoginController.getInstance();
                            loginController.authenticate();
                        } catch (SDKException e) {
                            Logger.warn("Ralnevan", "Ralnevan.checkLoginStatus() failure.", e);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Defaults to a dialog the user cannot cancel.
     */
    public static void showLoginDialog() {
        showLoginDialog(false);
    }
    
    /**
     * Any SDKException from obtaining the controller or showing the dialog is logged as a warning
     * and the call returns with no callback.
     */
    public static void showLoginDialog(final boolean cancelable) {
        try {
            final LoginController loginController = LoginController.getInstance();
            loginController.showLoginDialog(cancelable);
        } catch (SDKException e) {
            Logger.warn("Ralnevan", "showLoginDialog() failure.", e);
        }
    }
    
    /**
     * Every failure path, and the dialog's cancel button, calls onComplete.onCancel when a
     * callback was given; only confirmation hands onComplete on to LoginController.logout.
     */
    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        // When the SDK is not ready, no dialog is shown and the cancel callback fires at once.
        if(!isSdkReady()) {
            Logger.error("Ralnevan", "Ralnevan system is not ready.");
            if (onComplete != null) {
                onComplete.onCancel();
            }
            return;
        }
        // The dialog title, message and both button labels are looked up through ResourceStrings
        // before the dialog controller is requested.
        final String dialogTitle = ResourceStrings.getString("ログアウト");
        final String dialogMessage = ResourceStrings.getString("ログアウトします。よろしいですか？");
        final String yes = ResourceStrings.getString("OK");
        final String no = ResourceStrings.getString("キャンセル");
        
        try {
            AlertDialogController alertDialogController = AlertDialogController.getInstance();
            AlertDialogController.DialogCancelCallback callback = new AlertDialogController.DialogCancelCallback() {

                @Override
                public void onOk() {
                    try {
                        final LoginController loginController =
                                LoginController.getInstance();
                        // From here onComplete belongs to logout; this method does not call
                        // onSuccess itself.
                        loginController.logout(onComplete);
                    } catch (SDKException e) {
                        Logger.warn("Ralnevan", "Ralnevan logout failure.", e);
                        if (onComplete != null) {
                            onComplete.onCancel();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (onComplete != null) {
                        onComplete.onCancel();
                    }
                }
            };
            // Button texts are passed in the order confirm, then cancel, matching the onOk and
            // onCancel handlers above.
            alertDialogController.showOkCancelDialog(dialogTitle, dialogMessage, yes, no, callback);
        }
        catch(SDKException e) {
            Logger.warn("Ralnevan", "Ralnevan.showLogoutDialog failure.", e);
            if (onComplete != null) {
                onComplete.onCancel();
            }
        }
    }
    
    /**
     * Failure is only logged; the caller gets no signal that the splash screen could not be
     * hidden.
     */
    public static void hideSplashScreen() {
        try {
            final LoginController loginController = LoginController.getInstance();
            loginController.hideSplashScreen();
        } catch (SDKException e) {
            Logger.warn("Ralnevan", "Ralnevan.hideSplashScreen failure.", e);
        }
    }
    
    
    /**
     * <p>Forwards the Activity's <code>onCreate()</code> event to the SDK.</p>
     * @param activity The Activity object of the app.
     */
    public static void onCreate(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        // ActivityStateManager is updated before Platform in every lifecycle method, so Platform
        // sees the updated activity state.
        ActivityStateManager.getInstance().onCreate(activity);
        Platform.getInstance().onCreate(activity);
    }
    
    /**
     * <p>Forwards the Activity's <code>onStart()</code> event to the SDK.</p>
     * @param activity The Activity object of the app.
     */
    public static void onStart(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onStart(activity);
        Platform.getInstance().onStart(activity);
    }
    
    /**
     * <p>Forwards the Activity's <code>onPause()</code> event to the SDK. This also pauses the login controller
     * and resets the web dialogs.</p>
     * @param activity The Activity object of the app.
     */
    public static void onPause(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        // State managers are updated first; the controller steps below can fail without undoing
        // them.
        ActivityStateManager.getInstance().onPause(activity);
        Platform.getInstance().onPause(activity);
        
        // Both controllers share one try block, so if LoginController cannot be obtained the web
        // dialogs are not reset for this pause.
        try {
            final LoginController loginController =
                    LoginController.getInstance();
            loginController.onPause();

            final WebDialogController webDialogController =
                    WebDialogController.getInstance();
            webDialogController.reset ();
            
        } catch (SDKException e) {
            Logger.error("Ralnevan", "Ralnevan.onPause() failure.");
        }
    }
    
    /**
     * <p>Forwards the Activity's <code>onResume()</code> event to the SDK and registers the activity as the current activity.</p>
     * @param activity The Activity object of the app.
     */
    public static void onResume(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onResume(activity);
        // Makes the activity being resumed the SDK's current activity before Platform handles
        // onResume, so dialogs opened afterwards attach to the visible activity.
        setCurrentActivity(activity);
        Platform.getInstance().onResume(activity);
    }
    
    /**
     * <p>Forwards the Activity's <code>onStop()</code> event to the SDK.</p>
     * @param activity The Activity object of the app.
     */
    public static void onStop(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onStop(activity);
        Platform.getInstance().onStop(activity);
    }
   
    /**
     * <p>Forwards the Activity's <code>onRestart()</code> event to the SDK.</p>
     * @param activity The Activity object of the app.
     */
    public static void onRestart(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onRestart(activity);
        Platform.getInstance().onRestart(activity);
    }
    
    /**
     * <p>Forwards the Activity's <code>onDestroy()</code> event to the SDK.</p>
     * @param activity The Activity object of the app.
     */
    public static void onDestroy(Activity activity) {
        if (!ActivityStateManager.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStateManager.getInstance().onDestroy(activity);
        Platform.getInstance().onDestroy(activity);
    }   
    
    /**
     * <p>Checks whether the initialization is complete and the SDK is ready to be used.</p>
     * @return Boolean true if the initialization is complete and the SDK is ready to be used, false
     * otherwise.
     */
    public static boolean isSdkReady() {
        // False whenever the Platform singleton is missing; otherwise defers to
        // Platform.isReady(), which showLogoutDialog uses as its guard.
        if(Platform.isInstanceCreated () && Platform.getInstance ().isReady ()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * <p>Checks whether the root activity is paused.</p>
     * @return Boolean true if no tracked activity is on screen, false
     * otherwise.
     */
    public static boolean isRootActivityPaused() {
        // True when ActivityStateManager reports that no activity it tracks is on screen; it calls
        // getInstance() directly, without the hasInstance() check used elsewhere.
        if (ActivityStateManager.getInstance().isAnyoneOnScreen()) {
            return false;
        } else {
            return true;
        }
    }
   
    //////////
    // callbacks
    
    /**
     * <p>Listener for authentication events of the Ralnevan platform. Register it via <code>Ralnevan.addPlatformListener()</code>.</p>
     */
    public interface PlatformListener {
        
        /**
         * Callbacks delivered through Platform to every listener registered with
         * addPlatformListener.
         */
        public void onSplashComplete();
        
        public void onLoginComplete(String token);
        
        public void onLoginError(Error error);
        
        public void onLoginCancel();
        
        public void onLoginRequired();
    };
    
    /**
     * Callers of showLogoutDialog get onCancel on every failure or dismissal; onSuccess can only
     * come from the logout path.
     */
    public interface OnLogoutComplete {
        public void onSuccess();
        public void onCancel();
    }
    
    /**
     * The grade sent to the upgrade page as a numeric string.
     */
    public enum TargetUserGrade {
        DEFAULT,
        GRADE2,
        GRADE3;
        
        @Override
        public final String toString() {
            switch (this) {
                // DEFAULT falls through to GRADE3, so both produce "3"; only GRADE2 yields "2".
                case DEFAULT:
                    // fall through
                case GRADE3:
                    return "3";
                case GRADE2:
                    return "2";
                default:
                    Logger.error("Ralnevan", "unknown grade:" + this);
                    return "3";
            }
        }
    }
    
    public interface OnUpgradeDialogComplete {
        public void onDismiss();
    }
    
    /**
     * Opens a dialog that promotes upgrading the user's grade.
     * @param targetGrade The grade to which you want to promote your user.
     * @param onUpgradeDialogComplete Called when the dialog is dismissed.
     */
    public static void openUpgradeDialog(TargetUserGrade targetGrade, final OnUpgradeDialogComplete onUpgradeDialogComplete) {
        // A null grade ends the call before a callback id is registered, and onDismiss fires
        // immediately when a callback was given.
        if(targetGrade == null){
            Logger.error("Ralnevan", "Target user grade is empty");
            if(onUpgradeDialogComplete != null) {
                onUpgradeDialogComplete.onDismiss();
            }
            else {
                Logger.error("Ralnevan", "callback is empty");
            }
            return;
        }
        
        // The callback is stored in the shared registry, and only its integer id travels with the
        // page request, so the page can find the callback again when it is dismissed.
        final int callbackId = CallbackRegistry.getInstance().push(onUpgradeDialogComplete);
        Logger.info("Ralnevan", "Now callback " + Integer.toString(callbackId) + " is pushed");
        
        final PageViewController pvc = PageViewController.getInstance();

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The enum itself, not its toString value, is put into the parameter map.
        params.put("targetGrade", targetGrade);
        
        try {
            pvc.openPage(PageViewController.PageType.UpgradeUser, callbackId, params);
        } catch (SDKException e) {
            // On failure onDismiss is called directly, so the caller sees a dismissal even though
            // the page never opened.
            e.printStackTrace();
            if (onUpgradeDialogComplete != null) {
                onUpgradeDialogComplete.onDismiss();
            }
        }
    }
    
    public interface OnNicknameRegistrationComplete {
        public void onSuccess(boolean isSuccess);
    }
    
    /**
     * On SDKException the callback receives onSuccess(false) instead of an exception; otherwise
     * WebDialogController owns the callback.
     */
    public static void showNicknameRegistrationDialog(String defaultNickname, final OnNicknameRegistrationComplete onComplete) {
        try {
            WebDialogController.getInstance().registerNickname(defaultNickname, onComplete);
        } catch (SDKException e) {
            Logger.warn("Ralnevan", "showNicknameRegistrationDialog() failure.", e);
            if (onComplete != null) {
                onComplete.onSuccess(false);
            }
            return;
        }
    }
    
    ///////////////////////////////////////////////////////////////
    // helper functions
    
    private static boolean hasDebugFlagFile() {
        // Only the existence of this hidden file in the external storage root matters; its
        // contents are never read.
        File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard.getAbsolutePath() + "/.ralnevan.debug";
        return new File(path).exists();
    }
    
    /**
     * Returns null when the file is absent or its contents are not a JSON object; initializeSdk
     * treats null as meaning no development configuration.
     */
    public static JSONObject loadDevelopmentConfig(){
        File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard.getAbsolutePath() + "/.ralnevan.debug.internal.json";
        if(!new File(path).exists()) {
            Logger.debug("Ralnevan", "internal config file not found");
            return null;
        }
        BufferedReader br = null;
        // Lines are appended without separators, so the file is read as one joined string; JSON
        // parsing does not care about the lost line breaks.
        StringBuffer sb = new StringBuffer();
        try {
            br = new BufferedReader(new FileReader(path));
            // Reads while the reader reports buffered data; a read error keeps whatever was read
            // so far and still goes on to parsing.
            while(br.ready()){
                sb.append(br.readLine());
            }
        } catch (FileNotFoundException e) {
            Logger.debug("Ralnevan", "file read error:", e);
        } catch (IOException e) {
            Logger.debug("Ralnevan", "file read error:", e);
        }
        finally {
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.debug("Ralnevan", "file read error:", e);
                }
            }
        }
        JSONObject json = null;
        try {
            // If nothing was read or the text is not a JSON object, JSONException is caught and
            // logged and null is returned.
            json = new JSONObject(sb.toString());
        } catch (JSONException e) {
            Logger.warn("Ralnevan", "json serialize error:", e);
        }
        return json;
    }

    /**
     * Expects the development config to look like {"regions": {"<region>": {"hostConfig":
     * {...}}}}, with the region key taken from Region.toString(), for example "JP".
     */
    private static void loadHostConfigForDevelopment(ServerMode serverMode, Region region, JSONObject hostConfig) {
        // Only PRODUCTION is excluded, so SANDBOX and every RESERVED or UNKNOWN mode may receive
        // host overrides.
        if (serverMode == ServerMode.PRODUCTION) {
            Logger.debug("Ralnevan", "loadHostConfigForDevelopment skiped.  servermode is mismatch:"+serverMode);
            return;
        }

        if (hostConfig == null) {
            Logger.debug("Ralnevan", "Internal development config not found.");
            return;
        }
        // A missing "regions", region entry or "hostConfig" key throws JSONException at that step,
        // and the whole override is skipped with a debug log.
        try {
            // Step1. extract regions
            JSONObject regions = hostConfig.getJSONObject("regions");
            // Step2. extract target region
            JSONObject targetRegion = regions.getJSONObject(region.toString());
            // Step3. extract global
            JSONObject globalHostConfig = targetRegion.getJSONObject("hostConfig");
            // Step4. set to ApiConfig
            try {
                // Any SDKException from ApiConfig.getInstance() or setHostConfig is logged as a
                // warning and the host override is not applied.
                ApiConfig.getInstance().setHostConfig(globalHostConfig);
            } catch (SDKException e) {
                Logger.warn("Ralnevan", "ServerConfig is not initialized.", e);
            }
        } catch (JSONException e) {
            Logger.debug("Ralnevan", "loadHostConfigForDevelopment does not complete:", e);
        }
    }

}
