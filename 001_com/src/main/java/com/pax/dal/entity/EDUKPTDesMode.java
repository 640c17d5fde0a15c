/*
 * ECB decrypt and encrypt give bytes 0 and 1, and CBC decrypt and encrypt give 2 and 3. Even bytes
 * mean decrypt and odd bytes mean encrypt.
 */
package com.pax.dal.entity;

public enum EDUKPTDesMode {
    ECB_DECRYPT(0),
    ECB_ENCRYPT(1),
    CBC_DECRYPT(2),
    CBC_ENCRYPT(3);

    private final byte value;

    EDUKPTDesMode(int value) {
        this.value = (byte) value;
    }

    public byte getDUKPTDesMode() {
        return value;
    }
}
