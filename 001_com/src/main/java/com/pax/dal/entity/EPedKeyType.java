/*
 * Thirteen key types are numbered 1 to 13 in declaration order, so each fits a byte without a sign
 * change. No constant uses 0.
 */
package com.pax.dal.entity;

public enum EPedKeyType {
    TLK(1),
    TMK(2),
    TPK(3),
    TAK(4),
    TDK(5),
    TIK(6),
    TAESK(7),
    SM4_TMK(8),
    SM4_TPK(9),
    SM4_TAK(10),
    SM4_TDK(11),
    SM2_PVT_KEY(12),
    SM2_PUB_KEY(13);

    private final byte value;

    EPedKeyType(int value) {
        this.value = (byte) value;
    }

    public byte getPedkeyType() {
        return value;
    }
}
