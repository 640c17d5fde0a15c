/*
 * Updates and reads the PED certificate through the device manager system service. upgradeCert
 * sends raw certificate bytes and reports success when the service returns 0. getCurrentCert asks
 * the service for the current certificate and falls back to a certificate file only when the
 * service lacks that method. It parses the bytes as X.509 and returns null instead of throwing on
 * any failure.
 */
package com.pax.api.customer;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.brimenix.os.IPaxDeviceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * PED证书升级功能
 */

public class HYCertManager {

    private static String TAG = "HYCertManager";

    /**
     * The buffer size comes from available(), and the file is read by a single read call. An
     * IOException, including a missing file, yields null.
     */
    private static byte[] getFile(String fileName) {
        byte[] bFile = null;

        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            int length = fis.available();

            bFile = new byte[length];
            fis.read(bFile);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            bFile = null;
        }
        return bFile;
    }

    private static IPaxDeviceManager getPDMBinder() {
        IBinder iBinder = ServiceManager.getService("DeviceManagerService");
        if (iBinder == null) {
            return null;
        } else {
            return IPaxDeviceManager.Stub.asInterface(iBinder);
        }
    }

    /**
     * 更新PED的证书到文件系统中
     *
     * @param certData 升级的证书的byte数据
     * @return true:成功; false:失败
     * @throws CustomException
     */
    public static boolean upgradeCert(
            byte[] certData
    ) throws CustomException {
        IPaxDeviceManager PDM = getPDMBinder();
        boolean bSuccess = true;

        // Accepts up to 4096 bytes; unlike writePrivKey, an empty array passes this check.
        if (certData == null || certData.length > 4096) {
            throw new CustomException((byte) 98);
        }

        if (PDM == null) {
            throw new CustomException(CustomException.SERVICE_NOT_AVAILABLE);
        }

        try {
            // Here 0 means success, and any other return gives false.
            if (PDM.updateCertificate(certData) != 0) {
                bSuccess = false;
            }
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

        return bSuccess;
    }

    /**
     * 获取证书的数据
     *
     * @return 返回值 null:失败, 其他 成功
     */
    private static byte[] getCertData() {
        // The cache copy is tried first and the system copy second; the method returns null when
        // neither exists.
        File file = new File("/cache/data/etc/huiyi.crt");
        if (!file.exists()) {
            file = new File("/system/brimenix/cert/huiyi-00000003453_HUIYIRCRT.crt");
        }

        return !file.exists() ? null : getFile(file.getAbsolutePath());
    }

    /**
     * 获取当前的证书
     *
     * @return X509Certificate 证书, null:失败  其他 成功
     */
    public static X509Certificate getCurrentCert() {
        IPaxDeviceManager PDM = getPDMBinder();
        byte[] certData = null;
        X509Certificate x509Certificate = null;

        // A missing service gives null, just like every other failure in this method.
        if (PDM == null) {
            return null;
        }

        try {
            certData = PDM.getCurrentCertificate();
        } catch (RemoteException e) {
            // A RemoteException leaves certData null, so the method returns null without trying
            // the files.
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            // service does not provide the certificate, read it from the file system
            certData = getCertData();
        }

        if (certData == null) {
            Log.e(TAG, "certData is null");
        } else {
            try {
                // A parse failure is only logged, leaving the result null.
                CertificateFactory xcf = CertificateFactory.getInstance("X.509");
                x509Certificate = (X509Certificate) xcf.generateCertificate(
                        new ByteArrayInputStream(certData)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return x509Certificate;
    }

}
