// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesClient: the
// connection callbacks of a client.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	/**
	 * Play services' ConnectionCallbacks also declares onDisconnected().
	 */
	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
