/*
 * Reports device capabilities, usage counters and printer status from BaseSystemManager,
 * DeviceUsageCollector and PrintManager. getModuleSupported builds a fresh map on every call,
 * keyed 1 to 16, and the single-module form calls it and reads one entry. The usage and fail
 * counters accept counter numbers 1 to 3. Errors are printed and turned into sentinel return
 * values.
 */
package com.pax.dal.impl;

import com.pax.api.BaseSystemException;
import com.pax.api.BaseSystemManager;
import com.pax.api.PrintException;
import com.pax.api.PrintManager;
import com.pax.api.collector.DeviceUsageCollector;
import com.pax.api.collector.DeviceUsageException;
import com.pax.api.model.DEVICE_INFO;
import com.pax.dal.IDeviceInfo;

import java.util.HashMap;
import java.util.Map;

class DeviceInfoImpl implements IDeviceInfo {

    private static DeviceInfoImpl instance;

    private DeviceInfoImpl() {
    }

    public static synchronized DeviceInfoImpl getInstance() {
        if (instance == null) {
            instance = new DeviceInfoImpl();
        }
        return instance;
    }

    @Override
    public Map<Integer, ESupported> getModuleSupported() {
        // The map stays empty when the firmware flag is 0 or getDeviceInfo throws; callers read an
        // empty map as unknown.
        Map<Integer, ESupported> map = new HashMap<>();
        try {
            DEVICE_INFO deviceInfo = BaseSystemManager.getInstance().getDeviceInfo();
            if (deviceInfo.isFWSupport == 0)
                return map;

            // Keys 1 to 16 are each filled once, so a non-empty map has all sixteen. A flag of 0
            // gives NO and any other value gives YES; for example, an isPiccSupport of 2 puts YES
            // at key 3.
            map.put(7, deviceInfo.isBtSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(8, deviceInfo.isCashBoxSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(9, deviceInfo.isCustomerScreenSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(10, deviceInfo.isEthernetSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(11, deviceInfo.isFingerprintSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(12, deviceInfo.isGSensorSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(13, deviceInfo.isHDMISupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(2, deviceInfo.isIccReaderSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(14, deviceInfo.isIdCardReaderSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(5, deviceInfo.isKeyBoardSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(1, deviceInfo.isMagReaderSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(4, deviceInfo.isPCISecSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(3, deviceInfo.isPiccSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(6, deviceInfo.isPrinterSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(15, deviceInfo.isSMSupport == 0 ? ESupported.NO : ESupported.YES);
            map.put(16, deviceInfo.isModemSupport == 0 ? ESupported.NO : ESupported.YES);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }

        return map;
    }

    @Override
    public ESupported getModuleSupported(int module) {
        // Module numbers outside 1 to 16 give INVALID without querying the device.
        if (module <= 0 || module > 16) {
            return ESupported.INVALID;
        } else {
            Map<Integer, ESupported> moduleSupported = getModuleSupported();
            // An empty map means no answer, so UNKNOWN is returned. Otherwise every key is present
            // and get never returns null.
            if (moduleSupported.size() == 0)
                return ESupported.UNKNOWN;

            return moduleSupported.get(module);
        }
    }

    @Override
    public long getUsageCount(int counter) {
        try {
            // Returns -2 for a counter outside 1 to 3 and -1 when the collector throws; counter 2
            // returns the collector's count directly.
            return (counter > 0 && counter <= 3) ? DeviceUsageCollector.getInstance().getUsageCount(counter) : -2;
        } catch (DeviceUsageException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public long getFailCount(int counter) {
        try {
            // Same ranges and sentinels as getUsageCount: -2 when out of range, -1 on error.
            return (counter > 0 && counter <= 3) ? DeviceUsageCollector.getInstance().getFailCount(counter) : -2;
        } catch (DeviceUsageException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getPrinterStatus() {
        byte prnResult = 0;
        try {
            prnResult = PrintManager.getInstance().prnStatus();
        } catch (PrintException e) {
            e.printStackTrace();
            // On failure the exception's code is returned in place of a status, so callers get the
            // same byte range either way; a negative byte stays negative when widened to int.
            prnResult = e.exceptionCode;
        }
        return prnResult;
    }
}
