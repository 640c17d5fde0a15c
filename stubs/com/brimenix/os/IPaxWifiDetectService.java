package com.brimenix.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/*
 * Stand-in for com.brimenix.os.IPaxWifiDetectService, the binder interface of the terminal's
 * "WiFiDetectService" (generated AIDL shape: Stub, Proxy). The service behind it is
 * PaxWifiDetectService.
 */
public interface IPaxWifiDetectService extends IInterface {
    void startDiscover(IProbeListener listener) throws RemoteException;
    void stopDiscover() throws RemoteException;
    int getStatus() throws RemoteException;
    List<String> getResults() throws RemoteException;

    abstract class Stub extends Binder implements IPaxWifiDetectService {
        private static final String DESCRIPTOR = "com.brimenix.os.IPaxWifiDetectService";
        static final int TRANSACTION_startDiscover = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopDiscover = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getResults = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPaxWifiDetectService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPaxWifiDetectService) {
                return (IPaxWifiDetectService) iin;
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
                case TRANSACTION_startDiscover:
                    data.enforceInterface(DESCRIPTOR);
                    startDiscover(IProbeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopDiscover:
                    data.enforceInterface(DESCRIPTOR);
                    stopDiscover();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int r = getStatus();
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_getResults: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> r = getResults();
                    reply.writeNoException();
                    reply.writeStringList(r);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPaxWifiDetectService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startDiscover(IProbeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_startDiscover, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopDiscover() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stopDiscover, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getResults() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getResults, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
