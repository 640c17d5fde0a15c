/*
 * Reads hardware usage counters from system services over Binder: key usage counts and pinpad key
 * failure counts from the smart card service, and the scan-head use count from a separate smart
 * device service. getInstance hands out one shared collector, created only after a lookup of the
 * smart card service succeeds. Each counter method looks its service up again on every call. A
 * missing service is reported as DeviceUsageException code 1. A missing remote method is reported
 * as code 100, except in getScanCount, which reports only a missing service.
 */
package com.pax.api.collector;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pax.smartcardmanager.aidl.IPaxSmartDeviceManager;
import com.pax.smartcardmanager.aidl.ISmartCardManager;

/**
 * <p>这个类是为需要收集设备硬件使用次数的模块使用而设计
 */

public class DeviceUsageCollector {

    /**
     * Stays null while the smart card service cannot be found, so every getInstance call until
     * then repeats the attempt.
     */
    private static DeviceUsageCollector uniqueInstance = null;

    private DeviceUsageCollector() {
    }

    public static DeviceUsageCollector getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new DeviceUsageCollector();
            // The new instance is dropped when the service is not registered, so getInstance
            // returns null rather than throwing, and callers must check for that.
            if (uniqueInstance.getSCMBinder() == null) {
                uniqueInstance = null;
            }
        }

        return uniqueInstance;
    }

    protected ISmartCardManager getSCMBinder() {
        // ServiceManager.getService returns null when nothing is registered under this name; the
        // counter methods turn that into code 1.
        IBinder iBinder = ServiceManager.getService("SmartCardServcie");
        if (iBinder == null) {
            return null;
        } else {
            return ISmartCardManager.Stub.asInterface(iBinder);
        }
    }

    /**
     * Get the used usage count of the specified button
     *
     * @param key The button value
     * @return The used usage count of this button
     */

    public long getUsageCount(final int key) throws DeviceUsageException {
        // The service is looked up on every call rather than held by the instance.
        ISmartCardManager scm = getSCMBinder();
        long lUsageCount = -1;

        if (scm == null) {
            throw new DeviceUsageException((byte) 1);
        }

        try {
            lUsageCount = scm.getUsageCount(key);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new DeviceUsageException(e.getMessage());
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            throw new DeviceUsageException((byte) 100);
        }

        return lUsageCount;
    }

    /**
     * 扩展机：获取pinpad密码按键失败次数
     *
     * @param key Pinpad密码键盘的按键
     * @return 按键失败次数
     * @throws DeviceUsageException
     */

    public long getFailCount(final int key) throws DeviceUsageException {

        ISmartCardManager scm = getSCMBinder();
        long lFailCount = -1;

        if (scm == null) {
            throw new DeviceUsageException((byte) 1);
        }

        try {
            lFailCount = scm.getFailCount(key);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new DeviceUsageException(e.getMessage());
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            throw new DeviceUsageException((byte) 100);
        }

        return lFailCount;
    }

    /**
     * 扩展机：获取二维码扫码头使用次数
     *
     * @return 二维码扫码头使用次数
     * @throws DeviceUsageException
     */
    public long getScanCount() throws DeviceUsageException {
        long lScanCount = -1;

        IBinder iBinder = ServiceManager.getService("PaxSmartDeviceServcie");
        if (iBinder == null) {
            throw new DeviceUsageException((byte) 1);
        }

        IPaxSmartDeviceManager PSDM = IPaxSmartDeviceManager.Stub.asInterface(iBinder);

        try {
            lScanCount = PSDM.getScanCount();
        } catch (RemoteException e) {
            // A RemoteException is only logged here, so the method then returns -1 instead of
            // throwing.
            e.printStackTrace();
        }

        return lScanCount;
    }
}
