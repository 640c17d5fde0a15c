/*
 * Binder interface for two device queries: the PED mode and whether a named module is enabled for
 * a package. Stub is the service-side base that dispatches transaction codes 1 and 2 to the
 * abstract methods. Its nested proxy is the client side, which packs arguments, calls transact
 * with the same codes and unpacks the replies. asInterface picks one of the two for a given
 * binder.
 */
package com.pax.neptunelite.internalserviceinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceInfo extends IInterface {
    abstract class Stub extends Binder implements DeviceInfo {
        public Stub() {
            attachInterface(this, "com.pax.neptunelite.internalserviceinterface.DeviceInfo");
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to a Stub in
         * this process, and otherwise a new proxy.
         */
        public static DeviceInfo asInterface(IBinder obj){
            if (obj == null) return null;

            IInterface iface = obj.queryLocalInterface("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
            if (iface != null && iface instanceof DeviceInfo) {
                return (DeviceInfo) iface;
            } else {
                return new DeviceInfoProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes must match the proxy: 1 is getPedMode and 2 is getDeviceEnable; any other code
            // goes to Binder's default handling.
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
                return true;
            case 1:
                // Rejects a parcel whose interface token is not this descriptor.
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
                int _result = getPedMode();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            case 2:
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
                // Arguments are read in the order the proxy writes them: package name, then module
                // name.
                String packName = data.readString();
                String moduleName = data.readString();
                boolean ret = getDeviceEnable(packName, moduleName);
                reply.writeNoException();
                // The boolean goes back as an int, 1 for true and 0 for false.
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class DeviceInfoProxy implements DeviceInfo {
            private IBinder remote;
            DeviceInfoProxy(IBinder _remote) {
                remote = _remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public int getPedMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the service side reported before any result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Parcels come from a pool, so both are returned in finally even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getDeviceEnable(String packName, String moduleName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.DeviceInfo");
                    _data.writeString(packName);
                    _data.writeString(moduleName);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    boolean ret;
                    // Any non-zero int counts as true.
                    if (_reply.readInt() != 0) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    return ret;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean getDeviceEnable(String packName, String moduleName) throws RemoteException;

    public int getPedMode() throws RemoteException;
}
