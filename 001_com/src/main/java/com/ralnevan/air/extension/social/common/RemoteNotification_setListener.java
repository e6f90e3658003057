/*
 * Native function that connects remote notifications to the AIR side. Each call first initialises
 * the shared instance. It then forwards any payload carried by the activity's launch intent,
 * tagged "Launch", and finally registers a listener. While the shared instance reports paused,
 * incoming notifications are shown in the status bar. Otherwise their payload is dispatched at
 * once, tagged "Active", to the fixed "PlatformListener.handleReceive" id.
 */
package com.ralnevan.air.extension.social.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.air.extension.SharedInstance;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import org.json.JSONArray;

public class RemoteNotification_setListener implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		// The shared instance is set up before the listener is registered, since handleReceive
		// reads isPaused from it.
		SharedInstance.initInstance();
		Intent intent = context.getActivity().getIntent();
		handleIntent(intent, context);
		
		try {
			RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
				@Override
				public void handleReceive(Context ctx, Intent rmIntent) {
					// When paused, nothing is dispatched to the AIR side for this notification.
					if (SharedInstance.getInstance().isPaused) {
						RemoteNotification.displayStatusBarNotification(ctx, rmIntent);
					} else {
			            RemoteNotificationPayload payload = RemoteNotification
                        .extractPayloadFromIntent(rmIntent);
			            try {
				            JSONArray args = new JSONArray();
				            args.put(Convert.customRemotePayloadToJSON(payload, "Active"));	
				            Dispatcher.dispatch(context, "PlatformListener.handleReceive", args);
			            } catch(Exception e) {
			                Dispatcher.exception(context, e);
			            }
					}
				}
			});
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		
        return null;
    }
	
	private void handleIntent(final Intent intent, final FREContext context) {
		// Only intents that carry extras are forwarded as launch payloads. A null intent, or one
		// without extras, is skipped without any dispatch.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					RemoteNotificationPayload payload = RemoteNotification
		                        .extractPayloadFromIntent(intent);
			        
		            JSONArray args = new JSONArray();
					args.put(Convert.customRemotePayloadToJSON(payload, "Launch"));		
		            Dispatcher.dispatch(context, "PlatformListener.handleReceive", args);			
				} catch(Exception e) {
			        Dispatcher.exception(context, e);				
				}
			}
		}
	}
	
}
