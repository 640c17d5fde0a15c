/*
 * Writes and reads a private key held by the device manager system service, which both static
 * methods look up by name on every call. Writing checks the key length first, then the service. It
 * counts as success only when the service reports writing every byte. Reading returns whatever the
 * service gives back. Service errors become CustomException codes, and a missing remote method is
 * reported as code 100.
 */
package com.pax.api.customer;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.brimenix.os.IPaxDeviceManager;

/**
 * <p>私钥读写功能
 */

public class HXBankKeyManager {

    private static String TAG = "HXBankKeyManager";

    private static IPaxDeviceManager getPDMBinder() {
        IBinder iBinder = ServiceManager.getService("DeviceManagerService");
        if (iBinder == null) {
            return null;
        } else {
            return IPaxDeviceManager.Stub.asInterface(iBinder);
        }
    }

    /**
     * 写入私钥
     *
     * @param privKey 私钥数据，长度1~4096
     * @return 成功:true 失败:false
     * @throws CustomException
     */
    public static boolean writePrivKey(byte[] privKey)
            throws CustomException {
        IPaxDeviceManager PDM = getPDMBinder();
        boolean bSuccess = true;

        // 私钥的最大长度是：PrivKeyDataMaxLen = 4096
        if (privKey == null || privKey.length > 4096 || privKey.length == 0) {
            // Input is checked before the service, so a null, empty or over-4096-byte key throws
            // code 98 even when the service is missing.
            throw new CustomException((byte) 98);
        }

        if (PDM == null) {
            throw new CustomException(CustomException.SERVICE_NOT_AVAILABLE);
        }

        try {
            // The service returns a count that must equal the key length; a 256-byte key needs
            // 256, and any other value gives false rather than an exception.
            if (PDM.writePrivateKey(privKey) != privKey.length) {
                bSuccess = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // The remote message is not kept: CustomException turns it into code 100 or
            // SERVICE_NOT_AVAILABLE.
            throw new CustomException(e.getMessage());
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            throw new CustomException((byte) 100);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw new CustomException(e.getMessage());
        }

        return bSuccess;
    }

    /**
     * 获取私钥
     *
     * @return 返回值 null:失败, 其他 成功
     * @throws CustomException
     */
    public static byte[] readPrivKey()
            throws CustomException {
        IPaxDeviceManager PDM = getPDMBinder();
        byte[] bRes = null;

        if (PDM == null) {
            throw new CustomException(CustomException.SERVICE_NOT_AVAILABLE);
        }

        try {
            // A null from the service is passed on unchanged, meaning failure.
            bRes = PDM.readPrivateKey();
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

        return bRes;
    }

}
