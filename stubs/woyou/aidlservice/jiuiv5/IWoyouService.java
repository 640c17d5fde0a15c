// Stand-in for the SUNMI printer service's AIDL interface: the four calls the app makes. Service
// and app share one process here, so asInterface hands back the local service object.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
  String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

  void setAlignment(int alignment, ICallback callback) throws RemoteException;

  void setFontSize(float fontsize, ICallback callback) throws RemoteException;

  void printText(String text, ICallback callback) throws RemoteException;

  void lineWrap(int n, ICallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IWoyouService {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWoyouService asInterface(IBinder binder) {
      if (binder == null) return null;
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IWoyouService) return (IWoyouService) local;
      throw new IllegalArgumentException("SUNMI printer service is not in this process");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
