/*
 * The two modes' getMode bytes, 0 and 1, equal their MODE_ suffix numbers.
 */
package com.pax.dal.entity;

public enum EIdKeycCalcMode {
    MODE_00(0),
    MODE_01(1);

    private final byte value;

    EIdKeycCalcMode(int value) {
        this.value = (byte) value;
    }

    public byte getMode() {
        return value;
    }
}
