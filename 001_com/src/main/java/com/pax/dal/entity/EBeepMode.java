package com.pax.dal.entity;

/**
 * The value is the number of beeps (BaseSystemManager.beef).
 */
public enum EBeepMode {
    SINGLE(1),
    DOUBLE(2),
    TRIPLE(3);

    private final byte value;

    EBeepMode(int value) {
        this.value = (byte) value;
    }

    public byte getBeepMode() {
        return value;
    }
}
