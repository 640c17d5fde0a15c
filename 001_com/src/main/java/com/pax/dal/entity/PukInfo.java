/*
 * Holds a public key and its signature data as two byte arrays. The setters store the caller's
 * arrays without copying them.
 */
package com.pax.dal.entity;

public class PukInfo {
    private byte[] pubKey;
    private byte[] sigInfo;

    public byte[] getPubKey() {
        return pubKey;
    }

    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    public byte[] getSigInfo() {
        return sigInfo;
    }

    public void setSigInfo(byte[] sigInfo) {
        this.sigInfo = sigInfo;
    }
}
