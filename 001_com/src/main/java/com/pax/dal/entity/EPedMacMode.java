/*
 * MODE_00 to MODE_02 give bytes 0 to 2, the same as EDUKPTMacMode.
 */
package com.pax.dal.entity;

public enum EPedMacMode {
    MODE_00(0),
    MODE_01(1),
    MODE_02(2);

    private final byte value;

    EPedMacMode(int value) {
        this.value = (byte) value;
    }

    public byte getPedMacMode() {
        return value;
    }
}
