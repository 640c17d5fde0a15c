/*
 * Pairs a data array with a key-info array; both start null and are stored by reference through
 * the setters.
 */
package com.pax.dal.entity;

public class RSARecoverInfo {
    private byte[] data;
    private byte[] keyInfo;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(byte[] keyInfo) {
        this.keyInfo = keyInfo;
    }
}
