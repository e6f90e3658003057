/*
 * Holds the process-wide SDK state for an Android app: device and app identifiers, region, server
 * mode, market code and per-activity listener sets. It also forwards activity lifecycle and dialog
 * calls to a region-specific LifecycleHandler. createInstance builds the singleton. initialize
 * then fills the fields on the UI thread, picks the localizer, server URLs and login and dialog
 * controllers for JP or KR, and blocks its caller until that work ends. The listener map and the
 * delegate are created inside initialize, so the listener and lifecycle methods depend on it
 * having run. Two small XML readers parse asset files: one for the market code and one for named
 * string entries that drive playable mode and the push sender id.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.analytics.AdIdTracker;
import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.analytics.AnalyticsIds;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.ad.advertising.AdvertisingIdFetcher;
import com.ralnevan.android.jp.BadgeManager;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPPlatform;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.JpStringLocalizer;
import com.ralnevan.android.jp.ServerConfig;
import com.ralnevan.android.kr.KRServerUrls;
import com.ralnevan.android.kr.KrStringLocalizer;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;
import com.ralnevan.android.utils.UuidGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.appAdForce.android.AdManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Final, with a package-private constructor, so code outside the package gets instances only
 * through createInstance; the static instance field holds the one in use.
 */
public final class Platform {
	
	/**
	 * Region-specific receiver of the lifecycle and dialog calls that Platform forwards one to
	 * one; initialize installs a JPPlatform for both JP and KR and leaves the delegate unset for
	 * any other region.
	 */
	public interface LifecycleHandler {
		/**
		 * Invoked when the application's activity is created.
		 * @param activity The Application's activity
		 */
		void onCreate(Activity activity);
		
		/**
		 * Invoked when the application's activity is started.
		 * @param activity The Application's activity
		 */
		void onStart(Activity activity);
		
		/**
		 * Invoked when the application's activity is resumed.
		 * @param activity The Application's activity
		 */
		void onResume(Activity activity);

		/**
		 * Invoked when the application's activity is paused.
		 * @param activity The Application's activity
		 */
		void onPause(Activity activity);
		
		/**
		 * Invoked when the application's activity is stopped.
		 * @param activity The Application's activity
		 */
		void onStop(Activity activity);
	
		/**
		 * Invoked when the application's activity is destroyed.
		 * @param activity The Application's activity
		 */
		void onDestroy(Activity activity);

		/**
		 * Invoked when the application's activity is restarted.
		 * @param activity The Application's activity
		 */
		void onRestart(Activity activity);
		
		/**
		 * Shows a dialog.
		 */
		void showDialog(Service.OnDialogComplete dialogInterface) throws SDKException;
		
		/**
		 * Shows a dialog through the alternate path.
		 */
		void showDialogAlt(Service.OnDialogComplete dialogInterface) throws SDKException;
		
		/**
		 * Shows the dialog for the given key.
		 */
		void showDialogForKey(String key, Service.OnDialogComplete dialogInterface) throws SDKException;
	}
	
	/**
	 * Replaced, not reused, on each createInstance call; stays null until the first one.
	 */
	private static Platform instance = null;
	private String appId;
	private String androidId;
	private String uuid;
	private String deviceId;
	private String macAddress;
	private String carrierName;
	/**
	 * Stays 0, and versionName stays null, when the package lookup in initialize throws
	 * NameNotFoundException.
	 */
	private int versionCode; 
	private String versionName;
	/**
	 * Holds -1 until setBucketId is called.
	 */
	private int bucketId = -1;
	private Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;
	/**
	 * 0 by default; initialize sets it to 1 when ralnevan_config.xml has an isPlayableWithoutLogin
	 * entry equal to exactly true.
	 */
	private int playableMode = 0;

	private boolean initialized = false;
	/**
	 * Set to false and later to true inside the initialize runnable, so isReady turns true only
	 * after every setup step before it has run.
	 */
	private boolean ready;
	private Ralnevan.ServerMode serverMode;
	private Ralnevan.Region region;
	/**
	 * Package-private and set by initialize; startAnalytics and the advertising-id callback read
	 * it instead of their own arguments.
	 */
	Activity activity; 
	/**
	 * Keyed by activity, with each activity's set holding distinct listeners. onStop drops an
	 * activity's entry, so that activity must add its listeners again after it restarts.
	 */
	private HashMap<Activity, Set<Ralnevan.PlatformListener>> platformListeners;
	private LifecycleHandler delegate;
	/**
	 * Created only for JP in the PRODUCTION, RESERVED0 or RESERVED1 modes; sendConversion and
	 * sendUserId do nothing while it is null.
	 */
	private AdManager adManager = null;
	/**
	 * Turns true after the first successful sendConversion so later calls return early; nothing in
	 * this class resets it.
	 */
	private boolean conversionSent = false;
	
