package com.pax.api.model;

/**
 * Modem dial parameters: async mode, dial timing and wait values, each one byte.
 */
public class COMM_PARA {

    public byte DP;
    public byte CHDT;
    public byte DT1;
    public byte DT2;
    public byte HT;
    public byte WT;
    public byte SSETUP;
    public byte DTIMES;
    public byte TimeOut;
    public byte AsMode;

    public COMM_PARA() {
    }
}
