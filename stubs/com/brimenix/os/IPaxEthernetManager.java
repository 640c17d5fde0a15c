package com.brimenix.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Stand-in for com.brimenix.os.IPaxEthernetManager, the binder interface of the terminal's
 * "PaxEthManagerService" (generated AIDL shape: Stub, Proxy). The service behind it is
 * PaxEthernetService.
 */
public interface IPaxEthernetManager extends IInterface {
    int getEthernetConnectState() throws RemoteException;
    int getEthernetIfaceState() throws RemoteException;
    boolean ethOpen() throws RemoteException;
    boolean ethClose() throws RemoteException;
    ETH_PARA ethGet() throws RemoteException;
    boolean ethSet(ETH_PARA para) throws RemoteException;
    boolean openDhcp() throws RemoteException;

    abstract class Stub extends Binder implements IPaxEthernetManager {
        private static final String DESCRIPTOR = "com.brimenix.os.IPaxEthernetManager";
        static final int TRANSACTION_getEthernetConnectState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getEthernetIfaceState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_ethOpen = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_ethClose = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_ethGet = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_ethSet = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_openDhcp = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPaxEthernetManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPaxEthernetManager) {
                return (IPaxEthernetManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getEthernetConnectState || code > TRANSACTION_openDhcp) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getEthernetConnectState: {
                    int r = getEthernetConnectState();
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_getEthernetIfaceState: {
                    int r = getEthernetIfaceState();
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_ethOpen: {
                    boolean r = ethOpen();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_ethClose: {
                    boolean r = ethClose();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
                case TRANSACTION_ethGet: {
                    ETH_PARA r = ethGet();
                    reply.writeNoException();
                    if (r != null) {
                        reply.writeInt(1);
                        r.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_ethSet: {
                    ETH_PARA p = data.readInt() != 0 ? ETH_PARA.CREATOR.createFromParcel(data) : null;
                    boolean r = ethSet(p);
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
                default: {
                    boolean r = openDhcp();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                }
            }
        }

        private static class Proxy implements IPaxEthernetManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; para goes as the argument when not null; returns the reply. */
            private Parcel call(int code, ETH_PARA para, boolean withArg, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withArg) {
                        if (para != null) {
                            data.writeInt(1);
                            para.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                }
            }

            private int callInt(int code, ETH_PARA para, boolean withArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    reply = call(code, para, withArg, data);
                    return reply.readInt();
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                    data.recycle();
                }
            }

            @Override
            public int getEthernetConnectState() throws RemoteException {
                return callInt(Stub.TRANSACTION_getEthernetConnectState, null, false);
            }

            @Override
            public int getEthernetIfaceState() throws RemoteException {
                return callInt(Stub.TRANSACTION_getEthernetIfaceState, null, false);
            }

            @Override
            public boolean ethOpen() throws RemoteException {
                return callInt(Stub.TRANSACTION_ethOpen, null, false) != 0;
            }

            @Override
            public boolean ethClose() throws RemoteException {
                return callInt(Stub.TRANSACTION_ethClose, null, false) != 0;
            }

            @Override
            public ETH_PARA ethGet() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    reply = call(Stub.TRANSACTION_ethGet, null, false, data);
                    return reply.readInt() != 0 ? ETH_PARA.CREATOR.createFromParcel(reply) : null;
                } finally {
                    if (reply != null) {
                        reply.recycle();
                    }
                    data.recycle();
                }
            }

            @Override
            public boolean ethSet(ETH_PARA para) throws RemoteException {
                return callInt(Stub.TRANSACTION_ethSet, para, true) != 0;
            }

            @Override
            public boolean openDhcp() throws RemoteException {
                return callInt(Stub.TRANSACTION_openDhcp, null, false) != 0;
            }
        }
    }
}
