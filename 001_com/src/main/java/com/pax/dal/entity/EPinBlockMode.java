/*
 * ISO9564_0 maps to byte 0 and HKEPS to byte 1 through getPinBlockMode.
 */
package com.pax.dal.entity;

public enum EPinBlockMode {
    ISO9564_0(0),
    HKEPS(1);

    private final byte value;

    EPinBlockMode(int value) {
        this.value = (byte) value;
    }

    public byte getPinBlockMode() {
        return value;
    }
}
