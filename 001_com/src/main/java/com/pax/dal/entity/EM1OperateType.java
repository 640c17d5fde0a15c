/*
 * Symbols become ASCII bytes: INCREMENT '+' is 43, DECREMENT '-' is 45 and RESTORE '>' is 62.
 */
package com.pax.dal.entity;

public enum EM1OperateType {
    INCREMENT('+'),
    DECREMENT('-'),
    RESTORE('>');

    private final byte value;

    EM1OperateType(int value) {
        this.value = (byte) value;
    }

    public byte getM1OperateType() {
        return value;
    }
}
