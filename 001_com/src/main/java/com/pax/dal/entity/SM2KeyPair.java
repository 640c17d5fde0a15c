/*
 * Holds an SM2 public and private key as byte arrays, null until set and stored by reference, not
 * copied.
 */
package com.pax.dal.entity;

public class SM2KeyPair {
    private byte[] pubKey;
    private byte[] pvtKey;

    public byte[] getPubKey() {
        return pubKey;
    }

    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    public byte[] getPvtKey() {
        return pvtKey;
    }

    public void setPvtKey(byte[] pvtKey) {
        this.pvtKey = pvtKey;
    }
}
