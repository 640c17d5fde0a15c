/*
 * Holds response bytes, a separate lenOut and two status bytes. The setters neither check nor
 * copy, so lenOut can differ from dataOut.length and the array stays shared with its setter.
 */
package com.pax.dal.entity;

public class ApduRespInfo {
    private byte[] dataOut;
    private int lenOut;
    private byte swA;
    private byte swB;

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getLenOut() {
        return lenOut;
    }

    public void setLenOut(int lenOut) {
        this.lenOut = lenOut;
    }

    public byte getSwA() {
        return swA;
    }

    public void setSwA(byte swA) {
        this.swA = swA;
    }

    public byte getSwB() {
        return swB;
    }

    public void setSwB(byte swB) {
        this.swB = swB;
    }
}
