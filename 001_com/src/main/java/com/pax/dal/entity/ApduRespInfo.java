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

    public void setLenOut(int lenOut) {
        this.lenOut = lenOut;
    }

    public void setSwA(byte swA) {
        this.swA = swA;
    }

    public void setSwB(byte swB) {
        this.swB = swB;
    }
}
