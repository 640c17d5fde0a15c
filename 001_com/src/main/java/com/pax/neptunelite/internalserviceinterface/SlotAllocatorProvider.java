/*
 * Carries slot allocator calls across processes with Android's Binder Stub/Proxy pattern. Client
 * code passes the service binder to Stub.asInterface and gets either the service object itself or
 * a proxy. The proxy writes the interface token, a presence flag and the Bundle, transacts, then
 * reads the exception header and the result. On the service side, Stub.onTransact checks the
 * token, reads the same layout, dispatches to the abstract methods and writes the exception header
 * before the result. Both sides must agree on the descriptor string, the codes and this parcel
 * layout.
 */
package com.pax.neptunelite.internalserviceinterface;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the service's slot allocator. Codes 1 to 5 are find, preallocate,
 * setAllocated, deallocate and deallocateAll, each taking an optional Bundle and returning an int;
 * code 6 is getAllocatedKeys, which returns a list of AllocatedKey.
 */
public interface SlotAllocatorProvider extends IInterface {
    /**
     * Service side. The constructor registers this object under the descriptor, so
     * queryLocalInterface in the same process finds it.
     */
    abstract class Stub extends Binder implements SlotAllocatorProvider {
        public Stub() {
            this.attachInterface(this, "com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider");
        }

        /**
         * A null binder gives null. An in-process binder is returned as itself with no parceling,
         * and any other binder is wrapped in a proxy.
         */
        public static SlotAllocatorProvider asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface iface = obj.queryLocalInterface("com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider");
            if (iface != null && iface instanceof SlotAllocatorProvider) {
                return (SlotAllocatorProvider) iface;
            } else {
                return new SlotAllocatorProviderProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider");
                return true;
            }
            if (code >= 1 && code <= 6) {
                // Fails the call when the caller's token names another interface.
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider");
                // An int flag comes before the Bundle: 0 means null and no Bundle data follows.
                Bundle _arg0 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                // Handled before the switch because its reply is a list, not an int.
                if (code == 6) {
                    List<AllocatedKey> _result = getAllocatedKeys(_arg0);
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list, which the proxy's
                    // createTypedArrayList reads back as null.
                    reply.writeTypedList(_result);
                    return true;
                }
                int _result;
                switch (code) {
                    case 1:
                        _result = find(_arg0);
                        break;
                    case 2:
                        _result = preallocate(_arg0);
                        break;
                    case 3:
                        _result = setAllocated(_arg0);
                        break;
                    case 4:
                        _result = deallocate(_arg0);
                        break;
                    case 5:
                        _result = deallocateAll(_arg0);
                        break;
                    default:
                        _result = deallocateAll(_arg0);
                        break;
                }
                // The exception header goes first, so the proxy's readException consumes it before
                // reading the int.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Unknown codes fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a remote binder; each method is one synchronous transaction.
         */
        private static class SlotAllocatorProviderProxy implements SlotAllocatorProvider {
            private IBinder remote;

            SlotAllocatorProviderProxy(IBinder _remote) {
                remote = _remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the Bundle with code and returns the reply parcel for the caller to read. */
            private Parcel call(int code, Bundle data, Parcel _reply) throws RemoteException {
                // The request parcel is owned and recycled here. The reply parcel belongs to the
                // caller, which must read it before recycling it.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider");
                    // Writes 1 and then the Bundle, or 0 alone for null, the layout that
                    // onTransact reads.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes the call block until the reply arrives.
                    remote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote. On success it leaves the parcel
                    // positioned at the result.
                    _reply.readException();
                    return _reply;
                } finally {
                    // Runs even when transact or readException throws, so the request parcel is
                    // never leaked.
                    _data.recycle();
                }
            }

            private int callInt(int code, Bundle data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Reads the int after the exception header, before the finally block recycles
                    // the reply.
                    return call(code, data, _reply).readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int find(Bundle data) throws RemoteException {
                return callInt(1, data);
            }

            @Override
            public int preallocate(Bundle data) throws RemoteException {
                return callInt(2, data);
            }

            @Override
            public int setAllocated(Bundle data) throws RemoteException {
                return callInt(3, data);
            }

            @Override
            public int deallocate(Bundle data) throws RemoteException {
                return callInt(4, data);
            }

            @Override
            public int deallocateAll(Bundle data) throws RemoteException {
                return callInt(5, data);
            }

            @Override
            public List<AllocatedKey> getAllocatedKeys(Bundle data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // The list is fully built from the reply before the reply is recycled. It is
                    // null when the service wrote a null list, which SlotAllocatorProviderImpl
                    // treats as empty.
                    return call(6, data, _reply).createTypedArrayList(AllocatedKey.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }
        }
    }

    public int find(Bundle data) throws RemoteException;

    public int preallocate(Bundle data) throws RemoteException;

    public int setAllocated(Bundle data) throws RemoteException;

    public int deallocate(Bundle data) throws RemoteException;

    public int deallocateAll(Bundle data) throws RemoteException;

    public List<AllocatedKey> getAllocatedKeys(Bundle data) throws RemoteException;
}
