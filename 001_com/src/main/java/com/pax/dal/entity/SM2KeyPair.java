package com.pax.dal.entity;

public class SM2KeyPair {
    private byte[] pubKey;
    private byte[] pvtKey;

    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    public void setPvtKey(byte[] pvtKey) {
        this.pvtKey = pvtKey;
    }
}
