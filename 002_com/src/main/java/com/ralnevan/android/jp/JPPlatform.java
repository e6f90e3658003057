/*
 * Connects an activity's lifecycle to the in-app billing controllers chosen by market code, and
 * opens dashboard pages. The constructor builds and initializes the controller list, then calls
 * JpSettings.init. Each lifecycle callback calls the same-named method on every controller through
 * reflection. It prefers a version taking an Activity, then a no-argument one, and only logs when
 * neither exists or a call fails. The dashboard methods tag each request with a random UUID and
 * register a receiver that reports dismissal only when a broadcast carries the same response_id.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.InAppBillingListener;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class JPPlatform implements Platform.LifecycleHandler {

    static final String TAG = "JPPlatform";

    /**
     * Filled once by the constructor; for market codes outside the switch it stays empty, and
     * lifecycle forwarding then does nothing.
     */
    private List<InAppBillingListener> platforms;

    public JPPlatform(Activity activity) {
        Logger.info("JPPlatform", "constructor of JPPlatform called");
        initPlatforms(activity);
        JpSettings.init(activity);
    }

    private void initPlatforms(Activity activity) {
        platforms = new ArrayList<InAppBillingListener>();

        // DAUM and GOOGLE_ANDROID_MARKET get the same pair of Google billing controllers;
        // SK_TSTORE gets the T Store controller.
        switch (Ralnevan.getMarketCode()) {
        case SK_TSTORE:
            platforms.add(KRTStoreController.getInstance());
            break;

        case DAUM:
            platforms.add(GoogleInAppBillingController.create());
            platforms.add(GoogleInAppBillingV3Controller.createInstance());
            break;

        case GOOGLE_ANDROID_MARKET:
            platforms.add(GoogleInAppBillingController.create());
            platforms.add(GoogleInAppBillingV3Controller.createInstance());
            break;

        }

        // initialize runs inside the constructor, so it precedes every forwarded lifecycle call.
        for (InAppBillingListener listener : platforms) {
            listener.initialize(activity);
        }
    }

    /**
     * getMethod finds public methods only, inherited ones included; a lookup failure yields null
     * instead of an exception.
     */
    private static Method findMethod(Object object, String methodName, Class<?>... typeList) {
        Method method = null;

        try {
            method = object.getClass().getMethod(methodName, typeList);
        } catch (SecurityException e) {
            Logger.debug(JPPlatform.TAG, "cannot find " + methodName);
            return null;
        } catch (NoSuchMethodException e) {
            Logger.debug(JPPlatform.TAG, "cannot find " + methodName);
            return null;
        }

        return method;
    }

    /**
     * Example: for onResume it tries onResume(Activity) first, then onResume() if that is absent,
     * and does nothing if neither exists. An exception thrown inside the called method arrives as
     * InvocationTargetException and is only logged, so the caller's loop still reaches the
     * remaining controllers.
     */
    private static void invokeLifecycle(Activity activity, InAppBillingListener listener,
            String methodName) {
        try {
            Method method;
            method = findMethod(listener, methodName, Activity.class);
            if (method != null) {
                method.invoke(listener, activity);
                return;
            }

            method = findMethod(listener, methodName);
            if (method != null) {
                method.invoke(listener);
            }
        } catch (SecurityException e) {
            Logger.debug(JPPlatform.TAG, "cannot invoke " + methodName);
            return;
        } catch (IllegalAccessException e) {
            Logger.debug(JPPlatform.TAG, "cannot invoke " + methodName);
            return;
        } catch (InvocationTargetException e) {
            Logger.debug(JPPlatform.TAG, "cannot invoke " + methodName);
            return;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onCreate");
        }
    }

    @Override
    public void onStart(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onStart");
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onResume");
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onPause");
        }
    }

    @Override
    public void onStop(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onStop");
        }

        // LoginController.onStop runs on every stop, after the controllers have been notified.
        try {
            LoginController.getInstance()
                    .onStop();
        } catch (SDKException e) {
            Logger.error(TAG, "LoginController is not ready.");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onDestroy");
        }
    }

    @Override
    public void onRestart(Activity activity) {
        for (InAppBillingListener listener : platforms) {
            invokeLifecycle(activity, listener, "onRestart");
        }
    }
    
    @Override
    public void showDialog(final Service.OnDialogComplete complete) throws SDKException {
        openDashboardInternal(complete, false);
    }
    
    @Override
    public void showDialogAlt(final Service.OnDialogComplete complete) throws SDKException {
        openDashboardInternal(complete, true);
    }
    
    private void openDashboardInternal(final Service.OnDialogComplete complete, boolean showNotificationBadge) {
        // The random id ties the broadcast to this request; broadcasts with any other response_id
        // are ignored.
        final String requestId = UUID.randomUUID().toString();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedRequestId = intent.getStringExtra("response_id");
                if (requestId.equals(receivedRequestId)) {
                    if (complete != null) {
                        complete.onDismiss();
                    }
                }
            }
        };

        String dashboardUrl = null;
        // Example: a badge setting of 0 gives badge=1, any other value gives badge=0. When no
        // badge is requested, or getBaseUrl throws, dashboardUrl stays null and null is passed to
        // open.
        if (showNotificationBadge) {   
            String can_see_badge = "0";
            if (JpSettings.getInstance().getBadgeSetting() == 0)
            {
                can_see_badge = "1";
            }
            
            try {
                dashboardUrl = ApiConfig.getInstance().getBaseUrl() + "/_dashboard?badge=" + can_see_badge;
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }
        RalnevanDashboardActivity.open(requestId, dashboardUrl, receiver);
    }

    @Override
    public void showDialogForKey(String pagePath,
            final Service.OnDialogComplete complete) throws SDKException {
        final String requestId = UUID.randomUUID().toString();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedRequestId = intent.getStringExtra("response_id");
                if (requestId.equals(receivedRequestId)) {
                    if (complete != null) {
                        complete.onDismiss();
                    }
                }
            }
        };

        // pagePath is appended as given, with no URL encoding.
        String dashboardUrl = ApiConfig.getInstance()
                .getBaseUrl() + "/_u?u=" + pagePath;
        
        RalnevanDashboardActivity.open(requestId, dashboardUrl, receiver);
    }
}
