/*
 * Letters become ASCII bytes, with HALT 72, REMOVE 82 and EMV 69, for IPicc.remove.
 */
package com.pax.dal.entity;

public enum EPiccRemoveMode {
    HALT('H'),
    REMOVE('R'),
    EMV('E');

    private final byte value;

    EPiccRemoveMode(int value) {
        this.value = (byte) value;
    }

    public byte getPiccRemoveMode() {
        return value;
    }
}
