/*
 * Binder interface with one call, getScanCount. asInterface returns the local object when the
 * binder is in this process, and otherwise a Proxy. The Proxy sends the interface token under
 * FIRST_CALL_TRANSACTION and reads back a long, and onTransact answers that by checking the token
 * and calling getScanCount.
 */
package com.pax.smartcardmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Stand-in for com.pax.smartcardmanager.aidl.IPaxSmartDeviceManager, the binder interface of the
 * terminal's "PaxSmartDeviceServcie" (generated AIDL shape: Stub, Proxy). The service behind it
 * is PaxSmartDeviceService.
 */
public interface IPaxSmartDeviceManager extends IInterface {
    long getScanCount() throws RemoteException;

    abstract class Stub extends Binder implements IPaxSmartDeviceManager {
        private static final String DESCRIPTOR = "com.pax.smartcardmanager.aidl.IPaxSmartDeviceManager";
        static final int TRANSACTION_getScanCount = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPaxSmartDeviceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPaxSmartDeviceManager) {
                return (IPaxSmartDeviceManager) iin;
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
                case TRANSACTION_getScanCount: {
                    data.enforceInterface(DESCRIPTOR);
                    long r = getScanCount();
                    reply.writeNoException();
                    reply.writeLong(r);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPaxSmartDeviceManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long getScanCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getScanCount, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
