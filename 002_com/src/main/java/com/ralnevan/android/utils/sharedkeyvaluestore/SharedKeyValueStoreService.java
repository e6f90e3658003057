/*
 * Exposes the SharedKeyValueStore binder to other apps and gates each call on whether the calling
 * app has the same signatures as this one. get and set each build a new SharedKeyValueStoreManager
 * from the application context and forward to it only when the check passes. On a mismatch, get
 * returns a bare Value, whose isValid is false; set does nothing; and has returns false.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralnevan.android.utils.Logger;

public class SharedKeyValueStoreService extends Service {

    private final SharedKeyValueStore.Stub binder = new SharedKeyValueStore.Stub() {
        @Override
        public Value get(String key) throws RemoteException {
            Logger.verbose("SharedKeyValueStoreService", "get:" + key);
            SharedKeyValueStoreManager store = new SharedKeyValueStoreManager(getApplicationContext());
            // Binder.getCallingUid gives the uid of the process that sent the transaction, or this
            // process's own uid for a local call, so in-process callers are compared with
            // themselves.
            if (signatureMatch(Binder.getCallingUid(), android.os.Process.myUid())) {
                return store.get(key);
            } else {
                return new Value();
            }
        }

        @Override
        public void set(String key, Value newValue)
                throws RemoteException {
            Logger.verbose("SharedKeyValueStoreService", "set:" + key + ":" + (newValue != null ? newValue.getKey() : null));
            SharedKeyValueStoreManager store = new SharedKeyValueStoreManager(getApplicationContext());
            if (signatureMatch(Binder.getCallingUid(), android.os.Process.myUid())) {
                store.set(key, newValue);
            }
        }

        @Override
        public boolean has(String key) throws RemoteException {
            Logger.verbose("SharedKeyValueStoreService", "has:" + key);
            if (signatureMatch(Binder.getCallingUid(), android.os.Process.myUid())) {
                // Calls get on this same binder, so the signature check runs a second time; the
                // result is true only when the stored value reports itself valid.
                return get(key).isValid();
            }
            return false;
        }

        private boolean signatureMatch(int uid1, int uid2) {
            Logger.verbose("SharedKeyValueStoreService", "caller:" + uid1 + ", self:" + uid2);
            boolean result = (PackageManager.SIGNATURE_MATCH == getApplicationContext().getPackageManager().checkSignatures(uid1, uid2));
            if (!result) {
                Log.v("SharedKeyValueStoreService", "Signature didn't match");
            }
            return result;
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("SharedKeyValueStoreService", "onBind:" + intent);
        return binder;
    }

}
