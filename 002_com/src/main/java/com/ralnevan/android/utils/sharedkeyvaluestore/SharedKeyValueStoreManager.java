/*
 * Routes each key to the first local ValueStore that accepts it (the list holds only a
 * TokenManager) for get, set and remove, and fetches keys from other apps by binding their
 * SharedKeyValueStoreService. A fetch creates a Request that walks its own copy of the package
 * list: it binds the next package, reads the key over the binder once connected, unbinds, and then
 * either posts a valid value or moves on. Values read across a binder are plain Value objects, so
 * set and fetch let the owning store rebuild them into its own type. The callback runs once, on
 * the main thread.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps values in this app's ValueStores, and fetches them from the SharedKeyValueStoreService of
 * other apps signed with the same certificate.
 */
public class SharedKeyValueStoreManager {

    public interface KeyValueCallback {
        void onResult(Value value);
    }

    private final Context context;
    private final List<ValueStore> stores;

    public SharedKeyValueStoreManager(Context context) {
        this.context = context;
        // The list order decides which store owns a key that several stores accept.
        this.stores = Arrays.<ValueStore>asList(new TokenManager(context));
    }

    private ValueStore storeFor(String key) {
        for (ValueStore store : stores) {
            if (store.accepts(key)) {
                return store;
            }
        }
        // set and remove ignore keys that no store accepts.
        return null;
    }

    /** The value of the key; an empty Value, never valid, when no store holds the key. */
    public Value get(String key) {
        ValueStore store = storeFor(key);
        return store == null ? new Value() : store.load(key);
    }

    public void set(String key, Value value) {
        ValueStore store = storeFor(key);
        if (store != null) {
            store.store(key, rebuilt(store, value));
        }
    }

    /** A value that came through a binder is a plain Value; the store rebuilds its type. */
    private static Value rebuilt(ValueStore store, Value value) {
        // Only a value of exactly class Value that carries a parcel is copied; subclasses and null
        // pass through unchanged.
        return value != null && value.getClass() == Value.class && value.getParcel() != null ? store.copy(value) : value;
    }

    public void remove(String key) {
        ValueStore store = storeFor(key);
        if (store != null) {
            store.remove(key);
        }
    }

    /**
     * Asks each package's service in turn for the key; the first valid value, or null when none
     * has one, goes to the callback on the main thread.
     */
    public void fetch(String key, List<String> packageNames, KeyValueCallback callback) {
        // The list is copied because next removes entries as it goes, which leaves the caller's
        // list untouched.
        new Request(key, new ArrayList<String>(packageNames), callback).next();
    }

    final class Request implements ServiceConnection {
        final KeyValueCallback callback;
        private final String key;
        private final List<String> packageNames;
        /**
         * Every result is posted through this main-looper handler, whichever thread finished the
         * request.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        Request(String key, List<String> packageNames, KeyValueCallback callback) {
            this.key = key;
            this.packageNames = packageNames;
            this.callback = callback;
        }

        void next() {
            while (!packageNames.isEmpty()) {
                // The package is removed before binding, so each package is tried at most once
                // even when binding fails.
                String packageName = packageNames.remove(0);
                Intent intent = new Intent().setClassName(packageName, SharedKeyValueStoreService.class.getName());
                try {
                    // On true the request waits for onServiceConnected; on false or a
                    // SecurityException the loop tries the next package.
                    if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                        return;
                    }
                } catch (SecurityException e) {
                    Logger.warn("SharedKeyValueStoreManager", "cannot bind " + packageName, e);
                }
            }
            // Reached once the list is used up, or was empty from the start, which delivers null.
            handler.post(new ResultDelivery(this, null));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Value value = null;
            try {
                // A RemoteException leaves value null, so the next package is tried.
                value = SharedKeyValueStore.Stub.asInterface(binder).get(key);
            } catch (RemoteException e) {
                Logger.warn("SharedKeyValueStoreManager", "get failed at " + name, e);
            }
            // Unbinding before the next attempt keeps at most one binding open per request.
            context.unbindService(this);
            ValueStore store = storeFor(key);
            if (store != null) {
                value = rebuilt(store, value);
            }
            // A null or invalid value moves on to the next package instead of being delivered.
            if (value != null && value.isValid()) {
                handler.post(new ResultDelivery(this, value));
            } else {
                next();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
