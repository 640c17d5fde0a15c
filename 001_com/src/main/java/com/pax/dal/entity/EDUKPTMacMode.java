/*
 * MODE_00 to MODE_02 give bytes 0, 1 and 2, matching their suffix numbers.
 */
package com.pax.dal.entity;

public enum EDUKPTMacMode {
    MODE_00(0),
    MODE_01(1),
    MODE_02(2);

    private final byte value;

    EDUKPTMacMode(int value) {
        this.value = (byte) value;
    }

    public byte getDUKPTMacMode() {
        return value;
    }
}