	Platform() { }
	
	/**
	 * Creates the Platform singleton object.
	 * @return the Platform singleton object
	 */
	public static Platform createInstance() {
		// Any earlier instance is discarded, along with its listeners and identifiers.
		instance = new Platform();
		return instance;
	}
	
	public static boolean isInstanceCreated() {
		if(instance != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Logs a warning with a fresh exception, so the stack trace shows the caller, but still
	 * returns null when createInstance has not run, so callers must check.
	 */
	public static Platform getInstance() {
		if (instance == null) {
			Logger.warn("Platform", "Platform's instance is not created yet.",
					new IllegalStateException());
		}

		return instance;
	}
	
	public static int getCoinResourceId() {
		return getResourceId("ralnevan_coin_white", "drawable");
	}
	
	/**
	 * Resolves the name against the main activity's package through Resources.getIdentifier and
	 * returns 0 after logging when no such resource exists. Needs ActivityStateManager to have a
	 * main activity.
	 */
	private static int getResourceId(String name, String type) {
		
		Activity activity = ActivityStateManager.getInstance()
				.getMainActivity();
		// lookup our hosting activity so we can find the resource id
		Resources res = activity.getResources();
		String pkg = activity.getPackageName();
		int id = res.getIdentifier(name, type, pkg);

		if (id == 0) {
			Logger.error("Platform", "Could not found resource id for " + name
					+ ":" + type + ":" + pkg);
		}

		return id;
	}

	/**
	 * Initializes the Ralnevan SDK on the UI thread and waits until it is done.
	 * @param activity The application's main activity
	 * @param appId The application id
	 * @param region The Ralnevan region
	 * @param serverMode The server mode
	 * @param consumerKey The consumer key
	 * @param consumerSecret The consumer secret
	 * @param showSplash Whether to show the Ralnevan splash screen
	 */
	public final void initialize(final Activity activity,
									final String appId, 
									final Ralnevan.Region region,
									final Ralnevan.ServerMode serverMode, 
									final String consumerKey, 
									final String consumerSecret,
									final boolean showSplash) {
	
		
		try {
			// The latch lets the calling thread wait for the UI-thread work. When initialize is
			// called on the UI thread, runOnUiThread runs the Runnable at once, so the count is
			// already zero when await is reached.
			final CountDownLatch latch = new CountDownLatch(1);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// These fields are set first because later steps in this runnable read region
					// and serverMode from the instance, for example registerForPush when choosing
					// a sender id.
					Platform.this.activity = activity;
					Platform.this.appId = appId;
					Platform.this.serverMode = serverMode;
					Platform.this.region = region;
					Platform.this.initialized = true;
					
					// Only JP and KR install a localizer; any other region only logs and leaves
					// ResourceStrings unchanged.
					switch(region) {
					case JP:
						ResourceStrings.setLocalizer(JpStringLocalizer.getInstance());
						break;
					case KR:
						ResourceStrings.setLocalizer(KrStringLocalizer.getInstance());
						break;
					default:
						Logger.severe("Platform", "unknown region:" + region);
					}
										
					// The MAC address is read before the device id because both the device id and
					// the JP uuid fall back to it. A null result or a missing permission leaves it
					// as an empty string.
					try {
						WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
						macAddress = wifiManager.getConnectionInfo().getMacAddress();
					} catch(SecurityException se) {
						Logger.warn("Platform", "Could not get MAC Address.  "
								+"The app does not have ACCESS_WIFI_STATE permission.");
						Logger.info("Platform", "The exception is:", se);
					}
					
					if (macAddress == null) {
						macAddress = "";
					}
					
					// Device id fallback chain: the telephony device id, then a non-empty MAC
					// address, then the fixed string logged as an error. The same chain runs when
					// READ_PHONE_STATE is missing.
					try {
						TelephonyManager telephonyManager = (TelephonyManager) activity
								.getSystemService(Context.TELEPHONY_SERVICE);
						deviceId = telephonyManager.getDeviceId();
						if(deviceId == null) {
							// devices w/o phone use mac address as deviceID
							if(macAddress != null && macAddress.length() > 0) {
								deviceId = macAddress;
							} else {
								Logger.error("Platform", "device has no Telephony or Wifi id");
								deviceId = "DEAD-BEEF";
							}
						}
					} catch(SecurityException se) {
						Logger.warn("Platform", "Could not get device ID.  "
								+"The app does not have READ_PHONE_STATE permission.");
						Logger.info("Platform", "The exception is:", se);
						if(macAddress != null && macAddress.length() > 0) {
							deviceId = macAddress;
						} else {
							Logger.error("Platform", "device has no Telephony or Wifi id");
							deviceId = "DEAD-BEEF";
						}
					}
					
					// Only JP derives a uuid. UUID.nameUUIDFromBytes gives a name-based MD5
					// (version 3) UUID, so the same IMEI or MAC always yields the same value, and
					// the imei: and mac: prefixes keep the two sources apart. UuidGenerator
					// supplies the value only when both sources are unavailable.
					if(Platform.this.region == Ralnevan.Region.JP) {
						try {
							TelephonyManager telephonyManager = (TelephonyManager) activity
									.getSystemService(Context.TELEPHONY_SERVICE);
							String id = telephonyManager.getDeviceId();
							if(id != null) {
								uuid = UUID.nameUUIDFromBytes( ("imei:" + id).getBytes() ).toString();
							} else {
								// devices w/o phone derive the uuid from the mac address
								if(macAddress != null && macAddress.length() > 0) {
									uuid = UUID.nameUUIDFromBytes( ("mac:" + macAddress).getBytes() ).toString();
								} else {
									UuidGenerator generator = UuidGenerator.getInstance();
									uuid = generator.generate().toString();
									if(uuid == null) {
										Logger.severe("Platform", "Unexpected error:UUID is null.");
										uuid = "";
									}
								}
							}
						} catch(SecurityException se) {
							Logger.warn("Platform", "Could not get device ID.  "
									+"The app does not have READ_PHONE_STATE permission.");
							Logger.info("Platform", "The exception is:", se);
							if(macAddress != null && macAddress.length() > 0) {
								uuid = UUID.nameUUIDFromBytes( ("mac:" + macAddress).getBytes() ).toString();
							} else {
								UuidGenerator generator = UuidGenerator.getInstance();
								uuid = generator.generate().toString();
								if(uuid == null) {
									Logger.severe("Platform", "Unexpected error:UUID is null.");
									uuid = "";
								}
							}
						}
					} else {
						// Every region other than JP keeps an empty uuid, which getUuid returns as
						// is.
						uuid = "";
					}

					// A null or empty network operator name is stored as unknown.
					String name = "";
					TelephonyManager telephonyManager = (TelephonyManager) activity
							.getSystemService(Context.TELEPHONY_SERVICE);
					name = telephonyManager.getNetworkOperatorName();
					if (name != null && name.length() > 0) {
						carrierName = name;
					} else {
						carrierName = "unknown";
					}

					// gather the app version info
					String packageName = activity.getPackageName();

					Logger.debug("Platform", "calcAppVersion:Application's package name="
							+ packageName);

					// On NameNotFoundException the error is logged, versionCode stays 0 and
					// versionName stays null, and initialization carries on.
					try {
						final PackageManager packageManager = activity
								.getPackageManager();
						final PackageInfo packageInfo = packageManager
								.getPackageInfo(packageName,
										PackageManager.GET_META_DATA);
						Platform.this.versionCode = packageInfo.versionCode;
						Platform.this.versionName = packageInfo.versionName;

					} catch (final PackageManager.NameNotFoundException e) {
						Logger.error("Platform", "AppVersion error:"
								+ packageName, e);
					}

					Logger.debug("Platform", "calcAppVersion:Application version="
							+ versionCode);

					// Runs after the region is known, since calcMarketCode picks its fallback
					// market code from the region.
					calcMarketCode(activity, region);
					
					// A null ANDROID_ID becomes an empty string, so getAndroidId never returns
					// null once initialize has run.
					androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
					if(androidId == null) {
						androidId = "";
					}
					
					// register for remote notifications
					registerForPush();
					
					// The config is read through ActivityStateManager's main activity, not the
					// activity parameter. A missing file gives null and leaves playableMode at 0,
					// and the text must equal true exactly, so values such as TRUE or ones padded
					// with spaces do not count.
					Map<String, String> config = loadConfigMap(ActivityStateManager.getInstance().getMainActivity(), "ralnevan_config.xml");
					if(config != null && config.containsKey("isPlayableWithoutLogin") && config.get("isPlayableWithoutLogin").equals("true")) {
						Platform.getInstance().playableMode = 1;
					}
				
					JpBalanceManager.init();
					// The listener map is created here, so addPlatformListener and the other
					// listener methods need initialize to have run first.
					Platform.this.platformListeners = new HashMap<Activity, Set<Ralnevan.PlatformListener>>();
					// Both JP and KR get a JPPlatform. The lifecycle and dialog methods below call
					// the delegate directly, so they need one of these two regions.
					switch (region) {
					case JP:
						delegate = new JPPlatform(activity);
				
						break;
					case KR:
						delegate = new JPPlatform(activity);
						
						break;
					default:
						Logger.severe("Platform", "unknown region:" + region);
						break;
					}
					Platform.this.ready = false;
					// SessionManager is created afresh with the consumer key and secret before any
					// login controller is built.
					SessionManager.createInstance()
							.setAppInfo(consumerKey, consumerSecret);
					// ApiConfig gets region-specific server settings bound to the server mode.
					// isJapan, isKorea, isUS, startAnalytics and sendConversion later read from
					// ApiConfig, not from this object.
					switch (region) {
					case JP:

						ServerConfig dc = new ServerConfig();
						dc.setServerMode(serverMode);
						ApiConfig.setServerConfig(dc);
						break;
					case KR:
						KRServerUrls krDc = new KRServerUrls();
						krDc.setServerMode(serverMode);
						ApiConfig.setServerConfig(krDc);
						break;
					default:
						Logger.severe("Platform", region.name()
								+ " is not implemented yet.");
						break;
					}

					// Login, confirm-dialog and web-dialog controllers are installed for both
					// supported regions. An SDKException from any step is logged and skips the
					// rest of this try block, but initialization still completes and ready still
					// becomes true.
					if (region == Ralnevan.Region.JP || region == Ralnevan.Region.KR) {

						try {
							JPLoginController loginController= new JPLoginController();

							if (region == Ralnevan.Region.JP) {
								// JP only. The advertising id arrives through a callback, and the
								// initialize report goes to the server from that callback on the
								// UI thread, so it is sent only once AdIdTracker holds the id,
								// stored as an empty string when none is available.
								AdvertisingIdFetcher.fetch(Platform.this.activity, 
									new AdvertisingIdFetcher.Callback() {
										public void onAdvertisingId(String adid) {
											Logger.info("Platform", "getAdvertisingInfo for reportInitializeWithHttpClient");
											if(adid == null) {
												AdIdTracker.setAdvertisingId("");
											} else {
												AdIdTracker.setAdvertisingId(adid);
											}
											
											// report initialize to the server once the advertising id is known
											Platform.this.activity.runOnUiThread(new Runnable() {
												public void run() {
													loginController.onAdvertisingReady();
													loginController.reportInitialize();
												}
											});
										}
									}
								);
							}
							JPLoginController.setConsumerInfo(consumerKey, consumerSecret);
							
							if (showSplash) {
								// The splash layout is looked up by name, so a missing
								// ralnevan_splash layout passes 0 to showSplashScreen.
								loginController.showSplashScreen(Platform.getInstance().getResourceId("ralnevan_splash", "layout"));
							}
							LoginController.setInstance(loginController);

							AlertDialogController.setInstance(new JPConfirmDialogController());

							WebDialogController.setInstance(new JPWebDialogController());


						} catch (SDKException e) {
							Logger.error("Platform", "initialize error:", e);
						}
					

						if(region == Ralnevan.Region.JP) {
							if (serverMode == Ralnevan.ServerMode.PRODUCTION ||
									serverMode == Ralnevan.ServerMode.RESERVED0 ||
									serverMode == Ralnevan.ServerMode.RESERVED1) {
							 
								// only use this if it is not sandbox and it is japan
								adManager = new AdManager(activity);
							} 
						}
					} else {
						Logger.severe("Platform", "Region:" + region.name()
								+ " is not implemented yet.");
					}

					printBuildInfo(serverMode);

					// Set just before the latch is released; countDown happens-before the return
					// from await, so the waiting caller sees ready as true and every field written
					// above.
					Platform.this.ready = true;

					latch.countDown();
				}
			});
			
			latch.await();

		} catch (InterruptedException ie) {
			// An interrupt ends the wait early while the UI-thread work may still be running, so
			// fields can still be unset when initialize returns.
			ie.printStackTrace();
		}

	}
	
	/**
	 * Refreshes the advertising id and, when ApiConfig has a non-empty analytics URL, starts event
	 * reporting and flushes queued events. The fetch and the application context use the activity
	 * saved by initialize, while AnalyticsManager.start gets the activity passed in. If
	 * ApiConfig.getInstance throws SDKException, the trace is printed and analytics is not
	 * started.
	 */
	public final void startAnalytics(final Activity activity) {
	    
        AdvertisingIdFetcher.fetch(Platform.this.activity,
            new AdvertisingIdFetcher.Callback() {
                @Override
                public void onAdvertisingId(String adid) {
                    Logger.info("Platform", "getAdvertisingInfo for AnalyticsEvent");
                    if(adid == null) {
                        AdIdTracker.setAdvertisingId("");
                    } else {
                        AdIdTracker.setAdvertisingId(adid);
                    }
                }
            }
        );

	    try {
	        ApiConfig apiConfig = ApiConfig.getInstance();
	        String analyticsUrl = apiConfig.getAnalyticsUrl();
	        if(analyticsUrl != null && analyticsUrl.length() > 0) {
	            EventReporter.initialize(Platform.this.activity.getApplicationContext(), analyticsUrl);
	            AnalyticsManager.start(activity);
	            AnalyticsManager.getInstance().flush();
	        } else {
	            // analytics is not supported by this app/server combination
	            Logger.info("Platform", "The server doesn't support analytics.");
	        }

        } catch (SDKException e) {
            e.printStackTrace();
        }
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public String getAppId() {
		return appId;
	}

	/**
	 * Taken from the main activity's component name, not from the activity stored by initialize.
	 */
	public static String getPackageName() {
		Activity activity = ActivityStateManager.getInstance()
				.getMainActivity();
		return activity.getComponentName().getPackageName();
	}
	
	public String getAndroidId() {
		return androidId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * The id derived from this device's IMEI or MAC address. Empty outside Japan.
	 */
	public String getUuid() {
		return uuid;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public static String getSdkVersion() {
		return BuildInfo.getSdkVersion();
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}
	
	public static String getPlatformName() {
		return "Android";
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Null listeners are rejected with IllegalArgumentException. A listener already in the
	 * activity's set is logged and ignored instead of being added again.
	 */
	public synchronized void addPlatformListener(Activity activity, Ralnevan.PlatformListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}
		Set<Ralnevan.PlatformListener> values = platformListeners.get(activity);
		if(values == null) {
			values = new HashSet<Ralnevan.PlatformListener>();
			platformListeners.put(activity, values);
		}
		if(values.contains(listener)) {
			Logger.error("Platform", "Skipping duplicated addPlatformListener(" + activity + ", " + listener);
			return;
		}
		values.add(listener);
	}
	
	/**
	 * Returns a new copy of the main activity's listeners, so callers can iterate while others add
	 * or remove. Before initialize, or when that activity has none, it logs and returns an empty
	 * set, never null.
	 */
	public synchronized Set<Ralnevan.PlatformListener> getPlatformListeners() {
		Set<Ralnevan.PlatformListener> ret = null;
		if(initialized) {
			Activity mainActivity = ActivityStateManager.getInstance().getMainActivity();
			ret = platformListeners.get(mainActivity);
			if(ret == null) {
				Logger.error("Platform", "Please setup login listener.");
			}
		} else {
			Logger.error("Platform", "Please initialize Ralnevan.");
		}
		
		Set<Ralnevan.PlatformListener> ss = new HashSet<Ralnevan.PlatformListener>();
		if(ret != null) {
			ss.addAll(ret);
		}
		return ss;
	}

	/**
	 * Removing a listener that was never added changes nothing. An activity with no set is only
	 * logged, and any exception inside is logged and swallowed.
	 */
	public synchronized void removePlatformListener(Activity activity, Ralnevan.PlatformListener listener) {
		try {
			Set<Ralnevan.PlatformListener> current = platformListeners.get(activity);
			if(current == null) {
				Logger.error("Platform", "The activity("+activity+") is not handled in Ralnevan Native SDK.");
				return;
			}
			current.remove(listener);
		} catch(Exception ex) {
			Logger.severe("Platform","json serialize error:"+ex.getMessage());
		}
	}
	
	/**
	 * Removes the activity's whole set at once; onStop calls it, and an activity not in the map is
	 * only logged.
	 */
	private synchronized void removeActivityListeners(Activity activity) {
		Set<Ralnevan.PlatformListener> listeners = platformListeners.remove(activity);
		if(listeners == null) {
			Logger.error("Platform","We could not find the activity to remove:" + activity);
			return;
		}
		for(Ralnevan.PlatformListener listener : listeners) {
			Logger.debug("Platform", "REMOVED: " + listener);
		}
	}
	
	/**
	 * Notifies the listeners of every activity that the splash screen has completed.
	 */
	public final void notifySplashComplete() {
		// Walks the listeners of every registered activity, not just the main one. They are copied
		// under the lock, so a listener may add or remove listeners from its callback.
		List<Ralnevan.PlatformListener> all = new ArrayList<Ralnevan.PlatformListener>();
		synchronized (this) {
			for (Set<Ralnevan.PlatformListener> listeners : platformListeners.values()) {
				all.addAll(listeners);
			}
		}
		for (Ralnevan.PlatformListener listener : all) {
			listener.onSplashComplete();
		}
	}
	
	/**
	 * The region comes from ApiConfig, not from the region field. This check and the two below log
	 * and return false when ApiConfig.getInstance throws because no server config is set yet.
	 */
	public static boolean isJapan() {
		try {
			ApiConfig apiConfig = ApiConfig.getInstance();
			if(apiConfig.getRegion() == Ralnevan.Region.JP)
				return true;
		} catch (SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return false;
	}
	
	public static boolean isKorea() {
		try {
			ApiConfig apiConfig = ApiConfig.getInstance();
			if(apiConfig.getRegion() == Ralnevan.Region.KR)
				return true;
		} catch (SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return false;
	}
	
	public static boolean isUS() {
		try {
			ApiConfig apiConfig = ApiConfig.getInstance();
			if(apiConfig.getRegion() == Ralnevan.Region.US)
				return true;
		} catch (SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return false;
	}

	/**
	 * Sends at most one conversion per Platform instance, and only when adManager exists. Example:
	 * web base B, appId A and analytics device id D give the url
	 * B/_aff_app_launch?app_id=A&sdk_device_id=D. The second argument is Aa in PRODUCTION and
	 * Aa.dev in RESERVED0 or RESERVED1.
	 */
	public void sendConversion() {
		String url = null;
		if(adManager == null) {
			return;
		}
		if(conversionSent) {
			return;
		}
		
		try {
			url = ApiConfig.getInstance().getWebBaseUrl() + "/_aff_app_launch?app_id=" +
					appId + "&sdk_device_id=" + AnalyticsIds.getDeviceId() ;
			Logger.info("Platform","sendConversionForRalnevan: " + url);
			String s = "a";
			if(serverMode != Ralnevan.ServerMode.PRODUCTION) {
				s = "a.dev";
			}
			adManager.sendConversionForRalnevan(url, appId+s);
			// Set only after the call returns normally, so an SDKException leaves it false and a
			// later call tries again.
			conversionSent = true;

		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current session key as the user id. A null key or a missing adManager skips the
	 * send, but the key is logged in either case.
	 */
	public void sendUserId() {		
		String userid = SessionManager.getInstance().getSessionKey();
		Logger.info("Platform","sendUserIdForRalnevan: [" + userid +"]");
		if(adManager != null && userid != null) {
			adManager.sendUserIdForRalnevan(userid);
		}
	}
	
	/**
	 * Shows a dialog through the region-specific handler.
	 */
	public void showDialog( Service.OnDialogComplete dialogInterface ) throws SDKException {
		delegate.showDialog(dialogInterface);
	}
	
	/**
	 * Shows a dialog through the region-specific handler's alternate path.
	 */
	public void showDialogAlt( Service.OnDialogComplete dialogInterface ) throws SDKException {
		delegate.showDialogAlt(dialogInterface);
	}

	/**
	 * Shows the dialog for the given key through the region-specific handler.
	 */
	public void showDialogForKey( String key, Service.OnDialogComplete dialogInterface ) throws SDKException {
		delegate.showDialogForKey(key, dialogInterface);
	}
	
	public Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}
	
	/**
	 * Reads billing_config.xml from assets and passes the text of the marketCode element to
	 * MarketCode.fromString. The region default, DAUM for KR and RALNEVAN otherwise, is applied
	 * only when the file is missing or parsing fails. A readable file without a marketCode element
	 * leaves the field as it was.
	 */
	private void calcMarketCode(Activity activity, Ralnevan.Region region) {
		Ralnevan.MarketCode defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
		
		switch(region) {
		case JP:
			defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
			break;
		case KR:
			defaultMarketCode = Ralnevan.MarketCode.DAUM;
			break;
		default:
			break;
		}
		String elementName = "";
		XmlPullParser parser = Xml.newPullParser();
		
		AssetManager assetManager = activity.getResources().getAssets();
		InputStream configFileInputStream = null;
		try {
			configFileInputStream = assetManager.open("billing_config.xml");
		} catch (IOException e) {
			Logger.info("Platform", "Billing configuration file not found.", e);
			marketCode = defaultMarketCode;
			return;
		}
			
		InputStreamReader reader = new InputStreamReader(configFileInputStream);

		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			Logger.info("Platform", "Billing configuration file parse error.", e);
			marketCode = defaultMarketCode;
			return;
		}

		int eventType;		
		try {
			eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					// elementName is never cleared at end tags, so it always names the most recent
					// start tag.
					elementName = parser.getName();
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					
					// Skip whitespace
					if(text.trim().length() == 0) {
						break;
					}

					if(elementName.equals("marketCode")) {						

						marketCode = Ralnevan.MarketCode.fromString(text);
					}

					break;
				}
				
				eventType = parser.next();
			}
		} catch (Exception e){
			Logger.error("Platform", "Billing configuration file parse error.", e);
			marketCode = defaultMarketCode;
			return;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		Logger.debug("Platform", "calcMarketCode:Application's market code="
				+ marketCode);
	}

	
	public int getPlayableMode() {
		return playableMode;
	}
	
	/**
	 * To be called when the application's Activity enters the started state.

	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onStart(Activity activity) {
		delegate.onStart(activity);
	}
	
	/**
	 * To be called when the application's Activity enters the created state.
	 * 
	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onCreate(Activity activity) {
		delegate.onCreate(activity);
	}
	
	/**
	 * To be called when the application's Activity enters the resumed state.

	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onResume(Activity activity) {
		// The steps run in order, and a failure in the login controller or the badge refresh is
		// logged without stopping the rest. The final flush is guarded because
		// AnalyticsManager.getInstance may return null.
		try {
			LoginController loginController = LoginController.getInstance();
			loginController.onResume();

		} catch (SDKException se) {
			Logger.severe("Platform", "LoginController.onResume() failure.");
		}
		
		try {
			BadgeManager.getInstance().refreshBadge();
		} catch(RuntimeException ex) {
			Logger.debug("Platform", "Could not update notification badge.");
		}
		delegate.onResume(activity);
		AnalyticsManager aManager = AnalyticsManager.getInstance();
		if (aManager != null) {
			aManager.flush();
		}
	}
	
	/**
	 * To be called when the application's Activity enters the paused state.

	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onPause(Activity activity) {
		delegate.onPause(activity);
	}
	
	/**
	 * To be called when the application's Activity enters the stopped state.
	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onStop(Activity activity) {
		
		// The activity's listeners are discarded before the delegate handles the stop.
		removeActivityListeners(activity);
		delegate.onStop(activity);
		
	}
	
	/**
	 * To be called when the application's Activity enters the destroyed state.
	 *
	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onDestroy(Activity activity) {
		delegate.onDestroy(activity);
		// register for remote notifications
		registerForPush();
	}
	
	/**
	 * To be called when the application's Activity enters the restarted state.
	 *
	 * @param activity The activity of the Ralnevan SDK client application.
	 */
	public void onRestart(Activity activity) {
		delegate.onRestart(activity);
	}
		
	/**
	 * Checks whether the long press event on the menu key should be ignored.
	 */
    public static boolean suppressLongPressMenu(KeyEvent event) {
        // Returns true only for one specific device model and only for a menu-key event that
        // carries FLAG_LONG_PRESS; every other model or key gets false.
        String model = Build.MODEL;      
        if(model.equals("SC-03D")) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU
                    && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                Logger.debug("Platform", model + ":Suppressing LONG PRESS MENU key event.");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Collects name and value pairs from elements named string that have a name attribute, as in
     * Android string resources. Example: a root element holding a string element named k with text
     * v gives the entry k mapped to v. Returns null when the context or its assets are missing,
     * the file cannot be opened or parsing fails; otherwise returns a map that may be empty.
     */
    private static Map<String, String>loadConfigMap(Context context, String fileName) {	
		String elementName = "";
		XmlPullParser parser = Xml.newPullParser();
		if(context == null || context.getResources() == null || context.getResources().getAssets() == null) {
			Logger.info("Platform", "Application assets is null");
			return null;
		}
		AssetManager assetManager = context.getResources().getAssets();
		InputStream configFileInputStream = null;
		try {
			configFileInputStream = assetManager.open(fileName);
		} catch (IOException e) {
			Logger.info("Platform", "File not found:"+fileName, e);
			return null;
		}
			
		InputStreamReader reader = new InputStreamReader(configFileInputStream);

		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			Logger.info("Platform", "File parse error:"+fileName, e);
			return null;
		}

		int eventType;		
		try {
			eventType = parser.getEventType();

			// elementDepth remembers the depth of the last named string element. A TEXT event
			// reports the depth of the element enclosing it, so only text directly inside that
			// element matches.
			int elementDepth = 0;
			Map<String, String> configMap = new HashMap<String, String>();
			String key = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					elementName = parser.getName();
					if(elementName.equals("string")) {
						// A string element without a name attribute sets key to null, so its text
						// is not stored, and elementDepth keeps the earlier depth.
						key = parser.getAttributeValue(null, "name");
						if(key != null) {
							elementDepth = parser.getDepth();					
						}
					}
					break;
				case XmlPullParser.TEXT:
					if(parser.getDepth() == elementDepth) {
						String text = parser.getText();
						// Blank keys are skipped, a later entry with the same key overwrites the
						// earlier one, and values are stored untrimmed.
						if(key != null && key.trim().length() != 0) {
							Logger.info("Platform", "new key-value:"+key+":"+text);
							configMap.put(key, text);
						}
					}
					break;
				}
				
				eventType = parser.next();
			}
			return configMap;			
		} catch (Exception e){
			Logger.error("Platform", "File parse error:"+fileName, e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		
		return null;
	}
    
    public void setBucketId(int bucketId) {
    	this.bucketId = bucketId;
    }
    
    /**
     * Called from initialize and again from onDestroy. It uses ActivityStateManager's main
     * activity for the config file, the package name and starting the registration service.
     */
    private void registerForPush() {
		String senderId= "";
		Activity main = ActivityStateManager.getInstance().getMainActivity();
		Map<String, String> config = loadConfigMap(main, "ralnevan_config.xml");
		// A c2dm_sender_id entry in ralnevan_config.xml overrides the built-in ids. Every mode
		// except SANDBOX uses the production id, and regions other than JP and KR get an empty
		// sender id.
		if(config != null && config.containsKey("c2dm_sender_id")) {
			senderId = config.get("c2dm_sender_id");
		} else {
			if(serverMode == Ralnevan.ServerMode.SANDBOX) {
				if(region == Ralnevan.Region.JP) {
					senderId = "SANDBOX_JP_SENDER_ID";
				} else if( region == Ralnevan.Region.KR) {
					senderId = "SANDBOX_KR_SENDER_ID";
				}
			} else {
				if(region == Ralnevan.Region.JP) {
					senderId = "PRODUCTION_JP_SENDER_ID";
				} else if(region == Ralnevan.Region.KR) {
					senderId = "PRODUCTION_KR_SENDER_ID";
				}
			}
		}
		
		Logger.debug("Platform", "GCM SenderID: " + senderId);
		
		PackageManager packageManager = main.getPackageManager();
		String pkg = main.getPackageName();
		// The registration intent is sent only when the app holds the c2dm RECEIVE permission. The
		// broadcast PendingIntent in the app extra identifies the calling package to the
		// registration service, and the sender extra carries the chosen id.
		if (android.content.pm.PackageManager.PERMISSION_GRANTED == packageManager
				.checkPermission(
						"com.google.android.c2dm.permission.RECEIVE", pkg)) {
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(main, 0,
					new Intent(), 0);
			registrationIntent.putExtra("app", pendingIntent);
			registrationIntent.putExtra("sender", senderId);
			main.startService(registrationIntent);
		} else {
			Logger.error("Platform",
					"permission for remote notification is not configured.");
		}
	}
    
    /**
     * Becomes true at the start of the initialize runnable, before setup finishes; isReady is the
     * flag that reports completion.
     */
    public boolean isInitialized() {
    	return initialized;
    }
    
    /**
     * Builds a key from a region prefix followed by a mode suffix. Examples: KR with SANDBOX gives
     * kr_prod_sandbox, JP with RESERVED4 gives jp_dev_sandbox, and KR with RESERVED4 gives
     * kr_stg_sandbox. PRODUCTION and RESERVED3 both map to prod_service. An unknown region or mode
     * is only logged and leaves its part out, for example just prod_service.
     */
    public static String getConfigKey(Ralnevan.Region region, Ralnevan.ServerMode mode) {
    	StringBuffer buffer = new StringBuffer();
		
		switch (region) {
		case JP:
			buffer.append("jp_");
			break;
		case KR:
			buffer.append("kr_");
			break;
		case US:
			buffer.append("us_");
			break;
		default:
			Logger.severe("Platform", "Unknown region:" + region);
			break;

		}

		switch (mode) {
		case PRODUCTION:
			buffer.append("prod_service");
			break;
		case SANDBOX:
			buffer.append("prod_sandbox");
			break;
		case RESERVED0:
			buffer.append("dev_service");
			break;
		case RESERVED1:
			buffer.append("test_service");
			break;
		case RESERVED2:
			buffer.append("stg_service");
			break;
		case RESERVED3:
			buffer.append("prod_service");
			break;
		case RESERVED4:
			if(region == Ralnevan.Region.JP) {
				buffer.append("dev_sandbox");
			} else {
				buffer.append("stg_sandbox");
			}
			break;
		case RESERVED5:
			buffer.append("test_sandbox");
			break;
		case RESERVED6:
			buffer.append("dev_sandbox");
			break;
		default:
			Logger.severe("Platform", "Unknown server mode:" + mode);
			break;
		}

		return buffer.toString();
    }
    
    /**
     * serverMode must be non-null, since its ordinal is printed next to its name.
     */
    private void printBuildInfo(Ralnevan.ServerMode serverMode) {
		Logger.warn("Platform", "Client Type:\t"
				+ BuildInfo.getTarget());
		Logger.warn("Platform", "SDK Version:\t"
				+ BuildInfo.getSdkVersion());
		Logger.warn("Platform", "Build Hash:\t\t"
				+ BuildInfo.getBuildHash());
		Logger.warn("Platform", "Server Mode:\t" + serverMode + "("
				+ serverMode.ordinal() + ")");
		Logger.warn("Platform", "App ID:\t\t\t" + appId);
		Logger.warn("Platform", "OS Type:\t\tandroid");
	}
}
