/*
 * Receives C2DM broadcasts and either stores a registration id or turns an incoming push message
 * into a status-bar notification. onReceive is the entry point. Registration results write the id
 * to private shared preferences and announce it with a local broadcast, and
 * getStoredRegistrationId later reads it back through the context kept by the last onReceive call.
 * A message goes through parsePayload and showNotification on a worker thread when no current
 * activity is recorded or the root activity is paused, and to the static listener otherwise.
 * showNotification uses a custom layout, possibly downloading its icon with downloadBitmap, when
 * the app provides the needed resources, and falls back to the standard layout otherwise.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMBaseReceiver extends BroadcastReceiver {
  /**
   * Set on every onReceive, so getStoredRegistrationId returns "" until a broadcast has been
   * received in this process.
   */
  private static Context appContext = null;

  /**
   * Action of the local broadcast sent after a registration id is stored, e.g.
   * "com.ralnevan.android.C2DMBaseReceiver.Result".
   */
  public static String getResultAction() {
    return C2DMBaseReceiver.class.getCanonicalName() + ".Result";
  }
  
  @Override
  public void onReceive(final Context context, final Intent intent) {
	  Logger.verbose("C2DMBaseReceiver", "Received Intent: " + intent.toString());
	  appContext = context;
    // The error extra is checked first, then unregistered, so an id is stored only when neither of
    // them is present.
    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
      String registrationId = intent.getStringExtra("registration_id");
      if (intent.getStringExtra("error") != null) {
        Logger.error("C2DMBaseReceiver", "Error on registration:" + intent.getStringExtra("error"));
      } else if (intent.getStringExtra("unregistered") != null) {
        Logger.info("C2DMBaseReceiver", "Unregistered.");
      } else {
        if (registrationId != null) {
          // The preferences name and the "dm_registration" key must match the ones
          // getStoredRegistrationId reads.
          SharedPreferences settings = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putString("dm_registration", registrationId);
          // commit writes synchronously, so the id is already readable when receivers of the local
          // broadcast below ask for it.
          editor.commit();
          
          // The local broadcast reaches only receivers in this process registered for the
          // getResultAction action.
          LocalBroadcastManager.getInstance(context).sendBroadcast(
              new Intent(getResultAction()).putExtra("event_type", "REGISTRATION")
          );
          
          Logger.info("C2DMBaseReceiver", "C2DM registration key set");
          Logger.debug("C2DMBaseReceiver", "Registration ID set: " + registrationId);
        }
      }
    } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
      // Ignore notices that pending messages were deleted on the server
      String messageType = (String) intent.getExtras().get("message_type");
      if (messageType != null && messageType.equals("deleted_messages")) return;
      
      // With an activity on screen, the message goes only to the listener; if none is set, it is
      // dropped without a notification.
      Activity currentActivity = (Activity) Ralnevan.getCurrentActivity();
      if (currentActivity == null || Ralnevan.isRootActivityPaused()) {
        // The notification may download its icon, which the main thread must not do; the
        // broadcast stays open until it is shown.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
          @Override
          public void run() {
            showNotification(context, intent);
            // Releases the broadcast held open by goAsync; it runs after showNotification returns.
            pendingResult.finish();
          }
        }).start();
      } else {
        // This is for apps that handle showing the user what notification was received
        if (listener != null) {
          listener.handleReceive(context, intent);
        }
      }
    }
  }
  
  /**
   * Static, so the app can set it once before any receiver instance exists; onReceive reads it
   * each time a message arrives in the foreground.
   */
  private static RemoteNotification.RemoteNotificationListener listener = null;
  public static void setListener(RemoteNotification.RemoteNotificationListener l) {
    listener = l;
  }
  
  /**
   * Returns "" both when nothing is stored and when no broadcast has supplied a context yet, so
   * callers test the length rather than null.
   */
  public static String getStoredRegistrationId() {
    String registrationId = "";
    if (appContext != null) {
      SharedPreferences settings = appContext.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
      registrationId = settings.getString("dm_registration", "");
      
      if (registrationId.length() > 0) {
        Logger.info("C2DMBaseReceiver", "Got stored C2DM registration key.");
      } else {
        Logger.info("C2DMBaseReceiver", "No stored C2DM registration key to be recovered.");
      }
    } else {
      Logger.info("C2DMBaseReceiver", "Context == null");
    }
    return registrationId;
  }


  @SuppressWarnings("deprecation")
