/*
 * Stand-in for the Play Store's in-app billing v3 service interface (IInAppBillingService.aidl),
 * which the store app provides on a device and which cannot be had here. It holds only the members
 * GoogleInAppBillingV3Controller calls; InAppBillingStore is the store behind it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The service side: a local Binder that asInterface hands back to the bound client. */
	abstract class Stub extends Binder implements IInAppBillingService, IInterface {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Only an in-process store can be reached here, so any other binder gives null. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A generated AIDL Stub wraps any other binder in a Proxy that forwards calls across
			// processes; this class has no Proxy and no onTransact.
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
