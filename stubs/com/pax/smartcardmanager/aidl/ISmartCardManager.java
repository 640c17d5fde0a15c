/*
 * Binder interface with two calls that each take a key and return a long. The Proxy writes the
 * token and the key, then sends FIRST_CALL_TRANSACTION for getUsageCount or the next code for
 * getFailCount. onTransact reads the key back and uses the code to pick which method to call.
 */
package com.pax.smartcardmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Stand-in for com.pax.smartcardmanager.aidl.ISmartCardManager, the binder interface of the
 * terminal's "SmartCardServcie" usage counters (generated AIDL shape: Stub, Proxy). The service
 * behind it is SmartCardService.
 */
public interface ISmartCardManager extends IInterface {
    long getUsageCount(int key) throws RemoteException;
    long getFailCount(int key) throws RemoteException;

    abstract class Stub extends Binder implements ISmartCardManager {
        private static final String DESCRIPTOR = "com.pax.smartcardmanager.aidl.ISmartCardManager";
        static final int TRANSACTION_getUsageCount = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getFailCount = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISmartCardManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISmartCardManager) {
                return (ISmartCardManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUsageCount:
                case TRANSACTION_getFailCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int key = data.readInt();
                    long r = code == TRANSACTION_getUsageCount ? getUsageCount(key) : getFailCount(key);
                    reply.writeNoException();
                    reply.writeLong(r);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISmartCardManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private long call(int code, int key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(key);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getUsageCount(int key) throws RemoteException {
                return call(Stub.TRANSACTION_getUsageCount, key);
            }

            @Override
            public long getFailCount(int key) throws RemoteException {
                return call(Stub.TRANSACTION_getFailCount, key);
            }
        }
    }
}