public static void showNotification(Context context, Intent intent) {
    RemoteNotificationPayload payload = null;
    CharSequence contentTitle = "";
    try {
      // The application label becomes the title; any failure while looking it up leaves the title
      // empty instead of stopping the notification.
      contentTitle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null ? context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)) : "";
    } catch (Exception e) {
      e.printStackTrace();
    }
    payload = parsePayload(intent);
    String message = payload.getMessage();
    String tickerText = message;
    // getIdentifier returns 0 when a resource is missing; with neither an "icon" nor an "app_icon"
    // drawable, no notification is posted.
    int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
    if (icon == 0) { icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()); }
    if (icon > 0) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
      
      // The launch intent carries the message and the extras as a JSON string, so the opened
      // activity can read what was pushed.
      Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      notificationIntent.putExtra("message", payload.getMessage());
      // Set extra keys
      Map extraMap = payload.getExtras();
      try {
        JSONObject jsonObj = new JSONObject();
        // getExtras returns a raw Map, hence the cast; parsePayload fills it with String keys and
        // values.
        for (String str : (Set<String>) extraMap.keySet()) {
          jsonObj.put(str, extraMap.get(str));
        }
        notificationIntent.putExtra("extras", jsonObj.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // A time-based request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
      // not overwrite the extras of an earlier notification's intent.
      PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      
      // Zero defaults means no default sound, vibration or lights.
      notification.defaults = 0;
      
      // Define custom view (if any)
      int imageViewResourceId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
      int titleTextResourceId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
      int messageTextResourceId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
      int timeResourceId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
      
      int contentViewResourceId = 0;
      String notificationTime = "";
      // largeIcon style shows the locale's default date and time; the normal style shows only the
      // time, formatted as "h:mm a" in the US locale, e.g. "3:07 PM".
      if ("largeIcon".equals(payload.getStyle())) {
        contentViewResourceId = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
        notificationTime = DateFormat.getInstance().format(new Date());
      } else {
        contentViewResourceId = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        notificationTime = sdf.format(new Date(System.currentTimeMillis()));
      }
      
      // The custom view needs API 9 or later, the layout, all four view ids, and either an icon
      // URL or the largeIcon style; otherwise the standard layout at setLatestEventInfo is used.
      if (Build.VERSION.SDK_INT >= 9 && 
          contentViewResourceId > 0 && 
          imageViewResourceId > 0 && 
          titleTextResourceId > 0 &&
          messageTextResourceId > 0 &&
          timeResourceId > 0 && 
          ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || ("largeIcon".equals(payload.getStyle())))
          ) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), contentViewResourceId);
        // largeIcon style without a URL, and a failed download, both show the app icon instead.
        if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) { // No icon requested
          contentView.setImageViewResource(imageViewResourceId, icon);
        } else {
          // This blocking network call is acceptable because onReceive runs showNotification on a
          // worker thread.
          Bitmap b = downloadBitmap(payload.getIconUrl());
          if (b != null) {
            contentView.setImageViewBitmap(imageViewResourceId, b);
          } else {
            Logger.error("C2DMBaseReceiver", "Invalid icon URL: " + payload.getIconUrl());
            contentView.setImageViewResource(imageViewResourceId, icon);
          }
        }
        contentView.setTextViewText(titleTextResourceId, contentTitle);
        contentView.setTextViewText(messageTextResourceId, message);
        contentView.setTextViewText(timeResourceId, notificationTime);
        
        // The custom-view path does not call setLatestEventInfo, so the contentIntent assigned
        // below serves both paths.
        notification.contentView = contentView;
      } else {
        notification.setLatestEventInfo(context, contentTitle, message, contentIntent);
      }
      
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      notification.contentIntent = contentIntent;
      // The collapse key is the notification tag and the id is fixed at 1, so a new message with
      // the same key replaces the shown notification, while different keys stack.
      String key = payload.getCollapseKey();
      int id = 1;
      notificationManager.notify(key, id, notification);
    }
  }
  
  /**
   * Returns def when the key is absent or holds a null value.
   */
  private static String getBundleString(Bundle bundle, String key, String def) {
    String rtn = bundle.getString(key);
    if (rtn == null) rtn = def;
    return rtn;
  }
  
  /**
   * Missing fields default to "" except style, which defaults to "normal", and extras, which
   * defaults to "{}". Extras values pass through optString, so a number such as 5 is stored as
   * "5". Unparseable extras JSON is printed and leaves the map empty.
   */
  public static RemoteNotificationPayload parsePayload(Intent intent) {
    Bundle extras = intent.getExtras();
    
    String message = getBundleString(extras, "message", "");
    String style = getBundleString(extras, "style", "normal");
    String sound = getBundleString(extras, "sound", "");
    String collapseKey = getBundleString(extras, "collapseKey", "");
    String iconUrl = getBundleString(extras, "iconUrl", "");
    
    Map<String, String> extraMap = new HashMap<String, String>();
    
    RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
    payload.setStyle(style);
    payload.setCollapseKey(collapseKey);
    payload.setIconUrl(iconUrl);
    payload.setSound(sound);
    try {
      JSONObject extrasJson = new JSONObject(getBundleString(extras, "extras", "{}"));
      Iterator<?> it = extrasJson.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        String value = extrasJson.optString(key);
        if (value != null) {
          extraMap.put(key, value);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    payload.setExtras(extraMap);
    
    return payload;
  }
  
  /**
   * Returns null on a malformed URL, on a connection or read failure, and when the data does not
   * decode as an image; the connection is disconnected in every case.
   */
  private static Bitmap downloadBitmap(String url) {
    Bitmap bm = null;
    HttpURLConnection conn = null;
    try {
      URL aURL = new URL(url);
      conn = (HttpURLConnection) aURL.openConnection();
      conn.setDoInput(true);
      conn.connect();
      InputStream is = conn.getInputStream();
      try {
        bm = BitmapFactory.decodeStream(is);
      } finally {
        is.close();
      }
    } catch (MalformedURLException e) {
      Logger.error("C2DMBaseReceiver", "Image URL is malformed: " + url);
      e.printStackTrace();
    } catch (Exception e) {
      Logger.error("C2DMBaseReceiver", "Image not found at URL: " + url);
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return bm;
  }
}
