/*
 * Binder interface through which a client obtains three further service interfaces: a
 * slot-allocator provider, a lock controller and a device-info object. Each call returns another
 * binder instead of data, so one connection to this provider reaches all three. The Stub side
 * answers codes 1, 2 and 3 by writing the binder of the object its implementation returns. The
 * proxy side sends those codes and wraps each returned binder with the matching interface's
 * asInterface. ServiceUtils caches one such object and calls these getters through it.
 */
package com.pax.neptunelite.internalserviceinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InternalServiceProvider extends IInterface {
    /**
     * Service-side base class; an implementation supplies the three getters and this class handles
     * the wire format.
     */
    abstract class Stub extends Binder implements InternalServiceProvider {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface can hand it
            // directly to callers in the same process.
            attachInterface(this, "com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
        }

        public static InternalServiceProvider asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, so calls skip parceling; a remote
            // binder gets a proxy.
            android.os.IInterface iface = obj.queryLocalInterface("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
            if (iface != null && iface instanceof InternalServiceProvider) {
                return ((InternalServiceProvider) iface);
            } else {
                return new InternalServiceProviderProxy(obj);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Codes: 1 slot-allocator provider, 2 lock controller, 3 device info; these must match
            // the numbers the proxy passes to transact.
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                return true;
            case 1: {
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider _result = getSlotAllocatorProvider();
                reply.writeNoException();
                reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                return true;
            }
            case 2: {
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                com.pax.neptunelite.internalserviceinterface.LockController _result = getLockController();
                reply.writeNoException();
                // A null result is written as a null binder, which LockController.Stub.asInterface
                // on the proxy side turns back into null.
                reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                return true;
            }
            case 3: {
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                com.pax.neptunelite.internalserviceinterface.DeviceInfo _result = getDeviceInfo();
                reply.writeNoException();
                reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the provider lives in another process; remote is
         * the binder every call goes through.
         */
        private static class InternalServiceProviderProxy implements InternalServiceProvider {
            private android.os.IBinder remote;

            InternalServiceProviderProxy(android.os.IBinder _remote) {
                remote = _remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider getSlotAllocatorProvider() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider _result;
                try {
                    // The token lets the service side's enforceInterface check that the call is
                    // meant for this interface.
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // readStrongBinder returns the slot allocator's binder, which that interface's
                    // own Stub wraps for use in this process.
                    _result = com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


            @Override
            public com.pax.neptunelite.internalserviceinterface.LockController getLockController() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.pax.neptunelite.internalserviceinterface.LockController _result;
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // A binder already local to this process comes back as the LockController
                    // object itself, otherwise as a proxy.
                    _result = com.pax.neptunelite.internalserviceinterface.LockController.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Recycled in finally so both pooled parcels are returned even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public com.pax.neptunelite.internalserviceinterface.DeviceInfo getDeviceInfo() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.pax.neptunelite.internalserviceinterface.DeviceInfo _result;
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.InternalServiceProvider");
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // Same pattern for device info; ServiceUtils then queries the PED mode and
                    // module state on the result.
                    _result = com.pax.neptunelite.internalserviceinterface.DeviceInfo.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Each getter may throw RemoteException when the provider process cannot be reached;
     * ServiceUtils then rebinds and retries once.
     */
    public com.pax.neptunelite.internalserviceinterface.SlotAllocatorProvider getSlotAllocatorProvider() throws RemoteException;

    public com.pax.neptunelite.internalserviceinterface.LockController getLockController() throws RemoteException;

    public com.pax.neptunelite.internalserviceinterface.DeviceInfo getDeviceInfo() throws RemoteException;
}
