/*
 * Three policies are stored as bytes 0, 1 and 2 and read back unchanged through getPolicy.
 */
package com.pax.dal.entity;

/**
 * Values as android.provider.Settings.Global WIFI_SLEEP_POLICY_*.
 */
public enum EWifiSleepPolicy {
    DEFAULT(0),
    NEVER_WHILE_PLUGGED(1),
    NEVER(2);

    private final byte value;

    EWifiSleepPolicy(int value) {
        this.value = (byte) value;
    }

    public byte getPolicy() {
        return value;
    }
}
