package com.pax.dal.entity;

public enum EFuncKeyMode {
    CLEAR_ALL(0);

    private final byte value;

    EFuncKeyMode(int value) {
        this.value = (byte) value;
    }

    public byte getFuncKeyMode() {
        return value;
    }
}
