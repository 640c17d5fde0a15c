/*
 * DECRYPT maps to byte 0 and ENCRYPT to 1, as in ECryptOperate.
 */
package com.pax.dal.entity;

public enum EPedDesMode {
    DECRYPT(0),
    ENCRYPT(1);

    private final byte value;

    EPedDesMode(int value) {
        this.value = (byte) value;
    }

    public byte getPedDesMode() {
        return value;
    }
}
