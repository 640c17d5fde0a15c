package com.pax.dal.entity;

/**
 * Bit flags: MAG 0x01, ICC 0x02, PICC 0x04, PICCEXTERNAL 0x08; the combined constants poll several readers.
 */
public enum EReaderType {
    MAG(1),
    ICC(2),
    MAG_ICC(3),
    PICC(4),
    MAG_PICC(5),
    ICC_PICC(6),
    MAG_ICC_PICC(7),
    PICCEXTERNAL(8);

    private final byte value;

    EReaderType(int value) {
        this.value = (byte) value;
    }

    public byte getEReaderType() {
        return value;
    }
}
