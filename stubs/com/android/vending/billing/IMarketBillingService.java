/*
 * Stand-in for the older (v2) market billing service interface (IMarketBillingService.aidl), which
 * the store app provided on a device and which cannot be had here. It holds only the member
 * RalnevanBillingService calls; MarketBillingStore is the store behind it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/** The service side: a local Binder that asInterface hands back to the bound client. */
	abstract class Stub extends Binder implements IMarketBillingService, IInterface {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Only an in-process store can be reached here, so any other binder gives null. */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Generated AIDL code would wrap a remote binder in a Proxy here instead of giving
			// null.
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
