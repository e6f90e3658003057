/*
 * Forwards T store in-app billing calls to an implementation class that it loads by name through
 * the main activity's class loader. The singleton constructor resolves that class once and takes
 * its instance from the class's static getInstance. initialize, onRestart, onStop and purchaseItem
 * then find the same-named public method on each call and invoke it on that instance. When the
 * class or a method is missing, or an invocation throws, the call is only logged, and purchaseItem
 * also hands a 503 error to its callback. The static helpers expose SDK configuration, the
 * callback registry, strings, activities and logging unchanged.
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.InAppBillingListener;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * InAppBilling functionality for T store.
 * 
 */
public class KRTStoreController implements InAppBillingListener {

  private static String logTag = "KRTStoreController";
  private static KRTStoreController instance = null;

  private KRTStoreController() {
    ActivityStateManager activityStateManager = ActivityStateManager.getInstance();
    // Throws if no main activity is registered yet, because getClassLoader is called on the
    // result.
    ClassLoader classLoader = activityStateManager.getMainActivity().getClassLoader();
    try {
      implClass = classLoader.loadClass("com.ralnevan.android.kr.KRTStoreControllerImpl");
    }
    catch (ClassNotFoundException e) {
      Logger.error(logTag, "Implementation class is not found.", e);
    }
    // impl stays null here, so hasImpl makes every later call return after logging.
    if (implClass == null) {
      return;
    }

    try {
      Method getInstanceMethod = implClass.getMethod("getInstance");

      try {
        // Invoked without a receiver, so the impl's getInstance must be static. The object it
        // returns receives all forwarded calls.
        impl = getInstanceMethod.invoke(null);
      }
      catch (Exception e) {
        Logger.error(logTag, "cannot invoke \"getInstance\" method.", e);
        return;
      }

    }
    catch (Exception e) {
      Logger.error(logTag, "cannot get \"getInstance\" method.", e);
      return;
    }
  }

  /**
   * The instance is built on first use and then reused; a failed load is not attempted again.
   */
  public static KRTStoreController getInstance() {
    if (instance == null) {
      instance = new KRTStoreController();
    }
    return instance;
  }

  /**
   * These initializers run before the constructor body despite their position, so the
   * constructor's assignments are kept.
   */
  private Object impl = null;
  private Class<?> implClass = null;

  /**
   * A true result implies implClass is set too, since impl is only obtained from a loaded class.
   */
  private boolean hasImpl() {
    return impl != null;
  }

  public void initialize(final Activity activity) {
    if (!hasImpl()) {
      Logger.error(logTag, "There is no impl at initialize()");
      return;
    }

    try {
      // The lookup needs a public initialize(Activity) on the impl class and is repeated on every
      // call.
      Method method = implClass.getMethod("initialize", Activity.class);

      try {
        method.invoke(impl, activity);
      }
      catch (Exception e) {
        // This catches both invocation errors and exceptions thrown by the impl itself, which
        // invoke wraps; neither is rethrown.
        Logger.error(logTag, "cannot invoke \"initialize\" method.", e);
        return;
      }

    }
    catch (Exception e) {
      Logger.error(logTag, "cannot get \"initialize\" method.", e);
      return;
    }
  }

  public void onRestart() {
    if (!hasImpl()) {
      Logger.error(logTag, "There is no impl at onRestart()");
      return;
    }

    try {
      Method method = implClass.getMethod("onRestart");

      try {
        method.invoke(impl);
      }
      catch (Exception e) {
        Logger.error(logTag, "cannot invoke \"onRestart\" method.", e);
        return;
      }

    }
    catch (Exception e) {
      Logger.error(logTag, "cannot get \"onRestart\" method.", e);
      return;
    }
  }

  public void onStop() {
    if (!hasImpl()) {
      Logger.error(logTag, "There is no impl at onStop()");
      return;
    }

    try {
      Method method = implClass.getMethod("onStop");

      try {
        method.invoke(impl);
      }
      catch (Exception e) {
        Logger.error(logTag, "cannot invoke \"onStop\" method.", e);
        return;
      }

    }
    catch (Exception e) {
      Logger.error(logTag, "cannot get \"onStop\" method.", e);
      return;
    }
  }

  /**
   * The impl receives onComplete and reports success or its own errors through it. This class only
   * reports its own failures.
   */
  public void purchaseItem(final String appId, final String productId, final String transactionId, final String price,
      final String bpIp, int bpPort, OnPurchaseComplete onComplete) {
    if (!hasImpl()) {
      Logger.error(logTag, "There is no impl at purchaseItem()");
      if (onComplete != null) {
        // Every failure path here gives code 503. When onComplete is null the failure is only
        // logged.
        onComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
      }
      return;
    }

    try {
      // The parameter list must match the impl exactly, including int.class for bpPort and this
      // class's nested callback type.
      final Method method = implClass.getMethod("purchaseItem", String.class, String.class, String.class, String.class,
          String.class, int.class, OnPurchaseComplete.class);

      try {
        // invoke boxes bpPort to Integer and unboxes it again for the int parameter.
        method.invoke(impl, appId, productId, transactionId, price, bpIp, bpPort, onComplete);
      }
      catch (Exception e) {
        Logger.error(logTag, "cannot invoke \"purchaseItem\" method.", e);
        if (onComplete != null) {
          onComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
        }
        return;
      }

    }
    catch (Exception e) {
      Logger.error(logTag, "cannot get \"purchaseItem\" method.", e);
      if (onComplete != null) {
        onComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
      }
      return;
    }
  }

  public static String getIabApiUrl() throws SDKException {
    return ApiConfig.getInstance().getIabApiUrl();
  }

  /**
   * Registers the listener in the shared CallbackRegistry and returns the int the registry
   * assigns.
   */
  public static int pushCallback(OnPurchaseComplete listener) {
    return CallbackRegistry.getInstance().push(listener);
  }

  public static Object popCallback(String listenerId) {
    return CallbackRegistry.getInstance().pop(listenerId);
  }

  public static Object getCallback(String listenerId) {
    return CallbackRegistry.getInstance().get(listenerId);
  }

  public static String getText(String key) {
    return ResourceStrings.getString(key);
  }

  /**
   * Returns the manager's main activity; getForegroundActivity below returns its current activity
   * instead.
   */
  public static Activity getCurrentActivity() {
    return ActivityStateManager.getInstance().getMainActivity();
  }

  public static Activity getForegroundActivity() {
    return ActivityStateManager.getInstance().getCurrentActivity();
  }

  public static JSONObject loadDevelopmentConfig() {
    return Ralnevan.loadDevelopmentConfig();
  }

  /**
   * The log helpers pass the tag, message and optional exception to Logger at the matching level.
   */
  public static void loge(String tag, String msg) {
    Logger.error(tag, msg);
  }

  public static void loge(String tag, String msg, Exception e) {
    Logger.error(tag, msg, e);
  }

  public static void logw(String tag, String msg) {
    Logger.warn(tag, msg);
  }

  public static void logw(String tag, String msg, Exception e) {
    Logger.warn(tag, msg, e);
  }

  public static void logi(String tag, String msg) {
    Logger.info(tag, msg);
  }

  public static void logd(String tag, String msg) {
    Logger.debug(tag, msg);
  }

  public static void logv(String tag, String msg) {
    Logger.verbose(tag, msg);
  }

  /**
   * Receive callback from the impl class.
   */
  public interface OnPurchaseComplete {
    /**
     * onSuccess carries an int balance, and onError carries an Error such as the 503 this class
     * builds.
     */
    public void onSuccess(int balance);

    public void onError(com.ralnevan.android.Error error);
  };
}
