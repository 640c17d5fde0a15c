/*
 * DECRYPT maps to byte 0 and ENCRYPT to 1, the same split EPedDesMode uses.
 */
package com.pax.dal.entity;

public enum ECryptOperate {
    DECRYPT(0),
    ENCRYPT(1);

    private final byte value;

    ECryptOperate(int value) {
        this.value = (byte) value;
    }

    public byte getCryptOperate() {
        return value;
    }
}
