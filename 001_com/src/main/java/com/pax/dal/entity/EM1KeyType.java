/*
 * Stores ASCII letters as bytes, so TYPE_A gives 65 and TYPE_B gives 66.
 */
package com.pax.dal.entity;

public enum EM1KeyType {
    TYPE_A('A'),
    TYPE_B('B');

    private final byte value;

    EM1KeyType(int value) {
        this.value = (byte) value;
    }

    public byte getM1KeyType() {
        return value;
    }
}
