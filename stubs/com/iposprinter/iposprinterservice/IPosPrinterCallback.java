// Stand-in for the iPOS printer service's AIDL callback interface: only the two results the app
// receives. Service and app share one process here, so the binder is always local.
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {
  String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  abstract class Stub extends Binder implements IPosPrinterCallback {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
