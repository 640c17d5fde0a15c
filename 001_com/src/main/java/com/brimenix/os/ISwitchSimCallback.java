/*
 * Defines a one-method Binder callback that reports whether a SIM switch succeeded. Stub receives
 * the call and passes the decoded boolean to the local implementation's switchSimDone.
 * SwitchSimCallbackProxy sends the call from another process and waits for the reply. asInterface
 * chooses between the two.
 */
package com.brimenix.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISwitchSimCallback extends IInterface{
    public void switchSimDone( boolean result ) throws RemoteException;

    abstract class Stub extends Binder implements ISwitchSimCallback {
        private static final String DESCRIPTOR = "com.brimenix.os.ISwitchSimCallback";
        static final int TRANSACTION_switchSimDone = 1;
        /**
         * Attaching the interface lets asInterface in the same process hand back this object
         * directly.
         */
        public Stub(){ this.attachInterface(this, DESCRIPTOR); }
        /**
         * Null gives null. A local Stub is returned as is, and any other binder is wrapped in a
         * new proxy.
         */
        public static ISwitchSimCallback asInterface( IBinder obj ){
            if( obj == null ) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if( iface != null && iface instanceof ISwitchSimCallback) {
               return (ISwitchSimCallback) iface;
            }
            return new SwitchSimCallbackProxy( obj );
        }
        @Override public IBinder asBinder(){ return this; }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            switch ( code ){
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_switchSimDone: {
                    // Rejects with SecurityException a parcel whose interface token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result;
                    // The boolean travels as an int, and any non-zero value reads as true; the
                    // proxy writes exactly 1 or 0.
                    result = 0 != data.readInt();
                    this.switchSimDone(result);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class SwitchSimCallbackProxy implements ISwitchSimCallback{
            private IBinder binder;
            SwitchSimCallbackProxy( IBinder obj ){
                binder = obj;
            }
            @Override public IBinder asBinder(){ return binder; }
            @Override public void switchSimDone( boolean result ) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result ? 1 : 0);
                    // Synchronous call with flags 0; readException then rethrows any exception
                    // raised by the remote switchSimDone.
                    binder.transact(Stub.TRANSACTION_switchSimDone, data, reply, 0);
                    reply.readException();
                }finally {
                    // Recycled in finally so the pooled parcels are released on both success and
                    // failure.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
