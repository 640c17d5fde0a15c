package com.pax.dal.entity;

/**
 * The id is the key type the slot allocators send as KEY_TYPE.
 */
public enum EPedKeySort {
    TIK(2),
    TMK(3),
    TWK(4),
    RSA(5),
    AES(6),
    SM2(7);

    private final int value;

    EPedKeySort(int value) {
        this.value = value;
    }

    public int getId() {
        return value;
    }
}
