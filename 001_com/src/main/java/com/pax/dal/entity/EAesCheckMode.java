/*
 * Three check modes map to bytes 0, 1 and 2, the same values as ECheckMode.
 */
package com.pax.dal.entity;

public enum EAesCheckMode {
    KCV_NONE(0),
    KCV_ENCRYPT_0(1),
    KCV_MAC_INPUT_DATA(2);

    private final byte value;

    EAesCheckMode(int value) {
        this.value = (byte) value;
    }

    public byte getCheckMode() {
        return value;
    }
}
