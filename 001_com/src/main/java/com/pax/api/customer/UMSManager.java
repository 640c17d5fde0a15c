/*
 * Sets the device language through the device manager system service, looked up by name on each
 * call. Failures become CustomException codes, and a missing remote method is reported as code
 * 100.
 */
package com.pax.api.customer;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.brimenix.os.IPaxDeviceManager;

/**
 * 语言扩展功能
 */

public class UMSManager {
    /**
     * Returns null when no service is registered; setLanguageType turns that into
     * SERVICE_NOT_AVAILABLE.
     */
    protected static IPaxDeviceManager getPDMBinder() {
        IBinder iBinder = ServiceManager.getService("DeviceManagerService");
        if (iBinder == null) {
            return null;
        } else {
            return IPaxDeviceManager.Stub.asInterface(iBinder);
        }
    }

    /**
     * 设置语言
     *
     * @param type 语言
     */
    public static void setLanguageType(int type)
            throws CustomException {
        IPaxDeviceManager PDM = getPDMBinder();

        if (PDM == null) {
            throw new CustomException(CustomException.SERVICE_NOT_AVAILABLE);
        }
        try {
            // The type is sent as decimal text, so 2 becomes "2" and -1 becomes "-1"; no range
            // check is done here.
            PDM.setLanguageType("" + type);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new CustomException(e.getMessage());
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            throw new CustomException((byte) 100);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw new CustomException(e.getMessage());
        }
    }

}
