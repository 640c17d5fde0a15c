// Stand-in for the iPOS printer service's AIDL interface: the three calls the app makes. Service
// and app share one process here, so asInterface hands back the local service object.
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
  String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

  int getPrinterStatus() throws RemoteException;

  void PrintSpecFormatText(String text, String typeface, int fontsize, int alignment,
      IPosPrinterCallback callback) throws RemoteException;

  void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IPosPrinterService {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPosPrinterService asInterface(IBinder binder) {
      if (binder == null) return null;
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IPosPrinterService) return (IPosPrinterService) local;
      throw new IllegalArgumentException("iPOS printer service is not in this process");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
