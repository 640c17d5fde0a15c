/*
 * ISO9564_0_INC gives byte 0 and HKEPS_INC byte 1, the same bytes as EPinBlockMode.
 */
package com.pax.dal.entity;

public enum EDUKPTPinMode {
    ISO9564_0_INC(0),
    HKEPS_INC(1);

    private final byte value;

    EDUKPTPinMode(int value) {
        this.value = (byte) value;
    }

    public byte getDUKPTPinMode() {
        return value;
    }
}
