/*
 * Binder interface with two calls, getLock and releaseLock, each taking an optional Bundle and
 * returning an int. Stub is the service-side base that unpacks the Bundle and dispatches codes 1
 * and 2. The nested proxy packs the Bundle and sends those codes over a remote binder. asInterface
 * chooses between the local object and a proxy, and clients obtain the binder through
 * InternalServiceProvider.getLockController, as ServiceUtils does.
 */
package com.pax.neptunelite.internalserviceinterface;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LockController extends IInterface {
    abstract class Stub extends Binder implements LockController {
        public Stub(){
            this.attachInterface(this,"com.pax.neptunelite.internalserviceinterface.LockController");
        }
        /**
         * Null binder gives null, a binder owned by a Stub in this process gives that Stub, and
         * anything else a new proxy.
         */
        public static LockController asInterface(IBinder obj){
            if (obj == null) return null;

            IInterface iface = obj.queryLocalInterface("com.pax.neptunelite.internalserviceinterface.LockController");
            if (iface != null && iface instanceof LockController) {
                return (LockController) iface;
            }else{
                return new LockControllerProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is getLock and code 2 is releaseLock, matching the proxy's transact calls.
            switch (code){
            case INTERFACE_TRANSACTION:
                reply.writeString("com.pax.neptunelite.internalserviceinterface.LockController");
                return true;
            case 1:
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.LockController");
                int _result;
                Bundle _arg0;
                // A leading int says whether a Bundle follows: 0 means the caller passed null, any
                // other value means the Bundle's contents come next.
                if ((0!=data.readInt())) {
                    _arg0 = Bundle.CREATOR.createFromParcel(data);
                }else{
                    _arg0 = null;
                }
                _result = getLock(_arg0);
                reply.writeNoException();
                // The int result is passed back unchanged; its meaning is set by the
                // implementation.
                reply.writeInt(_result);
                return true;
            case 2:
                data.enforceInterface("com.pax.neptunelite.internalserviceinterface.LockController");
                int _result2;
                Bundle _arg1;
                // Same null-flag decoding as for getLock.
                if ((0!=data.readInt())) {
                    _arg1 = Bundle.CREATOR.createFromParcel(data);
                }else{
                    _arg1 = null;
                }
                _result2 = releaseLock(_arg1);
                reply.writeNoException();
                reply.writeInt(_result2);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class LockControllerProxy implements LockController{
            private IBinder remote;
            LockControllerProxy(IBinder _remote){
                remote = _remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getLock(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.LockController");
                    // Writes 1 then the Bundle, or just 0 for null, so the stub can tell a null
                    // argument from an empty Bundle.
                    if ((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the int
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Recycled in finally so both pooled parcels are returned even if transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int releaseLock(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.pax.neptunelite.internalserviceinterface.LockController");
                    // Same null-flag encoding as getLock.
                    if ((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Both calls may throw RemoteException when the remote process cannot be reached.
     */
    public int getLock(Bundle data) throws RemoteException;

    public int releaseLock(Bundle data) throws RemoteException;

}
