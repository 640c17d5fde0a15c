/*
 * start reports through ProbeListener: each item arrives as mac and rssi strings, failures as int
 * codes, and the end through onFinish.
 */
package com.pax.dal;

import java.util.List;

public interface IWifiProbe {
    List<String> getResults();

    int getStatus();

    void start(IWifiProbe.ProbeListener listener);

    void stop();

    interface ProbeListener {
        void onFailure(int errCode);

        void onFinish();

        void onProbeItem(String mac, String rssi);
    }
}
