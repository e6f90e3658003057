/*
 * Holds at most one PurchaseObserver through register and fans the billing service's answers out
 * to it, all under the class lock.
 */
package com.ralnevan.android.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The PurchaseObserver that RalnevanBillingService tells about billing support and purchase
 * state changes: the one registered last, so that each answer of the store is heard once.
 */
public final class BillingObserverRegistry {
	/**
	 * A list, but after any register it holds one entry, so the loops below call at most one
	 * observer.
	 */
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();

	private BillingObserverRegistry() {
	}

	public static synchronized void register(PurchaseObserver observer) {
		// Clearing first means a second register replaces the first observer rather than doubling
		// every answer.
		observers.clear();
		observers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Removes only this observer; one registered after it stays.
		observers.remove(observer);
	}

	static synchronized void billingSupported(boolean supported) {
		for (PurchaseObserver observer : observers) {
			observer.postBillingSupported(supported);
		}
	}

	static synchronized void purchaseStateChanged(String signedData, String signature) {
		for (PurchaseObserver observer : observers) {
			observer.postPurchaseStateChanged(signedData, signature);
		}
	}
}
