/*
 * Defines a binder interface for getting, setting and checking keyed Value objects across
 * processes, using the Stub and Proxy pattern. Proxy turns each call into a transaction with code
 * 1 for get, 2 for set and 3 for has; Stub.onTransact decodes the same codes and calls the
 * abstract methods the service implements. Both sides write the interface token and key first. A
 * Value travels as an int flag, 1 for present and 0 for null, followed by its own parcel data, so
 * reader and writer must keep this order. On receipt, both sides rebuild a Value as a plain Value
 * through Value.CREATOR.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SharedKeyValueStore extends IInterface {

    abstract class Stub extends Binder implements SharedKeyValueStore {
        public Stub() {
            this.attachInterface(this, "com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
        }

        /**
         * A binder from the same process yields the local Stub, so calls skip parceling and pass
         * Value objects unchanged; any other binder gets a Proxy.
         */
        public static SharedKeyValueStore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
            if (iface != null && iface instanceof SharedKeyValueStore) {
                return (SharedKeyValueStore) iface;
            }
            return new SharedKeyValueStore.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Value result = null;
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    return true;
                }
                case 1: {
                    // enforceInterface reads the token the Proxy wrote and throws if it names a
                    // different interface; this also moves the read position past it to the key.
                    data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    String key = data.readString();
                    result = get(key);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // For a Token this writes key, token and origin; the Proxy reads only the
                        // key into a plain Value and keeps the rest as raw bytes.
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 2: {
                    String key;
                    data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    key = data.readString();
                    // A zero flag means set was called with null, which reaches set as a null
                    // value.
                    if (0 != data.readInt()) {
                        result = Value.CREATOR.createFromParcel(data);
                    }
                    set(key, result);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    String key = data.readString();
                    boolean found = has(key);
                    reply.writeNoException();
                    reply.writeInt(found ? 1 : 0);
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }


        private static final class Proxy implements SharedKeyValueStore {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public Value get(String key) throws RemoteException {
                Value result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    data.writeString(key);
                    // Flags 0 makes this a blocking call that waits for the reply parcel.
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException; it
                    // must be read before the result flag.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = Value.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Both parcels come from a shared pool and are returned here even when
                    // transact throws; the Value built above has already copied the bytes it
                    // needs.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void set(String key, Value newValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    data.writeString(key);
                    if (newValue != null) {
                        data.writeInt(1);
                        newValue.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public boolean has(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                    data.writeString(key);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }


    public abstract Value get(String key)
            throws RemoteException;

    public abstract void set(String key, Value newValue)
            throws RemoteException;

    public abstract boolean has(String key)
            throws RemoteException;

}
