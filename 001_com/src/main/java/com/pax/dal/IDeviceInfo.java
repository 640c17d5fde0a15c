/*
 * Reads usage and fail counters by an int counter id, and module support as ESupported, for one
 * module or as a map.
 */
package com.pax.dal;

import java.util.Map;

public interface IDeviceInfo {
    long getFailCount(int counter);

    Map<Integer, ESupported> getModuleSupported();

    ESupported getModuleSupported(int module);

    int getPrinterStatus();

    long getUsageCount(int counter);

    enum ESupported {
        INVALID, NO, UNKNOWN, YES
    }
}
