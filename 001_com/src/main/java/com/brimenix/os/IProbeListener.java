/*
 * Defines a Binder callback that reports a probe back across processes: a stream of key/value
 * items, then a success or failure code, then a finish signal. Stub is the receiving side. Its
 * onTransact reads each incoming parcel and calls the matching abstract method on the local
 * implementation. ProbeListenerProxy is the calling side: it writes the same fields in the same
 * order and sends them with a transaction code. asInterface chooses between the local object and a
 * proxy. Both sides must agree on DESCRIPTOR, the four codes and the order of the parcel fields.
 */
package com.brimenix.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProbeListener extends IInterface{
    /**
     * The key and value travel as two strings, key first; onTransact reads them back in that
     * order.
     */
    public void probeItem( String key, String value ) throws RemoteException;
    public void onSuccess() throws RemoteException;
    public void onFailure( int errcode ) throws RemoteException;
    public void onFinish() throws RemoteException;

    abstract class Stub extends Binder implements IProbeListener {
        /**
         * Sent as the interface token by the proxy and checked by enforceInterface in onTransact.
         * It is also the reply to INTERFACE_TRANSACTION, so both processes must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.brimenix.os.IProbeListener";
        /**
         * The codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. The proxy and
         * onTransact must use the same number for each method.
         */
        static final int TRANSACTION_probeItem = 1;
        static final int TRANSACTION_onSuccess = 2;
        static final int TRANSACTION_onFailure = 3;
        static final int TRANSACTION_onFinish = 4;
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it instead of needing a proxy.
            this.attachInterface(this, DESCRIPTOR );
        }
        /**
         * Returns null for a null binder. A binder from the same process yields the local
         * implementation, so calls skip parceling; any other binder is wrapped in a proxy.
         */
        public static IProbeListener asInterface( IBinder obj ){
            if( obj == null ) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if( iface != null && iface instanceof IProbeListener ){
                return (IProbeListener) iface;
            }
            return new ProbeListenerProxy( obj );
        }
        @Override public IBinder asBinder(){ return this; }
        @Override public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            switch ( code ){
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_probeItem: {
                    // Throws SecurityException when the caller's token is not this descriptor,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String value = data.readString();
                    this.probeItem(key, value);
                    // Marks the call as completed without error, which readException on the proxy
                    // side expects before it returns.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int errcode = data.readInt();
                    this.onFailure(errcode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling, which answers the standard
            // system codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class ProbeListenerProxy implements IProbeListener{
            private IBinder binder;
            ProbeListenerProxy( IBinder remote ){
                binder = remote;
            }
            @Override public IBinder asBinder(){ return binder; }
            @Override public void probeItem( String key, String val ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString( key );
                    data.writeString( val );
                    // Flag 0 makes the call synchronous, so the caller blocks until the remote
                    // probeItem has returned.
                    binder.transact( Stub.TRANSACTION_probeItem, data, reply, 0 );
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                }finally {
                    // Done in finally so both pooled parcels are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact( Stub.TRANSACTION_onSuccess, data, reply, 0 );
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override public void onFailure( int errcode ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt( errcode );
                    binder.transact( Stub.TRANSACTION_onFailure, data, reply, 0 );
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override public void onFinish() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact( Stub.TRANSACTION_onFinish, data, reply, 0 );
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
