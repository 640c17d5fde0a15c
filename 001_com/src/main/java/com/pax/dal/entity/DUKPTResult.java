/*
 * Pairs a ksn byte array with a result byte array, and both are stored by reference, not copied.
 */
package com.pax.dal.entity;

public class DUKPTResult {
    private byte[] ksn;
    private byte[] result;

    public byte[] getKsn() {
        return ksn;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }
}
