/*
 * Holds command and dataIn byte arrays plus lc and le ints. Nothing here checks lc against
 * dataIn.length, and the arrays are kept by reference, not copied.
 */
package com.pax.dal.entity;

public class ApduSendInfo {
    private byte[] command;
    private byte[] dataIn;
    private int lc;
    private int le;

    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }
}
