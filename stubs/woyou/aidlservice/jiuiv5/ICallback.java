// Stand-in for the SUNMI printer service's AIDL callback interface: only the three results the
// app receives. Service and app share one process here, so the binder is always local.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
  String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  void onRaiseException(int code, String msg) throws RemoteException;

  abstract class Stub extends Binder implements ICallback {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
