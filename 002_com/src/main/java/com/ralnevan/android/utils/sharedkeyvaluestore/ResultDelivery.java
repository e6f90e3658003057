/*
 * A fetch Request posts this to the main thread to hand its result to the request's callback.
 * value is null when no package gave a valid value, so callbacks must handle null.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * Runnable that delivers value to the owning request's callback.
 */
final class ResultDelivery implements Runnable {
    final Value value;
    final SharedKeyValueStoreManager.Request owner;

    ResultDelivery(SharedKeyValueStoreManager.Request owner, Value value) {
        this.owner = owner;
        this.value = value;
    }

    public final void run() {
        this.owner.callback.onResult(this.value);
    }
}
