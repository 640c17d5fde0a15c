package com.pax.dal.entity;

/**
 * The value is the number of beeps (BaseSystemManager.beef).
 */
public enum EBeepMode {
    DOUBLE(2);

    private final byte value;

    EBeepMode(int value) {
        this.value = (byte) value;
    }

    public byte getBeepMode() {
        return value;
    }
}
