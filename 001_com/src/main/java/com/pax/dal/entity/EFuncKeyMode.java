/*
 * CLEAR_ALL maps to byte 0 and CLEAR_LAST to byte 1 through getFuncKeyMode.
 */
package com.pax.dal.entity;

public enum EFuncKeyMode {
    CLEAR_ALL(0),
    CLEAR_LAST(1);

    private final byte value;

    EFuncKeyMode(int value) {
        this.value = (byte) value;
    }

    public byte getFuncKeyMode() {
        return value;
    }
}
