/*
 * NORMAL maps to byte 0 and GLOVE to 1, and ISys.switchTouchMode takes this type.
 */
package com.pax.dal.entity;

public enum ETouchMode {
    NORMAL(0),
    GLOVE(1);

    private final byte value;

    ETouchMode(int value) {
        this.value = (byte) value;
    }

    public byte getTouchMode() {
        return value;
    }
}
