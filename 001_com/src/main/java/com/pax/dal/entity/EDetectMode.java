/*
 * Holds one constant, EMV_AB, whose getDetectMode byte is 0.
 */
package com.pax.dal.entity;

public enum EDetectMode {
    EMV_AB(0);

    private final byte value;

    EDetectMode(int value) {
        this.value = (byte) value;
    }

    public byte getDetectMode() {
        return value;
    }
}
